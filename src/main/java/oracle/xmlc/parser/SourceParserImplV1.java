package oracle.xmlc.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xmlc.engine.ComparableElement;
import oracle.xmlc.engine.ContributorSequence;
import oracle.xmlc.model.XMLAttribute;
import oracle.xmlc.model.XMLDocumentRoot;
import oracle.xmlc.model.XMLResourceElement;

/**
 * An implementation of the SourceParser class, using XMLResourceParser, to
 * build input stream into an internal document model
 */
public class SourceParserImplV1 extends SourceParser
{
	/**
  * Build a the contents of the model into an internal document model.
  *
  * @param source the StreamSource or DOMSource to be converted to an internal model
  *
  * @return A new XMLResourceElement representing the internal model
  */
  public XMLResourceElement parseSource(Source source)
    throws SourceParserException
  {
    XMLResourceParser parser = new XMLResourceParser();

    // The system id may be null and is passed on as is. The reader built here is not closed in
    // this method.
    ComparableElement[] contents = parser.parse(source.getSystemId(),createReader(source));

    // Both an empty result and a single null entry count as an illegal document. Severity is
    // lowered to NORMAL so callers may continue with other sources.
    if( contents.length == 0 || (contents.length == 1 && contents[0] == null)) {
      SourceParserException spe = new SourceParserException("Illegal XML document: " + source.getSystemId());
      spe.setSeverity(SourceParserException.NORMAL);
      throw spe;
    }

    // Only the first parsed element is returned.
    return (XMLResourceElement)contents[0];
  }

  private Reader createReader(Source source)
    throws SourceParserException
  {
    /* if source is a StreamSource then use it to get a Reader or InputStream */
    if( source instanceof StreamSource ) 
    {
      // A Reader set on the source takes precedence. A bare InputStream is decoded with the
      // platform default charset.
      Reader  reader  = ((StreamSource)source).getReader();
      if( reader != null ) 
      { 
        return reader;
      }
      InputStream stream = ((StreamSource)source).getInputStream();

      if( stream != null ) 
      {
        return new InputStreamReader(stream);
      }
      // Unchecked, unlike the SourceParserException this method declares. This also applies to any
      // Source that is neither a stream nor a DOM source.
      throw new IllegalArgumentException();
    }
  
    if( source instanceof DOMSource ) 
    {
      // The DOM is serialised to text by an identity transformer, then parsed again like a stream.
      StringWriter stringWriter = new StringWriter();
      try {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.transform(source, new StreamResult(stringWriter));
      }
      catch (TransformerConfigurationException tce) {
        throw new SourceParserException(tce);
      }
      catch (TransformerException te) {
        throw new SourceParserException(te);
      }
        
      return new StringReader(stringWriter.getBuffer().toString());
    }
    throw new IllegalArgumentException();
  }


  /**
   * Get the value of the specified element.
   *
   * @param element the element whose value should be retrieved.
   * @param contributor the contributor for which the caller wants the value.
   * @param includeExistingNodeContent whether or not any non-mapped data
   *                                   within the node should also be included
   *                                   in the result
   *
   * @return The value string for the specified node.
   */
  public String getElementValue (XMLResourceElement element,
                                 ContributorSequence contributor,
                                 boolean includeExistingNodeContent)
    throws SourceParserException
  {
    // Return attribute value
    if (element instanceof XMLAttribute) {
      // Attributes skip select and save entirely. With no value for the contributor, the result is
      // "".
      XMLResourceElement contributorElem = (XMLResourceElement)
        element.getComparableElement(contributor);
      return contributorElem != null ?
        contributorElem.getValue(!includeExistingNodeContent):"";
    }

    // Get the previous selected contributor
    ContributorSequence prevContributor = element.getSelectedContributor();

    BufferedReader br = null;

    // Select the given contributor
    try {
      // Select the contributor
      if (contributor != null)
      {
        // The selection is temporary; the finally block restores the previous one even when
        // reading fails.
        element.select(contributor);
      }

      // Get reader for element
      br = new BufferedReader(new
                              XMLResourceParser().
                                save(new ComparableElement[]{element},
                                     0,
                                     2));

      // Read element value
      StringBuilder dest = new StringBuilder();
      String line = null;
      while ((line = br.readLine()) != null)
      {
        // When existing content is included, lines are joined with '\n' and keep their
        // indentation. Otherwise each line is trimmed and appended with no separator, so "<a>\n
        // x\n</a>" becomes "<a>x</a>".
        if( includeExistingNodeContent && dest.length() > 0 )
          dest.append('\n');
        dest.append(includeExistingNodeContent?line:line.trim());
      }

      // Return element value
      return dest.toString();
    }
    catch (IOException e)
    {
      throw new SourceParserException(e);
    }
    finally
    {
      // Select previous contributor
      if (contributor != null)
      {
        // Restored only when a contributor was selected above; the previous selection may be null.
        element.select(prevContributor);
      }

      // Close reader
      try { if (br != null) br.close(); }
      catch (IOException e) {}
    }
  }

  /**
   * Get the document string for the specified document.
   *
   * @param docRoot the document whose value should be retrieved.
   *
   * @return The document string for the specified document.
   */
  public String convertInternalModelToString(XMLDocumentRoot docRoot)
    throws SourceParserException
  {
    // The whole document is rendered with no contributor selected and its lines untrimmed.
    return getElementValue(docRoot, null, true);
  }
}
