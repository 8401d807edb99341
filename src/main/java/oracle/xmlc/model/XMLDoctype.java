package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents a <!DOCTYPE> whose declarations, if any, are its
 * children.
 */
public class XMLDoctype extends XMLResourceElement
{
  public XMLDoctype (String value)
  {
    super ("DOCTYPE", value);
  }

  public String getCompareDisplayString ()
  {
    return "<!" + getName() + ' ' + getValue();
  }

  // The internal subset is opened here and closed by the end tag
  public String getSavingStartTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null) {
      return element.getCompareDisplayString() + (getChildElementCount() > 0 ? " [" : ">");
    }

    return null;
  }

  public String getSavingEndTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null)
      return "]>";

    return null;
  }
}
