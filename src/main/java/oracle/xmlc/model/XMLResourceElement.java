package oracle.xmlc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import oracle.xmlc.engine.ComparableElement;
import oracle.xmlc.engine.ContributorSequence;
import oracle.xmlc.engine.DifferenceSequence;
import oracle.xmlc.engine.DifferenceType;

/**
 * The XMLResourceElement class is an abstract class that represents
 * element or attribute instances in an XML document, and provides
 * the core functionality for comparing, merging and ignoring whitespace.
 * Child elements and attributes are kept together in one list of
 * diff children.
 **/


public abstract class XMLResourceElement extends ComparableElement
{
  // The name for whatever type of XML document model element this is
  private String _name;

  // The value for this element instance
  // If a null for this field is found, interpret it is a don't care condition
  private String _value;

  // The value for this element instance, less all whitespace (computed lazily)
  private String _valueWithoutWhitespace;

  // An up-ptr to the parent for this element
  private XMLResourceElement _parent;

  // A list of child elements and attributes
  private List /* of XMLResourceElement instances */ _diffChildren;

  // Cached hash-based signature of this element and its subtree
  // Value of -1 means not computed yet
  private long _signature = -1;

  // Cached weight of this element: 1 plus the value length, summed with
  // the same for the direct children
  // Value of -1 means not computed yet
  private long _weight = -1;

  // An array with two entries, one for each diff iteration
  // It is initialized to unchanged.
  public DifferenceType[] _diffStatus = {DifferenceType.UNCHANGED, DifferenceType.UNCHANGED};

  // An array with two entries, one for each diff iteration;
  // each entry is either a link to a matching XMLResourceElement, or null.
  public XMLResourceElement[] _match = new XMLResourceElement[2];

  // If a difference or change, this is the difference ID assigned to this difference
  public int _differenceIdentifier = 0;

  // Selected contributor for this change set in a merge list
  private ContributorSequence _selectedContributor = null;

  // Temporary fields used during diff processing
  public boolean _subtreeMatched, _predecessorMatched;

  // Need some extra logic for mutation diff iteration
  private int _mutationDiffIteration = -1;
  /**
   * -1 means no mutation iteration has been set.
   */
  public void setMutationDiffIteration (int mutationDiffIteration)
  {
    _mutationDiffIteration = mutationDiffIteration;
  }
  public int getMutationDiffIteration ()
  {
    return _mutationDiffIteration;
  }

  protected XMLResourceElement (String name)
  {
    // The name is trimmed so surrounding whitespace does not change the signature or the written
    // tag name.
    _name = (name != null ? name.trim() : name);
  }

  protected XMLResourceElement (String name, String value)
  {
    _name = (name != null ? name.trim() : name);
    _value = value;
  }



  public String getName ()
  {
    return _name;
  }

  public String getValue ()
  {
    return getValue (false); // Default behavior: preserve whitespace
  }


  public String getValue (boolean ignoreWhitespace)
  {
    // A null value stays null here; signature and weight count it as 0.
    if (_value == null)                    // DON'T CARE entry
      return null;

    if (! ignoreWhitespace)            // Use entire string
      return _value;

    // Computed once and cached. Every whitespace run is dropped, not collapsed, e.g. " a  b\n c "
    // becomes "abc".
    if (_valueWithoutWhitespace == null) {
      _valueWithoutWhitespace = "";
      StringTokenizer st = new StringTokenizer (_value);
      while (st.hasMoreTokens ())
        _valueWithoutWhitespace += st.nextToken ();
    }

    return _valueWithoutWhitespace;
  }

  public XMLResourceElement getXMLParent ()
  {
    return _parent;
  }

  protected void setXMLParent (XMLResourceElement parent)
  {
    _parent = parent;
  }



  public void addAttribute (String name, String value)
  {
    addAttribute (new XMLAttribute (name, value));
  }


  private void addAttribute (XMLAttribute attribute)
  {
    addDiffChild (attribute);
  }


  /**
   * Returns an iterator through the XMLAttribute instances
   */
  protected Iterator getAttributes ()
  {
    return (getAttributeList() == null ? null : getAttributeList().iterator());
  }


