/*
 * Runs the comparator end to end through the factory, the way a caller would, and checks both the
 * returned xdelta or xmerge model and the XML written to a StreamResult. Sources are built from
 * strings with a system id, and that id comes back as each path's document; cut uses a path's
 * offsets to show that they locate the right text. Tests that pick parser V1 set a JVM-wide system
 * property, and clearProperties resets it after each test so that later factories start from the
 * defaults. summary flattens hunks into one-line strings, so a whole delta can be checked with one
 * assertion.
 */
package oracle.xmlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.xmlc.model.XMLResourceElement;
import oracle.xmlc.parser.SourceParserException;
import oracle.xmlc.parser.SourceParserImplV2;
import oracle.xmlc.xdelta.Anchor;
import oracle.xmlc.xdelta.Content;
import oracle.xmlc.xdelta.Hunk;
import oracle.xmlc.xdelta.Path;
import oracle.xmlc.xdelta.XDelta;
import oracle.xmlc.xdelta.XMerge;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The jobs of xmlc run as a caller runs them: through
 * XMLComparatorFactory.newInstance().newXMLComparator().
 */
public class XMLComparatorTest
{
  /**
   * The namespaces of the xdelta and xmerge documents that the comparator writes; V1 names the
   * other source parser, which is picked through the oracle.xmlc.parser property.
   */
  private static final String XD = "http://xmlns.oracle.com/xdelta";
  private static final String XM = "http://xmlns.oracle.com/xmerge";
  private static final String V1 = "oracle.xmlc.parser.SourceParserImplV1";

  /**
   * The three documents give a sync every case: title's lang changes only in EDIT2 and a's color
   * only in EDIT1, b's text changes in both edits (the one conflict), and d is added only in
   * EDIT2.
   */
  private static final String BASE =
    "<doc>\n  <title lang=\"en\">Hello</title>\n  <a color=\"red\">x &amp; y &lt; z</a>\n  <b>keep</b>\n</doc>";
  private static final String EDIT1 =
    "<doc>\n  <title lang=\"en\">Hello</title>\n  <a color=\"blue\">x &amp; y &lt; z</a>\n  <b>one</b>\n</doc>";
  private static final String EDIT2 =
    "<doc>\n  <title lang=\"de\">Hello</title>\n  <a color=\"red\">x &amp; y &lt; z</a>\n  <b>two</b>\n  <d>added</d>\n</doc>";

  @After
  public void clearProperties()
  {
    // System properties are global to the JVM, and newInstance reads them, so a property left
    // behind would change the parser or factory of every later test.
    System.clearProperty("oracle.xmlc.parser");
    System.clearProperty("oracle.xmlc.factory");
  }

  /**
   * The text is wrapped in a character reader; the system id set here is what the paths later
   * report as their document.
   */
  private static StreamSource source(String xml, String systemId)
  {
    StreamSource source = new StreamSource(new StringReader(xml));
    source.setSystemId(systemId);
    return source;
  }

  private static XMLComparator comparator() throws Exception
  {
    return XMLComparatorFactory.newInstance().newXMLComparator();
  }

  private static XMLComparator comparator(String parser) throws Exception
  {
    // Set before newInstance reads it, so only comparators made after this call use the named
    // parser.
    System.setProperty("oracle.xmlc.parser", parser);
    return comparator();
  }

  private static XDelta compare(XMLComparator comparator, String xml1, String xml2) throws Exception
  {
    // A null result means that only the model is returned and nothing is written.
    return comparator.compare(source(xml1, "a.xml"), source(xml2, "b.xml"), null);
  }

  private static XMerge sync(XMLComparator comparator, String base, String edit1, String edit2) throws Exception
  {
    return comparator.sync(source(base, "base"), source(edit1, "edit1"), source(edit2, "edit2"), null);
  }

  private static Document parse(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getNamespaceURI, getLocalName and getElementsByTagNameNS
    // on the written output.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
  }

  // The text a path's offsets cut out of the document it names.
  private static String cut(String xml, Path path)
  {
    // Start is inclusive and end exclusive, so substring takes them unchanged.
    return xml.substring(path.getOffsets().getStart(), path.getOffsets().getEnd());
  }

