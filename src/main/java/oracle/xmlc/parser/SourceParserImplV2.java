/*
 * Parses XML from a stream or a DOM document into a tree of XMLResourceElement objects, and can
 * later read back each element's exact source text and offsets or rebuild XML text from that tree.
 * createDocument puts the source text into a TextBuffer and wraps it in a ParserXmlContext, whose
 * buffer-backed DOM model parses it. convertDOMToInternalModel then walks that Document and
 * records each created element against its DOM node in _nodeMap. getElementValue and
 * getElementOffsets go from an element to its node, then through the node's owner document to the
 * buffer in _textBufferMap and the context in _xmlContextMap. convertInternalModelToString walks
 * the selected contributor variants back into a fresh DOM and serializes it. The three maps are
 * shared state, so value and offset lookups only give source-based answers until cleanup empties
 * them.
 */
package oracle.xmlc.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.BufferDomModelPluginFactory;
import oracle.bali.xml.dom.buffer.DefaultDocumentScannerFactory;
import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.dom.impl.DomModelFactory;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.xml.parser.v2.XMLDOMImplementation;
import oracle.xmlc.engine.ContributorSequence;
import oracle.xmlc.model.XMLAttribute;
import oracle.xmlc.model.XMLCDATA;
import oracle.xmlc.model.XMLCharacterBlock;
import oracle.xmlc.model.XMLCharacterBlockLine;
import oracle.xmlc.model.XMLComment;
import oracle.xmlc.model.XMLDoctype;
import oracle.xmlc.model.XMLDocumentRoot;
import oracle.xmlc.model.XMLElement;
import oracle.xmlc.model.XMLProcessingInstruction;
import oracle.xmlc.model.XMLResourceElement;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class SourceParserImplV2 extends SourceParser
{
  // ----------------------------------------------------------------------------
  // Members
  // ----------------------------------------------------------------------------

  private                   String                           _textDelimiter            = null;
  /**
   * Handed to every ParserXmlContext this instance creates; null lets the context build its own
   * default provider.
   */
  private                   GrammarProvider                  _grammarProvider          = null;
  /**
   * Keyed by the Document that createDocument returns; getNodeOffsets reaches it through a node's
   * owner document, and a document missing here yields null offsets.
   */
  private             final Map<Document, XmlContext>        _xmlContextMap            = new HashMap<Document, XmlContext>();
  /**
   * Filled for every element made by convertDOMToInternalModel; an element absent here answers
   * with its own getValue and is skipped when rebuilding a DOM.
   */
  private             final Map<XMLResourceElement, Node>    _nodeMap                  = new HashMap<XMLResourceElement, Node>();
  /**
   * Same Document keys as _xmlContextMap; getNodeValue slices this buffer with the offsets taken
   * from the context.
   */
  private             final Map<Document, TextBuffer>        _textBufferMap            = new HashMap<Document, TextBuffer>();
  
  // ----------------------------------------------------------------------------
  // SourceParser APIs
  // ----------------------------------------------------------------------------

  public void setTextDelimiter(final String textDelimiter)
  {
    // Null keeps each text run as a single character-block line; otherwise text is split on this
    // string in createCharacterBlock and joined with it again when the DOM is rebuilt.
    _textDelimiter = textDelimiter;
  }

  public void setGrammarProvider(final GrammarProvider grammarProvider)
  {
    _grammarProvider = grammarProvider;
  }

  /**
   * createDocument fills the Prolog as a side effect, and convertDOMToInternalModel reads it when
   * the Document node becomes the document root.
   */
  public XMLResourceElement parseSource(final Source source) throws SourceParserException
  {
    final Prolog prolog = new Prolog();

    return convertDOMToInternalModel(createDocument(source, prolog), prolog);
  }

  // ----------------------------------------------------------------------------
  // Document creation
  // ----------------------------------------------------------------------------

  private Document createDocument(final Source source, final Prolog prolog) throws SourceParserException
  {
    // Stays null for a Source that is neither a StreamSource nor a DOMSource, which leads to the
    // IllegalArgumentException below.
    TextBuffer textBuffer = null;
    
    if (source instanceof StreamSource)
    {
      try
      {
        textBuffer = createTextBuffer(source, prolog);
      }
      catch (final IOException ioe)
      {
        throw new SourceParserException(ioe);
      }
    }      

    if (source instanceof DOMSource)
    {
      try
      {
        final DOMSource       domSource = (DOMSource) source;
              
        /** 
          * Only full documents are accepted; the text buffer is filled with
          * the formatted serialization of the document.
         */
        if (!(domSource.getNode() instanceof Document))
        {
          throw new IllegalArgumentException();
        }

        Document document = (Document) domSource.getNode();

        // The buffer holds an indented serialization, so every later offset and source slice
        // refers to that text, not to any text the DOM was first read from.
        textBuffer = createTextBuffer(new StringReader(transformToString(document, true)));

        // Grab the prolog from the document with no content.
        document = (Document) document.cloneNode(false);

        // Removes whatever the shallow clone kept, so only the document node itself is serialized.
        while (document.getChildNodes().getLength() > 0)
        {
          document.removeChild(document.getChildNodes().item(0));
        }

        prolog.setSource(transformToString(document, false));
      }
      catch (final IOException ioe)
      {
        throw new SourceParserException(ioe);
      }
    }

    if (textBuffer == null)
    {
      throw new IllegalArgumentException();
    }

    // --------------------------------------------------------------------------

    final Reader   reader   = createReader(textBuffer);

    try
    {
      // Building the context creates an XmlModel whose DOM model parses textBuffer; a failure
      // while building its URL arrives as the IOException caught below.
      final XmlContext      xmlContext  = new ParserXmlContext(textBuffer, _grammarProvider);
            Document        document    = null;

      // --------------------------------------------------------------------------
      // Fetch the document from the underlying model.
      // --------------------------------------------------------------------------
          
      xmlContext.getModel().acquireReadLock();
      
      // The Document is fetched under the model's read lock.
      document = xmlContext.getModel().getDocument();

      xmlContext.getModel().releaseReadLock();
      // The DOM model's write lock is taken before the document is handed out.
      xmlContext.getModel().getDomModel().acquireWriteLock();

      // --------------------------------------------------------------------------
      
      prolog.setSource(readProlog(reader));

      // Both maps share the same Document key, so any node can later find its buffer and context
      // through getOwnerDocument.
      _textBufferMap.put(document, textBuffer);
      _xmlContextMap.put(document, xmlContext);

      return document;
    }
    catch (final IOException ioe)
    {
      throw new SourceParserException(ioe);
    }
    finally
    {
      try
      {
        // The reader is only a StringReader over a copy of the buffer, so a failure to close it is
        // ignored.
        reader.close();
      }
      catch (final IOException ioe)
      {
        // Eat it.
      }
    }
  }

  private TextBuffer createTextBuffer(final Source source, final Prolog prolog) throws IOException
  {
    // A Reader takes precedence over an InputStream; no encoding is detected on this path, and the
    // prolog's encoding stays unset.
    final Reader reader = ((StreamSource) source).getReader();

    if (reader != null)
    {
      return createTextBuffer(reader);
    }

    // --------------------------------------------------------------------------

    final InputStream inputStream = ((StreamSource) source).getInputStream();

    if (inputStream != null)
    {
      //
      // Read in some data from the stream and attempt to identify the charset (encoding).
      //
      
      final byte[]                   bytes               = new byte[1024];
      // The pushback capacity equals the probe size, so every probed byte can be unread.
      final PushbackInputStream      pushbackInputStream = new PushbackInputStream(inputStream, bytes.length);
      // May return fewer than 1024 bytes, for example 300 for a 300-byte file, and returns -1 for
      // an empty stream.
      final int                      n                   = pushbackInputStream.read(bytes, 0, bytes.length);

      if (n >= 0)
      {
        // Push the data we read back onto the stream.
        pushbackInputStream.unread(bytes, 0, n);
      }
      
      // When nothing was read there is nothing to push back, so the original stream is used.
      final InputStream realStream = ((n >= 0) ? pushbackInputStream : inputStream);
      // Only the first probed bytes, at most 1024, are examined to find the declared encoding.
      final String      charsetName = getXMLEncoding(new ByteArrayInputStream(bytes, 0, n));

      // our Prolog needs to know this
      prolog.setEncoding(charsetName);
      
      // A null charset name falls back to InputStreamReader's platform default charset.
      return createTextBuffer((charsetName != null) ? new InputStreamReader(realStream, charsetName) : new InputStreamReader(realStream));
    }

    // A StreamSource with neither a reader nor an input stream is rejected.
    throw new IllegalArgumentException();
  }

  private TextBuffer createTextBuffer(final Reader reader) throws IOException
  {
    // The buffer is filled from the whole reader before the lock call, and the same buffer later
    // serves both DOM parsing and text slicing.
    final TextBuffer textBuffer = TextBufferFactory.createTextBuffer();

    textBuffer.read(reader);
    textBuffer.writeLock();
    return textBuffer;
  }

  private Reader createReader(final TextBuffer textBuffer)
  {
    // Gives readProlog its own string copy of the full buffer text.
    return new StringReader(textBuffer.getString(0, textBuffer.getLength()));
  }

  // ----------------------------------------------------------------------------
  // DOM-to-internal-model conversion
  // ----------------------------------------------------------------------------

  private XMLResourceElement convertDOMToInternalModel(final Node node, final Prolog prolog)        
                                                                                                                throws SourceParserException
  {
    // Preorder walk: the node's own element is made first, then its attributes, then its children,
    // each added in DOM order through addDiffChild.
    final XMLResourceElement element = _convertDOMToInternalModel(node, prolog);

    // Recording each node here is what makes later offset and value lookups and DOM rebuilding
    // possible.
    _nodeMap.put(element, node);

    // Attributes and entity references are treated as leaves, so an entity reference's expansion
    // is not walked.
    if ((node instanceof Attr) || (node instanceof EntityReference))
    {
      return element;
    }

    final NamedNodeMap        attributes = node.getAttributes();

    // getAttributes is null for nodes that are not elements, and the null check ends the loop at
    // once for them.
    for (int i = 0; (attributes != null) && (i < attributes.getLength()); i ++)
    {
      element.addDiffChild(convertDOMToInternalModel(attributes.item(i), prolog));            
    }

    final NodeList            childNodes = node.getChildNodes();

    for (int i = 0; (childNodes != null) && (i < childNodes.getLength()); i ++)
    {
      element.addDiffChild(convertDOMToInternalModel(childNodes.item(i), prolog));
    }

    return element;
  }

  private XMLResourceElement _convertDOMToInternalModel(final Node node, final Prolog prolog)    
                                                                                                                throws SourceParserException
  {
    // Order matters: CDATASection is a subtype of Text, so it must be tested before Text or CDATA
    // would become a plain character block.
    if (node instanceof Document)
    {
      // The root takes the prolog text that createDocument read from the buffer.
      return createDocumentRoot(prolog.getSource());
    }

    if (node instanceof Attr)
    {
      final Attr attr = (Attr) node;
        
      return new XMLAttribute(attr.getName(), attr.getValue());
    }
    
    if (node instanceof CDATASection)
    {
      final XMLCDATA element = new XMLCDATA();

      element.addDiffChild(createCharacterBlock(((CDATASection) node).getData()));
      return element;
    }
    
    if (node instanceof Comment)
    {
      return new XMLComment(((Comment) node).getData());
    }
    
    if (node instanceof Text)
    {
      return createCharacterBlock(((Text) node).getData());
    }
    
    if (node instanceof Element)
    {
      return new XMLElement(((Element) node).getTagName());
    }
    
    if (node instanceof DocumentType)
    {
      final DocumentType      documentType = (DocumentType) node;
      final String            nodeValue = getNodeValue(node);
      // For example, name "r" with source "<!DOCTYPE r [<!ELEMENT r ANY>]>" becomes "r [<!ELEMENT
      // r ANY>]"; with no source text it becomes "r []".
      return new XMLDoctype(documentType.getName() + " [" + ((nodeValue != null) ? extractDTDInternalSubset(nodeValue) : "") + "]");
    }
    
    if (node instanceof ProcessingInstruction)
    {
      final ProcessingInstruction      processingInstruction = (ProcessingInstruction) node;

      return new XMLProcessingInstruction(processingInstruction.getTarget(), processingInstruction.getData());
    }

    // Any other node type becomes a character block holding its unindented serialization.
    return createCharacterBlock(transformToString(node, false));
  }

  private XMLCharacterBlock createCharacterBlock(final String lines)
  {
    final XMLCharacterBlock characterBlock = new XMLCharacterBlock();

    if (_textDelimiter == null)
    {
      characterBlock.addChildElement(new XMLCharacterBlockLine(lines));
      return characterBlock;
    }

    // Pattern.quote makes the delimiter literal. With "\n", "a\nb\n" gives lines "a" and "b"
    // because split drops trailing empty strings, and an empty string gives one empty line.
    for (final String line : lines.split(Pattern.quote(_textDelimiter)))
    {
      characterBlock.addChildElement(new XMLCharacterBlockLine(line));
    }

    return characterBlock;
  }

  /**
   * Keeps the text between the first '[' and the first ']' after it. Without '[' the text starts
   * at the beginning, and without ']' it runs to the end.
   */
  private String extractDTDInternalSubset(final String documentTypeValue)
  {
    int   i;
    
    String      tmpDocumentTypeValue = documentTypeValue;
    
    if ((i = tmpDocumentTypeValue.indexOf('[')) >= 0)
    {
      tmpDocumentTypeValue = tmpDocumentTypeValue.substring(i + 1);
    }

    if ((i = tmpDocumentTypeValue.indexOf(']')) >= 0)
    {
      tmpDocumentTypeValue = tmpDocumentTypeValue.substring(0, i);
    }

    return tmpDocumentTypeValue;
  }
  
  // ----------------------------------------------------------------------------
  // Internal-model-to-DOM conversion
  // ----------------------------------------------------------------------------

  public String getElementValue(final XMLResourceElement element, final ContributorSequence contributor, final boolean format) 
                                                                                                                throws SourceParserException
  {
    // Works on the element's variant for the given contributor; if the element has none, the value
    // is the empty string.
    final XMLResourceElement    contributorElement = (contributor != null) ? (XMLResourceElement) element.getComparableElement(contributor) : element;

    if (contributorElement == null)
    {
      return "";
    }
             
    // Elements not built from a DOM node answer their own stored value.
    if (_nodeMap.get(contributorElement) == null)
    {
      return contributorElement.getValue();
    }

    if (contributorElement instanceof XMLAttribute)
    {
      // Attribute values come from the DOM, not from the source slice.
      return ((Attr) _nodeMap.get(contributorElement)).getValue();
    }

    // The exact source slice is preferred; when offsets or buffer are unavailable the node is
    // serialized instead.
    final String nodeValue = getNodeValue(_nodeMap.get(contributorElement));

    return ((nodeValue != null) 
              ? nodeValue 
              : transformToString(_nodeMap.get(contributorElement), format));
  }

  private String getNodeValue(final Node node)
  {
    // Offsets are start and end positions in the buffer; for example {10, 25} yields the 15
    // characters starting at 10.
    final int[]         offsets = getNodeOffsets(node);
    final TextBuffer    textBuffer = _textBufferMap.get(node.getOwnerDocument());
                
    return ((offsets != null) && (textBuffer != null))
      ? textBuffer.getString(offsets[0], offsets[1] - offsets[0])
      : null;
  }

  private String transformToString(final Node node, final boolean format) throws SourceParserException
  {
    return transformToString(node, format, null);
  }
    
  /**
   * Serializes with a JAXP identity transformer, then passes the result through a TextBuffer so
   * the returned text has "\n" line endings.
   */
  private String transformToString(final Node node, final boolean format, final Map<String, String> outputProperties) throws SourceParserException
  {
    try
    {
      StringWriter          stringWriter = new StringWriter();
      final StreamResult    streamResult = new StreamResult(stringWriter);
            
      // create a transformer
      final TransformerFactory transformerFactory = TransformerFactory.newInstance();

      if (format)
      {
        // Not every transformer supports the indent-number attribute; if it is
        // rejected, carry on without it.
        try
        {
          // Sets an indent width of 2 on factories that accept this attribute.
          transformerFactory.setAttribute("indent-number", 2);
        }
        catch (final IllegalArgumentException iae)
        {
          //
          // The attribute is optional.
          //
        }
      }

      // get a Transformer instance
      final Transformer transformer = transformerFactory.newTransformer();
      
      if (format)
      {
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      }
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
      // Caller properties are applied last, so they override the defaults above, for example by
      // omitting the XML declaration.
      if (outputProperties != null)
      {
        for (final String key : outputProperties.keySet())
        {
          transformer.setOutputProperty(key, outputProperties.get(key));
        }
      }

      transformer.transform(new DOMSource(node), streamResult);
      
      // Output from the transformer is rewritten through a buffer set to "\n" line endings before
      // it is returned.
      final TextBuffer formattedTextBuffer = createTextBuffer(new StringReader(stringWriter.getBuffer().toString()));
            
      stringWriter = new StringWriter();
            
      formattedTextBuffer.setEOLType("\n");
      formattedTextBuffer.write(stringWriter);
            
      return stringWriter.getBuffer().toString();
    }
    catch (final TransformerConfigurationException tce)
    {
      throw new SourceParserException(tce);
    }
    catch (final TransformerException te)
    {
      throw new SourceParserException(te);
    }
    catch (final IOException ioe)
    {
      throw new SourceParserException(ioe);
    }
  }

  // ----------------------------------------------------------------------------
  // Offsets
  // ----------------------------------------------------------------------------

  public boolean isOffsetCapable()
  {
    return true;
  }
  
  /**
   * Character-block lines and character blocks inside CDATA have no DOM node of their own. A line
   * under a block under a CDATA climbs both steps and gets the CDATASection's offsets; the block
   * check must come first.
   */
  public int[] getElementOffsets(XMLResourceElement element)
  {
    if (element.getXMLParent() instanceof XMLCharacterBlock)
    {
      element = element.getXMLParent();
    }

    if (element.getXMLParent() instanceof XMLCDATA)
    {
      element = element.getXMLParent();
    }

    return (_nodeMap.get(element) != null) ? getNodeOffsets(_nodeMap.get(element)) : null;
  }

  /**
   * Returns null for nodes whose document was not parsed by this instance, or after cleanup.
   */
  private int[] getNodeOffsets(final Node node)
  {
    // Get the offsets directly from the underlying model.

    final Document      document = node.getOwnerDocument();
    final XmlContext    xmlContext = _xmlContextMap.get(document);

    if (xmlContext == null)
    {
      return null;
    }

    // getTextOffsets fills this array in place with the start and end positions, read under the
    // model's read lock.
    final int[]       offsets = new int[2];

    xmlContext.getModel().acquireReadLock();
    xmlContext.getModel().getDomModel().getTextOffsets(node, offsets);
    xmlContext.getModel().releaseReadLock();
    return offsets;
  }

  // ----------------------------------------------------------------------------
  // Cleanup
  // ----------------------------------------------------------------------------

  public void cleanup()
  {
    // After this, getElementValue falls back to each element's stored value, offsets are null, and
    // DOM rebuilding drops every element because no nodes are mapped.
    _textBufferMap.clear();
    _xmlContextMap.clear();
    _nodeMap.clear();
  }

  // ----------------------------------------------------------------------------
  // Internal-model-to-string conversion
  // ----------------------------------------------------------------------------

  public String convertInternalModelToString(final XMLDocumentRoot documentRoot) throws SourceParserException
  {
    // The root's selected variant carries the declaration text, which is written between "<?xml"
    // and ">" when present.
    final XMLResourceElement                contributorElement = (XMLResourceElement) documentRoot.getComparableElement(documentRoot.getSelectedContributor());
    final StringBuilder                     documentBuffer = new StringBuilder();
    final String                            xmlDeclaration = contributorElement.getValue();

    if (xmlDeclaration != null)
    {
      documentBuffer.append("<?xml");
      documentBuffer.append(xmlDeclaration);
      documentBuffer.append(">\n");
    }      
    
          XMLResourceElement                documentElement = null;
          int                               documentElementIndex = 0;

    // Non-element children are written in order with each value on its own line. The last
    // XMLElement child seen is remembered with its insertion point, so it is placed back between
    // the children before and after it.
    Iterator                                itr = documentRoot.getChildElements();

    while (itr.hasNext())
    {
      final XMLResourceElement              childElement = (XMLResourceElement) itr.next();

      if (childElement instanceof XMLElement)
      {
        documentElement = childElement;
        documentElementIndex = documentBuffer.length();
      }
      else
      {
        documentBuffer.append(getElementValue(childElement, childElement.getSelectedContributor(), true));
        documentBuffer.append('\n');
      }
    }

    try
    {
      if (documentElement != null)
      {
        // A fresh DOM receives nodes rebuilt from the selected variants, not the parsed document
        // itself.
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
          
        _convertInternalModelToDOM(document, document, Collections.singleton(documentElement).iterator());

        HashMap<String, String> outputKeys = new HashMap<String, String>();
        // The declaration was already written above, so the serializer must not add another.
        outputKeys.put("omit-xml-declaration", "yes");
        documentBuffer.insert(documentElementIndex, transformToString(document, true, outputKeys));
      }
      return documentBuffer.toString();
    }
    catch (ParserConfigurationException pce)
    {
      throw new SourceParserException(pce);
    }
  }

  /**
   * Appends a DOM node under contextNode for each internal element, then recurses into its
   * children. A null contextNode, from an element with no mapped node, skips that whole subtree.
   */
  private void _convertInternalModelToDOM(final Document document, Node contextNode, Iterator itr)    
  {
    while (contextNode != null && itr != null && itr.hasNext())
    {
      final XMLResourceElement      element = (XMLResourceElement) itr.next();
              
      // Doctypes are skipped; the node-import overload below rejects DocumentType nodes.
      if (element instanceof XMLDoctype)
      {
        // Do nothing.
        continue;
      }
        
      final boolean                 cdata = element instanceof XMLCDATA;
      final boolean                 characterBlock = element instanceof XMLCharacterBlock;
     
      // Text and CDATA are rebuilt from their lines, so edited text appears instead of the
      // original node content.
      if (cdata || characterBlock)
      {
        contextNode.appendChild(_convertInternalModelToDOM(document, element, cdata));
      }
      else
      {            
        // An element with no variant for its selected contributor is dropped together with all its
        // children.
        final XMLResourceElement    contributorElement = (XMLResourceElement) element.getComparableElement(element.getSelectedContributor());
                    
        if (contributorElement == null)
        {
          continue;
        }
                    
        final Node      node = _convertInternalModelToDOM(document, contextNode, contributorElement);
                    
        // Attributes and entity references are leaves; children are taken from the element itself,
        // not from its contributor variant.
        if (!(node instanceof Attr) && !(node instanceof EntityReference))
        {
          _convertInternalModelToDOM(document, node, element.getDiffChildren());
        }
      }
    }      
  }      
    
  private Node _convertInternalModelToDOM(final Document document, final XMLResourceElement element, final boolean cdata)
  {
    // An XMLCDATA holds its character block as its first diff child, as built during parsing.
    final XMLCharacterBlock   characterBlock = (XMLCharacterBlock) (cdata ? element.getDiffChildren().next() : element);
    final StringBuilder       textBuffer = new StringBuilder();
    boolean                   lineWritten = false;
    Iterator itr = characterBlock.getChildElements();

    while (itr.hasNext())
    {
      final XMLCharacterBlockLine             characterBlockLine = (XMLCharacterBlockLine) itr.next();
      final XMLCharacterBlockLine             contributorCharacterBlockLine = (XMLCharacterBlockLine) characterBlockLine.getComparableElement(characterBlockLine.getSelectedContributor());

      if (contributorCharacterBlockLine == null)
      {
        continue;
      }

      // The delimiter goes only between written lines, so skipped lines leave no doubled
      // delimiters; lines "a" and "b" with "\n" give "a\nb". A null delimiter simply concatenates
      // the lines.
      if (lineWritten && (_textDelimiter != null))
      {
        textBuffer.append(_textDelimiter);
      }

      textBuffer.append(contributorCharacterBlockLine.getCompareDisplayString());
      lineWritten = true;
    }
    return (cdata ? document.createCDATASection(textBuffer.toString()) : document.createTextNode(textBuffer.toString()));
  }

  /**
   * Imports the element's original DOM node into the target document and attaches it to
   * contextNode, returning null when the element has no node.
   */
  private Node _convertInternalModelToDOM(final Document document, Node contextNode, final XMLResourceElement element)
  {
    if (_nodeMap.get(element) == null)
    {
      return null;
    }
            
    if (_nodeMap.get(element) instanceof DocumentType)
    {
      throw new IllegalStateException();
    }
            
    if (_nodeMap.get(element) instanceof Attr)
    {
      // A deep import brings the attribute's value along with it.
      final Node        node = document.importNode(_nodeMap.get(element), true);
                
      // An attribute can only be attached to an element.
      if (!(contextNode instanceof Element))
      {
        throw new IllegalStateException();
      }
            
      ((Element) contextNode).setAttributeNode((Attr) node);
      return node;
    }
            
    // A shallow import of an element still copies its attributes under DOM import rules, so they
    // are stripped here and rebuilt from the internal model's children.
    final Node        node = document.importNode(_nodeMap.get(element), false);

    if (node instanceof Element)
    {
      final Element elem = (Element) node;
      final NamedNodeMap attributes = elem.getAttributes();

      // get rid of the attributes
      while (elem.hasAttributes())
      {
        // The attribute map is live and shrinks with each removal, so index 0 is always the next
        // attribute.
        elem.removeAttributeNode((Attr) attributes.item(0));
      }
    }

    // Make sure that this is an empty & fresh start
    while (node.getChildNodes().getLength() > 0)
    {
      node.removeChild(node.getChildNodes().item(0));
    }

    // Appended empty; the caller fills its attributes and children from the internal model.
    contextNode.appendChild(node);
    return node;
  }

  /**
   * Carries the prolog text and detected encoding for a single parseSource call.
   */
  private static class Prolog
  {
    // ----------------------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------------------

    private       String      _source;
    private       String      _encoding;

    // ----------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------

    Prolog()
    {
    } 

    // ----------------------------------------------------------------------------
    // Access
    // ----------------------------------------------------------------------------

    String getSource()
    {
      return _source;
    }

    void setSource(final String source)
    {
      _source = source;
    }

    String getEncoding()
    {
      return _encoding;
    }

    void setEncoding(final String encoding)
    {
      _encoding = encoding;
    }
  }

  /**
   * XmlContext backed by an in-memory TextBuffer instead of a file, so the editor XML model can
   * parse and locate text without any resource.
   */
  private static class ParserXmlContext extends XmlContext
  {
    // ----------------------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------------------

    private           final     TextBuffer         _textBuffer;        
    /**
     * A synthetic URL, so the context has an identity without pointing at a real resource.
     */
    private           final     URL                _url;        
    private           final     GrammarProvider    _grammarProvider;        

    // ----------------------------------------------------------------------------
    // URLStreamHandlerImpl
    // ----------------------------------------------------------------------------

    static class URLStreamHandlerImpl extends URLStreamHandler
    {
      /**
       * Connections from this handler do nothing on connect.
       */
      protected URLConnection openConnection(final URL u) throws IOException
      {
        return new URLConnection(u)
        {
          public void connect() {}
        };
      }
    }

    ParserXmlContext(final TextBuffer textBuffer, final GrammarProvider grammarProvider) throws IOException
    {            
      _textBuffer = textBuffer;
      _url = new URL(null, "ide.xmlc://" + hashCode(), new URLStreamHandlerImpl());
      _grammarProvider = grammarProvider;

      // The fields are assigned first because createGrammarProvider and createSourceDomModel below
      // read them.
      finishInitialization();
      setModel(createXmlModel());
    }

    protected XmlModel createXmlModel()
    {
      return new XmlModel();
    }
    
    protected GrammarProvider createGrammarProvider()
    {
      // A null provider falls back to the context's default grammar provider.
      return (_grammarProvider != null) ? _grammarProvider : super.createGrammarProvider();
    }

    protected DomModel createSourceDomModel(final XmlModel xmlModel)
    {
      // The DOM model is built by parsing _textBuffer through the XDK DOM implementation.
      final BufferDomModelPluginFactory         pluginFactory = new BufferDomModelPluginFactory(_textBuffer, new XMLDOMImplementation(), new DefaultParserConfiguration(), new DefaultDocumentScannerFactory());

      return DomModelFactory.createDomModel(this, pluginFactory, xmlModel.getWhitespaceHandler());
    }

    public URL getURLForRelativePath(final String relativePath)
    {
      // Relative paths are not resolved, so nothing outside the buffer is reached through this
      // method.
      return null;
    }

    public URL getURL()
    {
      return _url;
    }

    public String getRelativePathForURL(final URL absoluteURL)
    {
      throw new UnsupportedOperationException("not implemented");
    }
  }

  /**
   * Builds a temporary context on the given buffer and reformats the whole document through its
   * buffer-backed DOM model; the write lock is released in finally even if reformatting throws.
   */
  @Override
  public void reformat(final TextBuffer textBuffer) throws IOException
  {
    final XmlContext xmlContext = new ParserXmlContext(textBuffer, _grammarProvider);

    DomModel domModel = xmlContext.getModel().getDomModel();

    domModel.acquireWriteLock();
    try
    {
      domModel.reformatSubtree(null,domModel.getDocument());
    }
    finally
    {
      domModel.releaseWriteLock();
    }
  }
}
