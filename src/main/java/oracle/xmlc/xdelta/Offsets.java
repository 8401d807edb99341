package oracle.xmlc.xdelta;

/**
 * Character offsets in a document's text, from start up to but not including end.
 */
public class Offsets
{
  private int _start;
  private int _end;

  public int getStart()
  {
    return _start;
  }

  public void setStart(int start)
  {
    _start = start;
  }

  public int getEnd()
  {
    return _end;
  }

  public void setEnd(int end)
  {
    _end = end;
  }
}