  // Each content of a hunk as "document:xpath=value".
  private static String summary(Hunk hunk)
  {
    StringBuilder sb = new StringBuilder();
    // An anchor prints as "anchor TYPE xpath", a path with no XPath prints as null, and only the
    // first node's value is shown, or nothing if the content has no nodes; example: "a.xml:anchor
    // PARENT /doc[1]= b.xml:/doc[1]/n[1]=<n/>".
    for (Content content : hunk.getContents())
      for (Path path : content.getPaths())
        sb.append(path.getDocument()).append(':').append(path.isAnchor() ? "anchor " + ((Anchor) path).getAnchorType() + " " : "")
          .append(path.getXPath()).append('=')
          .append(content.getNodes().length > 0 ? content.getNodes()[0].getValue() : "").append(' ');
    // Drops the space left after the last path.
    return sb.toString().trim();
  }

  private static List<String> summary(XDelta xdelta)
  {
    List<String> hunks = new ArrayList<String>();
    for (Hunk hunk : xdelta.getHunks())
      hunks.add(summary(hunk));
    return hunks;
  }

  @Test
  public void twoWayCompareWritesOneHunkPerDifference() throws Exception
  {
    // Three differences: lang changes from en to fr, the text of p from old to new, and an empty n
    // is added.
    String a = "<doc>\n  <t lang=\"en\">Hi</t>\n  <p>old</p>\n</doc>";
    String b = "<doc>\n  <t lang=\"fr\">Hi</t>\n  <p>new</p>\n  <n/>\n</doc>";
    StringWriter out = new StringWriter();

    XDelta xdelta = comparator().compare(source(a, "a.xml"), source(b, "b.xml"), new StreamResult(out));

    Hunk[] hunks = xdelta.getHunks();
    // The hunks follow document order: the attribute, the text, then the inserted element.
    assertEquals(3, hunks.length);
    Path attribute = hunks[0].getContents()[0].getPaths()[0];
    assertEquals("a.xml", attribute.getDocument());
    assertEquals("/doc[1]/t[1]/@lang", attribute.getXPath());
    // An attribute's offsets cover the whole lang="en" text, while the node's value (line below
    // and the written node) is only the unquoted value.
    assertEquals("lang=\"en\"", cut(a, attribute));
    assertEquals("lang=\"fr\"", cut(b, hunks[0].getContents()[1].getPaths()[0]));
    assertEquals("fr", hunks[0].getContents()[1].getNodes()[0].getValue());
    assertEquals("old", cut(a, hunks[1].getContents()[0].getPaths()[0]));
    assertEquals("new", hunks[1].getContents()[1].getNodes()[0].getValue());
    // The inserted n has no place in a.xml, so that side is a PARENT anchor at /doc[1] with no
    // nodes, which leaves its value empty.
    assertEquals("a.xml:anchor PARENT /doc[1]= b.xml:/doc[1]/n[1]=<n/>", summary(xdelta).get(2));
    assertEquals("<n/>", cut(b, hunks[2].getContents()[1].getPaths()[0]));

    Element root = parse(out.toString()).getDocumentElement();
    assertEquals(XD, root.getNamespaceURI());
    assertEquals("xdelta", root.getLocalName());
    assertEquals(3, root.getElementsByTagNameNS(XD, "hunk").getLength());
    Element path = (Element) root.getElementsByTagNameNS(XD, "path").item(0);
    assertEquals("a.xml", path.getAttribute("document"));
    // Offsets are written as a single "start,end" attribute on the path element.
    assertEquals(attribute.getOffsets().getStart() + "," + attribute.getOffsets().getEnd(), path.getAttribute("offsets"));
    Element node = (Element) root.getElementsByTagNameNS(XD, "node").item(0);
    assertEquals("attribute", node.getAttribute("node-type"));
    assertEquals("lang", node.getAttribute("attribute-name"));
    // The first node element belongs to the old side of the attribute hunk, so its text is en.
    assertEquals("en", node.getTextContent());
    assertEquals("parent", ((Element) root.getElementsByTagNameNS(XD, "anchor").item(0)).getAttribute("anchor-type"));
  }

