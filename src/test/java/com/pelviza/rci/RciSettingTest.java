/*
 * Exercises RciSetting.SettingTree, which holds a settings document and answers query_setting and
 * set_setting requests against it. Its descriptor comes from the test resources, and its validator
 * decides whether a bad request throws. Each test builds a fresh tree from QUERY, so changes made
 * by handleSet in one test never carry into another. Queries go in as text and come back as text,
 * which is parsed with dom4j so assertions can use XPath.
 */
package com.pelviza.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * The settings tree answering query_setting and set_setting.
 */
class RciSettingTest {

  /**
   * The starting settings are two serial entries (the first with no index, the second with index
   * 2), interfaces eth0 and eth1 with complete on eth0, and a route list with count 1. Later
   * assertions rely on these exact values, such as baud 9600 and 19200 and secret s.
   */
  private static final String QUERY = "<query_setting>"
      + "<serial><baud>9600</baud><secret>s</secret><pin>1234</pin></serial>"
      + "<serial index=\"2\"><baud>19200</baud><secret>t</secret><pin>5678</pin></serial>"
      + "<interface name=\"eth0\" complete=\"true\"><address>192.0.2.1</address></interface>"
      + "<interface name=\"eth1\"><address>192.0.2.2</address></interface>"
      + "<route count=\"1\"><gw>192.0.2.254</gw></route>"
      + "</query_setting>";

  /**
   * Builds a new tree from QUERY and query_descriptor.xml. JunitValidator is used so that an
   * invalid request throws instead of being logged.
   */
  private static RciSetting.SettingTree tree() throws Exception {
    String descriptor = new String(Files.readAllBytes(Paths.get(TestDescriptors.DIR + "query_descriptor.xml")),
        StandardCharsets.UTF_8);
    return new RciSetting.SettingTree(QUERY, descriptor, new JunitValidator());
  }

  /**
   * Sends the query as text and returns the root of the parsed answer.
   */
  private static Element query(RciSetting.SettingTree tree, String query) throws Exception {
    return DocumentHelper.parseText(tree.handleQuery(query)).getRootElement();
  }

  @Test
  void queryAnswersWholeTreeOneIndexAndWarnings() throws Exception {
    RciSetting.SettingTree tree = tree();

    // An empty query_setting asks for the whole tree, and the answer must match tree.asXML()
    // exactly.
    Element all = query(tree, "<query_setting/>");
    assertEquals(tree.asXML(), all.asXML());
    assertEquals("19200", all.valueOf("serial[@index='2']/baud"));
    // serial[1] is the entry with no index, and its secret is still reported as s.
    assertEquals("s", all.valueOf("serial[1]/secret"));
    // pin is expected to be left out of every answer, at any depth.
    assertEquals(0, all.selectNodes("//pin").size());
    // In this small descriptor, sys is write_only and holds a nested ser list. A tree built with
    // it must answer an empty query_setting, so nothing under a write_only group is reported,
    // nested entries included.
    String writeOnlyGroup = "<query_descriptor><descriptor element=\"query_setting\">"
        + "<descriptor element=\"sys\" access=\"write_only\"><element name=\"a\" type=\"string\"/>"
        + "<descriptor element=\"ser\"><attr name=\"index\" type=\"int32\" max=\"2\"/>"
        + "<element name=\"b\" type=\"string\"/></descriptor></descriptor></descriptor></query_descriptor>";
    assertEquals("<query_setting/>", new RciSetting.SettingTree("<query_setting><sys><a>x</a>"
        + "<ser index=\"1\"><b>y</b></ser><ser index=\"2\"><b>z</b></ser></sys></query_setting>",
        writeOnlyGroup, new JunitValidator()).handleQuery("<query_setting/>"));

    // Asking for one index returns only that entry, still without its pin. Here query takes a
    // dom4j Element instead of text.
    assertEquals("<query_setting><serial index=\"2\"><baud>19200</baud><secret>t</secret></serial></query_setting>",
        tree.query(DocumentHelper.parseText("<query_setting><serial index=\"2\"/></query_setting>").getRootElement())
            .asXML());

    // An unknown element and an index past the two serial entries each give a warning rather than
    // failing the query. Ids 1 and 3 come in request order.
    Element warnings = query(tree, "<query_setting><bogus/><serial index=\"5\"/></query_setting>");
    assertEquals("1", warnings.valueOf("warning[1]/@id"));
    assertEquals("3", warnings.valueOf("warning[2]/@id"));
  }

