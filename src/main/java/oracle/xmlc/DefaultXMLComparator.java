/*
 * Compares XML sources and reports the result as an XDelta model. Each source is parsed into a
 * resource tree by the SourceParser, and the root element names are checked. Every tree node is
 * mapped to an XPath and/or character offsets. The diff engine (two sources) or merge engine
 * (three) then runs, and its result tree is walked so each differing subtree becomes a hunk; each
 * hunk names the node in every contributor by path or by anchor. sync also prunes unresolved
 * conflicts from the merged tree, serializes it, and adds an index per conflict into that text. A
 * Result, when given, receives an xd:xdelta or xm:xmerge DOM; _engine and _canceled coordinate
 * with cancel() under the object lock.
 */
package oracle.xmlc;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.xmlc.engine.ComparatorEngine;
import oracle.xmlc.engine.CompareRequest;
import oracle.xmlc.engine.CompareResult;
import oracle.xmlc.engine.ContributorSequence;
import oracle.xmlc.engine.DiffEngineXML;
import oracle.xmlc.engine.DifferenceType;
import oracle.xmlc.engine.MergeEngineXML;
import oracle.xmlc.engine.MergeRequest;
import oracle.xmlc.model.XMLAttribute;
import oracle.xmlc.model.XMLCDATA;
import oracle.xmlc.model.XMLCharacterBlock;
import oracle.xmlc.model.XMLCharacterBlockLine;
import oracle.xmlc.model.XMLComment;
import oracle.xmlc.model.XMLDeclaration;
import oracle.xmlc.model.XMLDoctype;
import oracle.xmlc.model.XMLDocumentRoot;
import oracle.xmlc.model.XMLElement;
import oracle.xmlc.model.XMLProcessingInstruction;
import oracle.xmlc.model.XMLResourceElement;
import oracle.xmlc.parser.SourceParser;
import oracle.xmlc.parser.SourceParserException;
import oracle.xmlc.xdelta.Anchor;
import oracle.xmlc.xdelta.AnchorType;
import oracle.xmlc.xdelta.Content;
import oracle.xmlc.xdelta.Hunk;
import oracle.xmlc.xdelta.HunkType;
import oracle.xmlc.xdelta.Index;
import oracle.xmlc.xdelta.NodeType;
import oracle.xmlc.xdelta.Offsets;
import oracle.xmlc.xdelta.Path;
import oracle.xmlc.xdelta.Range;
import oracle.xmlc.xdelta.XDelta;
import oracle.xmlc.xdelta.XMerge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

//The DefaultXMLComparator uses the diff and merge engines to build a set of hunks
//and then represents them as an XDelta document in the requested result.
class DefaultXMLComparator extends XMLComparator {
  
  /**
   * Namespace of every xd: element built by _createXDeltaDOM; the "xd" prefix is written directly
   * into each qualified name.
   */
  private static final String XMLNS_XD =
    "http://xmlns.oracle.com/xdelta";

  /**
   * Produces the trees and also supplies offsets, element values, serialization and reformatting;
   * its cleanup is called in the finally block of every DOM serialization.
   */
  private final SourceParser _sourceParser;
  /**
   * Created lazily with its four defaults by getOutputProperties, so code reads it only through
   * that method.
   */
  private Properties _outputProperties;
  /**
   * Set only by cancel and never cleared in this class, so after a cancel every later compare or
   * sync returns null at its first lock check.
   */
  private boolean _canceled;
  /**
   * Engine of the run in progress, written and cleared under the object lock so that cancel can
   * reach it while it works.
   */
  private ComparatorEngine _engine;
  /**
   * Kept only so getGrammarProvider can return it; the parser is handed the same provider.
   */
  private GrammarProvider _grammarProvider;
  
  DefaultXMLComparator(final SourceParser sourceParser) {
    _sourceParser = sourceParser;
  }

  /**
   * Two-way compare: src1 fills the base slot of the hunk walk and src2 the first edit slot, with
   * no second edit. The path maps are built from the parsed trees before the engine runs, because
   * createXDeltaContent later looks up each contributor's peer element in them.
   */
  @Override
  public XDelta compare(final Source src1, final Source src2,
    final Result delta) throws XMLComparatorException {

    // Both sources are parsed before any check, so a parse failure surfaces as an
    // XMLComparatorException with the parser's severity mapped.
    final XMLResourceElement src1Tree = parseSource(src1);
    final XMLResourceElement src2Tree = parseSource(src2);
    // Throws code 6 when the first element children differ in name or only one tree has one.
    testRootElementsComparable(src1Tree, src2Tree);
    final Map<XMLResourceElement,NodePath> src1PathMap = createPathMap(src1Tree);
    final Map<XMLResourceElement,NodePath> src2PathMap = createPathMap(src2Tree);
    final DiffEngineXML engine = new DiffEngineXML();
    // cancel takes the same lock, so either it sees the engine stored here and cancels it, or this
    // block sees the flag and returns before the engine is ever run.
    synchronized(this) {
      // if canceled then abort
      // ensure that either this method or
      // cancel will cancel the engine
      if (_canceled)
        return null;

      // save the engine so it may be canceled
      _engine = engine;
    }
    // The system ids passed here become the document attribute of every path and anchor written
    // for the matching contributor.
    final CompareResult compareResult =
      engine.compare(new CompareRequest(src1Tree, src2Tree,
        src1.getSystemId(), src2.getSystemId()), false);
    // Read without the lock once the engine returns; a cancel that arrived during the run discards
    // the result and no delta is built or written.
    if (_canceled)
      // if canceled then abort
      return null;

    // construct a representation of the delta
    final XDelta xdelta = createXDeltaModel(ComparatorMode.COMPARE, compareResult,
      src1PathMap, src2PathMap);
    
    // When delta is null nothing is serialized, and the parser's cleanup, which runs only in the
    // DOM serialization, is not reached on this path.
    constructResultFromDOM(xdelta, delta);

    // Cleared so a later cancel has no finished engine to act on.
    synchronized(this) {
      // reset the engine
      _engine = null;
    }
    
    // The returned model is the same object that was serialized into delta.
    return xdelta;
  }

  /**
   * Skips all work for a null result; otherwise builds the xd:xdelta DOM and wraps a parser
   * configuration failure in XMLComparatorException.
   */
  private void constructResultFromDOM(final XDelta xdelta,
    final Result result) throws XMLComparatorException {

    if (result == null)
      return;

    try {
      constructResultFromDOM(createXDeltaDOM(xdelta), result);
    } catch (final ParserConfigurationException pce) {
      throw new XMLComparatorException(pce);
    }
  }

  /**
   * Writes the DOM through an identity Transformer, so the output is the DOM's content with
   * indentation. The finally block releases the source parser's resources whether the transform
   * succeeds or fails.
   */
  private void constructResultFromDOM(final Document dom,
    final Result result) throws XMLComparatorException {
    
    try {
      // create the transform factory
      final TransformerFactory transformerFactory =
        TransformerFactory.newInstance();
      // "indent-number" is an implementation-specific factory attribute; factories that reject it
      // throw IllegalArgumentException, which is ignored so output keeps the factory's default
      // indent width.
      try {
        // set the indent number
        transformerFactory.setAttribute("indent-number", 2);
      } catch (IllegalArgumentException iae) {}
      // create the transformer
      final Transformer transformer =
        transformerFactory.newTransformer();
      // These keys are the standard OutputKeys names INDENT, METHOD and MEDIA_TYPE given as
      // literal strings.
      transformer.setOutputProperty("indent", "yes");
      transformer.setOutputProperty("method", "xml");
      transformer.setOutputProperty("media-type", "text/xml");
      // perform the transformation
      transformer.transform(new DOMSource(dom), result);
    } catch (final TransformerConfigurationException tce) {
      throw new XMLComparatorException(tce);
    } catch (final TransformerException te) {
      throw new XMLComparatorException(te);
    } finally {
      // allow the source parser to release any open resources
      _sourceParser.cleanup();
    }
  }
  
  /**
   * Two-way model: the second edit id and map are passed as null, and createXDeltaHunks skips the
   * second contributor whenever its map is null. A fresh visited set is used for each model so
   * anchors from an earlier run cannot affect this one.
   */
  private XDelta createXDeltaModel(final ComparatorMode mode,
    final CompareResult compareResult, 
    final Map<XMLResourceElement,NodePath> src1PathMap,
    final Map<XMLResourceElement,NodePath> src2PathMap)
    throws XMLComparatorException {

    // An ArrayList keeps hunks in the pre-order in which the walk meets differences.
    final Collection<Hunk> hunks = new ArrayList<Hunk>();
    createXDeltaHunks(mode, compareResult.getResult(), 
      compareResult.getRequest().getSourceSystemId(), src1PathMap,
      compareResult.getRequest().getTargetSystemId(), src2PathMap,
      null, null, hunks, new HashSet<XMLResourceElement>());
    final XDelta xdelta =
      new XDelta();
    // The array is empty when nothing differs and no-change-hunks is "no"; the xd:xdelta element
    // is then written with no children.
    xdelta.setHunks(hunks.toArray(new Hunk[0]));

    return xdelta;
  }
  
