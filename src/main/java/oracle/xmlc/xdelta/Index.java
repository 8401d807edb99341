package oracle.xmlc.xdelta;

/**
 * Where the conflict of a hunk stands in the merged text.
 */
public class Index
{
  private Path _path;
  private String _hunkId;

  public Path getPath()
  {
    return _path;
  }

  public void setPath(Path path)
  {
    _path = path;
  }

  public String getHunkId()
  {
    return _hunkId;
  }

  public void setHunkId(String hunkId)
  {
    _hunkId = hunkId;
  }
}
