package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents a <!-- --> comment.
 */
public class XMLComment extends XMLResourceElement
{
  public XMLComment (String text)
  {
    // The name is the same for every comment, so an edited comment matches the old one.
    super ("COMMENT", text);
  }

  public String getCompareDisplayString ()
  {
    return "<!--" + getValue() + "-->";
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
