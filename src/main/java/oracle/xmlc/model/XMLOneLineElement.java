package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * A node that is saved as one line: the display string of its selected
 * contributor, with no end tag.
 */
abstract class XMLOneLineElement extends XMLResourceElement
{
  protected XMLOneLineElement (String name, String value)
  {
    super (name, value);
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