  /**
   * Builds a new document whose document element is the xd:xdelta tree.
   */
  private Document createXDeltaDOM(final XDelta xdelta)
    throws ParserConfigurationException {

    final Document document =
      DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    document.appendChild(_createXDeltaDOM(xdelta, document));
    return document;
  }
  
  /**
   * Nesting is xdelta, hunk, content, then each content's paths or anchors followed by its nodes.
   * Hunk and path attributes are written only for non-null values, while node-type is always
   * written. Attributes are set without a namespace.
   */
  private Node _createXDeltaDOM(final XDelta xdelta, final Document document) {
    
    final Element xdeltaElement =
      document.createElementNS(XMLNS_XD, "xd:xdelta");
      
    for (Hunk hunk : xdelta.getHunks()) {
        
      final Element hunkElement =
        document.createElementNS(XMLNS_XD, "xd:hunk");
      xdeltaElement.appendChild(hunkElement);
      
      // An id is set only in SYNC mode on conflict hunks, and hunk-type only when no-change-hunks
      // is "yes", so default output has bare hunk elements.
      if (hunk.getId() != null)
        hunkElement.setAttribute("id", hunk.getId());
      if (hunk.getHunkType() != null)
        hunkElement.setAttribute("hunk-type", createStringFromEnum(hunk.getHunkType()));

      for (Content content : hunk.getContents()) {
        
        final Element contentElement =
          document.createElementNS(XMLNS_XD, "xd:content");
        hunkElement.appendChild(contentElement);

        // Paths are appended before nodes, so every locator of a content precedes the node data it
        // describes.
        for (Path path : content.getPaths())
          contentElement.appendChild(
            _createXDeltaDOM(path, document));

        for (oracle.xmlc.xdelta.Node node : content.getNodes()) {
          
          final Element nodeElement =
            document.createElementNS(XMLNS_XD, "xd:node");
          contentElement.appendChild(nodeElement);
          
          if (node.getAttributeName() != null)
            nodeElement.setAttribute("attribute-name", node.getAttributeName());
          nodeElement.setAttribute("node-type",
            createStringFromEnum(node.getNodeType()));
          // Unchanged nodes carry an empty value unless no-change-nodes is "yes", so their xd:node
          // elements are then empty.
          nodeElement.setTextContent(node.getValue());
        }
      }
    }
    return xdeltaElement;
  }

  /**
   * Anchors become xd:anchor with an anchor-type attribute, and every other Path an xd:path.
   * Offsets are written as "start,end" and ranges as "start,length". For example, offsets 40..72
   * give "40,72", and a SITE anchor at 40 gives "40,40".
   */
  private Element _createXDeltaDOM(final Path path, final Document document) {
    
    final Element pathElement;

    // Anchor is a Path subtype, so the instanceof test alone picks the element name.
    if (!(path instanceof Anchor)) {
      pathElement =
        document.createElementNS(XMLNS_XD, "xd:path");
    } else {
      pathElement =
        document.createElementNS(XMLNS_XD, "xd:anchor");
      pathElement.setAttribute("anchor-type",
        createStringFromEnum(((Anchor)path).getAnchorType()));
    }
    
    if (path.getDocument() != null)
      pathElement.setAttribute("document", path.getDocument());
    if (path.getXPath() != null)
      pathElement.setAttribute("xpath", path.getXPath());
    if (path.getOffsets() != null) {
      final Offsets offsets = path.getOffsets();
      pathElement.setAttribute("offsets",
        String.valueOf(offsets.getStart()) + ',' + 
        String.valueOf(offsets.getEnd()));      
    }
    if (path.getRange() != null) {
      final Range range = path.getRange();
      pathElement.setAttribute("range",
        String.valueOf(range.getStart()) + ',' + 
        String.valueOf(range.getLength()));      
    }
    
    return pathElement;
  }
  
  /**
   * Lower-cases the constant name and swaps underscores for hyphens: NO_CHANGE gives "no-change",
   * ATTRIBUTE_LIST gives "attribute-list", CDATA_SECTION gives "cdata-section".
   */
  private String createStringFromEnum(final Enum enumeration) {
    return
      enumeration.name().toLowerCase().replace('_', '-');
  }

  /**
   * XPath node tests for nodes without a name; one of these tokens stands in the step where an
   * element name would go.
   */
  private static enum XPathFunction {
    
    TEXT("text()"),
    COMMENT("comment()"),
    PI("processing-instruction()");

    private final String _token;

    XPathFunction(final String token) {
      _token = token;
    }

    String getToken() {
      return _token;
    }
  }

  /**
   * Builds positional XPaths for one tree walk; createPathMap creates a new instance per tree, so
   * positions restart at 1 in every tree. It is an inner class because it reads the comparator's
   * output properties.
   */
  private class XPathBuilder {

    /**
     * Keyed by the path without its final position predicate, with a one-element counter per key.
     * For example, two "item" children under "/root[1]" share the key "/root[1]/item" and become
     * "/root[1]/item[1]" and "/root[1]/item[2]".
     */
    private Map<String,int[]> _canonicalPathMap =
      new HashMap<String,int[]>();

    String createElementPath(final String parentElementPath, final String name) {
      return createElementPath(parentElementPath, name, null);
    }

    String createElementPath(final String parentElementPath,
      final XPathFunction function) {
      
      return createElementPath(parentElementPath, null, function);
    }

    private String createElementPath(final String parentElementPath,
      final String name, final XPathFunction function) {
      
      final StringBuilder xpathBuffer =
        new StringBuilder();

      // With no parent path the buffer starts empty, and the next check gives it a leading slash.
      if (parentElementPath != null)
        xpathBuffer.append(parentElementPath);
      
      // Guarantees exactly one separator: a parent of "/" stays "/", and "/a[1]" becomes "/a[1]/".
      if (!xpathBuffer.toString().endsWith("/"))
        xpathBuffer.append('/');

      appendNameOrFunction(xpathBuffer, name, function);
      
      final String canonicalPath =
        xpathBuffer.toString();
      // Storing the array in the map lets the increment below count later siblings without a
      // second put.
      int[] cardinality =
        _canonicalPathMap.get(canonicalPath);
      if (cardinality == null) {
        cardinality = new int[1];
        _canonicalPathMap.put(canonicalPath, cardinality);
      }
      xpathBuffer.append('[');
      // Pre-increment makes the first occurrence 1, matching XPath's one-based positions.
      xpathBuffer.append(++cardinality[0]);
      xpathBuffer.append(']');
      
      return xpathBuffer.toString();
    }

    /**
     * A function token wins over a name. With default-ns-safe-xpaths set to "yes", the name
     * becomes a name() predicate, so "item" is written as "*[name()='item']". An element in a
     * default namespace then still matches, which a bare XPath 1.0 name test would not.
     */
    private void appendNameOrFunction(final StringBuilder xpathBuffer,
      final String name, final XPathFunction function) {

      if (function != null) {
        xpathBuffer.append(function.getToken());
      } else {
        // The property always exists after getOutputProperties, and only the exact value "yes"
        // turns the predicate form on.
        if (getOutputProperties().getProperty("default-ns-safe-xpaths").equals("yes")) {
          xpathBuffer.append("*[name()='");
          xpathBuffer.append(name);
          xpathBuffer.append("']");
        } else
          xpathBuffer.append(name);
      }
    }
    
    String createAttributePath(final String elementPath, final String name) {
      return createAttributePath(elementPath, name, null);
    }

    /**
     * The only caller passes a null function, so the name part is always written.
     */
    private String createAttributePath(final String elementPath,
      final String name, final XPathFunction function) {

      final StringBuilder xpathBuffer = 
        new StringBuilder();
      
      xpathBuffer.append(elementPath);
      xpathBuffer.append("/@");

      appendNameOrFunction(xpathBuffer, name, function);

      return xpathBuffer.toString();
    }
  }
  
  /**
   * Locator of one tree node: an XPath (null for doctype, declaration and offset-only text),
   * offsets reported by the parser, and, for character block lines, a range.
   */
  private static class NodePath {