  /**
   * A new list on each call, in child order; changing it does not change the children.
   */
  private List getAttributeList ()
  {
    List attributeList = new ArrayList();

    Iterator itr = (_diffChildren != null ? _diffChildren.iterator() : null);
    while (itr != null && itr.hasNext()) {
      XMLResourceElement child = (XMLResourceElement) itr.next();
      if (child instanceof XMLAttribute)
        attributeList.add (child);
    }

    return attributeList;
  }





  public void addChildElement (XMLResourceElement child)
  {
    addDiffChild (child);
  }


  /**
   * Returns the number of sub-elements
   */
  public int getChildElementCount ()
  {
    return (getChildElementList() == null ? 0 : getChildElementList().size());
  }


  /**
   * Returns an iterator through the XMLResourceElement instances,
   * excluding XMLAttribute instances
   */
  public Iterator getChildElements ()
  {
    return (getChildElementList() == null ? null : getChildElementList().iterator());
  }


  /**
   * Returns a list of the XMLResourceElement instances,
   * excluding XMLAttribute instances
   */
  public List getChildElementList ()
  {
    List childElementList = new ArrayList();

    Iterator itr = (_diffChildren != null ? _diffChildren.iterator() : null);
    while (itr != null && itr.hasNext()) {
      XMLResourceElement child = (XMLResourceElement) itr.next();
      if (!(child instanceof XMLAttribute))
        childElementList.add (child);
    }

    return childElementList;
  }




  /**
   * Called to add a child instance
   */
  public void addDiffChild (XMLResourceElement diffChild)
  {
    // The parent is linked before the child is stored, so attribute weights can reach their
    // element.
    diffChild.setXMLParent (this);

    if (_diffChildren == null)
      _diffChildren = new ArrayList();
    _diffChildren.add (diffChild);
  }

  /**
   * Called to remove an existing child instance
   */
  public void removeDiffChild (XMLResourceElement diffChild)
  {
    if (_diffChildren != null)
      _diffChildren.remove (diffChild);
  }

  /**
   * Called to add a child instance after specified child
   */
  public void addDiffChildAfter (XMLResourceElement diffChild, XMLResourceElement predecessor)
  {
    // The index is -1 when the predecessor is null or not a child, so index+1 inserts at the
    // front.
    int index = (predecessor != null && _diffChildren != null ? _diffChildren.indexOf (predecessor) : -1);

    diffChild.setXMLParent (this);

    if (_diffChildren == null)
      _diffChildren = new ArrayList();
    _diffChildren.add (index+1, diffChild);
  }

  /**
   * Returns an iterator through the actual child elements, or null if none
   */
  public Iterator getDiffChildren ()
  {
    List diffChildren = getDiffChildList();
    return (diffChildren == null ? null : diffChildren.iterator());
  }

  /**
   * Returns an unmodifiable view of the child elements, or null if none
   */
  public List getDiffChildList ()
  {
    // Read-only, so children can only be added through the methods that set the parent.
    return _diffChildren != null ? Collections.unmodifiableList (_diffChildren) : null;
  }


  /**
   * Called to get the signature value for a given parameter
   */
  public long getSignature (boolean ignoreWhitespace)
  {
    return computeSignature (ignoreWhitespace);
  }

  /**
   * Computes (once) the signature of this element and its subtree
   */
  private long computeSignature (boolean ignoreWhitespace)
  {
    // -1 marks "not computed". The signature is this element's hash sum plus the signatures of all
    // children, recursively, so it covers the whole subtree. Children in a different order give
    // the same signature.
    if (_signature == -1) {
      _signature = computeSignatureImpl (ignoreWhitespace);

      Iterator itr = getDiffChildren();
      while (itr != null && itr.hasNext()) {
        XMLResourceElement diffChild = (XMLResourceElement) itr.next();
        _signature += diffChild.computeSignature (ignoreWhitespace);
      }
    }

    return _signature;
  }

  /**
   * Called to get the weight value for a given parameter
   */
  public long getWeight (boolean ignoreWhitespace)
  {
    return computeWeight (ignoreWhitespace);
  }

