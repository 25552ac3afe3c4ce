/*
 * Lists the setting types, each paired with the lowercase name that fromString matches and
 * toString returns, and sorts them with isOneOf-based predicates into complex, indexed, numeric,
 * boolean, date-time and string kinds. specialize reads a BasicString's descriptor type, picks a
 * converter with those predicates and returns a typed value. Each converter copies the descriptor,
 * attributes, managed flag and purview and parses the value as its type needs.
 */
package com.pelviza.rci;

import com.pelviza.rci.config.query.type.BasicBoolean;
import com.pelviza.rci.config.query.type.BasicFloat;
import com.pelviza.rci.config.query.type.BasicInt;
import com.pelviza.rci.config.query.type.BasicString;
import com.pelviza.rci.config.query.type.BasicType;
import com.pelviza.rci.config.query.type.DateTime;
import com.pelviza.rci.config.query.type.None;
import com.pelviza.rci.descriptor.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Types {
  NONE("none"),
  STRING("string"),
  MULTILINE_STRING("multiline_string"),
  PASSWORD("password"),
  INT32("int32"),
  UINT32("uint32"),
  HEX32("hex32"),
  Ox_HEX32("0x_hex32"),
  FLOAT("float"),
  ENUM("enum"),
  ENUM_MULTI("enum_multi"),
  ON_OFF("on_off"),
  BOOLEAN("boolean"),
  IPV4("ipv4"),
  FQDNV4("fqdnv4"),
  FQDNV6("fqdnv6"),
  LIST("list"),
  RAW_DATA("raw_data"),
  XBEE_EXT_ADDR("xbee_ext_addr"),
  FILE_NAME("file_name"),
  MAC_ADDR("mac_addr"),
  DATETIME("datetime"),
  MULTI("multi"),
  ARRAY("array"),
  DICTIONARY("dictionary"),
  GROUP("group"),
  REF_ENUM("ref_enum");

  private static final Logger log = LoggerFactory.getLogger(Types.class);

  /**
   * This lowercase name can differ from the constant's Enum.name(), as with Ox_HEX32, whose name
   * is 0x_hex32.
   */
  private final String name;

  private Types(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Matching ignores case, and a null or unrecognised string matches nothing and falls back to
   * STRING rather than failing.
   */
  public static Types fromString(String type) {
    for (Types next : values()) {
      if (next.name.equalsIgnoreCase(type)) {
        return next;
      }
    }

    return STRING;
  }

  @Override
  public String toString() {
    return name;
  }

  public boolean isComplexType() {
    return isOneOf(GROUP, ARRAY, LIST, DICTIONARY);
  }

  public boolean isBasicType() {
    return !isComplexType();
  }

  public boolean isIndexedType() {
    return isOneOf(LIST, ARRAY);
  }

  public boolean isDictionaryType() {
    return isOneOf(DICTIONARY);
  }

  public boolean isOneOf(Types... types) {
    for (Types t : types) {
      if (this == t) {
        return true;
      }
    }
    return false;
  }

  public boolean isBasicInt() {
    return isOneOf(INT32, UINT32, HEX32, Ox_HEX32);
  }

  public boolean isBasicFloat() {
    return isOneOf(FLOAT);
  }

  public boolean isBasicBoolean() {
    return isOneOf(BOOLEAN, ON_OFF);
  }

  public boolean isDateTime() {
    return isOneOf(DATETIME);
  }

  public boolean isNone() {
    switch (this) {
      case NONE:
        return true;
      default:
        return false;
    }
  }

  public boolean isSecure() {
    return isOneOf(PASSWORD);
  }

  /**
   * True for every basic type left after booleans, floats, ints, date-time and none are excluded,
   * so PASSWORD, ENUM, IPV4 and MAC_ADDR all count as strings.
   */
  public boolean isBasicString() {
    if (isComplexType()) {
      return false;
    }
    if (isBasicBoolean() || isBasicFloat() || isBasicInt() || isDateTime() || isNone()) {
      return false;
    }
    return true;
  }

  /**
   * Checks run in the order boolean, float, int, date-time. Any other type except NONE returns the
   * input unchanged, and NONE becomes a None. An exception from a converter is logged and rethrown
   * as an IllegalArgumentException that names the value and the type.
   */
  public static BasicType<?> specialize(BasicString basic) {
    Types type = basic.getDescriptor().getType();
    try {
      if (type.isBasicBoolean()) {
        return toBasicBoolean(basic);
      } else if (type.isBasicFloat()) {
        return toBasicFloat(basic);
      } else if (type.isBasicInt()) {
        return toBasicInt(basic);
      } else if (type.isDateTime()) {
        return toDateTime(basic);
      } else if (!type.isNone()) {
        return basic;
      } else {
        return toNone(basic);
      }
    } catch(Exception e) {
      Element descriptor = basic.getDescriptor();
      log.error("Unable to specialize {}, {}({}) -> {}", (descriptor == null) ? "null" : descriptor.getFQName(), descriptor, basic, e.getMessage());
      throw new IllegalArgumentException("Unable to convert " + basic.getValue() +
        " to " + type.name + ((descriptor == null) ? " type" : " type for field " + descriptor.getFQName()));
    }
  }

  /**
   * Drops the string value and keeps only the descriptor, attributes, managed flag and purview.
   */
  public static None toNone(BasicString basic) {
    return new None(basic.getDescriptor(), basic.getAttributes(), basic.isManaged(), basic.getPurview());
  }

  /**
   * Hex types parse in radix 16, and Ox_HEX32 first drops two leading characters, so 0x1F becomes
   * 1F and then 31. Only INT32 parses signed. The unsigned parse keeps all 32 bits, so UINT32
   * 4294967295 or HEX32 FFFFFFFF is stored as -1.
   */
  public static BasicInt toBasicInt(BasicString basic) {
    Types type = basic.getDescriptor().getType();
    String value = basic.getValue();
    int radix = 10;
    if (type == HEX32 || type == Ox_HEX32) {
      radix = 16;
      if (type == Ox_HEX32) {
        value = value.substring(2);
      }
    }
    int iValue;
    try {
      if (type == INT32) {
        iValue = Integer.parseInt(value, radix);
      } else {
        iValue = Integer.parseUnsignedInt(value, radix);
      }
    } catch (java.lang.NumberFormatException nfe) {
      // Fall back to the integer part of a decimal value
      if (type == INT32) {
        // Keeps only the text before the first dot, truncating rather than rounding: 12.9 gives 12
        // and -3.5 gives -3. If this also fails, the NumberFormatException propagates.
        iValue = Integer.parseInt(value.split("\\.")[0], radix);
      } else {
        iValue = Integer.parseUnsignedInt(value.split("\\.")[0], radix);
      }
    }

    return new BasicInt(basic.getDescriptor(), basic.getAttributes(), basic.isManaged(), basic.getPurview(), iValue);
  }

  public static BasicFloat toBasicFloat(BasicString basic) {
    double value = Double.parseDouble(basic.getValue());

    return new BasicFloat(basic.getDescriptor(), basic.getAttributes(), basic.isManaged(), basic.getPurview(), value);
  }

  /**
   * ON_OFF accepts only on or off, and every other type accepts only true or false, in any case.
   * Any other value, null included, throws IllegalArgumentException.
   */
  public static BasicBoolean toBasicBoolean(BasicString basic) {
    Types type = basic.getDescriptor().getType();
    boolean value;
    if (type == ON_OFF) {
      if ("on".equalsIgnoreCase(basic.getValue())) {
        value = true;
      } else if ("off".equalsIgnoreCase(basic.getValue())) {
        value = false;
      } else {
        throw new IllegalArgumentException("The value " + basic.getValue() + " is not valid for on_off");
      }
    } else {
      if ("true".equalsIgnoreCase(basic.getValue())) {
        value = true;
      } else if ("false".equalsIgnoreCase(basic.getValue())) {
        value = false;
      } else {
        throw new IllegalArgumentException("The value " + basic.getValue() + " is not valid for boolean");
      }
    }
    return new BasicBoolean(basic.getDescriptor(), basic.getAttributes(), basic.isManaged(), basic.getPurview(), value);
  }

  /**
   * The value stays text, and no date parsing happens here.
   */
  public static DateTime toDateTime(BasicString basic) {
    return new DateTime(basic.getDescriptor(), basic.getAttributes(), basic.isManaged(), basic.getPurview(), basic.getValue());
  }
}