  @Test
  public void threeWayCompareTakesTheAncestorAsBase() throws Exception
  {
    String ancestor = "<doc><a>0</a><b>x</b></doc>";
    String edit1 = "<doc><a>1</a><b>x</b></doc>";
    String edit2 = "<doc><a>1</a><b>y</b></doc>";

    // The arguments are edit1, edit2 and then the ancestor, yet each hunk lists the ancestor's
    // content first.
    XDelta xdelta = comparator().compare(source(edit1, "e1"), source(edit2, "e2"), source(ancestor, "anc"), null);

    List<String> hunks = summary(xdelta);
    assertEquals(2, hunks.size());
    // A content groups the documents that agree: here e1 and e2 share the value 1 against the
    // ancestor's 0; text hunks from the default parser carry no XPath, so it prints as null.
    assertEquals("anc:null=0 e1:null=1 e2:null=1", hunks.get(0));
    assertEquals("anc:null=x e1:null=x e2:null=y", hunks.get(1));
    // In this hunk anc and e1 share content 0 with x, so content 1 holds only e2, and its offsets
    // cut out y.
    assertEquals("y", cut(edit2, xdelta.getHunks()[1].getContents()[1].getPaths()[0]));
  }

  @Test
  public void syncMergesBothEditsAndIndexesTheConflict() throws Exception
  {
    StringWriter out = new StringWriter();

    XMerge xmerge = comparator().sync(source(BASE, "base"), source(EDIT1, "edit1"), source(EDIT2, "edit2"), new StreamResult(out));

    String merged = xmerge.getResult().getValue();
    // Changes made on one side only are taken: lang de from edit2, color blue from edit1 and the
    // added d from edit2.
    assertTrue(merged, merged.contains("<title lang=\"de\">Hello</title>"));
    assertTrue(merged, merged.contains("<a color=\"blue\">x &amp; y &lt; z</a>"));
    assertTrue(merged, merged.contains("<d>added</d>"));
    // b changed differently on both sides, so none of keep, one or two reaches the merged text.
    assertFalse(merged, merged.contains("keep") || merged.contains("one") || merged.contains("two"));
    List<String> conflicts = new ArrayList<String>();
    // The test counts a hunk with an id as a conflict; the id is what an index entry refers to
    // through its hunk id.
    for (Hunk hunk : xmerge.getXDelta().getHunks())
      if (hunk.getId() != null)
        conflicts.add(hunk.getId() + " " + summary(hunk));
    assertEquals("[0 base:null=keep edit1:null=one edit2:null=two]", conflicts.toString());
    assertEquals(1, xmerge.getIndices().length);
    assertEquals("0", xmerge.getIndices()[0].getHunkId());
    // The index gives the site where b stands, /doc[1]/b[1].
    assertEquals("/doc[1]/b[1]", xmerge.getIndices()[0].getPath().getXPath());

    Element root = parse(out.toString()).getDocumentElement();
    assertEquals(XM, root.getNamespaceURI());
    // The merged text is the result element's text, and the full xdelta is nested inside the
    // xmerge document.
    assertEquals(merged, root.getElementsByTagNameNS(XM, "result").item(0).getTextContent());
    assertEquals(1, root.getElementsByTagNameNS(XD, "xdelta").getLength());
    Element index = (Element) root.getElementsByTagNameNS(XM, "index").item(0);
    assertEquals("0", index.getAttribute("hunk-id"));
    assertEquals(1, index.getElementsByTagNameNS(XD, "anchor").getLength());
  }

