package oracle.xmlc.engine;

/**
 * An element that the comparator engines compare and merge.
 */
public abstract class ComparableElement {

  /**
   * Returns the string that shows this element to a reader.
   */
  public abstract String getCompareDisplayString();
}
