package oracle.xmlc.xdelta;

/**
 * Says which kind of node an anchor's position is measured from.
 */
public enum AnchorType
{
  /**
   * Specifies that the anchor is positioned relative to
   * an attribute list.
   */
  ATTRIBUTE_LIST,

  /**
   * Specifies that the anchor is positioned relative to
   * a node representing a content site.
   */
  SITE,

  /**
   * Specifies that the anchor is positioned relative to
   * a parent Element node.
   */
  PARENT;
}
