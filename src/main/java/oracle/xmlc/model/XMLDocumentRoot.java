package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents the document; its value is the XML declaration,
 * the text between "<?xml" and ">", or null without one.
 */
public class XMLDocumentRoot extends XMLResourceElement
{
  public XMLDocumentRoot ()
  {
    this (null);
  }

  public XMLDocumentRoot (String xmlDeclaration)
  {
    super (null, xmlDeclaration);
  }

  // Returns the XML declaration of the selected contributor, if it has one
  public String getSavingStartTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null && ((XMLResourceElement) element).getValue() != null) {
      return "<?xml" + ((XMLResourceElement) element).getValue() + '>';
    }

    return null;
  }

  public String getSavingEndTag ()
  {
    return null;
  }

  public boolean isChildElementIndented ()
  {
    return false;
  }
}
