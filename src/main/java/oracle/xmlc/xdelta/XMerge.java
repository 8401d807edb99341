package oracle.xmlc.xdelta;

/**
 * The merge of two edits of a base: the differences, the merged text and an index of each conflict in it.
 */
public class XMerge
{
  private XDelta _xDelta;
  private Result _result;
  private Index[] _indices = new Index[0];

  public XDelta getXDelta()
  {
    return _xDelta;
  }

  public void setXDelta(XDelta xDelta)
  {
    _xDelta = xDelta;
  }

  public Result getResult()
  {
    return _result;
  }

  public void setResult(Result result)
  {
    _result = result;
  }

  public Index[] getIndices()
  {
    return _indices;
  }

  public void setIndices(Index[] indices)
  {
    _indices = indices;
  }
}
