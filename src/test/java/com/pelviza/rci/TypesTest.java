/*
 * Checks Types.specialize, which turns a string setting into a typed value by its descriptor's
 * type, and Types.fromString, which maps a type name to a constant.
 */
package com.pelviza.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.rci.config.query.type.BasicString;
import com.pelviza.rci.config.query.type.BasicType;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Turning text into typed values.
 */
class TypesTest {

  /**
   * Wraps the raw text in a BasicString with no attributes, as a value looks before its type is
   * applied.
   */
  private static BasicType<?> specialize(String group, String name, String value) throws Exception {
    return Types.specialize(new BasicString(TestDescriptors.element(group, name), Collections.emptyMap(), value));
  }

  @Test
  void specializeParsesIntegersByType() throws Exception {
    // id reads ff as 255 and writes it back in upper case. mask keeps its 0x prefix. baud holds
    // 4294967295, above the int range. level drops the fraction of 12.7 to give 12.
    assertEquals(255, specialize("checks", "id", "ff").getValue());
    assertEquals("FF", specialize("checks", "id", "ff").getValueAsString());
    assertEquals(31, specialize("serial", "mask", "0x1F").getValue());
    assertEquals("0x1F", specialize("serial", "mask", "0x1F").getValueAsString());
    assertEquals("4294967295", specialize("serial", "baud", "4294967295").getValueAsString());
    assertEquals(12, specialize("checks", "level", "12.7").getValue());
  }

  @Test
  void specializeRejectsOtherBooleanText() {
    // Boolean text outside the accepted words is refused, and 1 is refused as well.
    assertThrows(IllegalArgumentException.class, () -> specialize("serial", "flow", "maybe"));
    assertThrows(IllegalArgumentException.class, () -> specialize("checks", "enabled", "1"));
  }

  @Test
  void fromStringIgnoresCaseAndFallsBackToString() {
    // Case is ignored, and an unknown name falls back to STRING.
    assertEquals(Types.Ox_HEX32, Types.fromString("0X_HEX32"));
    assertEquals(Types.STRING, Types.fromString("bogus"));
  }
}
