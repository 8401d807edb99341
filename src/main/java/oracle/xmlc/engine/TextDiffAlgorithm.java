package oracle.xmlc.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Subclasses define what makes two elements equal. compare trims the common head and tail itself
 * and runs Myers' search only on the unmatched middle, so results come out in head, middle, tail
 * order.
 */
public abstract class TextDiffAlgorithm {
    /**
	 * Compares the element arrays using Myer's algorithm
	 * 
	 * @return array of CompareResultElements
	 */
    public CompareResultElement[] compare(
            ComparableElement[] file1Contents,
            ComparableElement[] file2Contents,
            final ComparableElement[] file3Contents,
            final boolean ignoreWhitespace,
            final boolean keepMatches,
            final boolean createUpdates) {
        // For an empty array the end index is -1, so the head and tail loops never run.
        int file1StartIndex = 0, file1EndIndex = file1Contents.length - 1;
        int file2StartIndex = 0, file2EndIndex = file2Contents.length - 1;

        // Keep track of last line from file3Contents, but only needed for the
        // 3-way compare
        int file3StartIndex = 0, file3EndIndex = file3Contents == null ? 0
                : file3Contents.length - 1;        
        
        ArrayList compareResultElements = new ArrayList();

        // start from begining of file enumerations and move forwards until we
        // find lines that are not equal
        for (; file1StartIndex <= file1EndIndex
                && file2StartIndex <= file2EndIndex
                && isContentsEqual(file1Contents[file1StartIndex],
                        file2Contents[file2StartIndex], ignoreWhitespace); file1StartIndex++, file2StartIndex++) {
            compareResultElements.add(createUNCHANGEDCompareResultElement(
                    file1Contents[file1StartIndex],
                    file2Contents[file2StartIndex], file1StartIndex,
                    file1StartIndex, keepMatches));
        }

        // Start from end of file enumerations and work your way back until we
        // find lines that are not equal
        LinkedList commonTailCompareResultElements = new LinkedList();

        // In the three-way case the tail only counts as common where all three files agree at
        // their ends. file3StartIndex stays 0 throughout.
        if (file3Contents == null) { // compare 2 files
            for (; file1StartIndex <= file1EndIndex
                    && file2StartIndex <= file2EndIndex
                    && isContentsEqual(file1Contents[file1EndIndex],
                            file2Contents[file2EndIndex], ignoreWhitespace); file1EndIndex--, file2EndIndex--) {
                commonTailCompareResultElements
                        .add(
                                0,
                                createUNCHANGEDCompareResultElement(
                                        file1Contents[file1EndIndex],
                                        file2Contents[file2EndIndex],
                                        file1EndIndex, file1EndIndex,
                                        keepMatches));
            }
        } else { // compare 3 files
            // to figure out the ending of the common tail, we start moving
            // backwards on each file and checking to see if elements match
            while (file1StartIndex <= file1EndIndex
                    && file2StartIndex <= file2EndIndex
                    && file3StartIndex <= file3EndIndex
                    && isContentsEqual(file1Contents[file1EndIndex],
                            file2Contents[file2EndIndex], ignoreWhitespace)
                    && isContentsEqual(file1Contents[file1EndIndex],
                            file3Contents[file3EndIndex], ignoreWhitespace)) {
                // if all the files have the same element(CompareResultElement),
                // add it to the beginning of the common tail
                commonTailCompareResultElements.add(0,
                        createUNCHANGEDCompareResultElement(
                                file1Contents[file1EndIndex],
                                file2Contents[file2EndIndex], file1EndIndex,
                                file1EndIndex, keepMatches));

                file1EndIndex--;
                file2EndIndex--;
                file3EndIndex--;                
            }
        }

        // -1 means there is no open run of DELETED results. Otherwise this holds the list index of
        // the run's first element, and createCompareResultElements may turn that run into CHANGED
        // results.
        int deletionStartIndex = -1;

        // Check if there is neither a common head nor a common tail.
        if (compareResultElements.size() == 0
                && commonTailCompareResultElements.size() == 0) {
            // With no common head or tail, leading file1 elements that appear nowhere in file2 are
            // emitted as DELETED right away and cut from file1Contents. file2Contents is left
            // whole. If none of file1 appears in file2, file1Contents becomes empty.
            boolean foundInSecondFile = false;
            int i = 0;

            // find matches
            for (; i < file1Contents.length; i++) {
                for (int j = 0; j < file2Contents.length; j++) {
                    if (isContentsEqual(file1Contents[i], file2Contents[j],
                            ignoreWhitespace)) {
                        foundInSecondFile = true;
                        break;
                    }
                }

                if (foundInSecondFile) {
                    break;
                }

                // if element was not found in second file yet, add it to
                // deleted
                compareResultElements.add(createDELETEDCompareResultElement(
                        file1Contents[i], compareResultElements.size(),
                        compareResultElements.size()));
                
                // Keep track of index of first deleted element in chain
                // Used for checking and comparing incoming ADDED elements
                if (deletionStartIndex == -1) {
                    deletionStartIndex = compareResultElements.size() - 1;
                }
            }

            if (i != 0) {
                // if at least one line was taken off the top then copy the
                // remaining array into temp
                ComparableElement[] temp = new ComparableElement[file1Contents.length
                        - i];
                System.arraycopy(file1Contents, i, temp, 0, temp.length);

                // set the new file1Contents array so we continue iterating
                // from the beginning of the differences
                file1Contents = temp;
                temp = null;
            }
        } else {
            // resize array to only include array positions where there could be differences
            // set the new file1Contents array so we continue iterating from
            // the beginning of the differences
            ComparableElement[] temp = new ComparableElement[file1EndIndex
                    - file1StartIndex + 1];
            // This keeps only the unmatched middle, which may be empty. For example, file1 [a,b]
            // and file2 [a,b,c] share a head of 2, leaving an empty file1 middle.
            System.arraycopy(file1Contents, file1StartIndex, temp, 0,
                    temp.length);
            file1Contents = temp;

            temp = new ComparableElement[file2EndIndex - file2StartIndex + 1];
            System
                    .arraycopy(file2Contents, file2StartIndex, temp, 0,
                            temp.length);
            file2Contents = temp;

            temp = null;
        }        
        
        // Now perform Myer's algorithm on the two new arrays
        // and obtain the last difference
        Difference lastDifference = doCompare(file1Contents, file2Contents,
                ignoreWhitespace);

        // Convert Myer's Algorithm differneces into CompareResultElement
        compareResultElements = createCompareResultElements(file1Contents,
                file2Contents, compareResultElements, deletionStartIndex,
                lastDifference, keepMatches, createUpdates);

        // The common tail is appended last so the results keep file order.
        compareResultElements.addAll(commonTailCompareResultElements);

        // get rid of commonTailCompareResultElements, we're done with it
        commonTailCompareResultElements = null;

        // Convert difference list into CompareResultElements array
        CompareResultElement[] resultElements = new CompareResultElement[compareResultElements
                .size()];
    
        Iterator elements = compareResultElements.iterator();
        int i = 0;        
        while (elements != null && elements.hasNext()) {            
            CompareResultElement element = (CompareResultElement) elements
                    .next();
            // set the Element Index to the current i
            element.setIndex(i);
            // Indexes given at creation are overwritten, so each result's index equals its
            // position in the returned array.
            resultElements[i++] = element;
        }

        return resultElements;
    }