  /**
   * Computes (once) the weight of this element, adding the own
   * weight of each direct child
   */
  protected long computeWeight (boolean ignoreWhitespace)
  {
    // Unlike the signature, only each direct child's own weight is added, not its subtree. E.g.
    // value "ab" with one attribute of value "xyz" weighs (1+2)+(1+3) = 7.
    if (_weight == -1) {
      _weight = computeWeightImpl (ignoreWhitespace);

      Iterator itr = getDiffChildren();
      while (itr != null && itr.hasNext()) {
        XMLResourceElement diffChild = (XMLResourceElement) itr.next();
        _weight += diffChild.computeWeightImpl (ignoreWhitespace);
      }
    }

    return _weight;
  }

  /**
   * Returns the sum of the hashcodes of the name and value of this element
   */
  private final long computeSignatureImpl (boolean ignoreWhitespace)
  {
    // Two int hash codes summed as a long, so this sum cannot overflow.
    return (getName() == null ? 0 : getName().hashCode()) +
           (getValue (ignoreWhitespace) == null ? 0 : getValue (ignoreWhitespace).hashCode());
  }

  /**
   * Returns 1 plus the length of the value of this element
   */
  private final long computeWeightImpl (boolean ignoreWhitespace)
  {
    return 1 +
           (getValue (ignoreWhitespace) == null ? 0 : getValue (ignoreWhitespace).length());
  }



  /**
   * Returns true if the signature for this element is unique within the
   * the parentElement.
   */
  public boolean hasUniqueSignatureWithinParent (boolean ignoreWhitespace)
  {
    if (getXMLParent() != null) {
      // Counts siblings with an equal signature, itself included; a second hit means not unique.
      // An element without a parent counts as unique.
      int i = 0;
      Iterator diffChildren = getXMLParent().getDiffChildren();
      while (diffChildren != null && diffChildren.hasNext()) {
        XMLResourceElement diffChild = (XMLResourceElement) diffChildren.next();
        if (diffChild.getSignature (ignoreWhitespace) == getSignature (ignoreWhitespace)) {
          if (++i > 1)
            return false;
        }
      }
    }

    return true;
  }


  public XMLResourceElement getMatchingElement (int diffIteration)
  {
    return _match[diffIteration];
  }


  public void setMatchingElement (XMLResourceElement newMatch, int diffIteration)
  {
    // The equality check ends the mutual calls that keep both sides linked.
    if (_match[diffIteration] != newMatch) {
      if (_match[diffIteration] != null) { // Disconnect a previous connection?
        XMLResourceElement temp = _match[diffIteration];
        // The slot is cleared before the old partner is told, so its call back finds null and
        // stops.
        _match[diffIteration] = null;
        temp.setMatchingElement (null, diffIteration);               // Prevent dangling match connectivity
      }

      _match[diffIteration] = newMatch;

      if (newMatch != null)
        newMatch.setMatchingElement (this, diffIteration);   // Make the connection bi-directional
    }
  }

  public boolean startsDifference ()
  {
    // A changed element starts a difference when its identifier differs from its previous
    // sibling's, or, for a first child, from its parent's. A changed root always starts one.
    if (getDifferenceType() != DifferenceType.UNCHANGED) {
      if (getXMLParent () == null) {
        return true;
      }
      int parentIndex = getXMLParent().getDiffChildIndex (this);
      if (parentIndex > 0)
        return _differenceIdentifier != getXMLParent().getDiffChild (parentIndex-1)._differenceIdentifier;
      else
        return _differenceIdentifier != getXMLParent()._differenceIdentifier;
    }

    return false;
  }


  private int getDiffChildIndex (XMLResourceElement diffChild)
  {
    List diffChildren = getDiffChildList();
    return (diffChildren == null ? -1 : diffChildren.indexOf (diffChild));
  }


  private XMLResourceElement getDiffChild (int index)
  {
    List diffChildren = getDiffChildList();
    if (diffChildren != null && index >= 0 && index < diffChildren.size())
      return (XMLResourceElement) diffChildren.get (index);

    return null;
  }


  public String getCompareString (boolean ignoreWhitespace)
  {
    return getValue (ignoreWhitespace);
  }


  // Debug string: name (or value) followed by the signature if the match
  // has the same signature, "M" if it differs, or "null" if unmatched
  final public String getCompareString (int diffIteration, boolean ignoreWhitespace)
  {
    String str = (getName() != null ? getName() : getValue (ignoreWhitespace));
    if (getMatchingElement (diffIteration) != null) {
      if (getSignature (ignoreWhitespace) == getMatchingElement (diffIteration).getSignature (ignoreWhitespace))
        str += getSignature (ignoreWhitespace);
      else
        str += 'M';
    }
    else {
      str += "null";
    }

    return str;
  }



