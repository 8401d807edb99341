package oracle.xmlc.xdelta;

/**
 * Where a node stands in a document: its XPath, its offsets in the text or its range of lines.
 */
public class Path
{
  private String _document;
  private String _xPath;
  private Offsets _offsets;
  private Range _range;

  public String getDocument()
  {
    return _document;
  }

  public void setDocument(String document)
  {
    _document = document;
  }

  public String getXPath()
  {
    return _xPath;
  }

  public void setXPath(String xPath)
  {
    _xPath = xPath;
  }

  public Offsets getOffsets()
  {
    return _offsets;
  }

  public void setOffsets(Offsets offsets)
  {
    _offsets = offsets;
  }

  public Range getRange()
  {
    return _range;
  }

  public void setRange(Range range)
  {
    _range = range;
  }

  /**
   * Returns true for an anchor, a point where a node is missing.
   */
  public boolean isAnchor()
  {
    return false;
  }
}