    private final String _xpath;
    /**
     * Start and end reported by the parser for the element; read as index 0 and 1 by
     * initializeXDeltaPath.
     */
    private int[] _offsets;
    /**
     * Set only for character block lines: the line's index among its parent's children, with
     * length 1.
     */
    private int[] _range;

    private NodePath() { this(null); }
    
    private NodePath(final String xpath) {
      _xpath = xpath;
    }
    
    String getXPath() {
      return _xpath;
    }
    
    int[] getOffsets() {
      return _offsets;
    }
     
    void setOffsets(final int[] offsets) {
      _offsets = offsets;
    }
    
    int[] getRange() {
      return _range;
    }
     
    void setRange(final int[] range) {
      _range = range;
    }
    
    @Override
    public String toString() {
      
      return
        "xpath=" + _xpath + ',' +
        "offsets=" + Arrays.asList(_offsets) + ',' +
        "range=" + Arrays.asList(_range);
    }
  }
  
  // Visit each XMLResourceElement.  For those XMLResourceElements that may be
  // represented as XDeltaPath instances, store the XMLResourceElement reference
  // and the XPath expression in the return Map.
  private Map<XMLResourceElement,NodePath> createPathMap(final XMLResourceElement tree) {
    
    // A null tree yields an empty map, so every later lookup in it returns null.
    if (tree == null)
      return new HashMap<XMLResourceElement,NodePath>();
    
    // Insertion order is the pre-order of the walk; copyResultOffsetsToPathMap depends on it to
    // pair entries of two maps by position.
    final Map<XMLResourceElement,NodePath> pathMap =
      new LinkedHashMap<XMLResourceElement,NodePath>();
    // A fresh XPathBuilder restarts every position counter for this tree.
    _createPathMap(tree, pathMap, new XPathBuilder());

    // Second pass over every entry, including those that already have XPaths: each gets the
    // offsets the parser reports for it.
    for (Map.Entry<XMLResourceElement,NodePath> pathEntry : pathMap.entrySet()) {
      pathEntry.getValue().setOffsets(
        _sourceParser.getElementOffsets(pathEntry.getKey()));
      
      // Example: a line that is the third child of its character block gets range {2, 1}.
      if (pathEntry.getKey() instanceof XMLCharacterBlockLine) {
        pathEntry.getValue().setRange(
          new int[]{pathEntry.getKey().getXMLParent().getChildElementList().indexOf(pathEntry.getKey()), 1});        
      }
    }
    
    return pathMap;
  }
  
  // Visit each XMLResourceElement and compute its path.
  private void _createPathMap(final XMLResourceElement element,
    final Map<XMLResourceElement,NodePath> pathMap,
    final XPathBuilder xpathBuilder) {

    // the path of an element is built on the path of its nearest
    // XMLElement ancestor, if any.
    XMLResourceElement xmlparent = element; while((xmlparent = xmlparent.getXMLParent()) != null) if (xmlparent instanceof XMLElement) break;
    // Pre-order puts each ancestor in the map before its descendants, so this lookup finds it. It
    // is null when there is no XMLElement ancestor.
    final NodePath parentNodePath = (xmlparent != null ? pathMap.get(xmlparent) : null);
    // A null parent path roots the built path at "/".
    final String parentPath = (parentNodePath != null ? parentNodePath.getXPath() : null);

    // document root
    if (element instanceof XMLDocumentRoot) {
      // The document root is always addressed as "/".
      pathMap.put(element,
        new NodePath("/"));
    }

    // doctype or declaration
    // note:  their path may only be specified in terms of
    // offsets, which are populated by the caller.
    if (element instanceof XMLDoctype || element instanceof XMLDeclaration) {
      // These entries carry no XPath, so initializeXDeltaPath throws code 4 for them unless the
      // parser supplied offsets.
      pathMap.put(element,
        new NodePath());
    }

    // processing instructions
    if (element instanceof XMLProcessingInstruction) {
      // Example: the second processing instruction under "/root[1]" becomes
      // "/root[1]/processing-instruction()[2]", counted apart from comments and text.
      pathMap.put(element,
        new NodePath(
          xpathBuilder.createElementPath(parentPath, XPathFunction.PI)));
    }

    // comments
    if (element instanceof XMLComment) {
      // Comments get their own counter, for example "/root[1]/comment()[1]".
      pathMap.put(element,
        new NodePath(
          xpathBuilder.createElementPath(parentPath, XPathFunction.COMMENT)));
    }

    // character blocks loaded from an offset-capable source
    if (element instanceof XMLCharacterBlock && _sourceParser.isOffsetCapable()) {
      // note:  their path is specified in terms of
      // offsets, which are populated by the caller.
      pathMap.put(element,
        new NodePath());
      
      // cdata sections
      if (element.getXMLParent() instanceof XMLCDATA) {
        // note:  their path may be specified in terms of
        // offsets
        pathMap.put(element.getXMLParent(),
          new NodePath());
      }      
      
      // character block lines, if any
      Iterator itr = element.getChildElements();
      // Every line child of an offset-capable block is mapped with an empty NodePath;
      // createPathMap then fills in its offsets and range.
      while(itr != null && itr.hasNext()) {
        pathMap.put((XMLResourceElement)itr.next(),
          // no path, only offsets
          new NodePath());
      }
    }

    // character blocks loaded from a non-offset-capable source
    // that contain only character data
    if (element instanceof XMLCharacterBlock && 
      !_sourceParser.isOffsetCapable() && !(element.getXMLParent() instanceof XMLCDATA)) {

      // Example: the first text block under "/root[1]" becomes "/root[1]/text()[1]". Blocks inside
      // CDATA are excluded here and, in this mode, get no entry.
      pathMap.put(element, new NodePath(
        xpathBuilder.createElementPath(parentPath, XPathFunction.TEXT)));
      Iterator itr = element.getChildElements();
      // Each line shares its block's text() XPath; the range added in createPathMap then selects
      // that line within the text node.
      while(itr != null && itr.hasNext()) {
        // each line has the XPath of its text(), and a range of its own
        pathMap.put((XMLResourceElement)itr.next(), new NodePath(pathMap.get(element).getXPath()));
      }
    }

    // attributes
    if (element instanceof XMLAttribute) {
      // The attribute path extends its parent element's entry, which pre-order has already stored,
      // for example "/root[1]/@id". Namespace declarations still get an entry but no XPath.
      if (!element.getName().startsWith("xmlns:") &&
        !element.getName().equals("xmlns")) {
        
        pathMap.put(element,
          new NodePath(
            xpathBuilder.createAttributePath(pathMap.get(element.getXMLParent()).getXPath(),
              element.getName())));
      } else {
        // note:  ignore the namespace declarations
        pathMap.put(element,
          new NodePath());      
      }
    }

    // elements
    if (element instanceof XMLElement)
      pathMap.put(element,
        new NodePath(
          xpathBuilder.createElementPath(parentPath, element.getName())));
    
    // descend
    _createPathMap(element.getDiffChildren(), pathMap, xpathBuilder);
  }

  /**
   * Visits diff children in order; a null iterator means no children.
   */
  private void _createPathMap(final Iterator itr,
    final Map<XMLResourceElement,NodePath> pathMap,
    final XPathBuilder xpathBuilder) {

    while(itr != null && itr.hasNext())
      _createPathMap((XMLResourceElement)itr.next(), pathMap, xpathBuilder);
  }

  /**
   * COMPARE serves both compare overloads; SYNC is used only by sync and is what gives conflict
   * hunks an id.
   */
  private static enum ComparatorMode {

    COMPARE,
    SYNC
  }

  /**
   * Numbers the conflicts under element in pre-order from 0, then walks with those ids, so hunk
   * ids agree with the ids sync uses for its indices.
   */
  private void createXDeltaHunks(final ComparatorMode mode,
    final XMLResourceElement element,
    final String baseSystemId, final Map<XMLResourceElement,NodePath> basePathMap,
    final String edit1SystemId, final Map<XMLResourceElement,NodePath> edit1PathMap,
    final String edit2SystemId, final Map<XMLResourceElement,NodePath> edit2PathMap,
    final Collection<Hunk> hunks, final Set<XMLResourceElement> visitedElementSet)
    throws XMLComparatorException {
    
    final Map<XMLResourceElement,Integer> hunkIdMap = new HashMap<XMLResourceElement,Integer>();
    
    createHunkIdMap(element, hunkIdMap);
    createXDeltaHunks(mode, element, baseSystemId, basePathMap,
      edit1SystemId, edit1PathMap,
      edit2SystemId, edit2PathMap,
      hunks, visitedElementSet, hunkIdMap);
  }
  
