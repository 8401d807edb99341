package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents a declaration of a DTD, e.g. <!ENTITY x "y">.
 */
public class XMLDeclaration extends XMLResourceElement
{
  public XMLDeclaration (String keyword, String rest)
  {
    super (keyword, rest);
  }

  public String getCompareDisplayString ()
  {
    return "<!" + getName() + ' ' + getValue() + '>';
  }

  public String getSavingStartTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null) {
      return element.getCompareDisplayString();
    }

    return null;
  }

  public String getSavingEndTag ()
  {
    return null;
  }
}
