package oracle.xmlc.model;

/**
 * This class represents a declaration of a DTD, e.g. <!ENTITY x "y">.
 */
public class XMLDeclaration extends XMLOneLineElement
{
  public XMLDeclaration (String keyword, String rest)
  {
    super (keyword, rest);
  }

  public String getCompareDisplayString ()
  {
    return "<!" + getName() + ' ' + getValue() + '>';
  }
}
