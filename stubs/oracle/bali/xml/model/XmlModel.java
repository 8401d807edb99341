/*
 * Stand-in for the host API oracle.bali.xml.model.XmlModel: only the members xmlc calls.
 */
package oracle.bali.xml.model;

import oracle.bali.xml.dom.DomModel;

import org.w3c.dom.Document;

public class XmlModel
{
  private DomModel _domModel;

  public XmlModel()
  {
  }

  public Document getDocument()
  {
    return _domModel.getDocument();
  }

  public DomModel getDomModel()
  {
    return _domModel;
  }

  void setDomModel(final DomModel domModel)
  {
    _domModel = domModel;
  }

  /**
   * The DOM model's read lock: re-entrant, and open to a thread that holds its write lock.
   */
  public void acquireReadLock()
  {
    _domModel.acquireReadLock();
  }

  public void releaseReadLock()
  {
    _domModel.releaseReadLock();
  }

  /**
   * There is none: the DOM model drops whitespace-only text itself.
   */
  public Object getWhitespaceHandler()
  {
    return null;
  }
}