    /**
     * Performs Myer's Algorithm
     * 
     * @param file1Contents
     * @param file2Contents
     * @param ignoreWhitespace
     * @return Difference instance specifying the end of the shortest edit script (SES) path 
     * for the two files
     */
    private final Difference doCompare(ComparableElement[] file1Contents,
            ComparableElement[] file2Contents, boolean ignoreWhitespace) {
        final int length1 = file1Contents.length;
        final int length2 = file2Contents.length;
        
        /* ORIGIN converts diagonal indexes (which can be negative) to array indexes (which cannot); max_d bounds d. */
        final int ORIGIN = Math.max(length1, length2);
        // No edit script needs more than length1 + length2 steps, so this bound is never too
        // small. Diagonal k, which is column minus row, is stored at slot k + ORIGIN. For example,
        // lengths 3 and 5 give ORIGIN 5 and 11 slots covering k = -5..5. With both arrays empty,
        // max_d is 0, the loop never runs and null is returned.
        final int max_d  = 2*Math.max(length1, length2);

        /* The best "x" position for each diagonal; has size 2*max_(length1,length2) + 1 */
        int[] last_d  = new int[2*Math.max(length1, length2)+1];

        /* The Difference chain for each diagonal; has size 2*max_(length1,length2) + 1 */
        Difference[] differences = new Difference[2*Math.max(length1,length2)+1];

        // search for initial d=0 snake
        int row = 0;
        // The d=0 snake follows diagonal 0 while elements stay equal.
        for (row = 0; row < length1 && row < length2; row++) {
            // check if the contents are equal at the given location                          
            if (!isContentsEqual(file1Contents[row], file2Contents[row], ignoreWhitespace)) {
                break;
            }
        }

        last_d[ORIGIN] = row;

        /* The d=0 path has no differences */
        differences[ORIGIN] = null;

        // range of diagonals to check for the current d
        int upper = 0;
        int lower = 0;
        
        /* If the snake didn't consume all of sequence 1, we need to check d=1 next. */
        if (row == length1) {
            // The snake used up file1, so any diagonal below 0 would need rows past its end. The
            // search starts at the diagonal above.
            lower = ORIGIN + 1;
        } else {
            lower = ORIGIN - 1;
        }
        
        /* If the snake didn't consume all of sequence 2, we need to check d=1 next. */
        if (row == length2) {
            // Likewise, once file2 is used up, no diagonal above 0 can be reached.
            upper = ORIGIN - 1;
        } else {
            upper = ORIGIN + 1;
        }

        int k, d, column;
        Difference change;

        /* 
         * Myer's algorithm calls for increasing values of d, starting at d=1, until we
         * detect that we have a difference that runs through both sequences down to the last
         * element.
         */        

        for (d = 1; d <= max_d; d++) {
            // Stepping by 2 keeps k on diagonals whose parity matches d, as Myers' method
            // requires.
            for (k = lower; k <= upper; k+=2) {
                change = new Difference();

                // At the lowest diagonal the path can only come from k+1, and at the highest only
                // from k-1. Otherwise it extends whichever neighbour reached further in file1.
                // Coming from k-1 consumes a file2 element (ADDED), while coming from k+1 consumes
                // a file1 element (DELETED).
                if (k != ORIGIN - d && (k == ORIGIN + d || last_d[k+1] < last_d[k-1])) {
                    row = last_d[k-1];
                    change.previous = differences[k-1];
                    change.type = DifferenceType.ADDED;
                } else {
                    row = last_d[k+1] + 1;
                    change.previous = differences[k+1];
                    change.type = DifferenceType.DELETED;
                }

                change.line1 = row;
                // Column is recovered from the diagonal. For example, ORIGIN 5, k = 6 and row 2
                // give column 3.
                change.line2 = column = row + k - ORIGIN;
                // line1 and line2 record the position just after this edit, before the snake that
                // follows it.
                differences[k] = change;

                // search along D boundary, looking for snakes.                
                for (; row < length1 && column < length2; row++, column++) {
                    // check if the contents are equal at the given location
                    if (!isContentsEqual(file1Contents[row], file2Contents[column], ignoreWhitespace))  {
                        break;
                    }
                }

                // Records the furthest file1 row reached on this diagonal, which later values of d
                // build on.
                last_d[k] = row;

                /* Is this is the result diff path? */
                if (row == length1 && column == length2) {
                    return differences[k];
                } else {
                    /* A search cursor reached the edge of the graph, narrow the range for the next test. */
                    if (row == length1) {
                        // A diagonal that hits the end of file1 cannot usefully extend the
                        // diagonals below it, so the range is narrowed from below.
                        lower = k + 2;
                    }
                    
                    if (column == length2) {
                        // The same applies to file2, so the range is narrowed from above.
                        upper = k - 2;
                    }
                }
            }
            // widen the range of diagonals for the next d
            lower--;
            upper++;
        }

        return null;
    }

