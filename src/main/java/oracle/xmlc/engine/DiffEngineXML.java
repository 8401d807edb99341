package oracle.xmlc.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.xmlc.model.XMLAttribute;
import oracle.xmlc.model.XMLCharacterBlock;
import oracle.xmlc.model.XMLCharacterBlockLine;
import oracle.xmlc.model.XMLElement;
import oracle.xmlc.model.XMLResourceElement;

public class DiffEngineXML extends ComparatorEngine {

  /**
   * Initializes the counter values
   */
  public void resetDiffEngine() {
    // The counter is pre-incremented, so the first difference after a reset gets identifier 1.
    _diffIteration = 0;
    _differenceCounter = 0;
  }

  /**
   * Given a compare request, executes the compare request and returns the compare result.
   *
   * @param compareRequest
   *          the compare request to compare
   * 
   * @return compare result of the request
   */
  public CompareResult compare(CompareRequest compareRequest, boolean ignoreWhitespace) {
    
    // The returned tree is the source tree annotated in place, or the target tree when the source
    // is missing. It is null when the task is canceled during queue setup.
    XMLResourceElement resultElement = compare(compareRequest.getSourceContents(), compareRequest.getTargetContents(),ignoreWhitespace);

    //execute all the mutations collected for the tree.
    executeTreeMutations();
    
    // Mutations from this call are applied before the result is built, so the result sees the
    // inserted elements.
    return new CompareResult(compareRequest, resultElement);
  }

  /**
   * Compares the entire resource specified by rootInDoc1 and rootInDoc2
   * 
   * @param rootInDoc1
   *          the starting point for the first tree to compare
   * @param rootInDoc2
   *          the starting point for the second tree to compare
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   * @return the comparable element containing the result
   */
  XMLResourceElement compare(XMLResourceElement rootInDoc1, XMLResourceElement rootInDoc2,
      boolean ignoreWhitespace) {

    if ((rootInDoc1 == null) && (rootInDoc2 != null)) {
      // A missing source marks the whole target tree ADDED and returns it as the result tree. With
      // both roots null nothing is marked and null is returned.
      setDifferenceType(rootInDoc2, DifferenceType.ADDED, true);
      rootInDoc1 = rootInDoc2;
    } else if ((rootInDoc1 != null) && (rootInDoc2 == null)) {
      setDifferenceType(rootInDoc1, DifferenceType.DELETED, true);
    } else if ((rootInDoc1 != null) && (rootInDoc2 != null)) {
      // Initialize the priority queues. They may already exist and are being
      // re-used.
      if (_document1Queue == null) {
        _document1Queue = new XMLResourceElementPriorityQueue();
      } else {
        // The queues are reused across compares and cleared so no entries from an earlier compare
        // remain.
        _document1Queue.clear();
      }
      if (_document2Queue == null) {
        _document2Queue = new XMLResourceElementPriorityQueue();
      } else {
        _document2Queue.clear();
      }

      // Add everything to document 1 queue
      this.enQueueTreeByWeight(rootInDoc1, _document1Queue, ignoreWhitespace);

      // Add rootInDoc2 to document2 queue
      _document2Queue.enQueue(rootInDoc2, 
          rootInDoc2.getWeight(ignoreWhitespace),rootInDoc2.getSignature(ignoreWhitespace));

      // check to see that the user task has not been canceled
      if (isCanceled()) {
        // Returns before the iteration advances, so the next compare reuses the same slots.
        return null;
      }

      /*
       * Check to see if the trees are the same
       */
      // Search for matches until document2 is exhausted
      locateMatches(ignoreWhitespace);

      // Root elements match each other: Set them manually
      if ((rootInDoc1.getMatchingElement(_diffIteration) == null)
          && (rootInDoc2.getMatchingElement(_diffIteration) == null)) {
        // When matching paired neither root, they are paired anyway so computeDelta starts from a
        // matched pair. A root that already has a partner is left as is.
        rootInDoc1.setMatchingElement(rootInDoc2, _diffIteration);
      }

      // Decide whether there is a delta to report and set up delta maps
      computeDelta(rootInDoc1, ignoreWhitespace);
    }

    // Each completed compare advances the iteration that indexes every element's match and status
    // slots, so a second compare records its results beside the first. A compare canceled during
    // queue setup returns earlier and leaves the iteration unchanged. TreeMutation builds two-slot
    // status arrays, so iterations 0 and 1 are the ones consolidation can record.
    _diffIteration++;
    return rootInDoc1;
  }

  /**
   * This method builds a queue by walking the tree and sorting by weight . It uses recursion.
   * 
   * @param element
   *          start building the queue from this part of the tree
   * @param priorityQueue
   *          priority queue that is built
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void enQueueTreeByWeight(final XMLResourceElement element,
      final XMLResourceElementPriorityQueue priorityQueue,
      final boolean ignoreWhitespace) {

    if (isCanceled()) {
      return;
    }
    // Add this element to the requested queue
    priorityQueue.enQueue(element, element.getWeight(ignoreWhitespace), element.getSignature(ignoreWhitespace));

    // Walk all of this element's children and add them as well
    final Iterator children = element.getDiffChildren();
    // A cancel stops the recursion partway, leaving the queue partial; compare then returns null
    // on its next check.
    while (children != null && children.hasNext() && !isCanceled()) {
      enQueueTreeByWeight((XMLResourceElement) children.next(), priorityQueue, ignoreWhitespace);
    }
  }

  /**
   * This method is similar to enQueueTreeByWeight() and is used during the matching process.
   * 
   * @param elements
   *          list of tree elements to add to queue
   * @param priorityQueue
   *          priority queue that is built
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void enQueueElementsByWeight(Iterator elements,
      final XMLResourceElementPriorityQueue priorityQueue,
      final boolean ignoreWhitespace) {

    while (elements != null && elements.hasNext()) {
      final XMLResourceElement element = (XMLResourceElement) elements.next();
      priorityQueue.enQueue(element, element.getWeight(ignoreWhitespace), element.getSignature(ignoreWhitespace));
    }
  }

  /**
   * Passes through the elements in document2, sorted by weight (largest first). Finds unique
   * matching subtrees in _document1Queue for each. Removes tree elements in _document2Queue.
   * 
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void locateMatches(final boolean ignoreWhitespace) {
    XMLResourceElement heaviestElementInDoc2;
    XMLResourceElement matchInDoc1 = null;

    // Document2 entries are consumed heaviest first. An unmatched entry is replaced by its
    // children, so the second tree is broken down top-down until every part is matched or dropped.
    while (!_document2Queue.isEmpty()) {
      // Set currentElement to the heaviest element in _document2Queue
      heaviestElementInDoc2 = _document2Queue.get(0);

      /*
       * If there is more than one element in document2 with the same signature, remove all and
       * don't match any.
       */
      if (_document2Queue
          .containsDuplicateSignatures(heaviestElementInDoc2.getSignature(ignoreWhitespace))) {
        // Every entry sharing an ambiguous signature is dropped. Unlike an unmatched entry, their
        // children are not enqueued by this loop.
        _document2Queue.removeElements(heaviestElementInDoc2.getSignature(ignoreWhitespace));
        continue;
      }

