/*
 * Checks the static helpers RciMerge, RciDelta and RciSearch on small XML strings. merge lays a
 * partial settings document over defaults, and delta keeps only the parts of a full document that
 * differ from defaults. The two are tested as inverses: merging a delta back over the defaults
 * must rebuild the full document. Entries are matched by name or index, and index 1 counts the
 * same as no index.
 */
package com.pelviza.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * Merge, delta, prune and search of RCI settings trees.
 */
class RciTreeTest {

  /**
   * These defaults are shared by most tests. They hold a system group, an iface dictionary with
   * names a and b, and three port entries where only the second and third carry an index.
   */
  private static final String DEFAULTS = "<settings><system><name>dev</name><contact>x</contact></system>"
      + "<iface name=\"a\"><ip>1</ip></iface><iface name=\"b\"><ip>2</ip></iface>"
      + "<port><baud>1</baud></port><port index=\"2\"><baud>2</baud></port><port index=\"3\"><baud>3</baud></port>"
      + "</settings>";

  private static Element parse(String xml) throws Exception {
    return DocumentHelper.parseText(xml).getRootElement();
  }

  @Test
  void mergeReplacesLeavesAndAppliesCompleteAndCount() throws Exception {
    // name is replaced while contact is kept from the defaults. complete on iface b drops a, and
    // count 2 cuts port down to two entries.
    Element merged = parse(RciMerge.merge("<settings><system><name>new</name></system>"
        + "<iface name=\"b\" complete=\"true\"><ip>9</ip></iface><port count=\"2\"/></settings>", DEFAULTS));

    assertEquals("new", merged.valueOf("system/name"));
    assertEquals("x", merged.valueOf("system/contact"));
    assertEquals(1, merged.elements("iface").size());
    assertEquals("9", merged.valueOf("iface[@name='b']/ip"));
    assertEquals(2, merged.elements("port").size());
    assertEquals("2", merged.valueOf("port[@index='2']/baud"));

    // count 0 leaves one empty port element that still carries count="0".
    Element emptied = parse(RciMerge.merge("<settings><port count=\"0\"/></settings>", DEFAULTS));
    assertEquals("<port count=\"0\"/>", emptied.element("port").asXML());
    assertEquals(1, emptied.elements("port").size());

    // A count above the number of default entries adds none, so 5 still gives 3 ports.
    assertEquals(3, parse(RciMerge.merge("<settings><port count=\"5\"/></settings>", DEFAULTS)).elements("port").size());
  }

  @Test
  void indexOneCountsAsNoIndex() throws Exception {
    // index="1" matches the first port, which has no index, so it replaces that entry instead of
    // adding a fourth.
    Element merged = parse(RciMerge.merge("<settings><port index=\"1\"><baud>9</baud></port></settings>", DEFAULTS));
    assertEquals(3, merged.elements("port").size());
    assertEquals("9", merged.valueOf("port[1]/baud"));

    // For the same reason, index 1 against no index gives an empty delta.
    String delta = RciDelta.delta("<s><port index=\"1\"><baud>1</baud></port></s>", "<s><port><baud>1</baud></port></s>");
    assertEquals("<s/>", delta);
  }

  @Test
  void deltaHoldsOnlyDifferencesAndMergesBack() throws Exception {
    // full differs from the defaults only in contact and in iface b's ip. The delta therefore
    // holds just those two leaves inside their group and entry.
    String full = DEFAULTS.replace("<contact>x</contact>", "<contact>y</contact>").replace("<ip>2</ip>", "<ip>3</ip>");
    String delta = RciDelta.delta(full, DEFAULTS);

    assertEquals("<settings><system><contact>y</contact></system><iface name=\"b\"><ip>3</ip></iface></settings>", delta);
    assertEquals("<settings/>", RciDelta.delta(DEFAULTS, DEFAULTS));
    assertEquals(parse(full).asXML(), RciMerge.merge(delta, DEFAULTS));
  }

  /**
   * Entry a is unchanged but carries complete, so the delta keeps it as an empty element with that
   * attribute.
   */
  @Test
  void completeGroupInDeltaKeepsUnchangedEntryAsEmptyCopy() throws Exception {
    String full = "<s><iface name=\"a\" complete=\"true\"><ip>1</ip></iface><iface name=\"b\"><ip>3</ip></iface></s>";
    String defaults = "<s><iface name=\"a\"><ip>1</ip></iface><iface name=\"b\"><ip>2</ip></iface></s>";

    assertEquals("<s><iface name=\"a\" complete=\"true\"/><iface name=\"b\"><ip>3</ip></iface></s>",
        RciDelta.delta(full, defaults));
  }

  @Test
  void pruneRemovesElementsWithErrorsAndEmptiedParents() throws Exception {
    // a holds an error and c a warning, so both are removed. b then has no children and goes too,
    // leaving only d.
    Element reply = parse("<r><a><x>1</x><error id=\"1\"/></a><b><c><warning/></c></b><d>ok</d></r>");
    RciMerge.pruneElementsWithWarningOrError(reply);
    assertEquals("<r><d>ok</d></r>", reply.asXML());
  }

  @Test
  void searchFindsSettingElementAndPath() throws Exception {
    // The path joins element names with a number per level, or with the name attribute for a
    // dictionary entry such as eth0.
    Element request = parse("<rci_request><query_setting><port index=\"2\"><baud>1</baud></port>"
        + "<port><baud>2</baud></port><iface name=\"eth0\"><ip>3</ip></iface></query_setting></rci_request>");

    assertEquals("query_setting", RciSearch.findSetSettingOrQuerySettingElem(request).get().getName());
    assertEquals("query_setting/1/port/3/baud/1",
        RciSearch.searchRciTree(request, (path, e) -> e.getText().equals("2")).get().getPath());
    assertEquals("query_setting/1/iface/eth0/ip/1",
        RciSearch.searchRciTree(request, (path, e) -> e.getText().equals("3")).get().getPath());
    // When no element matches, the result is empty.
    assertNull(RciSearch.searchRciTree(request, (path, e) -> false).orElse(null));
  }
}
