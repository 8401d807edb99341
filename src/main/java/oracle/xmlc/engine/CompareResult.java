package oracle.xmlc.engine;

import oracle.xmlc.model.XMLResourceElement;

/**
 * The result tree of a compare or merge request, whose elements carry their
 * difference types and matches.
 */
public class CompareResult {

  private final CompareRequest _request;
  private final XMLResourceElement _result;

  public CompareResult(CompareRequest request, XMLResourceElement result) {
    _request = request;
    _result = result;
  }

  public CompareRequest getRequest() {
    return _request;
  }

  public XMLResourceElement getResult() {
    return _result;
  }
}