  @Test
  void setChangesLeavesArraysAndDictionaries() throws Exception {
    RciSetting.SettingTree tree = tree();

    // Setting one leaf of entry 2 changes only that leaf.
    tree.handleSet("<set_setting><serial index=\"2\"><baud>38400</baud></serial></set_setting>");
    assertEquals("38400", query(tree, "<query_setting/>").valueOf("serial[@index='2']/baud"));

    // Raising the count from 1 to 3 yields three route entries, the first carrying count 3.
    // Lowering it to 1 cuts the list back to one entry.
    tree.handleSet("<set_setting><route count=\"3\"/></set_setting>");
    Element routes = query(tree, "<query_setting><route/></query_setting>");
    assertEquals(3, routes.elements("route").size());
    assertEquals("3", routes.valueOf("route[1]/@count"));
    tree.handleSet("<set_setting><route count=\"1\"/></set_setting>");
    assertEquals(1, query(tree, "<query_setting><route/></query_setting>").elements("route").size());

    // A new name adds eth2 and remove="true" deletes eth1, leaving the names in the order eth0,
    // eth2.
    tree.handleSet("<set_setting><interface name=\"eth2\"><address>192.0.2.3</address></interface></set_setting>");
    tree.handleSet("<set_setting><interface name=\"eth1\" remove=\"true\"/></set_setting>");
    assertEquals("[eth0, eth2]", query(tree, "<query_setting><interface/></query_setting>")
        .selectNodes("interface/@name").stream().map(n -> n.getText()).collect(java.util.stream.Collectors.toList())
        .toString());
    // complete="true" in a set keeps only the entries the request names, so eth0 is dropped and
    // eth2 is left alone.
    tree.handleSet("<set_setting><interface name=\"eth2\" complete=\"true\"/></set_setting>");
    assertEquals("eth2", query(tree, "<query_setting><interface/></query_setting>").valueOf("interface/@name"));
    assertEquals(1, query(tree, "<query_setting/>").elements("interface").size());
  }

  @Test
  void deviceResponseWithErrorIsReturnedAndTreeKept() throws Exception {
    RciSetting.SettingTree tree = tree();
    String response = "<set_setting><serial><baud><error id=\"1\"/></baud></serial></set_setting>";

    // When a device response is given, handleSet returns it unchanged, and the tree keeps baud
    // 9600 because the response holds an error.
    assertEquals(response, tree.handleSet("<set_setting><serial><baud>1200</baud></serial></set_setting>", response));
    assertEquals("9600", query(tree, "<query_setting/>").valueOf("serial[1]/baud"));

    // The same holds for an entry that carries both index and count: the error reply is passed
    // back as is.
    String routeResponse = "<set_setting><route index=\"1\"><error id=\"1\"/></route></set_setting>";
    assertEquals(routeResponse, tree.handleSet(
        "<set_setting><route index=\"1\" count=\"1\"><gw>192.0.2.1</gw></route></set_setting>", routeResponse));
  }

  @Test
  void passwordKeepsValueAndIndexPastEndIsAnError() throws Exception {
    RciSetting.SettingTree tree = tree();

    // Writing the secret leaves the stored value s.
    tree.handleSet("<set_setting><serial><secret>new</secret></serial></set_setting>");
    assertEquals("s", query(tree, "<query_setting/>").valueOf("serial[1]/secret"));

    // Index 5 is past the end of the two serial entries. In a set this is an error with id 3,
    // where a query gave a warning with the same id.
    Element reply = DocumentHelper.parseText(
        tree.handleSet("<set_setting><serial index=\"5\"><baud>1</baud></serial></set_setting>")).getRootElement();
    assertEquals("3", reply.valueOf("error/@id"));
  }

  @Test
  void setValidatedAgainstDescriptorReportsUnknownFieldsAndGroups() throws Exception {
    String field = "<set_setting><serial><foo>1</foo></serial></set_setting>";
    String group = "<set_setting><bogus><x>1</x></bogus></set_setting>";

    // Each call uses a fresh tree. Checked against the descriptor, an unknown field in a known
    // group gives error id 4 and an unknown group gives id 1.
    assertEquals("4", DocumentHelper.parseText(tree().handleSetAndValidateAgainstDescriptor(field))
        .valueOf("//error/@id"));
    assertEquals("1", DocumentHelper.parseText(tree().handleSetAndValidateAgainstDescriptor(group))
        .valueOf("//error/@id"));

    // A tree built without a descriptor has nothing to check against, so the same two requests
    // give no error.
    RciSetting.SettingTree plain = new RciSetting.SettingTree(QUERY, new JunitValidator());
    assertFalse(plain.handleSetAndValidateAgainstDescriptor(field).contains("error"));
    assertFalse(plain.handleSetAndValidateAgainstDescriptor(group).contains("error"));
  }

  @Test
  void junitValidatorThrowsWhereLoggingValidatorAnswers() throws Exception {
    // With JunitValidator, a query_state request throws IllegalArgumentException. With
    // LoggingValidator it is answered with the tree's serial content under a query_state root.
    RciSetting.SettingTree strict = new RciSetting.SettingTree(QUERY, new JunitValidator());
    assertThrows(IllegalArgumentException.class, () -> strict.handleQuery("<query_state/>"));

    RciSetting.SettingTree lenient = new RciSetting.SettingTree(QUERY, new LoggingValidator());
    assertTrue(lenient.handleQuery("<query_state/>").startsWith("<query_state><serial>"));
  }
}
