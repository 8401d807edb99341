package oracle.xmlc.xdelta;

/**
 * The differences between documents, one hunk per difference.
 */
public class XDelta
{
  private Hunk[] _hunks = new Hunk[0];

  public Hunk[] getHunks()
  {
    return _hunks;
  }

  public void setHunks(Hunk[] hunks)
  {
    _hunks = hunks;
  }
}
