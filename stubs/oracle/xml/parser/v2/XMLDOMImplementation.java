/*
 * Stand-in for the host API oracle.xml.parser.v2.XMLDOMImplementation: a DOMImplementation that
 * hands on to the JDK's.
 */
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class XMLDOMImplementation implements DOMImplementation
{
  private final DOMImplementation _implementation;

  public XMLDOMImplementation()
  {
    try
    {
      _implementation = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
    }
    catch (final ParserConfigurationException pce)
    {
      throw new IllegalStateException(pce);
    }
  }

  public boolean hasFeature(final String feature, final String version)
  {
    return _implementation.hasFeature(feature, version);
  }

  public DocumentType createDocumentType(final String qualifiedName, final String publicId, final String systemId)
  {
    return _implementation.createDocumentType(qualifiedName, publicId, systemId);
  }

  public Document createDocument(final String namespaceURI, final String qualifiedName, final DocumentType doctype)
  {
    // Documents here come from the JDK's DOM, unlike the Oracle XDK class, which builds its own
    // XMLDocument.
    return _implementation.createDocument(namespaceURI, qualifiedName, doctype);
  }

  public Object getFeature(final String feature, final String version)
  {
    return _implementation.getFeature(feature, version);
  }
}
