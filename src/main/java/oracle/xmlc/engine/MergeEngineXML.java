package oracle.xmlc.engine;

import java.util.Iterator;

import oracle.xmlc.model.XMLResourceElement;

/**
 * Merges XML contents against their common ancestor.
 */
public class MergeEngineXML extends ComparatorEngine {
	/**
	 * Read and written only while holding this object's lock. It is set when a three-way merge
	 * starts and cleared when it finishes, so cancel can reach a running comparison.
	 */
	private DiffEngineXML _diffEngine;
	
	@Override
	public void cancel() {
		// Cancels this engine first. The cancel check in threeWayMerge runs under the same lock,
		// so a merge that has not yet created its diff engine stops there.
		super.cancel();
		synchronized (this) {
			if (_diffEngine != null) {
				// We have started the comparison process, so pass it on to the diff engine
				_diffEngine.cancel();
			}
		}
	}

	public CompareResult merge(MergeRequest mergeRequest, boolean ignoreWhitespace) {
		// Only three-way merges are supported. A null common ancestor throws
		// UnsupportedOperationException.
		if (mergeRequest.getCommonAncestorContents() != null) {
			// Perform a three-way merge
			XMLResourceElement resultElement = threeWayMerge(mergeRequest, ignoreWhitespace);
			// resultElement is null when the merge was canceled, and it is still wrapped in a
			// result.
			return new CompareResult(mergeRequest, resultElement);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	protected XMLResourceElement threeWayMerge(MergeRequest mergeRequest,
			boolean ignoreWhitespace) {
		// The cancel check and the diff engine creation share one lock. A concurrent cancel either
		// stops the merge here or finds the new engine and cancels it.
		synchronized (this) {
			if (isCanceled()) {
				return null;
			}
			_diffEngine = new DiffEngineXML();
		}
		XMLResourceElement commonAncestor = mergeRequest.getCommonAncestorContents();
		XMLResourceElement source = mergeRequest.getSourceContents();
		XMLResourceElement target = mergeRequest.getTargetContents();
		// The ancestor returned by the source comparison feeds the target comparison. The
		// selection rules below treat FIRST as the source and SECOND as the target, so keep this
		// order.
		commonAncestor = _diffEngine.compare(commonAncestor, source, ignoreWhitespace);
		commonAncestor = _diffEngine.compare(commonAncestor, target, ignoreWhitespace);

		// Tree mutations run only after both comparisons have recorded their statuses.
		_diffEngine.executeTreeMutations();

		// A cancel during comparison returns null before any default selections are made.
		if (isCanceled()) {
			return null;
		}

		threeWayMergeDefaultSelections(commonAncestor, ignoreWhitespace);

		synchronized (this) {
			_diffEngine = null;
		}
		return commonAncestor;
	}

	/**
	 * Iterates over each XMLResourceElement in the compare result contained by <b>element</b> and
	 * selects default contributors based on the following rules:
	 * If one branch has no changes and the other does, the changed branch is selected.
	 * If neither branch changed, or both made identical changes, the second (target) branch is
	 * selected. Conflicting changes are left unselected.
	 * 
	 * @param element The element to iterate over.
	 * @param ignoreWhitespace If true, compares elements ignoring whitespace differentials.
	 */
	protected void threeWayMergeDefaultSelections(XMLResourceElement element,
			boolean ignoreWhitespace) {
		// Null children are skipped.
		if (element == null)
			return;

		// Starts true, so a status pair with no matching branch (for example NOT_RELEVANT) selects
		// nothing but still visits its diff children.
		boolean checkChildren = true;

		DifferenceType firstDiffStatus = element._diffStatus[DifferenceSequence.FIRST.ordinal()];
		DifferenceType secondDiffStatus = element._diffStatus[DifferenceSequence.SECOND.ordinal()];

		if ((firstDiffStatus == DifferenceType.UNCHANGED)
				&& (secondDiffStatus == DifferenceType.UNCHANGED)) {
			element.select(ContributorSequence.SECOND_OBJECT);
			checkChildren = true;
		} else if ((firstDiffStatus == DifferenceType.UNCHANGED)
				&& (secondDiffStatus == DifferenceType.CHANGED)) {
			element.select(ContributorSequence.SECOND_OBJECT);
			checkChildren = true;
		} else if ((firstDiffStatus == DifferenceType.CHANGED)
				&& (secondDiffStatus == DifferenceType.UNCHANGED)) {
			element.select(ContributorSequence.FIRST_OBJECT);
			checkChildren = true;
		} else if ((firstDiffStatus == DifferenceType.CHANGED)
				&& (secondDiffStatus == DifferenceType.CHANGED)) {
			// They both changed this element; select the second only if the changes are identical.

			XMLResourceElement firstChange = (XMLResourceElement) element
					.getComparableElement(ContributorSequence.FIRST_OBJECT);
			XMLResourceElement secondChange = (XMLResourceElement) element
					.getComparableElement(ContributorSequence.SECOND_OBJECT);

			// Both changes must match in signature, name and value, where a null equals only a
			// null. Otherwise nothing is selected and the conflict stays open, while the children
			// are still visited.
			if ((firstChange != null) 
					&& (secondChange != null) 
					&& (firstChange
							.getSignature(ignoreWhitespace) == secondChange
							.getSignature(ignoreWhitespace)) 
					&& equalsNullSafe(firstChange.getName(), secondChange.getName())
					&& equalsNullSafe(
							firstChange.getValue(ignoreWhitespace), secondChange.getValue(ignoreWhitespace))) {
				element.select(ContributorSequence.SECOND_OBJECT);
			}
			checkChildren = true;
		} else if ((firstDiffStatus == DifferenceType.MOVED_TO)
				&& (secondDiffStatus == DifferenceType.MOVED_TO)) {
			// They both tried to move this element.

			if (element._predecessorMatched) {
				// SECOND is selected only when the predecessor matched. Otherwise the element is
				// left unselected, and its children are not visited in either case.
				element.select(ContributorSequence.SECOND_OBJECT);
			} 
			checkChildren = false;
		} else if ((firstDiffStatus == DifferenceType.MOVED_FROM)
				&& (secondDiffStatus == DifferenceType.MOVED_FROM)) {
			// They both tried to move this element's tree.

			// Select the second for every element of this element's subtree.
			for (Iterator subtree = element.preorderIterator(); subtree != null
						&& subtree.hasNext();) {
				// Selecting every node in preorder covers the whole subtree, which is why there is
				// no recursion afterwards.
				XMLResourceElement e = (XMLResourceElement) subtree.next();
				e.select(ContributorSequence.SECOND_OBJECT);
			}			
			checkChildren = false;
		} else if ((firstDiffStatus == DifferenceType.ADDED)
				&& (secondDiffStatus == DifferenceType.ADDED)) {
			// A conflict exists if any node of the added subtree is present in only one addition,
			// or differs in name or value, where a null equals only a null. Example: both sides
			// add the same element, but only one adds a child under it; the result is a conflict
			// and nothing is selected.
			boolean hasConflicts = false;

			for (Iterator subtree = element.preorderIterator(); subtree != null
						&& subtree.hasNext(); /* empty */) {
				XMLResourceElement e = (XMLResourceElement) subtree.next();

				XMLResourceElement firstAddition = (XMLResourceElement) e
						.getComparableElement(ContributorSequence.FIRST_OBJECT);
				XMLResourceElement secondAddition = (XMLResourceElement) e
						.getComparableElement(ContributorSequence.SECOND_OBJECT);

				if ((firstAddition != null) && (secondAddition != null)) {
					// Both added this element.  Check to determine if they aren't exactly alike.
					String firstAdditionName = firstAddition.getName();
					String secondAdditionName = secondAddition.getName();
					if ((firstAdditionName != null) && (secondAdditionName != null)
							&& !firstAdditionName.equals(secondAdditionName)) {
						hasConflicts = true;
						break;
					} else if ((firstAdditionName == null) && (secondAdditionName != null)) {
						hasConflicts = true;
						break;	
					} else if ((firstAdditionName != null) && (secondAdditionName == null)) {
						hasConflicts = true;
						break;						
					}
					String firstAdditionValue = firstAddition.getValue(ignoreWhitespace);
					String secondAdditionValue = secondAddition.getValue(ignoreWhitespace);
					if ((firstAdditionValue != null) && (secondAdditionValue != null)
							&& !firstAdditionValue.equals(secondAdditionValue)) {
						hasConflicts = true;
						break;
					} else if ((firstAdditionValue == null) && (secondAdditionValue != null)) {
						hasConflicts = true;
						break;	
					} else if ((firstAdditionValue != null) && (secondAdditionValue == null)) {
						hasConflicts = true;
						break;						
					}
				} else if ((firstAddition == null) && (secondAddition != null)) {
					hasConflicts = true;
					break;
				} else if ((firstAddition != null) && (secondAddition == null)) {
					hasConflicts = true;
					break;					
				}
			}

			if (!hasConflicts) {
				// Select the second for every element of this element's subtree.
				for (Iterator subtree = element.preorderIterator(); subtree != null
							&& subtree.hasNext();) {
					XMLResourceElement e = (XMLResourceElement) subtree.next();
					e.select(ContributorSequence.SECOND_OBJECT);
				}
			}
			checkChildren = false;
		} else if (((firstDiffStatus == DifferenceType.ADDED) || (firstDiffStatus == DifferenceType.MOVED_TO))
				&& (secondDiffStatus != DifferenceType.CHANGED)) {
			// Reached only when no earlier branch matched. Examples: FIRST ADDED with SECOND
			// UNCHANGED, or FIRST MOVED_TO with SECOND DELETED.
			boolean hasConflicts = false;

			Iterator subtree = element.preorderIterator();
			// The first preorder node is treated as the top of the add or move. next() is called
			// without a hasNext check.
			XMLResourceElement e = (XMLResourceElement) subtree.next();
			
			/*
			 * If any of the child elements involved in the top level add/move have a different
			 * second diff status, then there is an indication that content changes were attempted
			 * based on this top level add/move.  We'll flag a conflict in such case.
			 */
			
			DifferenceType topLevelSecondDiffStatus = e._diffStatus[DifferenceSequence.SECOND.ordinal()];
			// Every node of the subtree gets the top node's identifier, even when there is a
			// conflict, so the subtree is handled as one difference.
			int topLevelDifferenceIdentifier = e._differenceIdentifier;
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				// Example: the top node has SECOND UNCHANGED and a child has SECOND CHANGED. That
				// is a conflict, and no node is selected.
				if (topLevelSecondDiffStatus != e._diffStatus[DifferenceSequence.SECOND.ordinal()]) {
					hasConflicts = true;
					break;
				}
			}

			subtree = element.preorderIterator();			
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (!hasConflicts) {
					// Select the first since it was an add/move on the first
					e.select(ContributorSequence.FIRST_OBJECT);
				}
				// Make all the differenceIdentifiers match since they are a package
				e._differenceIdentifier = topLevelDifferenceIdentifier;
			}
			
			checkChildren = false;
		} else if (((secondDiffStatus == DifferenceType.ADDED) || (secondDiffStatus == DifferenceType.MOVED_TO))
				&& (firstDiffStatus != DifferenceType.CHANGED)) {
			// Mirrors the FIRST add/move branch with the two contributors swapped.
			boolean hasConflicts = false;

			Iterator subtree = element.preorderIterator();
			XMLResourceElement e = (XMLResourceElement) subtree.next();
			
			/*
			 * If any of the child elements involved in the top level add/move have a different
			 * first diff status, then there is an indication that content changes were attempted
			 * based on this top level add/move.  We'll flag a conflict in such case.
			 */
			
			DifferenceType topLevelFirstDiffStatus = e._diffStatus[DifferenceSequence.FIRST.ordinal()];
			int topLevelDifferenceIdentifier = e._differenceIdentifier;
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (topLevelFirstDiffStatus != e._diffStatus[DifferenceSequence.FIRST.ordinal()]) {
					hasConflicts = true;
					break;
				}
			}

			subtree = element.preorderIterator();			
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (!hasConflicts) {
					// Select the second since it was an add/move on the second
					e.select(ContributorSequence.SECOND_OBJECT);
				}
				// Make all the differenceIdentifiers match since they are a package
				e._differenceIdentifier = topLevelDifferenceIdentifier;
			}
			