  @Test
  public void outputPropertiesChangeTheOutput() throws Exception
  {
    String a = "<doc><p>x</p><q>same</q></doc>";
    String b = "<doc><p>y</p><q>same</q></doc>";
    XMLComparator comparator = comparator();
    // Each property reads as "no" until it is set.
    assertEquals("no", comparator.getOutputProperty("no-change-hunks"));

    comparator.setOutputProperty("no-change-hunks", "yes");
    XDelta xdelta = compare(comparator, a, b);
    // With no-change-hunks, unchanged nodes get hunks too, five in all (doc, p, p's text, q, q's
    // text), but their contents carry no node values, so every value is empty.
    assertEquals("[a.xml:/doc[1]= b.xml:/doc[1]=, a.xml:/doc[1]/p[1]= b.xml:/doc[1]/p[1]=, a.xml:null=x b.xml:null=y,"
      + " a.xml:/doc[1]/q[1]= b.xml:/doc[1]/q[1]=, a.xml:null= b.xml:null=]", summary(xdelta).toString());
    assertEquals("NO_CHANGE", xdelta.getHunks()[0].getHunkType().name());
    assertEquals("CHANGE", xdelta.getHunks()[2].getHunkType().name());

    comparator.setOutputProperty("no-change-nodes", "yes");
    // no-change-nodes also fills the unchanged hunks with their nodes, so the q hunk, the fourth,
    // now shows its markup.
    assertEquals("a.xml:/doc[1]/q[1]=<q>same</q> b.xml:/doc[1]/q[1]=<q>same</q>", summary(compare(comparator, a, b)).get(3));

    comparator.setOutputProperty("default-ns-safe-xpaths", "yes");
    assertEquals("yes", comparator.getOutputProperty("default-ns-safe-xpaths"));
    // Each step matches by name(), so the path still selects the element in a document with a
    // default namespace, where a plain step like /doc would match nothing.
    assertEquals("/*[name()='doc'][1]/*[name()='q'][1]", compare(comparator, a, b).getHunks()[3].getContents()[0].getPaths()[0].getXPath());

    // Only c changes (edit1 is edit, edit2 is base); b's text starts with a newline and deep
    // indentation, which the merged text keeps until reformat-sync-result reindents it to two
    // spaces a level with one node per line.
    String base = "<doc><b>\n          t<i>x</i></b><c>1</c></doc>";
    String edit = "<doc><b>\n          t<i>x</i></b><c>2</c></doc>";
    assertFalse(sync(comparator, base, edit, base).getResult().getValue().contains("\n    t\n"));
    comparator.setOutputProperty("reformat-sync-result", "yes");
    assertEquals("<doc>\n  <b>\n    t\n    <i>x</i>\n  </b>\n  <c>2</c>\n</doc>\n", sync(comparator, base, edit, base).getResult().getValue());

    // Names outside the four known properties are refused both when set and when read.
    try
    {
      comparator.setOutputProperty("indent", "yes");
      fail();
    }
    catch (IllegalArgumentException iae) {}
    try
    {
      comparator.getOutputProperty("indent");
      fail();
    }
    catch (IllegalArgumentException iae) {}
  }

  @Test
  public void parserV1GivesXPathsAndLineRanges() throws Exception
  {
    // V1 is picked through the system property, which clearProperties resets after the test.
    XMLComparator comparator = comparator(V1);

    XDelta xdelta = compare(comparator, "<doc><p>alpha\nbeta\ngamma\ndelta</p></doc>", "<doc><p>alpha\nBETA\ngamma\ndelta</p></doc>");
    Path path = xdelta.getHunks()[0].getContents()[0].getPaths()[0];
    assertEquals(1, xdelta.getHunks().length);
    // V1 gives a text node an XPath and a line range instead of offsets; the range counts from 0,
    // so start 1 and length 1 is the one line beta.
    assertEquals("/doc[1]/p[1]/text()[1]", path.getXPath());
    assertNull(path.getOffsets());
    assertEquals(1, path.getRange().getStart());
    assertEquals(1, path.getRange().getLength());
    assertEquals("BETA", xdelta.getHunks()[0].getContents()[1].getNodes()[0].getValue());

    // XMLResourceParser.save writes the merged text, one node a line
    String merged = sync(comparator, BASE, EDIT1, EDIT2).getResult().getValue();
    // V1's merged text puts each node, text included, on its own indented line, and parse checks
    // that the result is still well formed.
    assertTrue(merged, merged.startsWith("<doc>\n  <title lang=\"de\">\n    Hello\n  </title>\n  <a color=\"blue\">\n"));
    assertTrue(merged, merged.contains("<d>\n    added\n  </d>"));
    parse(merged);
  }

