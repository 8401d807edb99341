/*
 * A mutable bean for one node of a hunk's content: its type, its value and, for an attribute, the
 * attribute's name; each field is null until it is set.
 */
package oracle.xmlc.xdelta;

/**
 * A node of a hunk's content.
 */
public class Node
{
  private String _attributeName;
  private NodeType _nodeType;
  private String _value;

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName(String attributeName)
  {
    _attributeName = attributeName;
  }

  public NodeType getNodeType()
  {
    return _nodeType;
  }

  public void setNodeType(NodeType nodeType)
  {
    _nodeType = nodeType;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
