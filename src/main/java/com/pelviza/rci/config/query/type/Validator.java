/*
 * Checks a setting's string value against the type and min/max bounds given by its descriptor
 * `Element`, and returns a normalized form. `validateAndNormalizeValue` does all the work in one
 * switch on the descriptor type, and `validateValue` calls it only for the check. Several cases
 * fall through into each other so they can share a check. Every rejection surfaces as
 * `InvalidSettingException`, and any other runtime failure is logged and wrapped into one. The
 * private helpers do the enum lookup, the multi-choice subset test and the radix-aware parsing of
 * unsigned and hex values.
 */
package com.pelviza.rci.config.query.type;

import com.pelviza.rci.Types;
import com.pelviza.rci.config.query.InvalidSettingException;
import com.pelviza.rci.descriptor.Attr;
import com.pelviza.rci.descriptor.Element;
import com.pelviza.rci.descriptor.Value;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import inet.ipaddr.IPAddressString;

import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.FloatValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fall-through is deliberate: PASSWORD falls into STRING, and ON_OFF and BOOLEAN fall into ENUM,
 * so each type only sets up what differs before the shared checks run.
 */
@SuppressFBWarnings(
    value = "SF_SWITCH_FALLTHROUGH",
    justification = "We utilize fall through behavior to make multiple type"
        + " validation code simpler."
)
public class Validator {
  /**
   * Used for the wrapped unexpected failures and for the method-name listing in the FQDNV6 branch.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Validator.class);

  /**
   * Matches eight colon-separated two-digit hex groups, e.g. 00:13:a2:00:40:0a:1b:2c, in either
   * letter case.
   */
  private static final Pattern XBEE = Pattern
      .compile("^\\p{XDigit}{2}(?::\\p{XDigit}{2}){7}$");
  /**
   * Same shape as XBEE but with six groups, e.g. 00:1A:2b:3C:4d:5E.
   */
  private static final Pattern MAC = Pattern
      .compile("^\\p{XDigit}{2}(?::\\p{XDigit}{2}){5}$");

  /**
   * 
   * @param descriptor the description of the setting.
   * @param attributes the attributes of the setting.
   * @param value the setting's value.
   * @throws InvalidSettingException if the value is not valid.
   */
  public static void validateValue(
      Element descriptor, Map<String, String> attributes, String value
  ) throws InvalidSettingException {
    // The normalized result is discarded and subnet normalization is off, so only the exceptions
    // matter to callers.
    validateAndNormalizeValue(descriptor, attributes, value, false);
  }