  /**
   * Each node of the engine's result tree knows its peer in the base, first and second
   * contributors. A difference starting at a node yields one hunk for that node, and the walk
   * stops there. Changes nested below it are therefore part of that hunk, not separate hunks.
   */
  private void createXDeltaHunks(final ComparatorMode mode,
    final XMLResourceElement element,
    final String baseSystemId, final Map<XMLResourceElement,NodePath> basePathMap,
    final String edit1SystemId, final Map<XMLResourceElement,NodePath> edit1PathMap,
    final String edit2SystemId, final Map<XMLResourceElement,NodePath> edit2PathMap,
    final Collection<Hunk> hunks, final Set<XMLResourceElement> visitedElementSet,
    final Map<XMLResourceElement,Integer> hunkIdMap) throws XMLComparatorException {
    
    // The BASE_OBJECT peer is located with the first path map passed in, FIRST_OBJECT with the
    // second, and SECOND_OBJECT with the third.
    final XMLResourceElement baseElement =
      (XMLResourceElement)element.getComparableElement(ContributorSequence.BASE_OBJECT);
    final XMLResourceElement edit1Element =
      (XMLResourceElement)element.getComparableElement(ContributorSequence.FIRST_OBJECT);
    final XMLResourceElement edit2Element =
      (XMLResourceElement)element.getComparableElement(ContributorSequence.SECOND_OBJECT);
    // mark each peer as "visited" at the top of the scope in which
    // it might otherwise become an insert or move site:  otherwise,
    // we may end up with the same change representation for each.
    if (baseElement != null)
      visitedElementSet.add(baseElement);
    if (edit1Element != null)
      visitedElementSet.add(edit1Element);
    if (edit2Element != null)
      visitedElementSet.add(edit2Element);

    // the document root must compare equal in all trees,
    // otherwise the change cannot be represented.
    if (element instanceof XMLDocumentRoot) {
      // Codes 1 and 2 report a document root whose compare string differs from that of the first
      // or second edit.
      if (edit1Element != null) {
        if (!equalsNullSafe(edit1Element.getCompareString(true),
          element.getCompareString(true))) {
          // flag unrepresentable change
          errorUncomparable(1);
        }
      }
      if (edit2Element != null) {
        if (!equalsNullSafe(edit2Element.getCompareString(true),
          element.getCompareString(true))) {
          // flag unrepresentable change
          errorUncomparable(2);
        }
      }
    }
    
    // Every node counts as unchanged unless the engine reports a difference type other than
    // UNCHANGED.
    HunkType hunkType = HunkType.NO_CHANGE;
    
    if (startsDifference(element)) {
      hunkType = HunkType.CHANGE;
    }

    // Read once per node visited; only the exact value "yes" enables hunks for unchanged nodes.
    final boolean noChangeHunks =
      getOutputProperties().getProperty("no-change-hunks").equals("yes");
    
    // Unchanged hunks are never made for the document root, attributes, CDATA sections or
    // character blocks; those appear only inside the hunk of a changed node.
    if (hunkType == HunkType.CHANGE ||
      (noChangeHunks && !(element instanceof XMLDocumentRoot) &&
        !(element instanceof XMLAttribute) &&
        !(element instanceof XMLCDATA) &&
        !(element instanceof XMLCharacterBlock))) {
      
      final Hunk hunk = new Hunk();
      // The id is the one createHunkIdMap gave this conflict, and sync's indices write the same
      // number as hunk-id.
      if (mode == ComparatorMode.SYNC && startsConflict(element))
        hunk.setId(String.valueOf(hunkIdMap.get(element).intValue()));
      
      // hunk-type is recorded only when unchanged hunks can occur; otherwise every hunk is
      // implicitly a change.
      if (noChangeHunks)
        hunk.setHunkType(hunkType);
      
      hunks.add(hunk);

      // Contributors whose nodes match in type, attribute name and value share one content holding
      // several paths. For example, base and edit2 with id="a" and edit1 with id="b" give two
      // contents, the first with two paths. Contributors lacking the node all fall under the null
      // key, sharing one node-less content.
      final Map<HashNode,Content> contentMap =
        new LinkedHashMap<HashNode,Content>();
      
      createXDeltaContent(contentMap, element,
        baseElement, baseSystemId, ContributorSequence.BASE_OBJECT,
        basePathMap, visitedElementSet, hunkType);

      createXDeltaContent(contentMap, element,
        edit1Element, edit1SystemId, ContributorSequence.FIRST_OBJECT,
        edit1PathMap, visitedElementSet, hunkType);

      // The map is null in two-way compare, so only two contributors are described.
      if (edit2PathMap != null)
        createXDeltaContent(contentMap, element,
          edit2Element, edit2SystemId, ContributorSequence.SECOND_OBJECT,
          edit2PathMap, visitedElementSet, hunkType);

      // Contents keep the order of first appearance: base, then first edit, then second edit.
      hunk.setContents(contentMap.values().toArray(new Content[0]));
    }

    // Everything below a differing node is covered by its hunk, so the walk does not descend into
    // it.
    if (startsDifference(element))
      return;

    // descend
    final Iterator itr = element.getDiffChildren();
    while(itr != null && itr.hasNext())
      createXDeltaHunks(mode, (XMLResourceElement)itr.next(), baseSystemId, basePathMap,
        edit1SystemId, edit1PathMap,
        edit2SystemId, edit2PathMap,
        hunks, visitedElementSet, hunkIdMap);
  }

  /**
   * Two nulls are equal; a null and a non-null value never are.
   */
  private boolean equalsNullSafe(Object o1, Object o2) {
    
    if (o1 == null && o2 == null)
      return true;
    if (o1 != null && o2 != null)
      return o1.equals(o2);
    
    return false;
  }
  
  /**
   * Map key for xdelta nodes, equal when node type, attribute name and value all match. The hash
   * uses the value only, so nodes with equal values but other types share a bucket and are told
   * apart by equals.
   */
  private class HashNode {
    private oracle.xmlc.xdelta.Node _node;
    
    HashNode(final oracle.xmlc.xdelta.Node node) {
      _node = node;
    }
    
    oracle.xmlc.xdelta.Node getNode() { return _node; }
    
    @Override
    public int hashCode() {
      return _node.getValue().intern().hashCode();
    }
    
    @Override
    public boolean equals(final Object o) {
      if (!(o instanceof HashNode))
        return false;

      final oracle.xmlc.xdelta.Node otherNode = ((HashNode)o)._node;
      
      if (!equalsNullSafe(_node.getNodeType(),
        otherNode.getNodeType()))
        return false;
      if (!equalsNullSafe(_node.getAttributeName(),
        otherNode.getAttributeName()))
        return false;
      if (!equalsNullSafe(_node.getValue(),
        otherNode.getValue()))
        return false;

      return true;
    }
  }
      
  /**
   * Two cases. A contributor that lacks the node, or has an empty line whose value is null, gets
   * an anchor at the nearest ancestor it does have. Otherwise the contributor gets a path to its
   * own peer and a node describing it.
   */
  private void createXDeltaContent(final Map<HashNode,Content> contentMap,
    final XMLResourceElement element,
    final XMLResourceElement contributorElement, final String systemId,
    final ContributorSequence contributor, final Map<XMLResourceElement,NodePath> pathMap,
    final Set<XMLResourceElement> visitedElementSet, HunkType hunkType)
    throws XMLComparatorException {
    
    if (contributorElement == null ||
      (contributorElement instanceof XMLCharacterBlockLine && contributorElement.getValue() == null)) {
      // note:  empty lines have a value of null
      
      XMLResourceElement parentElement = element;
      XMLResourceElement contributorParentElement = null;
      // find the nearest ancestor of the source element that
      // exists within the given contributor.  If none is
      // found then the change cannot be represented.
      while((parentElement = parentElement.getXMLParent()) != null) {
        // Climbs the result tree, asking at each ancestor for this contributor's peer.
        contributorParentElement =
          (XMLResourceElement)parentElement.getComparableElement(contributor);
        if (contributorParentElement != null) {
          break;
        }
      }
      // Code 3: no ancestor up to the top has a peer in this contributor.
      if (contributorParentElement == null)
        // flag unrepresentable change
        errorUncomparable(3);

      // The null key places every missing contributor of this hunk into one shared content with no
      // nodes.
      populateXDeltaContentMap(contentMap,
        null,
        createXDeltaAnchor(getXDeltaNodeType(element), systemId, pathMap,
          contributorParentElement, visitedElementSet));
    }
    else {
      // May be null, for example for CDATA text in a non-offset-capable source;
      // initializeXDeltaPath then throws code 4.
      final NodePath nodePath = pathMap.get(contributorElement);
      final Path path = new Path();
      initializeXDeltaPath(path, systemId, nodePath);
      final oracle.xmlc.xdelta.Node node = new oracle.xmlc.xdelta.Node();
      if (contributorElement instanceof XMLAttribute)
        node.setAttributeName(contributorElement.getName());
      // The type comes from the contributor's own peer, while the value below is requested through
      // the result node and the contributor.
      node.setNodeType(getXDeltaNodeType(contributorElement));
      // Unchanged nodes get an empty value unless no-change-nodes is "yes". Unchanged contributors
      // of the same type and attribute name then compare equal and collapse into one content.
      if (hunkType == HunkType.CHANGE ||
        getOutputProperties().getProperty("no-change-nodes").equals("yes")) {
        // The third argument is true only for text, CDATA sections and attributes.
        node.setValue(getElementValue(element, contributor,
          // is the character data required
          node.getNodeType() == NodeType.TEXT ||
          node.getNodeType() == NodeType.CDATA_SECTION ||
          // is the attribute value required
          node.getNodeType() == NodeType.ATTRIBUTE));
      } else {
        node.setValue("");
      }
      populateXDeltaContentMap(contentMap,
        new HashNode(node),
        path);
    }
  }

