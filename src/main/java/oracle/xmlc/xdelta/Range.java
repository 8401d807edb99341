package oracle.xmlc.xdelta;

/**
 * A range of lines of a text node: the index of the first and the number of lines.
 */
public class Range
{
  private int _start;
  private int _length;

  public int getStart()
  {
    return _start;
  }

  public void setStart(int start)
  {
    _start = start;
  }

  public int getLength()
  {
    return _length;
  }

  public void setLength(int length)
  {
    _length = length;
  }
}
