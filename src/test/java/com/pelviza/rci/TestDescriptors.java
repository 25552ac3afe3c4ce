/*
 * Loads query_descriptor.xml from the test resources and returns either the descriptor or one
 * element descriptor in it. Each call rereads the file.
 */
package com.pelviza.rci;

import com.pelviza.rci.descriptor.Element;
import com.pelviza.rci.descriptor.Parser;
import com.pelviza.rci.descriptor.RciDescriptor;

import java.io.FileReader;
import java.io.Reader;

/**
 * The query_descriptor document of the tests, parsed by the library.
 */
public final class TestDescriptors {

  public static final String DIR = "src/test/resources/";

  public static RciDescriptor querySetting() throws Exception {
    try (Reader reader = new FileReader(DIR + "query_descriptor.xml")) {
      return Parser.parse(reader, Parser.QUERY_SETTING).get();
    }
  }

  /**
   * Each get() throws if the group or element is absent, so a bad name fails the test at once.
   */
  public static Element element(String group, String name) throws Exception {
    return querySetting().getDescriptor(group).get().getElement(name).get();
  }
}
