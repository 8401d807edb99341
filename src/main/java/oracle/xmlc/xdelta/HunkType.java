package oracle.xmlc.xdelta;

/**
 * Says whether a hunk rewrites its target subtrees or leaves them unchanged.
 */
public enum HunkType
{
  /**
   * Specifies that the hunk should be applied. That is, it changes
   * the nodes covered by the subtrees identified by the location path
   * attribute of the top node of the hunk to the nodes in the hunk.
   */
  CHANGE,

  /**
   * Specifies that the content at the target node in source is not modified by the delta.
   */
  NO_CHANGE;
}
