package oracle.xmlc.model;

/**
 * This class represents a <?target data?> processing instruction.
 */
public class XMLProcessingInstruction extends XMLOneLineElement
{
  public XMLProcessingInstruction (String target, String data)
  {
    super (target, data);
  }

  public String getCompareDisplayString ()
  {
    return "<?" + getName() + ' ' + getValue() + "?>";
  }
}