    /**
     * This is used for every comparison in the diff, so it must treat a pair the same way each
     * time it is asked.
     */
    protected abstract boolean isContentsEqual(ComparableElement comparableElement1, ComparableElement comparableElement2, boolean ignoreWhitespace);

    /**
     * Converts Myer's Algorithm Difference instances into CompareResultElements 
     * @param compareResultElements 
     * @return ArrayList of CompareResultElements
     */
    private final ArrayList createCompareResultElements(
            final ComparableElement[] file1Contents,
            final ComparableElement[] file2Contents,
            final ArrayList compareResultElements, int deletionStartIndex,
            Difference lastDifference, boolean keepMatches,
            final boolean createUpdates) {

        /* Find matchsticks in computed path, add snakes to CompareResultElement structure */
        /* Since found path is in reverse order, we proceed backwards from end to match ordering of files */
        Difference currentDifference = lastDifference;
        Difference previousDifference = null;
        Difference nextDifference = null;

        // the following code reverses the linked list
        while (currentDifference != null) {
            nextDifference = currentDifference;

            // update the next pointer
            currentDifference = currentDifference.previous;

            // now point the previous of nextDiff to the already reversed part
            nextDifference.previous = previousDifference;

            // set the previous to nextDiff before we update it in
            // the next iteration
            previousDifference = nextDifference;
        }

        // start from the head of the reversed list
        currentDifference = previousDifference;

        int file1Index = 0;
        int file2Index = 0;
        // The results already present number exactly as many as the file1 elements cut off the
        // front. Adding this offset therefore restores the original file1 position. For example, a
        // common head of 3 makes middle index 0 map to file1 index 3.
        int initialCompareResultElementsSize = compareResultElements.size();
        CompareResultElement deletedElement;
        
        // Only the first DELETED block may continue a deletion run opened before this method. That
        // run is the leading deletions emitted by compare when there was no common head or tail.
        boolean firstPass = true;

        // An ADDED edit leaves file1 at line1, so every file1 element before line1 is unchanged. A
        // DELETED edit's line1 is one past the removed element, so copying stops at line1 - 1.
        // Without that offset the removed element would also be emitted as UNCHANGED.
        while (currentDifference != null) {
            /*
             * Work the list difference elements
             * Add elements from the comarison dataset until we catchup with the next
             * difference in the first dataset.
             */

            while ((currentDifference.type == DifferenceType.ADDED && file1Index <= currentDifference.line1 - 1)
                    || (currentDifference.type == DifferenceType.DELETED && file1Index < currentDifference.line1 - 1)) {
                
                // Set deletedStartIndex = -1 here as we have touched an
                // element that is neither ADDED or DELETED
                // and it is no longer valid to compare with an
                // ADDED element
                deletionStartIndex = -1;

                compareResultElements.add(createUNCHANGEDCompareResultElement(
                        file1Contents[file1Index], file2Contents[file2Index],
                        compareResultElements.size(), file1Index
                                + initialCompareResultElementsSize,
                        keepMatches));

                /* update file file1Index and file2Index */
                file1Index++;
                file2Index++;
            }
                       
            // Apply Heuristic algorithm to convert DELETED and ADDED pairs
            // into CHANGED if two conditions are met:
            // 1: The preceeding element is a DELETED and the following element
            //    is one after the preceeding is also an ADDED
            // 2: The deleted block is contiguous
            if (currentDifference.type == DifferenceType.ADDED) {
                // Pairs a pending DELETED run with the following ADDED run as CHANGED results, one
                // to one. Surplus additions become new CHANGED results with no original, and
                // surplus deletions become CHANGED results with a null update.
                if (createUpdates && deletionStartIndex >= 0 && deletionStartIndex < compareResultElements.size()) {
                    // deletionStartIndex points to the first element in a block of deleted element
                    //
                    // if the difference (currentDifference in this scope)
                    // is contiguous i.e. if a block of deleted elements was
                    // followed by a block of added elements.
                    // Note: Resetting the deletionStartIndex is dealt with in the ADDED element processing

                    // Heuristics algorithm applied -> convert DELETED elements
                    //         followed immediately by ADDED elements to CHANGED elements
                    do {
                        // The deletion run always sits at the end of the list. Once the index
                        // reaches size, the deletions are used up and the remaining additions are
                        // appended instead.
                        if (deletionStartIndex >= 0 && deletionStartIndex < compareResultElements.size())  {
                            // second time through this code block: the current_index may not point to a deleted element
                            deletedElement = (CompareResultElement) compareResultElements.get(deletionStartIndex);

                            // Update ChangeType and possibly the index and value
                            deletedElement.setDiffStatus(DifferenceType.CHANGED, DifferenceSequence.FIRST);
                            deletedElement.setUpdate(file2Contents[file2Index], DifferenceSequence.FIRST);

                            // Increment our index
                            deletionStartIndex++;                            
                        } else {
                            // we have reached the end of the deletedElements, so now we
                            // are taking elements from the ADDED structure and returning
                            // them in updated form, with the index being ignored
                            
                            // Reset our index as we are no longer writing CHANGED elements
                            // in place of Deleted ones.
                            deletionStartIndex = -1;
                            // A file1 index of -1 marks a result that has no position in file1,
                            // matching ADDED results.
                            deletedElement = new CompareResultElement(null,
                                    compareResultElements.size(), -1);
                            deletedElement.setDiffStatus(DifferenceType.CHANGED, DifferenceSequence.FIRST);
                            deletedElement.setUpdate(file2Contents[file2Index], DifferenceSequence.FIRST);
                            compareResultElements.add(deletedElement);                            
                        }        
                       
                        // Update our instances
                        file2Index++;
                        // Consumes edits while the next one is ADDED with line2 one higher,
                        // meaning an uninterrupted run of additions with no match between them.
                        previousDifference = currentDifference;
                        // After the reversal above, previous points to the next edit in file
                        // order, not the earlier one.
                        currentDifference = currentDifference.previous;

                    } while (currentDifference != null && currentDifference.type == DifferenceType.ADDED && currentDifference.line2 == previousDifference.line2 + 1);
                    
                    // mask any Deleted sequences if the ADDED sequence is longer
                    while (deletionStartIndex >= 0 && deletionStartIndex < compareResultElements.size()) {                        
                        // Get the element indexed by deleteIndex and advance index to next it.
                        deletedElement = (CompareResultElement) compareResultElements.get(deletionStartIndex);                                    
                        // Deletions that have no addition to pair with still become CHANGED, with
                        // a null update.
                        deletedElement.setDiffStatus(DifferenceType.CHANGED, DifferenceSequence.FIRST);
                        deletedElement.setUpdate(null, DifferenceSequence.FIRST);                        
                        deletionStartIndex++;
                    }                   
                    
                    // Now that we have handled the ADDED element in the Heuristics algorithm,
                    // we must reset the index so we know that we must deal with the next ADDED element
                    // as a normal one and not dealing with the previous Deleted one
                    deletionStartIndex = -1;       
                } else {
                    // this in an added element and was not preceeded by a block
                    // of deleted elements or if an update was not required
                    deletionStartIndex = -1;

                    do {
                        compareResultElements.add(createADDEDCompareResultElement(
                                file2Contents[file2Index],
                                compareResultElements.size()));                        
                        
                        /* update for file2Index */
                        file2Index++;

                        previousDifference = currentDifference;
                        currentDifference = currentDifference.previous;
                        
                    } while (currentDifference != null && currentDifference.type == DifferenceType.ADDED && currentDifference.line2 == previousDifference.line2 + 1);                    
                }
            } else {
                // Later DELETED blocks start a fresh run. If one directly followed an ADDED run,
                // reusing the old index would pair additions with the wrong elements.
                if (!firstPass) {
                    deletionStartIndex = -1;
                } else {
                    firstPass = false;
                }

                do {
                    compareResultElements.add(createDELETEDCompareResultElement(
                            file1Contents[file1Index],
                            compareResultElements.size(), file1Index
                                    + initialCompareResultElementsSize));

                    // Update deletionStartIndex as this is deleted Element
                    // and set it to the current index if not already set
                    if (deletionStartIndex == -1) {
                        deletionStartIndex = compareResultElements.size() - 1;
                    }

                    // get the next difference
                    previousDifference = currentDifference;
                    currentDifference = currentDifference.previous;

                    /* update  for file1Index */
                    file1Index++;
                    
                } while (currentDifference != null && currentDifference.type == DifferenceType.DELETED && currentDifference.line1 == previousDifference.line1 + 1);
            }
        }

        /* Add SAME elements for common tail */
        for (; file1Index < file1Contents.length && file2Index < file2Contents.length; /* no update */) {
            // Elements after the last edit match pairwise, so they are emitted as UNCHANGED until
            // either middle array ends.
            compareResultElements.add(createUNCHANGEDCompareResultElement(
                    file1Contents[file1Index], file2Contents[file2Index],
                    compareResultElements.size(), file1Index
                            + initialCompareResultElementsSize, keepMatches));
            
            /* update file1Index and file2Index */
            file1Index++;
            file2Index++;
        }

        return compareResultElements;
    }

