package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents a <?target data?> processing instruction.
 */
public class XMLProcessingInstruction extends XMLResourceElement
{
  public XMLProcessingInstruction (String target, String data)
  {
    super (target, data);
  }

  public String getCompareDisplayString ()
  {
    return "<?" + getName() + ' ' + getValue() + "?>";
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