      // get(0) only peeked; this takes that same head off the queue.
      heaviestElementInDoc2 = _document2Queue.removeHead();

      /*
       * Search document1 for equal-weight and equal-signature nodes that have not been matched yet
       */
      matchInDoc1 = getMatch(heaviestElementInDoc2, ignoreWhitespace);

      /*
       * If there is a straight match, set their matchingElement, otherwise dismantle them by their
       * children
       */
      if (matchInDoc1 != null) {
        matchChildrenAndParents(matchInDoc1, heaviestElementInDoc2, ignoreWhitespace);
      } else {
        // No match at this level; promote children
        enQueueElementsByWeight(heaviestElementInDoc2.getDiffChildren(), _document2Queue, ignoreWhitespace);
      }
    }
  }

  /**
   * Returns the exact partner of elementInDoc2, if one exists
   * 
   * @param elementInDoc2
   *          element to match
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   * @return the matching element if a unique exact match was found, otherwise return null
   */
  private XMLResourceElement getMatch(final XMLResourceElement elementInDoc2, 
      final boolean ignoreWhitespace) {
    final LinkedList candidates = new LinkedList(); // exact match in document1
    final LinkedList removalList = new LinkedList(); // heavier elements found in document1
    final long elementInDoc2Weight = elementInDoc2.getWeight(ignoreWhitespace);
    final long elementInDoc2Signature = elementInDoc2.getSignature(ignoreWhitespace);
    Iterator itr = _document1Queue.getElements();
    XMLResourceElement candidate;

    /*
     * Examine all nodes in document1 for exact matching nodes. Quit at the once that is lighter
     * than the one in document2. In other words, document1 is already sorted in such a way that if
     * the weight is less than the node in document2, there is no need to inspect document1 any
     * further.
     */
    while (itr != null && itr.hasNext()) {
      candidate = (XMLResourceElement) itr.next();

      // Is this element's weight greater? If so, add it to removal list.
      if (candidate.getWeight(ignoreWhitespace) > elementInDoc2Weight) {
        removalList.add(candidate);
        continue;
      } 
      // Is this element's weight less? If so, stop inspecting nodes.
      else if (candidate.getWeight(ignoreWhitespace) < elementInDoc2Weight) {
        // The document1 queue is sorted heaviest first, so once a lighter entry appears no later
        // entry can have equal weight.
        break;
      } 
      /*
       * Eliminate nodes that do not match.
       */
      else if (candidate.getSignature(ignoreWhitespace) == elementInDoc2Signature) {
        candidates.add(candidate);
      }
    }

    /*
     * Clear the elements with a higher weight than the secondaryElement from the document2 queue.
     */
    itr = removalList.iterator();
    while (itr != null && itr.hasNext()) {
      _document2Queue.remove((XMLResourceElement) itr.next());
    }

    // Only a unique candidate counts. Two or more equal candidates return null, which makes the
    // caller promote the children instead.
    if (candidates.size() == 1) {
      return (XMLResourceElement) candidates.get(0);
    } else {
      return null;
    }
  }

  /**
   * Recursively matches the children and parents of the passed in tree elements.
   * 
   * @param matchInDoc1
   *          the XMLResourceElement in the first document that matches matchInDoc2
   * @param matchInDoc2
   *          the XMLResourceElement in the second document to compare
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void matchChildrenAndParents(final XMLResourceElement matchInDoc1, 
                                       final XMLResourceElement matchInDoc2, 
                                       final boolean ignoreWhitespace) {
    // The pair is taken out of both queues so neither is offered again.
    matchInDoc1.setMatchingElement(matchInDoc2, _diffIteration);
    _document1Queue.remove(matchInDoc1);
    _document2Queue.remove(matchInDoc2);
    matchChildren(matchInDoc1, matchInDoc2, ignoreWhitespace);

    XMLResourceElement matchInDoc1Parent = matchInDoc1.getXMLParent();
    XMLResourceElement matchInDoc2Parent = matchInDoc2.getXMLParent();

    /*
     * Match any parent elements all the way to the root, provided they have the same names,
     * and neither has been matched before
     */
    while ((matchInDoc1Parent != null) && (matchInDoc2Parent != null)
        && (matchInDoc1Parent.getMatchingElement(_diffIteration) == null)
        && (matchInDoc2Parent.getMatchingElement(_diffIteration) == null)
        && (matchInDoc1Parent.getName() != null)
        && (matchInDoc1Parent.getName().equals(matchInDoc2Parent.getName()))) {
      matchInDoc1Parent.setMatchingElement(matchInDoc2Parent, _diffIteration);

      // Remove these items from the queues
      _document1Queue.remove(matchInDoc1Parent);
      _document2Queue.remove(matchInDoc2Parent);

      // Cursor to the next parent level
      matchInDoc1Parent = matchInDoc1Parent.getXMLParent();
      // Ancestors are paired upward in lockstep while both are unpaired and share a non-null name.
      // The first mismatch ends the climb.
      matchInDoc2Parent = matchInDoc2Parent.getXMLParent();
    }
  }

  /**
   * Recursively matches the two elements' children
   * 
   * @param matchInDoc1
   *          the XMLResourceElement in the first document that matches matchInDoc2
   * @param matchInDoc2
   *          the XMLResourceElement in the second document to compare
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void matchChildren(final XMLResourceElement matchInDoc1, 
      final XMLResourceElement matchInDoc2, final boolean ignoreWhitespace) {
    
    /*
     * Walk the children of matchInDoc1 and match them with the equal-signature children of
     * matchInDoc2
     */
    final Iterator childrenInDoc1 = matchInDoc1.getDiffChildren();
    List childrenInDoc2 = matchInDoc2.getDiffChildList();
    // Works on a copy, so matched document2 children can be dropped without touching the element's
    // own list.
    childrenInDoc2 = (childrenInDoc2 != null ? new ArrayList(childrenInDoc2) : null);
    while (childrenInDoc1 != null && childrenInDoc1.hasNext() && childrenInDoc2 != null) {
      final XMLResourceElement childInDoc1 = (XMLResourceElement) childrenInDoc1.next();
      // Greedy: each document1 child takes the first remaining document2 child with the same
      // signature, in list order, and the pair is descended recursively.
      for (int i = 0; i < childrenInDoc2.size(); i++) {
        XMLResourceElement childInDoc2 = (XMLResourceElement) childrenInDoc2.get(i);
        if (childInDoc1.getSignature(ignoreWhitespace) == childInDoc2.getSignature(ignoreWhitespace)) {
          childInDoc1.setMatchingElement(childInDoc2, _diffIteration);

          if (_document1Queue != null) {
            _document1Queue.remove(childInDoc1);
          }
          if (_document2Queue != null) {
            _document2Queue.remove(childInDoc2);
          }

          matchChildren(childInDoc1, childInDoc2, ignoreWhitespace);
          childrenInDoc2.remove(childInDoc2);
          break;
        }
      }
    }

    // Flags both subtrees as paired wholesale, so computeDelta skips signature propagation for
    // them and computeChildDelta does not pair them again.
    matchInDoc1._subtreeMatched = true;
    matchInDoc2._subtreeMatched = true;
  }

  /**
   * Compares the attributes and values of corresponding nodes matched earlier. Populates
   * the delta maps as well.
   * 
   * @param elementInDoc1
   *          element to compute the delta from
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void computeDelta(final XMLResourceElement elementInDoc1, 
      final boolean ignoreWhitespace) {
    // Pre-order walk over document1. A node with no partner is not diffed itself, but its children
    // still are.
    final XMLResourceElement matchInDoc2 = elementInDoc1.getMatchingElement(_diffIteration);

    /*
     * Get changes for this node
     */
    if (matchInDoc2 != null) {
      // Push unique signature/size matches up and down the hierarchy for
      // traversal efficiency
      if ((!elementInDoc1._subtreeMatched) || (!matchInDoc2._subtreeMatched)) {
        propagateMatchToDirectDiffChildren(elementInDoc1, ignoreWhitespace);
      }
      // Update objects are requested only when the node is a character block.
      computeChildDelta(elementInDoc1, matchInDoc2, ignoreWhitespace, elementInDoc1 instanceof XMLCharacterBlock);
    }

    /*
     * get changes for children
     */
    final Iterator diffChildren = elementInDoc1.getDiffChildren();
    while (diffChildren != null && diffChildren.hasNext()) {
      computeDelta((XMLResourceElement) diffChildren.next(), ignoreWhitespace);
    }
  }

  /**
   * Looks for uniquely signatured matching child nodes, and propagates the match a level lower.
   * 
   * @param elementInDoc1
   *          element to propagate the match from
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   */
  private void propagateMatchToDirectDiffChildren(final XMLResourceElement elementInDoc1,
                                                  final boolean ignoreWhitespace) {
    final XMLResourceElement matchInDoc2 = elementInDoc1.getMatchingElement(_diffIteration);

    if (matchInDoc2 != null) {
      final Iterator childrenInDoc1 = elementInDoc1.getDiffChildren();
      // A linked copy, so children2.remove drops entries only from this working list.
      final List childrenInDoc2 = matchInDoc2.getDiffChildList() == null ? null : new LinkedList(matchInDoc2.getDiffChildList());
 
      // Walk the child nodes for unique signatures to match up
      while (childrenInDoc1 != null && childrenInDoc1.hasNext() && childrenInDoc2 != null) {
        final XMLResourceElement childInDoc1 = (XMLResourceElement) childrenInDoc1.next();
        
        // Only an unpaired child whose signature is unique among its siblings is eligible.
        if ((childInDoc1.getMatchingElement(_diffIteration) == null)
            && (childInDoc1.hasUniqueSignatureWithinParent(ignoreWhitespace))) {

          /*
           * Find the unique child of matchInDoc2
           */
          final Iterator children2 = childrenInDoc2.iterator();
          // The scan stops at the first equal-signature partner. Eligible entries passed over with
          // a different signature stay in the working list.
          while (children2 != null && children2.hasNext()) {
            final XMLResourceElement childInDoc2 = (XMLResourceElement) children2.next();
            if ((childInDoc2.getMatchingElement(_diffIteration) == null)
                && (childInDoc2.hasUniqueSignatureWithinParent(ignoreWhitespace))) {
              if (childInDoc1.getSignature(ignoreWhitespace) == childInDoc2.getSignature(ignoreWhitespace)) {
                childInDoc1.setMatchingElement(childInDoc2, _diffIteration);

                children2.remove();
                break;
              }
            } else {
              // Remove node that will never match either. Speeds up queue searching
              children2.remove();
            }
          }
        }
      }
    }
  }

  
  /**
   * This class represents an instruction to add or move an element in a tree.
   *
   */
  private static class TreeMutation {
    private final XMLResourceElement _parent;
    private final XMLResourceElement _e;
    private final XMLResourceElement _predecessor;
    private final int _iteration;
    private final boolean _ignoreWhitespace;

    TreeMutation(XMLResourceElement parent, XMLResourceElement e, XMLResourceElement predecessor, 
                 int iteration, boolean ignoreWhitespace) {
      this._parent = parent; 
      this._e = e; 
      this._predecessor = predecessor; 
      this._iteration = iteration; 
      this._ignoreWhitespace = ignoreWhitespace;
    }

    /**
     * The first iteration always inserts. Later iterations first try to merge with an equal child
     * inserted by an earlier iteration, and insert only if none is found. The mutation iteration
     * is stamped on the element before that check.
     */
    void execute() {
      //mark the mutation
      _e.setMutationDiffIteration(_iteration);
      
      //consolidate insertions that are alike -- this avoids additions of content that is either has previously been added
      //in a different iteration or has been added in an earlier part of the same iteration (a problem particularly with
      //and or ordered attributes).
      if (_iteration == 0 || !consolidateExistingMutation()) {
        //execute the tree mutation
        _parent.addDiffChildAfter(_e,_predecessor);      
      }
    }

    /**
     * Tries to consolidate the current mutation with a previously executed mutation. 
     */
    private boolean consolidateExistingMutation() {
      String eStr = getCompareString(_e, _ignoreWhitespace);
      
      //specific case that is check -- if there is an mutation in the current iteration that is equivalent 
      //to a previous iteration.
      XMLResourceElement predecessor = null;
      // predecessor trails the loop by one, so it is always the sibling directly before the child
      // being examined.
      for (Iterator itr = _parent.getDiffChildren(); itr != null && itr.hasNext();) {
        final XMLResourceElement child = (XMLResourceElement) itr.next();
        int childIteration = child.getMutationDiffIteration();
        
        // A candidate must be a child placed by a mutation (iteration at least 0) from another
        // iteration, with the same compare type and compare string. Children reset to -1 below are
        // never candidates again.
        if (childIteration >= 0 && childIteration != _iteration &&                                  //same parent, previous mutation, not the current mutation
            _e.getCompareType() == child.getCompareType() &&                                        //same type of XML comparison (e.g. character data)      
            eStr.equals(getCompareString(child, _ignoreWhitespace))) {                              //same content value
          // Records whether the earlier insertion sits right after the same predecessor this
          // mutation would use.
          child._predecessorMatched = (predecessor == _predecessor);        
          
          // Merging happens when the signatures differ, when both are moves to the same partner,
          // or when the predecessor is the same.
          boolean consolidate = false;
          if (child.getSignature(_ignoreWhitespace) != _e.getSignature(_ignoreWhitespace)) {  
            //XML nodes that comprise the subtree are sufficiently different that they should be treated as different nodes -- increment difference count.
            consolidate = true;
          }
          
          if (child.getDiffStatus(childIteration) == DifferenceType.MOVED_TO && 
              _e.getDiffStatus(_iteration) == DifferenceType.MOVED_TO && 
              child.getMatchingElement(childIteration) == _e.getMatchingElement(_iteration)) {  
            //Two nodes that are determined to be moved, both have the same matching element -- their relationship has already been accounted for. No need to say each is different.
            consolidate = true;
          }
          
          if (consolidate) {
            copyMatchingElements(child, _e, childIteration);
            
            //This element is added (above) in a previous iteration, so that should become the source of truth for the difference.
            //The status of both iterations is kept on the existing child.
            DifferenceType[] diffStatus = new DifferenceType[2];
            // The child's status array is replaced by a two-slot one holding the earlier
            // iteration's status and this iteration's status at their own indexes.
            diffStatus[childIteration] = child.getDiffStatus(childIteration);
            diffStatus[_iteration] = _e.getDiffStatus(_iteration);
            child._diffStatus = diffStatus;
          }
            
          //we want to consolidate the node if it is sufficiently similar to an existing node that has not been marked as a different.
          //if both e and child are text nodes or element nodes with the same value/name and they are not marked as lines being different we want to coalesce them.
          if (consolidate || (_predecessor == predecessor)) {
            //we say this child has a matching tree element
            child.setMutationDiffIteration(-1);
    
            // Resetting to -1 keeps later mutations from merging with this child again; true tells
            // execute to skip the insertion.
            return true;            
          }          
        }
        predecessor = child;
      }
      return false;
    }

    private void copyMatchingElements(XMLResourceElement child,
        XMLResourceElement currentElement, int childIteration) {
      // The existing child becomes its own partner in the earlier iteration and the new element's
      // partner in this one, so both iterations resolve through one node.
      child.setMatchingElement(child, childIteration);
      child.setMatchingElement(currentElement, _iteration);
      
      // Children are paired by position and the walk stops at the shorter list, so extra children
      // on either side get no partner here.
      for (Iterator itr2 = child.getDiffChildren(),itr3=currentElement.getDiffChildren(); 
          itr2 != null && itr2.hasNext() && itr3 != null && itr3.hasNext();) {
        final XMLResourceElement subChildA = (XMLResourceElement) itr2.next();
        final XMLResourceElement subChildB = (XMLResourceElement) itr3.next();        
        copyMatchingElements(subChildA, subChildB, childIteration);
      }      
    }
    
    private String getCompareString(XMLResourceElement e, boolean ignoreWhitespace) {
      String eStr = e.getName() != null ? e.getName() : e.getValue(ignoreWhitespace);
      // Falls back to an empty string when there is neither name nor value, so the equals test
      // never sees null.
      return eStr != null ? eStr : "";
    }
  }
  
  /**
   * Executes tree mutations that have been computed since the last execution of this method.
   * 
   * More information why this is need is necessary: 
   * 
   * Since algorithm for diff is a linear string diff when done against the children of the parent
   * it is possible to have multiple insertions of text nodes that are already in the tree. For example:
   * Source Tree Child Container: 
   * 
   * 	E1. Character Block Line: displaying a message "This is a sentence;" 
   * 	E2. Element Node B 
   * 	E3. Character Block Line: with text node with content "This is a message split across two lines"
   * 
   * Target Tree Child Container:
   * 
   *  ER1. Character Block Line: with text node with content "This is a message split across two lines" 
   *  ER2. Character Block Line: with text node with content "New line"
   *  ER3. Element Node B
   *  ER4. Character Block Line: with a different text node with content "This is a message split across two lines"
   * 
   * From this observation the following iteration is performed -- Iteration 1
   * 	A. ER2 is determined to be added in target tree (inserted between E1 and E3) 
   * 	B. ER1 is determined to be added in target (inserted before E1)
   * 	C. ER4 is determined to be added in target (inserted after E3)
   * 
   * The following changes are performed yielding the tree (Final Result): 
   * 
   * 	R1. Character Block Line: with text node with content "This is a message split across two lines" (from ER1) 
   * 	R2. Character Block Line: with text node with content "New line" (from ER2) 
   * 	R3. Character Block Line: displaying a message "This is a sentence;" (from E1) 
   * 	R4. Element Node B (from E2 and ER3(consolidated via match-list iteration #1) 
   * 	R5. Character Block Line: with text node with content "This is a message split across two lines" (from E3) 
   * 	R6. Character Block Line: with a different text node with content "This is a message split across two lines" (from ER4)
   * 
   * For node R1 and R2 there is no matching node in source tree.
   * For R3, E1 and E2 are treated as unchanged element.
   * For R4, E2 and ER3 are determined to unchanged (via match list iteration #1)
   * For R5, E3 is treated as a unchanged element.
   * For R6, ER4 is treated as added. 
   * 
   * This creates a strange effect when ignoring whitespace content (since all the text is similar) -- leaving the diff engine to determine
   * E3 and ER4 previously given as non-matching.
   * 
   * This logical is put into place to consolidate additions that have already been added to the tree in an difference iteration.
   * It is necessary that execution of the tree changes is done before computing diffs against subnodes of nodes that have been modified. 
   */
  void executeTreeMutations() {
    // Mutations are queued during computeChildDelta and applied only here, after the whole tree
    // walk, so the child lists that computeDelta iterates are not altered while it walks them.
    for (Iterator itr = this._treeMutations.iterator(); itr.hasNext();) {
      TreeMutation treeMutation = (TreeMutation)itr.next();
      treeMutation.execute();
    }
    _treeMutations.clear();    
  }

  private Collection _treeMutations = new ArrayList();

   
  /**
   * Given two XMLResourceElements whose matching children should be considered, compare their
   * children to see which have been deleted and changed.
   * 
   * @param parent1
   *          parent node from rootInDoc1 to compair the children of
   * @param parent2
   *          parent node from rootInDoc2 to compair the children of
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   * @param createUpdates
   *          if true create update objects
   */
  protected void computeChildDelta(final XMLResourceElement parent1,final XMLResourceElement parent2, final boolean ignoreWhitespace, boolean createUpdates) {
    List childrenInDoc1 = parent1.getDiffChildList();
    List childrenInDoc2 = parent2.getDiffChildList();
    
    // Copies, so the sorting and the subList/clear below leave the elements' own lists untouched.
    childrenInDoc1 = childrenInDoc1 != null ? new ArrayList(childrenInDoc1) : null;
    childrenInDoc2 = childrenInDoc2 != null ? new ArrayList(childrenInDoc2) : null;
    
    if (parent1 instanceof XMLElement && parent2 instanceof XMLElement) {
      // Attributes are ordered by name so equal attribute sets given in a different order line up
      // in the scans. Any pair that is not two attributes compares as 0.
      Comparator c = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          if (o1 instanceof XMLAttribute && o2 instanceof XMLAttribute) {
            return ((XMLAttribute)o1).getName().compareTo(((XMLAttribute)o2).getName());
          }
          return 0;
        }
      };
      
      if (childrenInDoc1 != null) {
        Collections.sort(childrenInDoc1,c);
      }
      
      if (childrenInDoc2 != null) {
        Collections.sort(childrenInDoc2,c);
      }    
    }

    // An end index of -1 for a null list makes both scan loops skip it.
    int list1StartIndex = 0, list1EndIndex = childrenInDoc1 == null ? -1 : childrenInDoc1.size() - 1;
    int list2StartIndex = 0, list2EndIndex = childrenInDoc2 == null ? -1 : childrenInDoc2.size() - 1;

    for (; list1StartIndex <= list1EndIndex && list2StartIndex <= list2EndIndex; list1StartIndex++, list2StartIndex++) {
      XMLResourceElement childInDoc1 = (XMLResourceElement)childrenInDoc1.get(list1StartIndex);
      XMLResourceElement childInDoc2 = (XMLResourceElement)childrenInDoc2.get(list2StartIndex);

      // Prefix scan: pairs at the same position that are each other's partner are checked for a
      // value change. The first position where they are not stops the scan.
      if (childInDoc1.getMatchingElement(this._diffIteration) != null
          &&  childInDoc1.getMatchingElement(this._diffIteration) == childInDoc2) {
        //if (source contents != target contents) ==> then changed
        if (isElementValueChanged(childInDoc1,ignoreWhitespace)) {
          setDifferenceType(childInDoc1, DifferenceType.CHANGED, false);
        }
      } else {
        break;
      }
    }

    //from bottom to top, until it reaches the place where top searching has broken
    for (; list1StartIndex <= list1EndIndex && list2StartIndex <= list2EndIndex; list1EndIndex--, list2EndIndex--) {
      // Suffix scan from the ends, never crossing the point where the prefix scan stopped.
      XMLResourceElement childInDoc1 = (XMLResourceElement)childrenInDoc1.get(list1EndIndex);
      XMLResourceElement childInDoc2 = (XMLResourceElement)childrenInDoc2.get(list2EndIndex);

      if (childInDoc1.getMatchingElement(_diffIteration) != null
          && childInDoc1.getMatchingElement(_diffIteration) == childInDoc2) {
        if (isElementValueChanged(childInDoc1,ignoreWhitespace)) {
          setDifferenceType(childInDoc1, DifferenceType.CHANGED, false);
        }
      } else {
          break;
      }
    }

    /* Find difference set for linear string diff algorithms. propagateMatchToDirectDiffChildren has already 
     * matched top down matches based on signature. */
    if (list1StartIndex > 0 && list2StartIndex > 0 && (list1StartIndex <= list1EndIndex || list2StartIndex <= list2EndIndex)) {
      //back off one iteration (on each list) if there is a non-top-down matching region left between the two lists.
      list1StartIndex--;
      // Both starts step back by one when the prefix scan matched at least one pair and an
      // unmatched region remains. The last prefix pair is then fed to the text diff again, and
      // when it comes back UNCHANGED it becomes the predecessor for insertions in the region.
      // Example: with 5 and 6 children, 2 pairs matched at the top and 1 at the bottom give
      // regions [2..3] and [2..4]; after the step back they are [1..3] and [1..4].
      list2StartIndex--;
    }

    if (list1StartIndex <= list1EndIndex) {
      // subList is a view of the copy. An empty region clears the copy, so the text diff gets an
      // empty array.
      childrenInDoc1 = childrenInDoc1.subList(list1StartIndex, list1EndIndex + 1);
    } else if (childrenInDoc1 != null) {
      childrenInDoc1.clear();
    }

    if (list2StartIndex <= list2EndIndex) {
      childrenInDoc2 = childrenInDoc2.subList(list2StartIndex, list2EndIndex + 1);
    } else if (childrenInDoc2 != null) {
      childrenInDoc2.clear();
    }
    
    // The text diff runs only when some region is left; a null list is passed as an empty array.
    if ((childrenInDoc1 != null && childrenInDoc1.size() > 0) || (childrenInDoc2 != null && childrenInDoc2.size() > 0)) {
      CompareResultElement[] resultElements = new TextDiffAlgorithmForDiffEngineXML().compare(
          childrenInDoc1 == null ? new ComparableElement[0] : (ComparableElement[])childrenInDoc1.toArray(new ComparableElement[0]), 
          childrenInDoc2 == null ? new ComparableElement[0] : (ComparableElement[])childrenInDoc2.toArray(new ComparableElement[0]), 
          null, ignoreWhitespace, true, createUpdates);
         
      //past each difference result in order to determine which lines need to be deleted/inserted/kept
      XMLResourceElement predecessor = null;
      // predecessor tracks the last result placed, and each queued insertion is positioned after
      // it in parent1.
      for (int i = 0; i < resultElements.length; i++) { 
          
          if (resultElements[i].getDifferenceType() == DifferenceType.UNCHANGED) {
            XMLResourceElement e = (XMLResourceElement)resultElements[i].getComparableElement(ContributorSequence.BASE_OBJECT);
              // The partner comes from the first update of the result.
              e.setMatchingElement((XMLResourceElement)resultElements[i].getUpdate(0), _diffIteration);
              if (isElementValueChanged(e, ignoreWhitespace))  {
                //mark as changed
                setDifferenceType(e, DifferenceType.CHANGED, false);
              }
              predecessor = (XMLResourceElement)resultElements[i].getComparableElement();
          } 
         
          if (resultElements[i].getDifferenceType() == DifferenceType.CHANGED) {
            //if (source contents != target contents) ==> then changed
            XMLResourceElement e = (XMLResourceElement)resultElements[i].getComparableElement(ContributorSequence.BASE_OBJECT);
             if (e == null) {
               //no base element: insert a placeholder line into the tree
               e = new XMLCharacterBlockLine(null);
               // The placeholder is inserted only when the mutations execute; its partner is set
               // just below.
               this._treeMutations.add(new TreeMutation(parent1,e,predecessor,this._diffIteration,ignoreWhitespace));
             }
              e.setMatchingElement((XMLResourceElement)resultElements[i].getUpdate(0), _diffIteration);
              // On the second iteration, an element whose first-iteration status is ADDED and that
              // got no partner from the update keeps that status. Every other CHANGED result is
              // marked CHANGED here.
              if (_diffIteration != 1 || e._diffStatus[_diffIteration - 1] != DifferenceType.ADDED || e.getMatchingElement(_diffIteration) != null) { //addition of XML node in last added will be deemed changed
                setDifferenceType(e, DifferenceType.CHANGED, false);
              } 
              predecessor = (XMLResourceElement)resultElements[i].getComparableElement();
          } else if (resultElements[i].getDifferenceType() == DifferenceType.ADDED) {
              // This is the target-side element. Without a partner it is new, so it and its
              // subtree are marked ADDED and queued for insertion into parent1. With a partner it
              // is the arrival end of a move.
              XMLResourceElement e = (XMLResourceElement)resultElements[i].getComparableElement(ContributorSequence.FIRST_OBJECT);
              if (e.getMatchingElement(_diffIteration) == null) {
                setDifferenceType(e, DifferenceType.ADDED, true);
                this._treeMutations.add(new TreeMutation(parent1,e,predecessor,this._diffIteration,ignoreWhitespace));
                
              } else {
                // Pairs its children first, unless the subtree was already paired wholesale.
                if (!e._subtreeMatched) {
                  matchChildren(e, e.getMatchingElement(_diffIteration), ignoreWhitespace);
                }
                // This node has been moved, but is NOT the point of movement. Mark it as moved.
                setDifferenceType(e, DifferenceType.MOVED_TO, true);

                this._treeMutations.add(new TreeMutation(parent1,e,predecessor,this._diffIteration,ignoreWhitespace));
              }
              predecessor = (XMLResourceElement)resultElements[i].getComparableElement();
          } else if (resultElements[i].getDifferenceType() == DifferenceType.DELETED) {
              XMLResourceElement e = (XMLResourceElement)resultElements[i].getComparableElement(ContributorSequence.BASE_OBJECT);
              // This is the base-side element. Without a partner its subtree is marked DELETED in
              // place; with one it is the departure end of a move.
              if (e.getMatchingElement(_diffIteration) == null) {
                setDifferenceType(e, DifferenceType.DELETED, true);
              } else {
                if (!e._subtreeMatched) {
                  matchChildren(e,e.getMatchingElement(_diffIteration), ignoreWhitespace);
                }
                // This node has been moved, but is NOT the point of movement. Mark it as moved.
                setDifferenceType(e, DifferenceType.MOVED_FROM, true);
              }
              predecessor = (XMLResourceElement)resultElements[i].getComparableElement();
          }
      }
    }    
  }
  
  /**
   * Determines if there is a change to the element
   * 
   * @param element
   *          the XMLResourceElement from one document
   * @param ignoreWhitespace
   *          if true, ignores whitespace text nodes during comparison
   * @return true if the attributes or contents of elementInDoc1 and elementInDoc2 are different,
   *         otherwise return false
   */
  private boolean isElementValueChanged(final XMLResourceElement element,
      final boolean ignoreWhitespace) {
    // No partner counts as changed. Both values null is unchanged, exactly one null is changed,
    // and otherwise string equality decides.
    final XMLResourceElement matchingElement = element.getMatchingElement(_diffIteration);
    
    if (matchingElement != null) {
      if ((element.getValue(ignoreWhitespace) == null) &&
          (matchingElement.getValue(ignoreWhitespace) == null)) {
          return false;      
      }
      
      if ((element.getValue(ignoreWhitespace) != null) &&
          (matchingElement.getValue(ignoreWhitespace) != null)) {
        return !element.getValue(ignoreWhitespace).equals(matchingElement.getValue(ignoreWhitespace));
      }
      
      return true;
    } else {
      return true;
    }
  }

  /**
   * Recursively sets the difference type of elementInDoc1 and its children to the parameter value.
   * 
   * Note: Will be used by both the delta and move code.
   * 
   * @param element
   *          the XMLResourceElement to set the difference type on
   * @param differenceType
   *          the difference type that is being applied to the element
   * @param includeChildren
   *          if true, also propagates the difference type to all child nodes
   */
  protected void setDifferenceType(final XMLResourceElement element, 
      final DifferenceType differenceType, final boolean includeChildren) {
    // The status is stored in the slot of the current iteration, so the element's array must have
    // a slot at _diffIteration.
    element._diffStatus[_diffIteration] = differenceType;
    
    startDifference(element);
    // The parent is marked before its children, which lets startDifference give the children the
    // parent's identifier.
    if (includeChildren) {
      final Iterator children = element.getDiffChildren();
      while (children != null && children.hasNext()) {
        setDifferenceType((XMLResourceElement) children.next(), differenceType, includeChildren);
      }
    }
  }

  /**
   * When a difference of any type is started, it needs a difference identifier.
   * 
   * @param element
   *          the element that needs a difference identifier
   */
  private void startDifference(final XMLResourceElement element) {
    // CHANGED always opens a new identifier, and UNCHANGED and MOVED_TO get none here. Other
    // statuses share the parent's identifier when the parent has the same status in this
    // iteration, and otherwise open a new one. Example: a DELETED element with two children,
    // marked recursively, gives all three the same number.
    if (element._diffStatus[_diffIteration] == DifferenceType.CHANGED) {
      // Only the point that the difference starts needs a difference identifier
      element._differenceIdentifier = ++_differenceCounter;
    } else if (element._diffStatus[_diffIteration] != DifferenceType.UNCHANGED
        && element._diffStatus[_diffIteration] != DifferenceType.MOVED_TO) {
      // If an element has a different type than its parent, it begins a new
      // difference
      if (element.getXMLParent() != null
          && element._diffStatus[_diffIteration] == element.getXMLParent()._diffStatus[_diffIteration]) {
        // Part of parent difference
        element._differenceIdentifier = _differenceCounter;
      } else {
        // Starting a new difference
        element._differenceIdentifier = ++_differenceCounter;
      }
      // Make this pair of moved nodes part of the same difference
      if ((element._diffStatus[_diffIteration] == DifferenceType.MOVED_FROM)
          && (element.getMatchingElement(_diffIteration) != null)) {
        // The MOVED_FROM element's partner gets no identifier of its own as MOVED_TO, so it takes
        // this number and both ends form one difference.
        element.getMatchingElement(_diffIteration)._differenceIdentifier = element._differenceIdentifier;
      }
    }
  }

  //Holds the information generated by executing DiffEngine.compare()
  private XMLResourceElementPriorityQueue _document1Queue;
  private XMLResourceElementPriorityQueue _document2Queue;
  
  protected int _diffIteration;
  private int _differenceCounter = 0;


  /**
   * Priority queue that helps in sorting XMLResourceElement objects based on weight (largest first).
   *  
   */
  private class XMLResourceElementPriorityQueue {
    /**
     * The three lists are parallel: index i in each refers to the same entry. Every insert and
     * removal must touch all three, which is why all removals go through remove(int).
     */
    private LinkedList _queue; // Elements in the order they are in the queue
    private LinkedList _weights; // Weights corresponding to elements in _queue
    private LinkedList _signatures; // Signatures corresponding to elements in
                                    // _queue

    /**
     * Constructs an Empty Queue.
     *  
     */
    public XMLResourceElementPriorityQueue() {
      _queue = new LinkedList();
      _weights = new LinkedList();
      _signatures = new LinkedList();
    }

    /**
     * EnQueues an XMLResourceElement.
     * 
     * @param element
     *          XMLResourceElement to add
     * @param weight
     *          weight of the XMLResourceElement
     * @param signature
     *          signature of the XMLResourceElement
     */
    private void enQueue(XMLResourceElement element, long weight, long signature) {
      // Once the task is canceled the scan stops and the element is appended at the tail
      // regardless of weight.
      for (int i = 0; i < _queue.size() && !DiffEngineXML.this.isCanceled(); i++) {
        // Inserts before the first strictly lighter entry, so entries of equal weight keep arrival
        // order and the head is the heaviest. Example: with weights 9,5,5, a new 5 lands at index
        // 3 and a new 6 at index 1.
        if (((Long) _weights.get(i)).longValue() < weight) {
          _queue.add(i, element);
          _weights.add(i, Long.valueOf(weight));
          _signatures.add(i, Long.valueOf(signature));
          return;
        }
      }

      _queue.add(element);
      _weights.add(Long.valueOf(weight));
      _signatures.add(Long.valueOf(signature));
    }
    
    /**
     * Determines whether a signature is in the queue more than once.
     * 
     * @param signature
     *          signature to look for in the queue
     * @return boolean
     */
    private boolean containsDuplicateSignatures(long signature) {
      // First and last index differ only when the signature occurs at least twice. A missing
      // signature gives -1 for both and returns false.
      return (_signatures.indexOf(Long.valueOf(signature)) != _signatures.lastIndexOf(Long.valueOf(
          signature)));
    }

    /**
     * Returns an iterator to access the elements in this queue.
     * 
     * @return iterator to access the elements in this queue
     */
    private Iterator getElements() {
      return _queue.iterator();
    }

    /**
     * Returns the element at index if it exists, otherwise return null.
     * 
     * @param index
     *          index of the element to return
     * @return element corresponding to input index
     */
    private XMLResourceElement get(int index) {
      if (index >= 0 && index < size()) {
        return (XMLResourceElement) _queue.get(index);
      } else {
        return null;
      }
    }

    /**
     * Returns true if the queue is empty.
     * 
     * @return true if the queue is empty
     */
    private boolean isEmpty() {
      return _queue == null ? true : _queue.isEmpty();
    }

    /**
     * Returns the size of this queue.
     * 
     * @return size of this queue
     */
    private int size() {
      return _queue == null ? 0 : _queue.size();
    }

    /**
     * Clears the queue.
     */
    private void clear() {
      _queue.clear();
      _weights.clear();
      _signatures.clear();
    }

    /**
     * Removes an XMLResourceElement from the queue.
     * 
     * @param element
     *          XMLResourceElement to remove from queue.
     * @return element removed, if it exists, otherwise return null
     */
    private XMLResourceElement remove(XMLResourceElement element) {
      // An element not in the queue gives index -1, which remove(int) turns into a null return
      // with no change.
      return remove(_queue.indexOf(element));
    }

    /**
     * Removes the first XMLResourceElement in the queue.
     * 
     * @return element removed, if it exists, otherwise return null
     */
    private XMLResourceElement removeHead() {
      return remove(0);
    }

    /**
     * Removes all XMLResourceElements with the given signature from the queue.
     * 
     * @param signature
     *          signature of XMLResourceElement to remove from queue
     */
    private void removeElements(long signature) {
      boolean removalResult;
      Long sig = Long.valueOf(signature);
      do {
        // Removes one occurrence per pass and rescans until none remains.
        removalResult = _signatures.contains(sig);

        if (removalResult) {
          remove(_signatures.indexOf(sig));
        }

      } while (removalResult);
    }

    /**
     * Removes an XMLResourceElement from the queue.
     * 
     * @param index
     *          index of XMLResourceElement to remove from queue
     * @return element removed
     */
    private XMLResourceElement remove(int index) {
      if (index >= 0 && index < size()) {
        _weights.remove(index);
        _signatures.remove(index);

        return (XMLResourceElement) _queue.remove(index);
      } else {
        return null;
      }
    }
  }
  
  private class TextDiffAlgorithmForDiffEngineXML extends TextDiffAlgorithm {
    /**
     * Determines contents equality
     * 
     * @param element1
     *          element one to compare
     * @param element2
     *          element two to compare
     * @param ignoreWhitespace
     *          if true, ignores whitespace text nodes during comparison          
     * @return true if contents is equal, otherwise return false
     */
    @Override
    protected boolean isContentsEqual(ComparableElement element1, ComparableElement element2, boolean ignoreWhitespace) {
      XMLResourceElement e1 = (XMLResourceElement)element1;
      XMLResourceElement e2 = (XMLResourceElement)element2;
      // Elements of different compare types are never equal, and two null compare strings count as
      // equal.
      if (e1.getCompareType() != e2.getCompareType()) {
        return false;
      }
      
      // Compare strings are taken for the current iteration, so the same element can compare
      // differently between iterations.
      String line1 = e1.getCompareString(DiffEngineXML.this._diffIteration,ignoreWhitespace);
      String line2 = e2.getCompareString(DiffEngineXML.this._diffIteration,ignoreWhitespace);
      
      if (line1 == null && line2 == null) {
        return true;
      } else if (line1 == null || line2 == null) {
        return false;
      } else {
        return line1.equals(line2);
      }
    }
  }
}
