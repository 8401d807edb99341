/*
 * Represents a CDATA section; saving writes the selected contributor's element display string as
 * its opening, or nothing if that contributor lacks it, and closes with ]]>.
 */
package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents a <![CDATA[ ]]> element.
 */
public class XMLCDATA extends XMLResourceElement
{
  public XMLCDATA ()
  {
    // A null value counts as don't-care, so signature and weight come from the name alone, plus
    // the children.
    super ("CDATA", null);
  }

  public String getCompareDisplayString ()
  {
    return "<![" + getName() + "[";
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
    return "]]>";
  }

}
