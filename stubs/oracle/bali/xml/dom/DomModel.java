/*
 * Stand-in for the host API oracle.bali.xml.dom.DomModel: a W3C DOM of a text buffer, parsed with
 * Woodstox, that knows each node's offsets in the buffer. Only the members xmlc calls, plus load()
 * and the read lock, which the stand-in context and model use.
 */
package oracle.bali.xml.dom;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.stax.WstxInputFactory;

import oracle.bali.xml.dom.buffer.BufferDomModelPluginFactory;
import oracle.bali.xml.model.XmlContext;
import oracle.javatools.buffer.TextBuffer;

import org.codehaus.stax2.DTDInfo;
import org.codehaus.stax2.LocationInfo;
import org.codehaus.stax2.XMLStreamReader2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomModel
{
  private final XmlContext                  _context;
  private final BufferDomModelPluginFactory _pluginFactory;
  private final ReentrantReadWriteLock      _lock = new ReentrantReadWriteLock();

  // Elements: {start, startTagEnd, endTagStart, end}; other nodes: {start, end}.
  private final Map<Node, int[]>            _offsets = new IdentityHashMap<Node, int[]>();
  private       Document                    _document;

  public DomModel(final XmlContext context, final BufferDomModelPluginFactory pluginFactory)
  {
    _context = context;
    _pluginFactory = pluginFactory;
  }

  /**
   * Parses the buffer into a new document. A parse error ends as an IOException.
   */
  public void load() throws IOException
  {
    final TextBuffer       buffer = _pluginFactory.getTextBuffer();
    final String           text = buffer.getString(0, buffer.getLength());
    final WstxInputFactory factory = new WstxInputFactory();

    // Not namespace aware: names come as written ("p:a") and xmlns attributes stay attributes.
    // Not coalescing, so CDATA stays CDATA; the large minimum segment keeps long text and CDATA
    // in one event each.
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
    factory.setProperty(XMLInputFactory.IS_COALESCING, false);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
    factory.setProperty(WstxInputProperties.P_MIN_TEXT_SEGMENT, Integer.MAX_VALUE);
    // The external DTD subset and external entities read as empty text.
    factory.setProperty(XMLInputFactory.RESOLVER, (XMLResolver) (publicId, systemId, baseURI, namespace) -> new StringReader(""));

    _offsets.clear();
    _document = _pluginFactory.getDOMImplementation().createDocument(null, null, null);
    _document.setDocumentURI(_context.getURL().toString());

    try
    {
      final XMLStreamReader2 reader = (XMLStreamReader2) factory.createXMLStreamReader(new StringReader(text));
      final Deque<Node>      parents = new ArrayDeque<Node>();
      final StringBuilder    run = new StringBuilder();
      int                    runStart = 0;
      int                    runEnd = 0;

      parents.push(_document);

      while (reader.hasNext())
      {
        final int          event = reader.next();
        final LocationInfo location = reader.getLocationInfo();
        final int          start = (int) location.getStartingCharOffset();
        final int          end = (int) location.getEndingCharOffset();

        if ((event == XMLStreamConstants.CHARACTERS) || (event == XMLStreamConstants.SPACE))
        {
          // Adjacent character runs are joined into one text node.
          if (run.length() == 0)
          {
            runStart = start;
          }
          run.append(reader.getText());
          runEnd = end;
          continue;
        }

        if (run.length() > 0)
        {
          if (!run.toString().trim().isEmpty())
          {
            add(parents.peek(), _document.createTextNode(run.toString()), new int[] { runStart, runEnd });
          }
          run.setLength(0);
        }

        switch (event)
        {
          case XMLStreamConstants.START_ELEMENT:
          {
            // Without namespaces the local names are the qualified names.
            final Element element = _document.createElement(reader.getLocalName());

            add(parents.peek(), element, new int[] { start, end, end, end });

            for (int i = 0; i < reader.getAttributeCount(); i ++)
            {
              // Attributes defaulted from a DTD are not in the text.
              if (reader.isAttributeSpecified(i))
              {
                element.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
              }
            }
            addAttributeOffsets(element, text, start, end);
            parents.push(element);
            break;
          }
          case XMLStreamConstants.END_ELEMENT:
          {
            final int[] offsets = _offsets.get(parents.pop());

            offsets[2] = start;
            offsets[3] = end;
            break;
          }
          case XMLStreamConstants.CDATA:
            add(parents.peek(), _document.createCDATASection(reader.getText()), new int[] { start, end });
            break;
          case XMLStreamConstants.COMMENT:
            add(parents.peek(), _document.createComment(reader.getText()), new int[] { start, end });
            break;
          case XMLStreamConstants.PROCESSING_INSTRUCTION:
            add(parents.peek(), _document.createProcessingInstruction(reader.getPITarget(), reader.getPIData()), new int[] { start, end });
            break;
          case XMLStreamConstants.DTD:
          {
            final DTDInfo dtd = reader.getDTDInfo();

            add(_document, _pluginFactory.getDOMImplementation().createDocumentType(dtd.getDTDRootName(), dtd.getDTDPublicId(), dtd.getDTDSystemId()), new int[] { start, end });
            break;
          }
          default:
            break;
        }
      }
      reader.close();
    }
    catch (final XMLStreamException xse)
    {
      throw new IOException(xse.getMessage(), xse);
    }
  }

  private void add(final Node parent, final Node node, final int[] offsets)
  {
    parent.appendChild(node);
    _offsets.put(node, offsets);
  }

  /**
   * Finds each attribute's name="value" in the element's start tag text [start, end).
   */
  private void addAttributeOffsets(final Element element, final String text, final int start, final int end)
  {
    int i = start + 1;

    // Skip the element name.
    while ((i < end) && !Character.isWhitespace(text.charAt(i)) && (text.charAt(i) != '/') && (text.charAt(i) != '>'))
    {
      i ++;
    }

    while (i < end)
    {
      while ((i < end) && Character.isWhitespace(text.charAt(i)))
      {
        i ++;
      }
      if ((i >= end) || (text.charAt(i) == '/') || (text.charAt(i) == '>'))
      {
        return;
      }

      final int nameStart = i;

      while (!Character.isWhitespace(text.charAt(i)) && (text.charAt(i) != '='))
      {
        i ++;
      }

      final String name = text.substring(nameStart, i);

      while (text.charAt(i) != '=')
      {
        i ++;
      }
      i ++;
      while (Character.isWhitespace(text.charAt(i)))
      {
        i ++;
      }

      final char quote = text.charAt(i);

      i = text.indexOf(quote, i + 1) + 1;
      _offsets.put(element.getAttributeNode(name), new int[] { nameStart, i });
    }
  }

  public Document getDocument()
  {
    return _document;
  }

  /**
   * Fills offsets[0] and offsets[1] with the node's start and end in the buffer.
   */
  public void getTextOffsets(final Node node, final int[] offsets)
  {
    if (node instanceof Document)
    {
      offsets[0] = 0;
      offsets[1] = _pluginFactory.getTextBuffer().getLength();
      return;
    }

    final int[] nodeOffsets = _offsets.get(node);

    offsets[0] = nodeOffsets[0];
    offsets[1] = nodeOffsets[nodeOffsets.length - 1];
  }

  public void acquireWriteLock()
  {
    _lock.writeLock().lock();
  }

  public void releaseWriteLock()
  {
    _lock.writeLock().unlock();
  }

  public void acquireReadLock()
  {
    _lock.readLock().lock();
  }

  public void releaseReadLock()
  {
    _lock.readLock().unlock();
  }

  /**
   * Rewrites the buffer's text of the node (a document: the whole buffer) indented, 2 spaces a
   * level.
   */
  public void reformatSubtree(final Node parent, final Node node)
  {
    final int[]         offsets = new int[2];
    final StringBuilder formatted = new StringBuilder();

    getTextOffsets(node, offsets);
    format(node, 0, formatted);
    _pluginFactory.getTextBuffer().replace(offsets[0], offsets[1] - offsets[0], formatted.toString());
  }

  private void format(final Node node, final int depth, final StringBuilder formatted)
  {
    if (node instanceof Document)
    {
      // The text before the first child is the XML declaration, if any.
      appendLine(cut(0, _offsets.get(node.getFirstChild())[0]), depth, formatted);
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        format(child, depth, formatted);
      }
      return;
    }

    final int[] offsets = _offsets.get(node);

    if (hasElementChild(node))
    {
      appendLine(cut(offsets[0], offsets[1]), depth, formatted);
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        format(child, depth + 1, formatted);
      }
      appendLine(cut(offsets[2], offsets[3]), depth, formatted);
      return;
    }

    appendLine(cut(offsets[0], offsets[offsets.length - 1]), depth, formatted);
  }

  private boolean hasElementChild(final Node node)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element)
      {
        return true;
      }
    }
    return false;
  }

  private String cut(final int start, final int end)
  {
    return _pluginFactory.getTextBuffer().getString(start, end - start);
  }

  private static void appendLine(final String text, final int depth, final StringBuilder formatted)
  {
    final String line = text.trim();

    if (!line.isEmpty())
    {
      formatted.append("  ".repeat(depth)).append(line).append('\n');
    }
  }
}
