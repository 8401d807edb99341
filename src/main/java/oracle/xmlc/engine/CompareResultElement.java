package oracle.xmlc.engine;

/**
 * Holds a ComparableElement together with its difference states and updates
 * for the FIRST and SECOND comparison.
 */
class CompareResultElement 
{
  /**
   * Indexes to these arrays correspond to a DifferenceSequence enumerator
   * (the ContributorSequence ordinal minus one).
   * Note there is no mapping for the ContributorSequence.BASE_OBJECT.
   */
  protected ComparableElement _updates[] = {null, null};
  /**
   * Both slots start as UNCHANGED. If no status is ever set, getComparableElement returns the held
   * element for every contributor.
   */
  protected DifferenceType _statusMapping[] = {DifferenceType.UNCHANGED, DifferenceType.UNCHANGED};

  private int _index;
  private int _baseIndex;
  protected ComparableElement _comparableElement = null;
  
  /** Creates a new instance of CompareResultElement */
  public CompareResultElement(ComparableElement comparableElement, int index, int baseIndex) 
  { 
	 _comparableElement = comparableElement;
	 _baseIndex = baseIndex;
	 _index = index;
  }
  
  /**
   * Copies only the element and the two indexes. Statuses and updates are not copied, so the copy
   * starts UNCHANGED with no updates. A null argument leaves the element null and both indexes at
   * 0.
   */
  public CompareResultElement(CompareResultElement comparableElement) 
  { 
	 if(comparableElement != null)
	 {
		_comparableElement = comparableElement.getComparableElement();
		_baseIndex = comparableElement.getBaseIndex();
		_index = comparableElement.getIndex();
	 }
  }
  
  
  /**
   * Returns the ComparableElement held by this CompareResultElement.
   * 
   * @return ComparableElement
   */
  public ComparableElement getComparableElement()
  {
	return _comparableElement;
  }
  
  /**
   * Sets the ComparableElement which is retained by this CompareResultElement.
  
   * @param comparableElement
   */
  public void setComparableElement(ComparableElement comparableElement)
  {
	_comparableElement = comparableElement;
  }
  
  /**
   * Stores the DifferenceType of this CompareResultElement for the given
   * DifferenceSequence.
   * 
   * @param status The DifferenceType Enumerator
   * @param diffIteration The DifferenceSequence Enumerator 
   */
  public void setDiffStatus(DifferenceType status, DifferenceSequence diffIteration)
  {
	// The index is the DifferenceSequence ordinal: FIRST is 0 and SECOND is 1.
	_statusMapping[diffIteration.ordinal()] = status;
  }
  
  /**
   * Retrieves the DifferenceType for this CompareResultElement.
   * 
   * @param diffIteration The DifferenceSequence ordinal
   * @return The DifferenceType enumeration for this CompareResultElement
   */
  public DifferenceType getDiffStatus( int diffIteration)
  { 
	  // Takes a raw ordinal. Any value outside 0..1 throws ArrayIndexOutOfBoundsException.
	  return _statusMapping[diffIteration];
  }
  
  /**
   * Returns the DifferenceType for this CompareResultElement, which is a consolidation
   * of the FIRST and SECOND DifferenceType. CHANGED takes priority over ADDED, ADDED
   * over DELETED; otherwise UNCHANGED is returned.
   * 
   * @return DifferenceType
   */
  public DifferenceType getDifferenceType()
  {
	// Example: FIRST DELETED with SECOND ADDED gives ADDED. MOVED_FROM, MOVED_TO and NOT_RELEVANT
	// on both sides fall through to UNCHANGED.
	DifferenceType firstStatus = getDiffStatus(DifferenceSequence.FIRST.ordinal());
	DifferenceType secondStatus = getDiffStatus(DifferenceSequence.SECOND.ordinal());
   
	if(firstStatus == DifferenceType.CHANGED || secondStatus ==DifferenceType.CHANGED)
	{
	   return DifferenceType.CHANGED;
	}
   
	if(firstStatus == DifferenceType.ADDED || secondStatus ==DifferenceType.ADDED)
	{
	   return DifferenceType.ADDED;
	}
   
	if(firstStatus == DifferenceType.DELETED || secondStatus ==DifferenceType.DELETED)
	{
	   return DifferenceType.DELETED;
	}
   
	return DifferenceType.UNCHANGED;
  }

  /**
   * Retains the ComparableElement which represents an update to ComparableElement
   * held by this CompareResultElement.
   * 
   * @param update The ComparableElement to store
   * @param diffIteration The DifferenceSequence Enumerator to use when storing the update
   */
  public void setUpdate(ComparableElement update, DifferenceSequence diffIteration)
  {
	_updates[diffIteration.ordinal()] = update;
  }
  
