package oracle.xmlc.engine;

import oracle.xmlc.model.XMLResourceElement;

/**
 * A request to merge a source tree and a target tree, both edits of their
 * common ancestor.
 */
public class MergeRequest extends CompareRequest {

  private final XMLResourceElement _commonAncestor;
  private final String _commonAncestorSystemId;

  public MergeRequest(XMLResourceElement source, XMLResourceElement target,
      XMLResourceElement commonAncestor, String sourceSystemId,
      String targetSystemId, String commonAncestorSystemId) {
    super(source, target, sourceSystemId, targetSystemId);
    _commonAncestor = commonAncestor;
    _commonAncestorSystemId = commonAncestorSystemId;
  }

  public XMLResourceElement getCommonAncestorContents() {
    return _commonAncestor;
  }

  public String getCommonAncestorSystemId() {
    return _commonAncestorSystemId;
  }
}
