/*
 * A mutable holder for the merged text; null until set.
 */
package oracle.xmlc.xdelta;

/**
 * The merged text.
 */
public class Result
{
  private String _value;

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
