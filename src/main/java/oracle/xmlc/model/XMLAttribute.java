package oracle.xmlc.model;

import oracle.xmlc.engine.ComparableElement;

/**
 * This class represents an attribute of an XML element.
 */
public class XMLAttribute extends XMLResourceElement
{
  /**
   * The name and value are stored as given; the base class trims only the name.
   */
  public XMLAttribute (String name, String value)
  {
    super (name, value);
  }


  public String getCompareDisplayString ()
  {
    return getName() + '=' + getValue();
  }


  // Returns name="value" for use inside the owning element's start-tag,
  // or null if the attribute is not present for the selected contributor
  public String getSavingStartTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null) {
      String value = ((XMLResourceElement) element).getValue();

      // A value that holds a double quote is wrapped in single quotes so the quote does not end it
      // early, e.g. x="1" but x='say "hi"'.
      if (value.indexOf ('"') >= 0) {
        // Found a quote char in the value, so quote the value with single-quote char
        return getName() + '=' + '\'' + value + '\'';
      }
      else {
        // By default, quote the value with the double-quote char
        return getName() + '=' + '"' + value + '"';
      }
    }

    return null;

  }

  // Overridden here to prevent this attribute from being written out
  // (the associated element adds attributes to its start-tag)
  public String getSavingEndTag ()
  {
    return null;
  }

  /**
   * An attribute has no weight of its own and reports its element's total, so it needs a parent,
   * which addDiffChild sets.
   */
  protected long computeWeight (boolean ignoreWhitespace)
  {
    // Use weight of associated element
    return getXMLParent ().computeWeight (ignoreWhitespace);
  }
}
