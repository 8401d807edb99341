package oracle.xmlc.engine;

/**
 * Referencing enumeration for iterating through the result of a pair-wise match comparison,
 * where the ordinal is the array index.
 */
public enum DifferenceSequence 
{
   /* First compare, Object at index 0 */
   FIRST, 
   
   /* Second compare Object at index 1 */
   SECOND;
}