  @Test
  public void unknownParserOrFactoryClassesAndAMissingParserAreRefused() throws Exception
  {
    // Each property is set to a class that does not exist and newInstance must refuse it; clearing
    // it inside the loop keeps the second round from failing on the first property.
    for (String property : new String[] { "oracle.xmlc.parser", "oracle.xmlc.factory" })
    {
      System.setProperty(property, "oracle.xmlc.NoSuchClass");
      try
      {
        XMLComparatorFactory.newInstance();
        fail(property);
      }
      catch (IllegalArgumentException iae) {}
      System.clearProperty(property);
    }

    XMLComparatorFactory factory = XMLComparatorFactory.newInstance();
    // Setting null is accepted; only newXMLComparator refuses it, with the configuration
    // exception.
    factory.setSourceParser(null);
    try
    {
      factory.newXMLComparator();
      fail();
    }
    catch (XMLComparatorConfigurationException xce) {}

    // a grammar provider set on the comparator reaches its source parser
    final GrammarProvider[] received = new GrammarProvider[1];
    // This parser records what it receives, showing that the comparator passes its grammar
    // provider on, null included.
    factory.setSourceParser(new SourceParserImplV2()
    {
      @Override
      public void setGrammarProvider(GrammarProvider grammarProvider)
      {
        received[0] = grammarProvider;
      }
    });
    GrammarProvider gp = new GrammarProvider() {};
    XMLComparator comparator = factory.newXMLComparator();
    comparator.setGrammarProvider(gp);
    assertSame(gp, received[0]);
    comparator.setGrammarProvider(null);
    assertNull(received[0]);
  }

  @Test
  public void textDelimiterComparesLineByLine() throws Exception
  {
    String a = "<doc><p>alpha\nbeta\ngamma</p></doc>";
    String b = "<doc><p>alpha\nBETA\ngamma</p></doc>";
    XMLComparatorFactory factory = XMLComparatorFactory.newInstance();

    // With no delimiter, the whole text node is one unit, so the hunk holds all three lines; with
    // "\n" the text is split into lines and only beta against BETA differs.
    assertEquals("[a.xml:null=alpha\nbeta\ngamma b.xml:null=alpha\nBETA\ngamma]", summary(compare(factory.newXMLComparator(), a, b)).toString());
    // The delimiter is set on the factory's parser, and the comparator below is made after it is
    // set.
    factory.getSourceParser().setTextDelimiter("\n");
    assertEquals("[a.xml:null=beta b.xml:null=BETA]", summary(compare(factory.newXMLComparator(), a, b)).toString());
  }

  @Test
  public void readersStreamsAndDocumentsGiveTheSameResult() throws Exception
  {
    // Both documents declare ISO-8859-1 and differ only in one accented letter, so each kind of
    // source must decode the non-ASCII text alike.
    String a = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><doc><p>caf\u00e9</p></doc>";
    String b = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><doc><p>caf\u00e8</p></doc>";
    String expected = "[a.xml:null=caf\u00e9 b.xml:null=caf\u00e8]";
    assertEquals(expected, summary(compare(comparator(), a, b)).toString());

    // These byte streams are decoded through the declared encoding, while the string readers above
    // hand over characters that are already decoded.
    Source streamA = new StreamSource(new ByteArrayInputStream(a.getBytes(StandardCharsets.ISO_8859_1)), "a.xml");
    Source streamB = new StreamSource(new ByteArrayInputStream(b.getBytes(StandardCharsets.ISO_8859_1)), "b.xml");
    assertEquals(expected, summary(comparator().compare(streamA, streamB, null)).toString());

    // A DOMSource gives an already parsed tree; its second argument is the system id that the
    // paths report.
    Source domA = new DOMSource(parse(a), "a.xml");
    Source domB = new DOMSource(parse(b), "b.xml");
    assertEquals(expected, summary(comparator().compare(domA, domB, null)).toString());
  }

