/*
 * Names eleven XML node kinds as plain constants without fields or methods.
 */
package oracle.xmlc.xdelta;

public enum NodeType
{
  /**
   * Constants are alphabetical, so ordinal() and compareTo follow that order.
   */
  ATTRIBUTE, CDATA_SECTION, COMMENT, DOCUMENT, DOCUMENT_TYPE, ELEMENT, ENTITY, ENTITY_REFERENCE, NOTATION, PROCESSING_INSTRUCTION, TEXT;
}
