package oracle.xmlc.xdelta;

/**
 * The paths, one per document, at which the same nodes stand.
 */
public class Content
{
  private Path[] _paths = new Path[0];
  private Node[] _nodes = new Node[0];

  public Path[] getPaths()
  {
    return _paths;
  }

  public void setPaths(Path[] paths)
  {
    _paths = paths;
  }

  public Node[] getNodes()
  {
    return _nodes;
  }

  public void setNodes(Node[] nodes)
  {
    _nodes = nodes;
  }
}
