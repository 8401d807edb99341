/*
 * Exercises DiffEngineXML and MergeEngineXML on trees that SourceParserImplV2 builds from inline
 * XML strings. Each test parses fresh trees, runs an engine, then reads the marks it left on the
 * source or base tree, which the result hands back as the same object. The child helper reaches
 * nested nodes by index paths.
 */
package oracle.xmlc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import oracle.xmlc.model.XMLResourceElement;
import oracle.xmlc.parser.SourceParser;
import oracle.xmlc.parser.SourceParserImplV2;

import org.junit.Test;

/**
 * The engines on trees from SourceParser.parseSource.
 */
public class EnginesTest
{
  private final SourceParser _parser = new SourceParserImplV2();

  private XMLResourceElement parse(String xml) throws Exception
  {
    return _parser.parseSource(new StreamSource(new StringReader(xml)));
  }

  // The child at each index in turn, starting from the root's document element.
  private static XMLResourceElement child(XMLResourceElement root, int... indices)
  {
    // Index 0 of the root's children is taken as the document element, and each further index
    // descends one level, so child(root) with no indices returns the document element itself.
    XMLResourceElement element = (XMLResourceElement) root.getChildElementList().get(0);
    for (int index : indices)
      element = (XMLResourceElement) element.getChildElementList().get(index);
    return element;
  }

  @Test
  public void diffEngineMarksEachNodeAndItsMatch() throws Exception
  {
    String a = "<doc><p>x  y</p><q>1</q><del/></doc>";
    String b = "<doc><p>x y</p><q>2</q><add/></doc>";
    XMLResourceElement source = parse(a);
    XMLResourceElement target = parse(b);

    // With false, whitespace counts: the p texts differ only by a doubled space and are still
    // expected CHANGED below.
    CompareResult result = new DiffEngineXML().compare(new CompareRequest(source, target, "a", "b"), false);

    assertSame(source, result.getResult());
    assertEquals("a", result.getRequest().getSourceSystemId());
    XMLResourceElement line = child(source, 1, 0, 0);
    assertEquals(DifferenceType.CHANGED, line.getDifferenceType());
    assertSame(child(target, 1, 0, 0), line.getComparableElement(ContributorSequence.FIRST_OBJECT));
    assertEquals(DifferenceType.CHANGED, child(source, 0, 0, 0).getDifferenceType());
    assertEquals(DifferenceType.UNCHANGED, child(source, 1).getDifferenceType());
    // del exists only in a and stays marked DELETED; add exists only in b and is expected to be
    // inserted into the source tree as its fourth child, marked ADDED.
    assertEquals(DifferenceType.DELETED, child(source, 2).getDifferenceType());
    assertEquals(DifferenceType.ADDED, child(source, 3).getDifferenceType());
    assertEquals("add", child(source, 3).getName());

    // only whitespace differs in p
    source = parse(a);
    // A fresh source is needed because the first compare already marked and extended the old one;
    // with true the whitespace-only change in p is expected UNCHANGED.
    new DiffEngineXML().compare(new CompareRequest(source, parse(b), "a", "b"), true);
    assertEquals(DifferenceType.UNCHANGED, child(source, 0, 0, 0).getDifferenceType());
  }

  @Test
  public void mergeEngineSelectsTheChangedSideAndLeavesConflictsOpen() throws Exception
  {
    XMLResourceElement base = parse("<doc><a>base</a><b>base</b><c>base</c></doc>");
    XMLResourceElement edit1 = parse("<doc><a>first</a><b>first</b><c>base</c></doc>");
    XMLResourceElement edit2 = parse("<doc><a>base</a><b>second</b><c>base</c></doc>");

    // a changed in edit1 alone, so FIRST_OBJECT is selected; b changed in both edits and is left
    // unselected (null) as a conflict; c matches base in both, and the test expects SECOND_OBJECT
    // there.
    CompareResult result = new MergeEngineXML().merge(new MergeRequest(edit1, edit2, base, "e1", "e2", "base"), false);

    assertSame(base, result.getResult());
    assertEquals(ContributorSequence.FIRST_OBJECT, child(base, 0, 0, 0).getSelectedContributor());
    assertNull(child(base, 1, 0, 0).getSelectedContributor());
    assertEquals(ContributorSequence.SECOND_OBJECT, child(base, 2, 0, 0).getSelectedContributor());
  }
}
