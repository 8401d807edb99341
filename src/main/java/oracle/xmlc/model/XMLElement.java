package oracle.xmlc.model;

/**
 * This class represents an XML element; its name is the qualified tag name.
 */
public class XMLElement extends XMLResourceElement
{
  public XMLElement (String name)
  {
    super (name);
  }
}
