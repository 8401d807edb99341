package oracle.xmlc.model;

/**
 * This class represents one line of character data. A null line stands in
 * for a line that one side lacks.
 */
public class XMLCharacterBlockLine extends XMLOneLineElement
{
  public XMLCharacterBlockLine (String line)
  {
    super (null, line);
  }

  public String getCompareDisplayString ()
  {
    return getValue();
  }
}
