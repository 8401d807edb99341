/*
 * Status types that each comparison records per element, defaulting to UNCHANGED.
 */
package oracle.xmlc.engine;

public enum DifferenceType {
	NOT_RELEVANT, 
	CHANGED, 
	UNCHANGED, 
	ADDED, 
	DELETED, 
	MOVED_FROM, 
	MOVED_TO;
}
