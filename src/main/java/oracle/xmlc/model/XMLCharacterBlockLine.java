package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents one line of character data. A null line stands in
 * for a line that one side lacks.
 */
public class XMLCharacterBlockLine extends XMLResourceElement
{
  public XMLCharacterBlockLine (String line)
  {
    super (null, line);
  }

  public String getCompareDisplayString ()
  {
    return getValue();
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