  @Test
  public void cancelReturnsNullAndWritesNothing() throws Exception
  {
    XMLComparator comparator = comparator();
    // Cancelling first also stops later runs, so all three calls return null and out stays empty.
    comparator.cancel();
    StringWriter out = new StringWriter();
    assertNull(comparator.compare(source(BASE, "a"), source(EDIT1, "b"), new StreamResult(out)));
    assertNull(comparator.compare(source(BASE, "a"), source(EDIT1, "b"), source(EDIT2, "c"), new StreamResult(out)));
    assertNull(comparator.sync(source(BASE, "a"), source(EDIT1, "b"), source(EDIT2, "c"), new StreamResult(out)));
    assertEquals("", out.toString());

    // canceled while the run is under way, after the sources are parsed
    final XMLComparator[] running = new XMLComparator[1];
    XMLComparatorFactory factory = XMLComparatorFactory.newInstance();
    factory.setSourceParser(new SourceParserImplV2()
    {
      // Counts parseSource calls; sync parses three sources, so the third call cancels the
      // comparator while the last source is being parsed.
      private int _parsed;

      @Override
      public XMLResourceElement parseSource(Source source) throws SourceParserException
      {
        if (++_parsed == 3)
          running[0].cancel();
        return super.parseSource(source);
      }
    });
    // Set before sync starts, so the parser can reach the comparator it serves when it cancels.
    running[0] = factory.newXMLComparator();
    assertNull(running[0].sync(source(BASE, "a"), source(EDIT1, "b"), source(EDIT2, "c"), new StreamResult(out)));
    assertEquals("", out.toString());
  }

  @Test
  public void malformedXmlAndDifferentRootsThrow() throws Exception
  {
    // Both parsers must wrap a parse failure in a SEVERE XMLComparatorException whose cause is a
    // SourceParserException.
    for (XMLComparator comparator : new XMLComparator[] { comparator(), comparator(V1) })
    {
      try
      {
        compare(comparator, "<doc><a></doc>", "<doc/>");
        fail();
      }
      catch (XMLComparatorException xce)
      {
        assertEquals(XMLComparatorException.SEVERE, xce.getSeverity());
        assertTrue(xce.getCause() instanceof SourceParserException);
      }
    }
    try
    {
      compare(comparator(V1), "<doc><a></doc>", "<doc/>");
      fail();
    }
    catch (XMLComparatorException xce)
    {
      // V1 also gives that cause this fixed message.
      assertEquals("Failed to parse XML file", xce.getCause().getMessage());
    }

    try
    {
      // Different roots parse fine and fail later in the compare, so this exception has NORMAL
      // severity instead of SEVERE.
      compare(comparator(), "<doc/>", "<other/>");
      fail();
    }
    catch (XMLComparatorException xce)
    {
      assertEquals("6: Change in XML document cannot be compared", xce.getMessage());
      assertEquals(XMLComparatorException.NORMAL, xce.getSeverity());
    }
  }

  @Test
  public void syncSelectsEachSidesChangesAndMovesWithoutConflict() throws Exception
  {
    // Both edits change same to y, edit1 deletes del and edit2 moves m to the end; none of these
    // clash, so the result takes all three and has no index.
    String base = "<doc><same>x</same><del/><m/><k>1</k><z/></doc>";
    String edit1 = "<doc><same>y</same><m/><k>1</k><z/></doc>";
    String edit2 = "<doc><same>y</same><del/><k>1</k><z/><m/></doc>";

    XMerge xmerge = sync(comparator(), base, edit1, edit2);

    assertEquals("<doc>\n  <same>y</same>\n  <k>1</k>\n  <z/>\n  <m/>\n</doc>\n", xmerge.getResult().getValue());
    assertEquals(0, xmerge.getIndices().length);
  }