  /**
   * Validates a setting's value against its descriptor and returns the
   * normalized form of the value.
   */
  public static String validateAndNormalizeValue(
      Element descriptor, Map<String, String> attributes, String value,
      boolean normalizeStringIPsAsSubnet
    ) throws InvalidSettingException {
    // A null here marks that no case has chosen the allowed list yet; each fall-through case fills
    // it only if still null, so the first matching case wins.
    String[] expected = null;
    boolean caseInsensitive = false;
    boolean secure = false;
    // Read once because INT32 and the unsigned cases let a value equal to the default bypass the
    // min and max bounds.
    String defaultValue = descriptor.getDefaultValue();
    
    Types type = descriptor.getType();
    try {
      switch(type) {
        case PASSWORD:
          secure = true;
        case STRING:
        case MULTILINE_STRING:
          // Only used to add the value to error messages; passwords keep it empty so the secret
          // never appears in a message.
          String valueString = "";
          if (!secure && value != null) {
            valueString = ", " + value;
            // The ", " prefix counts toward the 110 limit; e.g. a 150-char value gives 152 chars,
            // cut to the first 97 plus "..." for 100 in total.
            if (valueString.length() > 110)
              valueString = valueString.substring(0, 97) + "...";
          }
          if (descriptor.getMin() != null) {
            int min = Integer.parseInt(descriptor.getMin());
            // A positive min turns a null value into a "missing" error, while a min of 0 or less
            // accepts null.
            if (min > 0 && (value == null || value.length() < min)) {
              if (value == null)
                throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is missing");
              
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + valueString + " is too short (minimum length is " + min + ", the actual length was " + value.length() + ")");
            }
          }
          if (descriptor.getMax() != null) {
            int max = Integer.parseInt(descriptor.getMax());
            if (value != null && value.length() > max) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + valueString + " is too long (maximum length is " + max + ", the actual length was " + value.length() + ")");
            }
          }
          // Runs after the length checks, so lengths apply to the raw input, not the normalized
          // address; input that is not a valid IP falls through and is returned unchanged.
          if (normalizeStringIPsAsSubnet && value != null) {
            IPAddressString ipAddr = new IPAddressString(value);
            if (ipAddr.isValid()) {
              Integer mask = ipAddr.getNetworkPrefixLength();
              if (mask != null) {
                /* always use normalized form for networks */
                return ipAddr.toAddress().toPrefixBlock().toNormalizedString();
              } else {
                /* is host address, use normalized form */
                return ipAddr.toNormalizedString();
              }
            }
          }
          return value == null ? "" : value;
        // Reached only by selecting ON_OFF; the later `expected == null` tests then skip the
        // BOOLEAN and ENUM setups as control falls through.
        case ON_OFF:
          if (expected == null) {
            expected = new String[] { "on", "off" };
            caseInsensitive = true;
          }
        case BOOLEAN:
          if (expected == null) {
            expected = new String[] { "true", "false" };
            caseInsensitive = true;
          }
        case ENUM:
          if (expected == null) {
            expected = descriptor.getValues().stream().map(Value::getValue)
                .collect(Collectors.toList()).toArray(new String[] {});
            caseInsensitive = false;
          }
          // ENUM accepts an empty or null value, but ON_OFF and BOOLEAN reject it in the else
          // branch below.
          if (value != null && !value.isEmpty()) {
            if (indexOf(expected, value, caseInsensitive) == -1) {
              throw new InvalidSettingException(
                  "The setting for " + descriptor.getFQName()
                  + " must be one of "
                  + String.join(", ", expected)
                  + ". It was '" + value + "'");
            }
            // The matched input is returned lowercased, e.g. "ON" becomes "on"; exact-match ENUM
            // values keep their case.
            if (caseInsensitive)
              return value.toLowerCase();
          } else if (type != Types.ENUM) {
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is missing or empty");
          }
          return value == null ? "" : value;
        case ENUM_MULTI:
          Set<String> choices = descriptor.getValues().stream()
              .map(Value::getValue).collect(Collectors.toSet());