			checkChildren = false;
		} else if ((firstDiffStatus == DifferenceType.DELETED)
				&& (secondDiffStatus == DifferenceType.DELETED)) {
			for (Iterator subtree = element.preorderIterator(); subtree != null
						&& subtree.hasNext(); /* empty */) {
				XMLResourceElement e = (XMLResourceElement) subtree.next();
				e.select(ContributorSequence.SECOND_OBJECT);
			}
			checkChildren = false;
		} else if (((firstDiffStatus == DifferenceType.DELETED) || (firstDiffStatus == DifferenceType.MOVED_FROM))
				&& (secondDiffStatus != DifferenceType.CHANGED)) {
			// Same conflict scan and identifier stamping as for additions, applied to a delete or
			// move-away on FIRST.
			boolean hasConflicts = false;

			Iterator subtree = element.preorderIterator();
			XMLResourceElement e = (XMLResourceElement) subtree.next();
			
			/*
			 * If any of the child elements involved in the top level remove have a different
			 * second diff status, then there is an indication that content changes were attempted
			 * based on this top level remove.  We'll flag a conflict in such case.
			 */
			
			DifferenceType topLevelSecondDiffStatus = e._diffStatus[DifferenceSequence.SECOND.ordinal()];
			int topLevelDifferenceIdentifier = e._differenceIdentifier;
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (topLevelSecondDiffStatus != e._diffStatus[DifferenceSequence.SECOND.ordinal()]) {
					hasConflicts = true;
					break;
				}
			}

			subtree = element.preorderIterator();			
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (!hasConflicts) {
					// Select the first since it was a delete
					e.select(ContributorSequence.FIRST_OBJECT);
				}
				// Make all the differenceIdentifiers match since they are a package
				e._differenceIdentifier = topLevelDifferenceIdentifier;
			}
			
			checkChildren = false;
		} else if (((secondDiffStatus == DifferenceType.DELETED) || (secondDiffStatus == DifferenceType.MOVED_FROM))
				&& (firstDiffStatus != DifferenceType.CHANGED)) {
			boolean hasConflicts = false;

			Iterator subtree = element.preorderIterator();
			XMLResourceElement e = (XMLResourceElement) subtree.next();
			
			/*
			 * If any of the child elements involved in the top level remove have a different
			 * first diff status, then there is an indication that content changes were attempted
			 * based on this top level remove.  We'll flag a conflict in such case.
			 */
			
			DifferenceType topLevelFirstDiffStatus = e._diffStatus[DifferenceSequence.FIRST.ordinal()];
			int topLevelDifferenceIdentifier = e._differenceIdentifier;
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (topLevelFirstDiffStatus != e._diffStatus[DifferenceSequence.FIRST.ordinal()]) {
					hasConflicts = true;
					break;
				}
			}

			subtree = element.preorderIterator();			
			while (subtree != null && subtree.hasNext()) {
				e = (XMLResourceElement) subtree.next();
				if (!hasConflicts) {
					// Select the second since it was a delete
					e.select(ContributorSequence.SECOND_OBJECT);
				}
				// Make all the differenceIdentifiers match since they are a package
				e._differenceIdentifier = topLevelDifferenceIdentifier;
			}
			
			checkChildren = false;
		}
 		
		// Only branches that leave checkChildren true recurse. The subtree branches have already
		// selected every node or left them all open on purpose.
		if (checkChildren) {		
			for (Iterator children = element.getDiffChildren(); children != null
					&& children.hasNext(); /* empty */) {
				XMLResourceElement childElement = (XMLResourceElement) children.next();
				threeWayMergeDefaultSelections(childElement, ignoreWhitespace);
			}
		}
	}

	/**
	 * Two nulls are equal, and a null never equals a non-null.
	 */
	private boolean equalsNullSafe(Object o1, Object o2) {
		if ((o1 == null) && (o2 == null))
			return true;
		if ((o1 != null) && (o2 != null))
			return o1.equals(o2);
		return false;
	}
}