  /**
   * This always throws with severity NORMAL. The code, 1 to 6, marks which check failed.
   */
  private void errorUncomparable(final int code)
    throws XMLComparatorException {

    // The message starts with the numeric code, for example "4: Change in XML document cannot be
    // compared".
    final XMLComparatorException xmlce =
      new XMLComparatorException(code + ": Change in XML document cannot be compared");
    xmlce.setSeverity(XMLComparatorException.NORMAL);
    throw xmlce;
  }

  /**
   * Attributes are anchored as an ATTRIBUTE_LIST on their parent element's path. Any other node
   * searches the nearest element (or top node) at or above the parent for a usable child. Finding
   * one gives a SITE anchor on that child; otherwise a PARENT anchor on the ancestor itself.
   */
  private Anchor createXDeltaAnchor(final NodeType nodeType, final String systemId,
    final Map<XMLResourceElement,NodePath> pathMap,
    final XMLResourceElement contributorParentElement,
    final Set<XMLResourceElement> visitedElementSet) throws XMLComparatorException {
    
    final Anchor anchor = new Anchor();
    
    if (nodeType == NodeType.ATTRIBUTE) {
      anchor.setAnchorType(AnchorType.ATTRIBUTE_LIST);
      initializeXDeltaPath(anchor, systemId,
        pathMap.get(contributorParentElement));
    } else {
      // getElementParent starts at its argument, so an element parent is used unchanged.
      final XMLResourceElement contributorAncestorElement =
        getElementParent(contributorParentElement);
      // The null guard avoids calling getDiffChildren on a missing parent; the PARENT lookup then
      // finds no NodePath, and initializeXDeltaPath throws code 4.
      final XMLResourceElement siteElement =
        contributorParentElement != null ?
          getSiteAnchorElement(contributorAncestorElement, pathMap,
            visitedElementSet) : null;
          
      anchor.setAnchorType(siteElement != null ? AnchorType.SITE : AnchorType.PARENT);
      initializeXDeltaPath(anchor, systemId,
        pathMap.get(siteElement != null ? siteElement : contributorAncestorElement));
    }
    
    return anchor;
  }

  /**
   * Offsets are copied for plain paths and SITE anchors only, collapsed to a point for anchors.
   * Offsets {40, 72} give 40..72 on a path and 40..40 on a SITE anchor; PARENT and ATTRIBUTE_LIST
   * anchors rely on the XPath alone. Ranges apply only to sources without offsets: {3, 1} gives
   * "3,1" on a path and "3,0" on an anchor.
   */
  private void initializeXDeltaPath(final Path path, final String systemId,
    final NodePath nodePath) throws XMLComparatorException {
    
    path.setDocument(systemId);
    
    // A null NodePath leaves both XPath and offsets null, which ends in code 4 below.
    path.setXPath(nodePath != null ? nodePath.getXPath() : null);
    final int[] offsetsArray = (nodePath != null ? nodePath.getOffsets() : null);
    if (offsetsArray != null && (!path.isAnchor() || (((Anchor)path).getAnchorType() == AnchorType.SITE))) {
      final Offsets offsets = new Offsets();
      offsets.setStart(offsetsArray[0]);
      // offset represent intervals inclusive at the start
      // but exclusive at the end.  Hence, both values are
      // the same for point locations.
      offsets.setEnd(path.isAnchor() ? offsetsArray[0] : offsetsArray[1]);
      path.setOffsets(offsets);
    }    
    int[] rangeArray = (nodePath != null ? nodePath.getRange() : null);
    if (rangeArray != null && !_sourceParser.isOffsetCapable()) {
      final Range range = new Range();
      range.setStart(rangeArray[0]);
      range.setLength(path.isAnchor() ? 0 : rangeArray[1]);
      path.setRange(range);
    }
    // Code 4: the node has neither an XPath nor offsets, so nothing could locate it.
    if (path.getXPath() == null && path.getOffsets() == null) {
      // flag unrepresentable change
      errorUncomparable(4);
    }
  }
  
  /**
   * Returns the first XMLElement from the argument upward, or the topmost node when no element is
   * met. The final return is reached only for a null argument and gives null.
   */
  private XMLResourceElement getElementParent(
    XMLResourceElement element) {
    
    for (; element != null; element = element.getXMLParent()) {
      if (element instanceof XMLElement)
        return element;
      // document root, use it for the path
      if (element.getXMLParent() == null)
        return element;
    }
    
    return element;
  }
  
  /**
   * Adds the path to an existing content, copying the path array into a larger one; otherwise
   * starts a content with one node, or no nodes for the null anchor key.
   */
  private void populateXDeltaContentMap(final Map<HashNode,Content> contentMap,
    final HashNode hashNode, final Path path) {

    Content content = contentMap.get(hashNode);
    
    if (content != null) {
      
      final Collection<Path> paths =
        new ArrayList<Path>(Arrays.asList(content.getPaths()));

      paths.add(path);
      content.setPaths(paths.toArray(new Path[0]));
      
    } else {
      
      content = new Content();
      content.setPaths(new Path[]{path});
      content.setNodes(
        hashNode != null ? new oracle.xmlc.xdelta.Node[]{hashNode.getNode()}
          : new oracle.xmlc.xdelta.Node[]{});
        
      contentMap.put(hashNode, content);
    }
  }
  
