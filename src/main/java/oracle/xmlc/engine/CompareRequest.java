/*
 * Holds the two parsed trees that one compare works on, with the system id that names each of
 * them. All four fields are final and set once in the constructor, and MergeRequest adds the
 * common ancestor and its system id to them.
 */
package oracle.xmlc.engine;

import oracle.xmlc.model.XMLResourceElement;

/**
 * A request to compare a source tree with a target tree.
 */
public class CompareRequest {

  private final XMLResourceElement _source;
  private final XMLResourceElement _target;
  private final String _sourceSystemId;
  private final String _targetSystemId;

  public CompareRequest(XMLResourceElement source, XMLResourceElement target,
      String sourceSystemId, String targetSystemId) {
    _source = source;
    _target = target;
    _sourceSystemId = sourceSystemId;
    _targetSystemId = targetSystemId;
  }

  public XMLResourceElement getSourceContents() {
    return _source;
  }

  public XMLResourceElement getTargetContents() {
    return _target;
  }

  public String getSourceSystemId() {
    return _sourceSystemId;
  }

  public String getTargetSystemId() {
    return _targetSystemId;
  }
}
