package oracle.xmlc.xdelta;

/**
 * A point in a document where a node that it lacks would stand.
 */
public class Anchor extends Path
{
  private AnchorType _anchorType;

  public AnchorType getAnchorType()
  {
    return _anchorType;
  }

  public void setAnchorType(AnchorType anchorType)
  {
    _anchorType = anchorType;
  }

  @Override
  public boolean isAnchor()
  {
    return true;
  }
}
