package oracle.xmlc;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.xmlc.xdelta.XDelta;
import oracle.xmlc.xdelta.XMerge;

/**
 * XMLComparator compares XML documents. A two-way or three-way compare
 * returns the differences as an xdelta model and writes them as an xdelta
 * document; a sync merges two edits of a base into an xmerge document.
 * Instances are created by {@link oracle.xmlc.XMLComparatorFactory}.
 * 
 * @see oracle.xmlc.XMLComparatorFactory
 */
public abstract class XMLComparator 
{
  /**
   * Compares two documents.
   *
   * @param src1 the first document
   * @param src2 the second document
   * @param delta where the xdelta document is written, or null
   * @return the differences, or null if the comparison was canceled
   * @throws XMLComparatorException if a document cannot be parsed or the
   *         differences cannot be represented
   */
  public abstract XDelta compare(Source src1, Source src2, Result delta)
	 throws XMLComparatorException;

  /**
   * Compares two documents against their common ancestor.
   *
   * @param src1 the first edit of the ancestor
   * @param src2 the second edit of the ancestor
   * @param src3 the common ancestor
   * @param delta where the xdelta document is written, or null
   * @return the differences, or null if the comparison was canceled
   * @throws XMLComparatorException if a document cannot be parsed or the
   *         differences cannot be represented
   */
  public abstract XDelta compare(Source src1, Source src2, Source src3, Result delta)
	 throws XMLComparatorException;

  /**
   * Merges edit1 and edit2 of base. Changes that do not conflict are taken
   * into the merged text; each conflict is left out of it and is indexed.
   *
   * @param base the document both edits started from
   * @param edit1 the first edit of base
   * @param edit2 the second edit of base
   * @param merge where the xmerge document is written, or null
   * @return the merge, or null if the merge was canceled
   * @throws XMLComparatorException if a document cannot be parsed or the
   *         merge cannot be represented
   */
  public abstract XMerge sync(Source base, Source edit1, Source edit2, Result merge)
	 throws XMLComparatorException;

  /**
   * Sets an output property: "no-change-hunks", "no-change-nodes",
   * "default-ns-safe-xpaths" or "reformat-sync-result", to "yes" or "no".
   *
   * @throws IllegalArgumentException if the property is not known
   */
  public abstract void setOutputProperty(String name, String value)
	 throws IllegalArgumentException;

  /**
   * Returns the value of an output property.
   *
   * @throws IllegalArgumentException if the property is not known
   */
  public abstract String getOutputProperty(String name)
	 throws IllegalArgumentException;

  /**
   * Sets the grammar provider, or null for none.
   */
  public abstract void setGrammarProvider(GrammarProvider grammarProvider);

  /**
   * Returns the grammar provider, or null if none is set.
   */
  public abstract GrammarProvider getGrammarProvider();

  /**
   * Cancels the comparison in progress, and any later one; a canceled
   * compare or sync returns null and writes nothing. May be called from
   * another thread.
   */
  public abstract void cancel();
}
