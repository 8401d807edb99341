package oracle.xmlc.model;

/**
 * This class represents a <!-- --> comment.
 */
public class XMLComment extends XMLOneLineElement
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
}