  /**
   * The first matching instanceof decides, so a type that matches several branches takes the
   * earliest. Declarations are reported as NOTATION, and any unlisted type throws
   * IllegalArgumentException.
   */
  private NodeType getXDeltaNodeType(
    final XMLResourceElement element) {

    if (element instanceof XMLDocumentRoot) {
      return NodeType.DOCUMENT;
    } else if (element instanceof XMLElement) {
      return NodeType.ELEMENT;
    } else if (element instanceof XMLAttribute) {
      return NodeType.ATTRIBUTE;
    } else if (element instanceof XMLCharacterBlock) {
      return NodeType.TEXT;
    } else if (element instanceof XMLCharacterBlockLine) {
      return NodeType.TEXT;
    } else if (element instanceof XMLCDATA) {
      return NodeType.CDATA_SECTION;
    } else if (element instanceof XMLDoctype) {
      return NodeType.DOCUMENT_TYPE;
    } else if (element instanceof XMLDeclaration) {
      return NodeType.NOTATION;
    } else if (element instanceof XMLProcessingInstruction) {
      return NodeType.PROCESSING_INSTRUCTION;
    } else if (element instanceof XMLComment) {
      return NodeType.COMMENT;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Looks among the diff children of the given ancestor for the node an inserted node would sit
   * at.
   */
  private XMLResourceElement getSiteAnchorElement(
    final XMLResourceElement parentElement, final Map<XMLResourceElement,NodePath> pathMap,
    final Set<XMLResourceElement> visitedElementSet) {

    return getSiteAnchorElement(parentElement.getDiffChildren(), pathMap,
      visitedElementSet);
  }

  private XMLResourceElement getSiteAnchorElement(final Iterator elements,
    final Map<XMLResourceElement,NodePath> pathMap,
    final Set<XMLResourceElement> visitedElementSet) {

    // A child that is visited, is an attribute, or has no path entry is skipped, and the scan
    // moves on to the next sibling. The result is null when no child qualifies.
    while(elements != null && elements.hasNext()) {
      final XMLResourceElement element =
        _getSiteAnchorElement((XMLResourceElement)elements.next(), pathMap,
          visitedElementSet);
      if (element != null)
        return element;
    }

    return null;
  }

  private XMLResourceElement _getSiteAnchorElement(
    final XMLResourceElement element, final Map<XMLResourceElement,NodePath> pathMap,
    final Set<XMLResourceElement> visitedElementSet) {

    // The visited set holds peers already described by a hunk or, in sync, kept siblings already
    // passed, so they are never chosen as a site.
    if (visitedElementSet.contains(element)) {
      // if a preceding sibling or any of its descendants were
      // considered, then site must belong to them instead.
      return null;
    }
    if (!(element instanceof XMLAttribute) && pathMap.get(element) != null) {
      // pick the first recognized site:  any diff
      // element except for attributes
      return element;
    }

    return null;
  }

  /**
   * Parse failures are rethrown with the parser severity mapped by createComparatorException.
   */
  private XMLResourceElement parseSource(
    final Source source) throws XMLComparatorException {

    try {
      return _sourceParser.parseSource(source);
    } catch (final SourceParserException spe) {
      throw createComparatorException(spe);
    }
  }

  /**
   * The value is read through the parser for the given contributor's side of the element.
   */
  private String getElementValue(final XMLResourceElement element,
    final ContributorSequence contributor, final boolean format)
    throws XMLComparatorException {

    try {
      return _sourceParser.getElementValue(element, contributor, format);
    } catch (final SourceParserException spe) {
      throw createComparatorException(spe);
    }
  }

  private XMLComparatorException createComparatorException(
    final SourceParserException spe) {

    final XMLComparatorException xmlce =
      new XMLComparatorException(spe);

    // Only parser severity SEVERE is kept. Every other severity becomes NORMAL.
    xmlce.setSeverity(spe.getSeverity() == SourceParserException.SEVERE ?
      XMLComparatorException.SEVERE : XMLComparatorException.NORMAL);

    return xmlce;
  }
  
  /**
   * Three-way compare: src3 is the common ancestor and fills the base slot, while src1 and src2
   * are the two edits. COMPARE mode is used, so even conflict hunks carry no id, and the output is
   * a plain xd:xdelta.
   */
  @Override
  public XDelta compare(final Source src1, final Source src2, final Source src3,
    final Result delta) throws XMLComparatorException {
    
    final XMLResourceElement src1Tree = parseSource(src1);
    final XMLResourceElement src2Tree = parseSource(src2);
    final XMLResourceElement src3Tree = parseSource(src3);
    // Both edits are checked against the ancestor's root name, so either mismatch throws code 6.
    testRootElementsComparable(src3Tree, src1Tree);
    testRootElementsComparable(src3Tree, src2Tree);
    final Map<XMLResourceElement,NodePath> src1PathMap = createPathMap(src1Tree);
    final Map<XMLResourceElement,NodePath> src2PathMap = createPathMap(src2Tree);
    final Map<XMLResourceElement,NodePath> src3PathMap = createPathMap(src3Tree);
    
    final MergeEngineXML engine = new MergeEngineXML();
    synchronized(this) {
      // if canceled then abort
      // ensure that either this method or
      // cancel will cancel the engine
      if (_canceled)
        return null;

      // save the engine so it may be canceled
      _engine = engine;
    }
    // The engine receives the edits first and the ancestor last, with system ids in the same
    // order.
    final CompareResult compareResult =
      engine.merge(new MergeRequest(src1Tree, src2Tree, src3Tree,
        src1.getSystemId(), src2.getSystemId(), src3.getSystemId()), false);
    // A cancel during the merge discards the result without building or writing a delta.
    if (_canceled)
      return null;

    // construct a representation of the delta
    final XDelta xdelta = createXDeltaModel(ComparatorMode.COMPARE, compareResult,
      src3PathMap, src1PathMap, src2PathMap);
    
    // As in two-way compare, a null delta skips serialization.
    constructResultFromDOM(xdelta, delta);
    
    synchronized (this) {
      // reset engine
      _engine = null;
    }

    return xdelta;
  }
  
  /**
   * The base system id comes from the MergeRequest's common ancestor, so the request must be a
   * MergeRequest; the source and target ids name the two edits.
   */
  private XDelta createXDeltaModel(final ComparatorMode mode,
    final CompareResult compareResult,
    final Map<XMLResourceElement,NodePath> basePathMap,
    final Map<XMLResourceElement,NodePath> edit1PathMap,
    final Map<XMLResourceElement,NodePath> edit2PathMap)
    throws XMLComparatorException {

    final Collection<Hunk> hunks = new ArrayList<Hunk>();
    createXDeltaHunks(mode, compareResult.getResult(),
      ((MergeRequest)compareResult.getRequest()).getCommonAncestorSystemId(), basePathMap,
      compareResult.getRequest().getSourceSystemId(), edit1PathMap,
      compareResult.getRequest().getTargetSystemId(), edit2PathMap,
      hunks, new HashSet<XMLResourceElement>());

    final XDelta xdelta =
      new XDelta();
    xdelta.setHunks(hunks.toArray(new Hunk[0]));
    
    return xdelta;
  }

  /**
   * Sync builds an XMerge from three parts: the hunks of the merge (conflict hunks carry ids), the
   * serialized merged document, and an index per unresolved conflict. Each index locates the
   * conflict in that document. The order of steps matters: hunks first, then ids, pruning, result
   * paths, serialization, and indices last.
   */
  @Override
  public XMerge sync(final Source base, final Source edit1, final Source edit2,
    final Result merge) throws XMLComparatorException {

    final XMLResourceElement baseTree = parseSource(base);
    final XMLResourceElement edit1Tree = parseSource(edit1);
    final XMLResourceElement edit2Tree = parseSource(edit2);
    testRootElementsComparable(baseTree, edit1Tree);
    testRootElementsComparable(baseTree, edit2Tree);
    final Map<XMLResourceElement,NodePath> basePathMap = createPathMap(baseTree);
    final Map<XMLResourceElement,NodePath> edit1PathMap = createPathMap(edit1Tree);
    final Map<XMLResourceElement,NodePath> edit2PathMap = createPathMap(edit2Tree);
    
    final MergeEngineXML engine = new MergeEngineXML();
    synchronized(this) {
      // if canceled then abort
      // ensure that either this method or
      // cancel will cancel the engine
      if (_canceled)
        return null;

      // save the engine so it may be canceled
      _engine = engine;
    }
    // edit1 and edit2 are the two edits and base the common ancestor, matching the merge request's
    // argument order.
    final CompareResult compareResult =
      engine.merge(new MergeRequest(edit1Tree, edit2Tree, baseTree,
        edit1.getSystemId(), edit2.getSystemId(), base.getSystemId()), false);
    if (_canceled)
      return null;

    // construct a representation of the delta
    final XMerge xmerge =
      new XMerge();
    // Built before createMergeTree, because that call rewrites the result tree's diff children.
    xmerge.setXDelta(createXDeltaModel(ComparatorMode.SYNC, compareResult,
      basePathMap, edit1PathMap, edit2PathMap));

    final XMLResourceElement resultTree =
      compareResult.getResult();
    // Code 5: the merged root itself has no selected contributor, so no merged document can be
    // produced.
    if (resultTree.getSelectedContributor() == null)
      // flag unrepresentable change
      errorUncomparable(5);

    // traverse the merge tree and populate an
    // Index for each hunk that corresponds
    // to a conflict
    final Collection<TraversalState> conflictStates =
      new ArrayList<TraversalState>();
    final Map<XMLResourceElement,Integer> hunkIdMap =
      new HashMap<XMLResourceElement,Integer>();

    // Same pre-order numbering as in the hunk walk, so each conflict receives the id its hunk
    // carries.
    createHunkIdMap(resultTree, hunkIdMap);
    
    // After this call the result tree holds only resolved nodes, and conflictStates records where
    // each removed conflict stood.
    createMergeTree(resultTree, conflictStates, hunkIdMap);

    // Built after pruning, so positions count only the kept children that appear in the merged
    // document.
    final Map<XMLResourceElement,NodePath> resultPathMap =
      createPathMap(resultTree);

    try {      
      // construct a serialized representation of the
      // merged tree.
      final oracle.xmlc.xdelta.Result result =
        new oracle.xmlc.xdelta.Result();

      // The cast requires the merged root to be an XMLDocumentRoot.
      String resultString =
        _sourceParser.convertInternalModelToString((XMLDocumentRoot)resultTree);
      
      // Only the exact value "yes" reformats: the text goes into a buffer, the parser reformats it
      // under a write lock, and the buffer is written back.
      if (getOutputProperties().getProperty("reformat-sync-result").equals("yes")) {
        final TextBuffer textBuffer = 
          TextBufferFactory.createTextBuffer();
        textBuffer.read(new StringReader(resultString));
        textBuffer.writeLock();
        // format using the source parser
        _sourceParser.reformat(textBuffer);
        final StringWriter stringWriter = 
          new StringWriter();
        textBuffer.write(stringWriter);
        resultString = stringWriter.getBuffer().toString();
      }
      result.setValue(resultString);
      
      xmerge.setResult(result);

      // Offsets must refer to the xm:result text, so the serialized string is parsed again and its
      // offsets replace those in the result map.
      if (_sourceParser.isOffsetCapable()) {
      
        // regenerate the offsets using the serialized
        // form.
        final Source resultSource =
          new StreamSource(new StringReader(xmerge.getResult().getValue()));
        // The system id is only a label for this reparse, built from the three inputs' string
        // forms.
        resultSource.setSystemId("result[" + base + ',' + edit1 + ',' + edit2 + ']');
        copyResultOffsetsToPathMap(resultSource, resultPathMap);
      }
    } catch (final IOException ioe) {
      throw new XMLComparatorException(ioe);
    } catch (final SourceParserException spe) {
      throw new XMLComparatorException(spe);
    }
    
    // populate an XDeltaIndex for
    // each unrepresentable change.
    final Collection<Index> indices = new ArrayList<Index>();
    // A null system id leaves index paths without a document attribute. A fresh visited set and
    // scratch state are used for this walk.
    createXMergeIndices(resultTree, conflictStates, indices,
      null, resultPathMap,
      new HashSet<XMLResourceElement>(), new TraversalState());

    xmerge.setIndices(indices.toArray(new Index[0]));

    // For a null merge Result nothing is written.
    constructResultFromDOM(xmerge, merge);

    synchronized(this) {
      _engine = null;
    }

    return xmerge;
  }

  /**
   * Passes when neither tree has an element child, or when both first element children have the
   * same name. For example <a> against <b> throws code 6.
   */
  private void testRootElementsComparable(
    final XMLResourceElement srcTree1, final XMLResourceElement srcTree2)
    throws XMLComparatorException {

    final XMLElement element1 = getRootElement(srcTree1);
    final XMLElement element2 = getRootElement(srcTree2);
    
    if (element1 == null && element2 == null)
      return;
    if (element1 != null && element2 != null) {
      if (element1.getName().equals(element2.getName()))
        return;
    }

    // flag unrepresentable change
    errorUncomparable(6);
  }

  /**
   * The first XMLElement among the document's diff children, or null; the tree argument must not
   * be null.
   */
  private XMLElement getRootElement(final XMLResourceElement srcTree) {

    final Iterator itr = srcTree.getDiffChildren();
    while(itr != null && itr.hasNext()) {
      final Object child = itr.next();
      if (child instanceof XMLElement)
        return (XMLElement)child;
    }

    return null;
  }
  
  /**
   * Skips all work for a null result; otherwise writes the xm:xmerge DOM.
   */
  private void constructResultFromDOM(final XMerge xmerge,
    final Result result) throws XMLComparatorException {

    if (result == null)
      return;

    try {
      constructResultFromDOM(createXMergeDOM(xmerge), result);
    } catch (final ParserConfigurationException pce) {
      throw new XMLComparatorException(pce);
    }
  }

  // copy offsets of the path map derived from the serialized form of the
  // result into the path map of the result tree.
  private void copyResultOffsetsToPathMap(final Source resultSource,
    final Map<XMLResourceElement,NodePath> resultPathMap1) throws SourceParserException {

    // The reparsed tree gets its own map and XPathBuilder, built in the same pre-order as the
    // first map.
    final Map<XMLResourceElement,NodePath> resultPathMap2 =
      createPathMap(_sourceParser.parseSource(resultSource));
    XMLResourceElement element1 = null;
    XMLResourceElement element2 = null;
    
    // Both maps are LinkedHashMaps filled in the same pre-order walk, so entries are paired by
    // position. The offsets of each pair are copied at the end of its iteration; element2 can be
    // held back for a step.
    for (Iterator<XMLResourceElement> itr1 = resultPathMap1.keySet().iterator(),
      itr2 = resultPathMap2.keySet().iterator(); itr1.hasNext() && itr2.hasNext(); ) {
      
      // Example: map1 is [R, B, E] where B is a character block with no lines, and map2 is [R',
      // X', ...]. R pairs with R', B with X', and E, after lineless B, pairs with X' again. The
      // loop stops when either map runs out, and unpaired entries keep their old offsets.
      final XMLResourceElement previousElement1 = element1;
      element1 = itr1.next();
      
      // After a character block with no line children, only element1 advances.
      // The next element1 then pairs with the same element2.
      if (!(previousElement1 instanceof XMLCharacterBlock && previousElement1.getChildElementCount() <= 0))
        element2 = itr2.next();

      // at this point, element1 will be the governing tree node
      // for the contents of element2, if any.
      if (element1 != null && element2 != null) {
        final NodePath nodePath1 = resultPathMap1.get(element1);
        final NodePath nodePath2 = resultPathMap2.get(element2);
        if (nodePath1 != null && nodePath2 != null) {
          nodePath1.setOffsets(nodePath2.getOffsets());
        }
      }
    }
  }
  
  /**
   * Identifies a conflict position by parent and preceding kept sibling. It also carries the
   * removed conflict node and its hunk id for building the index.
   */
  private static class TraversalState {

    /**
     * The conflict node removed from the merged tree; only its node type is used, to pick the
     * anchor kind.
     */
    private XMLResourceElement _result;
    private XMLResourceElement _parent;
    private XMLResourceElement _predecessor;
    /**
     * Id from the hunk id map, written as the index's hunk-id.
     */
    private int _hunkId;

    TraversalState() {}
    
    TraversalState(final XMLResourceElement result) {
      _result = result;
    }
    
    XMLResourceElement getResult() {
      return _result;
    }
    
    void setParent(final XMLResourceElement parent) {
      _parent = parent;
    }
    
    XMLResourceElement getPredecessor() {
      return _predecessor;
    }
    
    void setPredecessor(final XMLResourceElement predecessor) {
      _predecessor = predecessor;
    }

    int getHunkId() {
      return _hunkId;
    }

    void setHunkId(final int hunkId) {
      _hunkId = hunkId;
    }
    
    /**
     * Compares parent and predecessor by reference only, so a recorded conflict equals the scratch
     * state whenever both describe the same position.
     */
    @Override
    public boolean equals(final Object o) {

      if (!(o instanceof TraversalState))
        return false;

      final TraversalState otherTraversalState =
        (TraversalState)o;

      return
        _parent == otherTraversalState._parent &&
        _predecessor == otherTraversalState._predecessor;
    }

    @Override
    public String toString() {

      return
        "parent=" + _parent + ',' +
        "predecessor=" + _predecessor;
    }
  }

  /**
   * Pre-order walk that stops at any difference, so only conflicts outside another differing
   * subtree get ids. Ids are 0, 1, 2 in the order met.
   */
  private void createHunkIdMap(final XMLResourceElement element,
    final Map<XMLResourceElement,Integer> hunkIdMap) {

    // each conflict gets the next hunk id
    if (startsConflict(element)) {

      // The map size before the put is the next id; two sibling conflicts get 0 and 1.
      hunkIdMap.put(element, hunkIdMap.size());
      return;
    }
    
    if (startsDifference(element))
      return;

    // descend
    final Iterator itr = element.getDiffChildren();
    while(itr != null && itr.hasNext())
      createHunkIdMap((XMLResourceElement)itr.next(), hunkIdMap);
  }
  
  // record each conflict site in the tree with the id of its hunk
  // and remove the conflicts from the tree.  Only those children
  // that have a selected contributor are kept.
  private void createMergeTree(final XMLResourceElement element,
    final Collection<TraversalState> conflictStates,
    final Map<XMLResourceElement,Integer> hunkIdMap) {
    
    // Children that stay in the merged tree, in original order.
    final ArrayList children =
      new ArrayList();
    
    final Iterator itr = element.getDiffChildren();
    while(itr != null && itr.hasNext()) {
      
      final XMLResourceElement childElement =
        (XMLResourceElement)itr.next();

      // Only conflicts that have an id are recorded; the predecessor is the last kept sibling so
      // far, or null for the first position. A conflict without an id fails the
      // selected-contributor test below and is dropped.
      if (startsConflict(childElement) &&
        hunkIdMap.containsKey(childElement)) {
      
        // the conflict state is the parent element and the
        // preceding kept sibling (if any).
        final TraversalState conflictState =
          new TraversalState(childElement);
        conflictState.setParent(element);
        conflictState.setPredecessor(children.isEmpty() ? null :
          (XMLResourceElement)children.get(children.size() - 1));
        conflictState.setHunkId(hunkIdMap.get(childElement));
        conflictStates.add(conflictState);
      } else {
        // record this child only if it has a selected contributor
        if (childElement.getSelectedContributor() != null &&
          childElement.getComparableElement(
            childElement.getSelectedContributor()) != null)
          children.add(childElement);
      }
    }

    // remove any prior diff children
    while(true) {
      // A fresh iterator is taken for each removal, so the tree is never changed under a live
      // iterator.
      final Iterator itr1 = element.getDiffChildren();
      if (itr1 == null || !itr1.hasNext())
        break;
      final XMLResourceElement childElement = 
        (XMLResourceElement)itr1.next();
      element.removeDiffChild(childElement);
    }
    // append the kept children to the diff tree
    for (Iterator itr1 = children.iterator(); itr1.hasNext();) {
      final XMLResourceElement childElement = 
        (XMLResourceElement)itr1.next();
      // Kept children are re-added in their original order, which the positions in conflict states
      // refer to.
      element.addDiffChild(childElement);
    }
    
    // descend
    for(final Iterator itr2 = children.iterator(); itr2.hasNext();)
      createMergeTree((XMLResourceElement)itr2.next(), conflictStates,
        hunkIdMap);
  }

  /**
   * Any difference type other than UNCHANGED starts a difference.
   */
  private boolean startsDifference(final XMLResourceElement element) {
    
    return
      element.getDifferenceType() != DifferenceType.UNCHANGED;
  }

  /**
   * A difference the merge engine did not resolve to a contributor is a conflict.
   */
  private boolean startsConflict(final XMLResourceElement element) {
    
    return
      (startsDifference(element) && element.getSelectedContributor() == null);
  }
  
  // Visit each XMLResourceElement and create an Index for each
  // conflict located at it or after one of its children.
  private void createXMergeIndices(final XMLResourceElement element,
    final Collection<TraversalState> conflictStates,
    final Collection<Index> indices, final String resultSystemId,
    final Map<XMLResourceElement,NodePath> resultPathMap,
    final Set<XMLResourceElement> visitedElementSet,
    final TraversalState scratchState) throws XMLComparatorException {

    // elements are marked visited due to the operation of merge
    // or insert
    visitedElementSet.add(element);
    
    // visit conflict sites as parent
    scratchState.setParent(element);

    // visit conflict sites as first child
    scratchState.setPredecessor(null);
    // A null predecessor matches conflicts that stood before every kept child of this element.
    _createXMergeIndices(element, conflictStates, indices, resultSystemId, resultPathMap,
      visitedElementSet, scratchState);
    
    // visit conflict sites that follow a child
    for(Iterator itr = element.getDiffChildren(); itr != null && itr.hasNext();) {

      // mark predecessor
      scratchState.setPredecessor((XMLResourceElement)itr.next());

      // mark elements marked as visited by the operation of merge
      // so not to collect them from the trees being merged.
      visitedElementSet.add(scratchState.getPredecessor());
      
      // The visited set now holds every child up to the predecessor but none after it. The site
      // anchor found is therefore the next kept non-attribute sibling; when none exists, a PARENT
      // anchor results.
      _createXMergeIndices(element, conflictStates, indices, resultSystemId, resultPathMap,
        visitedElementSet, scratchState);
    }

    // descend
    for (final Iterator itr = element.getDiffChildren(); itr != null && itr.hasNext();) {
      // Descends only after every position of this element is handled, so its later children are
      // not yet visited during the site search.
      createXMergeIndices((XMLResourceElement)itr.next(), conflictStates, indices,
        resultSystemId, resultPathMap, visitedElementSet, scratchState);
    }
  }

  /**
   * Scans every recorded conflict for the current position; each conflict's parent is a kept node
   * reached by this walk, so each conflict yields one index.
   */
  private void _createXMergeIndices(final XMLResourceElement element,
    final Collection<TraversalState> conflictStates,
    final Collection<Index> indices, final String resultSystemId,
    final Map<XMLResourceElement,NodePath> resultPathMap,
    final Set<XMLResourceElement> visitedElementSet,
    final TraversalState scratchState) throws XMLComparatorException {

    final Iterator itr = conflictStates.iterator();
    while(itr.hasNext()) {
      final TraversalState conflictState =
        (TraversalState)itr.next();
      
      // only register conflicts within the context of the element
      if (conflictState.equals(scratchState)) {
        _createXMergeIndices(getXDeltaNodeType(conflictState.getResult()),
          element, indices, resultSystemId, resultPathMap, visitedElementSet,
          conflictState.getHunkId());
      }
    }
  }

  /**
   * The anchor is built with the conflict's parent as the contributor parent, so a conflicting
   * attribute becomes an ATTRIBUTE_LIST anchor on that element.
   */
  private void _createXMergeIndices(final NodeType nodeType, final XMLResourceElement element,
    final Collection<Index> indices, final String resultSystemId,
    final Map<XMLResourceElement,NodePath> resultPathMap,
    final Set<XMLResourceElement> visitedElementSet, int hunkId)
    throws XMLComparatorException {

    final Index index =
      new Index();
    index.setPath(createXDeltaAnchor(nodeType, resultSystemId,
      resultPathMap, element, visitedElementSet));
    index.setHunkId(String.valueOf(hunkId));
    
    indices.add(index);
  }
  
  /**
   * Document order is xm:result first, then the xd:xdelta tree, then one xm:index per conflict,
   * each holding a hunk-id attribute and an anchor.
   */
  private Document createXMergeDOM(final XMerge xmerge)
    throws ParserConfigurationException {

    final Document document =
      DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

    final String xmlns =
      "http://xmlns.oracle.com/xmerge";
    final Element xmergeElement =
      document.createElementNS(xmlns, "xm:xmerge");
    document.appendChild(xmergeElement);
    
    final Element resultElement =
      document.createElementNS(xmlns, "xm:result");
    xmergeElement.appendChild(resultElement);
    
    xmergeElement.appendChild(_createXDeltaDOM(xmerge.getXDelta(), document));
    
    // Set as text content, so the merged document's markup is written as escaped character data.
    resultElement.setTextContent(xmerge.getResult().getValue());
    
    for (Index index : xmerge.getIndices()) {
        
      final Element indexElement =
        document.createElementNS(xmlns, "xm:index");
      xmergeElement.appendChild(indexElement);
      
      indexElement.setAttribute("hunk-id", String.valueOf(index.getHunkId()));

      indexElement.appendChild(
        _createXDeltaDOM(index.getPath(), document));
    }
    return document;
  }

  /**
   * Only the four default keys are accepted; any other name throws IllegalArgumentException before
   * anything is stored.
   */
  @Override
  public void setOutputProperty(String name, String value)
    throws IllegalArgumentException {

    final Properties outputProperties = getOutputProperties();
    if (!outputProperties.containsKey(name))
      throw new IllegalArgumentException();
      
    outputProperties.setProperty(name, value);
  }

  /**
   * Unknown names throw just as in setOutputProperty.
   */
  @Override
  public String getOutputProperty(String name)
    throws IllegalArgumentException {

    final Properties outputProperties = getOutputProperties();
      
    if (!outputProperties.containsKey(name))
      throw new IllegalArgumentException();
    
    return outputProperties.getProperty(name);
  }

  /**
   * Every consumer compares the value with the exact string "yes", so any other value behaves as
   * "no".
   */
  private Properties getOutputProperties() {
    
    if (_outputProperties != null)
      return _outputProperties;
    _outputProperties = new Properties();
    _outputProperties.put("no-change-hunks", "no");
    _outputProperties.put("no-change-nodes", "no");
    _outputProperties.put("default-ns-safe-xpaths", "no");
    _outputProperties.put("reformat-sync-result", "no");
    return _outputProperties;
  }
  
  /**
   * The provider is both kept for getGrammarProvider and passed on to the source parser.
   */
  @Override
  public void setGrammarProvider(final GrammarProvider gp) {
    _grammarProvider = gp;
    _sourceParser.setGrammarProvider(gp);
  }
    
  @Override
  public GrammarProvider getGrammarProvider() {
    return _grammarProvider;
  }

  /**
   * Sets the flag and cancels any running engine under one lock, pairing with the lock blocks in
   * compare and sync.
   */
  @Override
  public void cancel() {
    
    synchronized(this) {
      _canceled = true;
      
      if (_engine != null)
        _engine.cancel();
    }
  }
}