  /**
   * Retrieves the update stored for the given DifferenceSequence.
   * 
   * @param diffIteration The DifferenceSequence ordinal for which to retrieve the ComparableElement
   * @return The stored update, or null if none was stored
   */
  public ComparableElement getUpdate(int diffIteration)
  {
	// Returns null for a sequence that never received an update.
	return _updates[diffIteration];
  }
  
  /**
   * Retrieves the ComparableElement for this CompareResultElement by the ContributorSequence.
   * 
   * Priority Rules
   * ==============  
   * 1) If neither contributor changed anything, return the held ComparableElement.
   * 2) For BASE_OBJECT, return the held ComparableElement unless a contributor added it.
   * 3) For FIRST or SECOND, return the update if that contributor added or changed it,
   * or the held ComparableElement if that contributor left it unchanged and the other
   * did not add it.
   * 
   * @param whichContributor The ContributorSequence to reference
   * @return The matching ComparableElement, or null if there is none for the
   * ContributorSequence specified
   */
  public ComparableElement getComparableElement(ContributorSequence whichContributor)
  {
	DifferenceType firstStatus = getDiffStatus(DifferenceSequence.FIRST.ordinal());
	DifferenceType secondStatus = getDiffStatus(DifferenceSequence.SECOND.ordinal());

	//If there are no changes, unremarkable
	if((firstStatus == DifferenceType.UNCHANGED) && (secondStatus == DifferenceType.UNCHANGED))
	{
	   // This check runs before the contributor checks, so with no changes BASE_OBJECT and both
	   // contributors all get the held element.
	   return getComparableElement();
	}   
      
	//if they want the ancestor, return the base element
	if(whichContributor == ContributorSequence.BASE_OBJECT)
	{
		// If both FIRST and SECOND status NOT ADDED, return the BASE
	   if((firstStatus != DifferenceType.ADDED) && (secondStatus != DifferenceType.ADDED))
	   {
		  // Example: FIRST DELETED with SECOND UNCHANGED still returns the base, because only an
		  // ADDED status hides the ancestor.
		  return getComparableElement();
	   }//else it was added by a contributor, so there is no ancestor
	}
	
	// If the First Contributor Sequence is what's being requested
	else if(whichContributor == ContributorSequence.FIRST_OBJECT)
	{
		// If the FIRST Contributor added it
		if(firstStatus == DifferenceType.ADDED)
		{
		  // ContributorSequence ordinals sit one above DifferenceSequence ordinals: FIRST_OBJECT
		  // (1) maps to FIRST (0), and SECOND_OBJECT (2) maps to SECOND (1).
		  return getUpdate(whichContributor.ordinal() - 1);
		}
		else if(firstStatus == DifferenceType.CHANGED)
		{
		  //if the first object changed, return what they changed it to
		  return getUpdate(whichContributor.ordinal() - 1);
		}
		//if FIRST is UNCHANGED and the SECOND Object did not add it
		else if((firstStatus == DifferenceType.UNCHANGED) && (secondStatus != DifferenceType.ADDED))
		{
		  //if the FIRST didn't change it, get the base element
		  return getComparableElement();
		}       
	}    
	// If the requested was the SECOND Contributor
	else if(whichContributor == ContributorSequence.SECOND_OBJECT)
	{
		// Same rules as FIRST_OBJECT with the two statuses swapped.
		if(secondStatus == DifferenceType.ADDED)
		{
		  return getUpdate(whichContributor.ordinal() - 1);
		}
		else if(secondStatus == DifferenceType.CHANGED)
		{
		  //if the second object changed, return what they changed it to
		  return getUpdate(whichContributor.ordinal() - 1);
		}
		else if((secondStatus == DifferenceType.UNCHANGED) && (firstStatus != DifferenceType.ADDED))
		{
		  //if the SECOND didn't change it, get the base element
		  return getComparableElement();
		}       
	}
	
	// Reached for combinations without a rule. Examples: BASE_OBJECT of an added element, or
	// FIRST_OBJECT when FIRST is DELETED or a move.
	return null;
  }
    
  /**
   * Retrieves a String representation of the ComparableElement from the requested ContributorSequence,
   * or an empty string if there is none.
   * @param whichContributor
   */
  public String getCompareDisplayString(ContributorSequence whichContributor)
  {
	ComparableElement requestedElement = getComparableElement(whichContributor);
	
	if(requestedElement != null)
	{
	   return requestedElement.getCompareDisplayString();
	}
	else
	{
	   // A missing element shows as an empty string, not null.
	   return "";
	}
  }


  public int getIndex() { return _index;}

  public void setIndex(int index) { _index = index; }

  public int getBaseIndex() { return _baseIndex;}

  public void setBaseIndex(int baseIndex) { _baseIndex = baseIndex;}
}