  @Test
  public void indexAnchorsTakeTheirOffsetsFromTheMergedText() throws Exception
  {
    // Both edits insert n between a and z with different text and there is no base node, so the
    // conflict's index is a SITE anchor on z.
    XMerge xmerge = sync(comparator(), "<doc><a/><z/></doc>", "<doc><a/><n>1</n><z/></doc>", "<doc><a/><n>2</n><z/></doc>");

    Anchor anchor = (Anchor) xmerge.getIndices()[0].getPath();
    assertEquals("SITE /doc[1]/z[1]", anchor.getAnchorType() + " " + anchor.getXPath());
    // The anchor's offsets point into the merged text, where z begins.
    assertTrue(xmerge.getResult().getValue().startsWith("<z/>", anchor.getOffsets().getStart()));
    // The first hunk's id is "0".
    assertEquals("0", xmerge.getXDelta().getHunks()[0].getId());

    // a CDATA section is written back as one, and the anchor after it still finds <z/>
    xmerge = sync(comparator(), "<doc><a/><c><![CDATA[<&]]></c><z/></doc>", "<doc><a/><c><![CDATA[<&]]></c><n>1</n><z/></doc>",
      "<doc><a/><c><![CDATA[<&]]></c><n>2</n><z/></doc>");
    anchor = (Anchor) xmerge.getIndices()[0].getPath();
    assertTrue(xmerge.getResult().getValue(), xmerge.getResult().getValue().contains("<c><![CDATA[<&]]></c>"));
    assertTrue(xmerge.getResult().getValue().startsWith("<z/>", anchor.getOffsets().getStart()));
  }

  @Test
  public void compareMatchesMovedAndReorderedNodes() throws Exception
  {
    // The attributes of c differ only in order, which gives no hunk; del is deleted, m moves after
    // z and add is inserted, and the move shows as a deletion at m's old site plus an insertion
    // under doc.
    String a = "<doc><c b=\"2\" a=\"1\"/><del/><m>move me</m><k/><z/></doc>";
    String b = "<doc><c a=\"1\" b=\"2\"/><k/><z/><m>move me</m><add/></doc>";

    assertEquals("[a.xml:/doc[1]/del[1]=<del/> b.xml:anchor SITE /doc[1]/k[1]=,"
      + " a.xml:/doc[1]/m[1]=<m>move me</m> b.xml:anchor SITE /doc[1]/k[1]=,"
      + " a.xml:anchor PARENT /doc[1]= b.xml:/doc[1]/m[1]=<m>move me</m>,"
      + " a.xml:anchor PARENT /doc[1]= b.xml:/doc[1]/add[1]=<add/>]", summary(compare(comparator(), a, b)).toString());
    // "f5a5a608" hashes to 0, so <p>f5a5a608</p> and the empty <p/> share a signature and pair
    assertEquals("[a.xml:null=f5a5a608 b.xml:anchor PARENT /doc[1]/p[1]=]",
      summary(compare(comparator(), "<doc><x/><p>f5a5a608</p></doc>", "<doc><x/><p/></doc>")).toString());
  }

  @Test
  public void xpathsNumberSiblingsOfOneNamePerParent() throws Exception
  {
    // Positions count only siblings of the same kind under one parent: the second b is b[2] though
    // it is the third element, its text after i is text()[2], and the comment is comment()[1].
    String a = "<doc><b>1</b><c/><b>2<i/>3</b><!--c--></doc>";
    String b = "<doc><b>1</b><c/><b>2<i/>4</b><!--d--></doc>";
    XMLComparator comparator = comparator(V1);

    assertEquals("[a.xml:/doc[1]/b[2]/text()[2]=3 b.xml:/doc[1]/b[2]/text()[2]=4,"
      + " a.xml:/doc[1]/comment()[1]=<!--c--> b.xml:/doc[1]/comment()[1]=<!--d-->]", summary(compare(comparator, a, b)).toString());
    comparator.setOutputProperty("default-ns-safe-xpaths", "yes");
    // The safe form keeps the same positions, and the text() step stays as it is.
    assertEquals("/*[name()='doc'][1]/*[name()='b'][2]/text()[2]", compare(comparator, a, b).getHunks()[0].getContents()[0].getPaths()[0].getXPath());
  }
}