  public String getCompareDisplayString ()
  {
    return getName();
  }

  public DifferenceType getDiffStatus (int diffIteration)
  {
    return _diffStatus[diffIteration];
  }

  public DifferenceType getDifferenceType ()
  {
    // The two iterations are combined by priority: CHANGED, then ADDED, MOVED_TO, DELETED,
    // MOVED_FROM, else UNCHANGED.
    DifferenceType firstDiffStatus = _diffStatus[DifferenceSequence.FIRST.ordinal()];
    DifferenceType secondDiffStatus = _diffStatus[DifferenceSequence.SECOND.ordinal()];

    // Check MODIFIED (mutation) case
    if (firstDiffStatus == DifferenceType.CHANGED || secondDiffStatus == DifferenceType.CHANGED)
      return DifferenceType.CHANGED;
    // Check unrelated-addition case
    if (firstDiffStatus == DifferenceType.ADDED || secondDiffStatus == DifferenceType.ADDED)
      return DifferenceType.ADDED;
    // Check related-addition case
    if (firstDiffStatus == DifferenceType.MOVED_TO || secondDiffStatus == DifferenceType.MOVED_TO)
      return DifferenceType.MOVED_TO;
    // Check removal case
    if (firstDiffStatus == DifferenceType.DELETED || secondDiffStatus == DifferenceType.DELETED)
      return DifferenceType.DELETED;
    // Check MOVED_FROM
    if (firstDiffStatus == DifferenceType.MOVED_FROM ||  secondDiffStatus == DifferenceType.MOVED_FROM)
      return DifferenceType.MOVED_FROM;



    // Else element not moved, deleted, modified or added
    return DifferenceType.UNCHANGED;
  }


  public ComparableElement getComparableElement (ContributorSequence whichContributor)
  {
    DifferenceType firstDiffStatus = _diffStatus[DifferenceSequence.FIRST.ordinal()];
    DifferenceType secondDiffStatus = _diffStatus[DifferenceSequence.SECOND.ordinal()];


    // The base has no counterpart for content added or moved in by either side.
    if (whichContributor == ContributorSequence.BASE_OBJECT) {
      if (firstDiffStatus == DifferenceType.ADDED || secondDiffStatus == DifferenceType.ADDED ||
          firstDiffStatus == DifferenceType.MOVED_TO || secondDiffStatus == DifferenceType.MOVED_TO)
        return null;

      return this;
    }

    if (whichContributor == ContributorSequence.FIRST_OBJECT) {
      if (firstDiffStatus == DifferenceType.ADDED || firstDiffStatus == DifferenceType.MOVED_TO)
        return this;
      else if (firstDiffStatus == DifferenceType.DELETED || firstDiffStatus == DifferenceType.MOVED_FROM)
        return null;
      else
        return _match[whichContributor.ordinal() - 1];
    }

    if (whichContributor == ContributorSequence.SECOND_OBJECT) {
      if (secondDiffStatus == DifferenceType.ADDED || secondDiffStatus == DifferenceType.MOVED_TO)
        // Check other extreme, that moved between an addition point between first and second
        if (firstDiffStatus == DifferenceType.ADDED || firstDiffStatus == DifferenceType.MOVED_TO)
          return _match[whichContributor.ordinal() - 1];
        else
          return this;
      else if (secondDiffStatus == DifferenceType.DELETED || secondDiffStatus == DifferenceType.MOVED_FROM)
        return null;
      else
        return _match[whichContributor.ordinal() - 1];
    }

    return null;
  }


  public String getCompareDisplayString (ContributorSequence whichContributor)
  {
    // A null contributor means nothing is chosen, so the conflict marker is shown.
    if (whichContributor == null)             // Error condition
      return "*** CONFLICT ***";

    ComparableElement element = getComparableElement (whichContributor);
    if (element != null)
      return element.getCompareDisplayString();

    return null;
  }

  public int getIndex ()
  {
    throw new UnsupportedOperationException ("getIndex ()");
  }


