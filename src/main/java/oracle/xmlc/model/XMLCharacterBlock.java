package oracle.xmlc.model;

/**
 * This class represents a run of character data, held as
 * XMLCharacterBlockLine children.
 */
public class XMLCharacterBlock extends XMLResourceElement
{
  public XMLCharacterBlock ()
  {
    super (null, null);
  }

  // The block writes only its lines
  public String getSavingStartTag ()
  {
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