    /**
     * Creates a CompareResultElement of type Unchanged. The update is only
     * set when keepMatches is true.
     * 
     * @param resultIndex
     *            Index to use in the CompareResultElement
     * @param file1Index
     *            Index of the element in file1
     */
    private final CompareResultElement createUNCHANGEDCompareResultElement(
            ComparableElement comparableElement1,
            ComparableElement comparableElement2, int resultIndex,
            int file1Index, boolean keepMatches) {
        CompareResultElement unchangedElement = new CompareResultElement(comparableElement1, resultIndex, file1Index);
        
        // update the Diff Status
        unchangedElement.setDiffStatus(DifferenceType.UNCHANGED, DifferenceSequence.FIRST);

        // If inputdataset is specified to keep matches, then
        // set the update to be comparableElement2          
        if (keepMatches) {
            // Unchanged results only carry the file2 element when keepMatches is set.
            unchangedElement.setUpdate(comparableElement2, DifferenceSequence.FIRST);
        }

        return unchangedElement;
    }

    /**
     * Creates a CompareResultElement of type Added. Sets the original value to
     * the same value as the update.
     * 
     * @param resultIndex
     *            Index to use in the CompareResultElement
     */
    private final CompareResultElement createADDEDCompareResultElement(
            ComparableElement comparableElement, int resultIndex) {
        CompareResultElement addedElement = new CompareResultElement(comparableElement, resultIndex, -1);
        
        // Update the Diff Status
        addedElement.setDiffStatus(DifferenceType.ADDED, DifferenceSequence.FIRST);        
        addedElement.setUpdate(comparableElement, DifferenceSequence.FIRST);

        return addedElement;
    }

    /**
     * Creates a CompareResultElement of type Deleted. It does not set the
     * update.
     * 
     * @param resultIndex
     *            Index to use in the CompareResultElement
     */
    private final CompareResultElement createDELETEDCompareResultElement(
            ComparableElement comparableElement, int resultIndex, int file1Index) {
        CompareResultElement deletedElement = new CompareResultElement(comparableElement,
                resultIndex, file1Index);

        // Update the Diff Status
        deletedElement.setDiffStatus(DifferenceType.DELETED, DifferenceSequence.FIRST);
        
        return deletedElement;
    }

    /**
     * Class used to keep track of differences for use in Myer's Algorithm
     */
    private static class Difference {
        private Difference previous; // the pointer to the last Difference (line)
        private DifferenceType type; // the type of difference
        private int line1; // the index of where the line occurs in file1Contents
        private int line2; // the index of where the line occurs in file2Contents
    }
    
}