  /**
   * Selects the given contributor for this element.
   * If this element is unchanged, only this element is updated;
   * otherwise the selection is applied to all elements that belong
   * to the same difference.
   * Returns false if the contributor was already selected.
   */
  public boolean select (ContributorSequence whichContributor)
  {
    // Selecting the same contributor again changes nothing and returns false.
    if (getSelectedContributor() == whichContributor)   // Already selected, no change
      return false;

    if (getDifferenceType() == DifferenceType.UNCHANGED)
      _selectedContributor = whichContributor;

    else {
      // Propagate selection to other elements with the same difference-identifier

      XMLResourceElement topLevelChangedElement = this;
      // Climbs while the parent has the same difference identifier, reaching the top of the
      // change. Every element below it with that identifier then gets the selection, so one
      // difference is chosen as a whole.
      while (topLevelChangedElement.getXMLParent() != null &&
             _differenceIdentifier == topLevelChangedElement.getXMLParent()._differenceIdentifier)
        topLevelChangedElement = topLevelChangedElement.getXMLParent();

      Iterator elements = topLevelChangedElement.preorderIterator();
      while (elements != null && elements.hasNext()) {
        XMLResourceElement element = (XMLResourceElement) elements.next();

        if (topLevelChangedElement._differenceIdentifier == element._differenceIdentifier) {
          element._selectedContributor = whichContributor;
        }
      }
    }
    return true;
  }

  /**
   * Unsets the given contributor, if it is the selected one.
   * Uses the "select" logic with a null contributor.
   */
  public boolean deselect (ContributorSequence whichContributor)
  {
    if (getSelectedContributor() != whichContributor)
      return false;

    // Goes through select so that clearing also spreads across the whole difference.
    return select (null);
  }


  public ContributorSequence getSelectedContributor ()
  {
    return _selectedContributor;
  }


  public Iterator preorderIterator ()
  {
    return new PreorderIterator ();
  }


  private final class PreorderIterator implements Iterator
  {
    /**
     * Each entry iterates one sibling list. The top entry is never exhausted, which hasNext relies
     * on.
     */
    private Stack /* of Iterator */ _stack = new Stack ();

    private PreorderIterator ()
    {
      List list = new LinkedList();
      list.add (XMLResourceElement.this);
      _stack.push (list.iterator());
    }


    public boolean hasNext ()
    {
      return !_stack.empty() && ((Iterator) _stack.peek()).hasNext();
    }

    public Object next ()
    {
      Iterator iterator = (Iterator) _stack.peek();
      XMLResourceElement element = (XMLResourceElement) iterator.next();
      Iterator diffChildren =  element.getDiffChildren();

      // The finished iterator is popped before the children are pushed, so the children come next
      // and empty iterators never stay on the stack.
      if (! iterator.hasNext())
        _stack.pop();
      if (diffChildren != null && diffChildren.hasNext())
        _stack.push (diffChildren);

      return element;
    }

    public void remove ()
    {
      throw new UnsupportedOperationException();
    }
  } // PreorderIterator


  /**
   * Returns the string to write out when writing a new document
   */
  public String getSavingStartTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null) {

      // Attributes are written inside the start tag, skipping any without a counterpart for the
      // selected contributor. With no child elements the tag closes itself, e.g. <a x="1"/>.
      String startTag = '<' + getName();

      Iterator attributes = getAttributes();
      while (attributes != null && attributes.hasNext ()) {
        String attributeStartTag = ((XMLResourceElement)attributes.next()).getSavingStartTag ();
        if (attributeStartTag != null) {
          startTag += ' ';
          startTag += attributeStartTag;
        }
      }

      if (getChildElementCount() == 0)
        startTag += "/>";
      else
        startTag += '>';

      return startTag;
    }

    return null;

  }

  /**
   * Returns true if the element in the saved file should be put on its own line
   */
  public boolean isChildElementIndented ()
  {
    return true;
  }


  /**
   * Returns the string to write out when writing a new document
   */
  public String getSavingEndTag ()
  {
    ComparableElement element = getComparableElement (getSelectedContributor ());
    if (element != null)
      return "</" + getName() + '>';

    return null;
  }

  /**
   * Returns an integer which will be different for each type of XMLResourceElement.
   */
  public int getCompareType ()
  {
    // Equal for all instances of one class, and different between classes.
    return getClass().hashCode();
  }


}
