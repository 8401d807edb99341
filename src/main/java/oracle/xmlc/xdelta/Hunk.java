/*
 * A mutable bean for one difference: an optional id, the type of the hunk and one Content for each
 * group of documents; contents starts as an empty array, never null.
 */
package oracle.xmlc.xdelta;

/**
 * One difference: the content of each document at its site.
 */
public class Hunk
{
  private String _id;
  private HunkType _hunkType;
  private Content[] _contents = new Content[0];

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public HunkType getHunkType()
  {
    return _hunkType;
  }

  public void setHunkType(HunkType hunkType)
  {
    _hunkType = hunkType;
  }

  public Content[] getContents()
  {
    return _contents;
  }

  public void setContents(Content[] contents)
  {
    _contents = contents;
  }
}
