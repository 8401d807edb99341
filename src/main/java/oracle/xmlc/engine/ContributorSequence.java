package oracle.xmlc.engine;

/**
 * Referencing enumeration for iterating through the ComparisonCollection input
 * structures to be equal to Array Index.
 */
public enum ContributorSequence 
{
   /* Object at index 0 */
   BASE_OBJECT, 
   
   /* Object at index 1 */
   FIRST_OBJECT,
   
   /* Object at index 2 */
   SECOND_OBJECT;
}