          if (value != null && !value.isEmpty()) {
            // A comma list such as "b,a" must be a duplicate-free subset of the descriptor's
            // values; the result is sorted, so "b,a" becomes "a,b".
            List<String> values = Arrays.asList(value.split(","));
            /* check for duplicate values */
            Set<String> setValues = new HashSet<>(values);
            // A set smaller than the list means a repeat, e.g. "a,a" gives a set of 1 against a
            // list of 2.
            if (setValues.size() < values.size()) {
              throw new InvalidSettingException(
                  "The setting for " + descriptor.getFQName()
                  + " must not have duplicates. It was '" + value + "'");
            }
            if (!containsAll(choices, setValues)) {
              throw new InvalidSettingException(
                  "The setting for " + descriptor.getFQName()
                  + " must be one of "
                  + String.join(", ", choices)
                  + ". It was '" + value + "'");
            }
            return values.stream().sorted().collect(Collectors.joining(","));
          }
          return value == null ? "" : value;
        // A NONE setting carries no value, and every supplied attribute must be declared in the
        // descriptor.
        case NONE:
          if (value != null && value.length() > 0) {
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " should have no value");
          }
          Map<String, Attr> attrDesc = descriptor.getAttributes();
          for (Map.Entry<String, String> attr : attributes.entrySet()) {
            if (!attrDesc.containsKey(attr.getKey())) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " should not contain the " + attr.getKey() + " attribute");
            }
          }
          return value == null ? "" : value;
        case DATETIME:
          /* validate and normalize to UTC */
          try {
            ZonedDateTime dt = DateTime.fromIsoDateTime(value);
            // `Instant.toString` renders the time in UTC, so equivalent times with different
            // offsets normalize to the same string.
            return dt.toInstant().toString();
          } catch (DateTimeParseException e) {
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid datetime format. It was '" + value + "'");
          }
        case INT32:
          try {
            // A null or non-numeric value throws NumberFormatException, caught below as an invalid
            // value.
            int val = Integer.parseInt(value);
            if (descriptor.getMax() != null && val > Integer.parseInt(descriptor.getMax())) {
              /* max may be a value set by default */
              if (defaultValue == null || val != Integer.parseInt(defaultValue))
                throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " was too large (the maximum allowed is " + descriptor.getMax() + "). The value was '" + value + "'");
            }
            // Without a descriptor min the lower bound is 0, so negative values are rejected
            // unless they equal the default.
            String minWImplicit = descriptor.getMin() == null ? "0" : descriptor.getMin();
            if (val < Integer.parseInt(minWImplicit)) {
              /* min may be a value set by default */
              if (defaultValue == null || val != Integer.parseInt(defaultValue))
                throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " was too small (the minimum allowed is " + minWImplicit + "). The value was '" + value + "'");
            }
            // Re-rendered from the parsed int, e.g. "+007" becomes "7".
            return Integer.toString(val);
          } catch (NumberFormatException e) {
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid value. It was '" + value + "'");
          }
        case HEX32:
        case Ox_HEX32:
        case UINT32:
          try {
            // `Long.parseLong` accepts a sign, so "-1" parses to -1 and is then rejected by the
            // range check below.
            long val = parseUnsignedByType(type, value);

            // Keeps the value inside 32 bits unsigned, 0 to 4294967295; e.g. hex "100000000"
            // parses to 4294967296 and fails.
            if (!(val >= 0L && val <= 0xFFFFFFFFL)) {
              throw new InvalidSettingException(
                  "The setting for " + descriptor.getFQName() +
                  " was not in range (the range is 0 - " + 0xFFFFFFFFL +
                  "). The value was '" + value + "'");
            }
            // Bounds and default are parsed with the same type rules as the value, so for Ox_HEX32
            // they also need the 0x prefix.
            if (
                descriptor.getMax() != null
                && val > parseUnsignedByType(
                    type, descriptor.getMax())
              ) {
              /* max may be a value set by default */
              if (defaultValue == null || val != parseUnsignedByType(type, defaultValue)) {
                throw new InvalidSettingException(
                    "The setting for " + descriptor.getFQName()
                    + " was too large (the maximum allowed is "
                    + descriptor.getMax()
                    + "). The value was '" + value + "'");
              }
            }
            if (
                descriptor.getMin() != null
                && val < parseUnsignedByType(
                    type, descriptor.getMin())
              ) {
              /* min may be a value set by default */
              if (defaultValue == null ||
                  val != parseUnsignedByType(type, defaultValue)) {
                throw new InvalidSettingException(
                    "The setting for " + descriptor.getFQName()
                    + " was too small (the minimum allowed is "
                    + descriptor.getMin()
                    + "). The value was '" + value + "'");
              }
            }
            // The result is always decimal, so Ox_HEX32 "0xFF" and HEX32 "ff" both become "255".
            return Long.toString(val);
          } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid value. It was '" + value + "'");
          } catch (IllegalStateException e) {
            // Carries the parser's format message, such as the missing 0x prefix, into the error.
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid value. It was '" + value + "'. " + e.getMessage());
          }
        case FLOAT:
          try {
            // A null result from the validator means the text could not be read as a float.
            Float val = FloatValidator.getInstance().validate(value);
            if (val == null) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid value. It was '" + value + "'");
            }
            // The float is widened to double for the comparison with the descriptor's bounds.
            if (descriptor.getMax() != null && val > Double.parseDouble(descriptor.getMax())) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " was too large (the maximum allowed is " + descriptor.getMax() + "). The value was '" + value + "'");
            }
            if (descriptor.getMin() != null && val < Double.parseDouble(descriptor.getMin())) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " was too small (the minimum allowed is " + descriptor.getMin() + "). The value was '" + value + "'");
            }
            // Returned in `Float.toString` form, e.g. "1.50" becomes "1.5".
            return val.toString();
          } catch (NumberFormatException e) {
            throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid value. It was '" + value + "'");
          }
        case IPV4:
          if (value != null && !value.isEmpty()) {
            if (!InetAddressValidator.getInstance().isValidInet4Address(value)) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid IPv4 address. It was '" + value + "'");
            }
            // A valid IPv4 address is returned exactly as given; an empty or null value becomes
            // "".
            return value;
          }
          return "";
        case FQDNV4:
        case FQDNV6:
          if (value != null && !value.isEmpty()) {
            String validateValue = value;
            /* handle potential en:// prefix in DNS entries */
            if (value.startsWith("en://")) {
              validateValue = value.substring(5);
            }
            
            InetAddressValidator ip = InetAddressValidator.getInstance();
            if (!ip.isValidInet4Address(validateValue)) {
              /* try ipv6 */
              if (type == Types.FQDNV6) {
                for (Method m : ip.getClass().getMethods()) {
                  LOG.info("Method: {}", m.getName());
                }
                // IPv6 is accepted only for FQDNV6 and returns before the length checks, as a
                // valid IPv4 address does.
                if (ip.isValidInet6Address(validateValue)) {
                  return value.toLowerCase();
                }
              }
              /* this isn't valid ipv4, try a domain name */
              if (!DomainValidator.getInstance(true).isValid(validateValue)) {
                throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid domain name or IP address. It was '" + value + "'");
              }
              if (descriptor.getMin() != null) {
                int min = Integer.parseInt(descriptor.getMin());
                if (min > 0 && value.length() < min) {
                  throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is too short (minimum name length is " + min + ", the actual length was " + value.length() + ")");
                }
              }
              if (descriptor.getMax() != null) {
                int max = Integer.parseInt(descriptor.getMax());
                if (value.length() > max) {
                  throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is too long (maximum name length is " + max + ", the actual length was " + value.length() + ")");
                }
              }
            }
            // Returned lowercased for both addresses and domain names.
            return value.toLowerCase();
          }
          return "";
        case XBEE_EXT_ADDR:
          if (value != null && !value.isEmpty()) {
            if (!XBEE.matcher(value).matches()) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid Xbee extended address. It was '" + value + "'");
            }
            // Lowercased, so differently cased hex forms normalize to the same string.
            return value.toLowerCase();
          }
          return "";
        case MAC_ADDR:
          if (value != null && !value.isEmpty()) {
            if (!MAC.matcher(value).matches()) {
              throw new InvalidSettingException("The setting for " + descriptor.getFQName() + " is not a valid MAC address address. It was '" + value + "'");
            }
            return value.toLowerCase();
          }
          return "";
        default:
          // Types not listed above pass through unchecked, with null mapped to "".
          return value == null ? "" : value;
      }
    } catch (InvalidSettingException e) {
      // Rethrown as is so the generic handler below does not wrap validation errors a second time.
      throw e;
    } catch (Exception e) {
      LOG.error(
          "Failed while trying to validate setting for {} type {}",
          descriptor.getFQName(),
          type,
          e);
      // Covers failures such as an unparseable descriptor min or max, or a null value reaching a
      // method that needs text.
      throw new InvalidSettingException("Couldn't correctly process setting " + descriptor.getFQName());
    }
  }

  /**
   * Returns the index of the first allowed value matching `value`, or -1. With case-insensitive
   * matching either equality test succeeds, otherwise only the exact one.
   */
  private static int indexOf(
      String[] expected,
      String value,
      boolean caseInsensitive
  ) {
    for (int i = 0; i < expected.length; i++) {
      if (
          caseInsensitive && expected[i].equalsIgnoreCase(value)
          || expected[i].equals(value)
      ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * True when every needle is in the haystack; an empty needle set gives true.
   */
  private static boolean containsAll(
      Set<String> haystack,
      Set<String> needles
  ) {
    /* find something that's in 'needles' but not in 'haystack' */
    Optional<String> missing = needles.stream()
        .filter(n -> !haystack.contains(n))
        .findFirst();
    /* return true if 'haystack' has all the needles */
    return !missing.isPresent();
  }

  /* Parses either a decimal or hex value based on type. If type specific formatting
   * is required, it is handled here too (such as requiring leading 0x). If a format
   * error is found, an IllegalStateException is thrown.
   */
  private static long parseUnsignedByType(
      Types type,
      String value
  ) throws NumberFormatException,
           IllegalStateException
  {
    // Decimal is the default, and only the two hex types switch to base 16.
    int radix = 10;
    /* handle hex radix */
    if (
        type == Types.Ox_HEX32
        || type == Types.HEX32
    ) {
      radix = 16;
    }
    /* handle leading 0x */
    if (type == Types.Ox_HEX32) {
      // The prefix test runs on the lowercased text, so "0X1F" is accepted too; a value without
      // the prefix fails before parsing.
      if (value.toLowerCase().startsWith("0x"))
        value = value.substring(2);
      else
        throw new IllegalStateException("The format requires a leading 0x.");
    }
    
    // Overflowing or malformed text throws NumberFormatException, which the caller reports as an
    // invalid value.
    return Long.parseLong(value, radix);
  }
}
