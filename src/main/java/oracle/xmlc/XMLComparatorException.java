package oracle.xmlc;

/**
 * Exception thrown by the XMLComparator, carrying a severity.
 * 
 * @see XMLComparator
 */
public class XMLComparatorException extends Exception 
{
  /**
   * The severity of the exception indicates 'normal' operation.
   */
  public static final int NORMAL = 0;
  
  /**
   * The severity of the exception indicates a severe error.
   */
  public static final int SEVERE = 1;

  /**
   * Neither constructor sets the severity, so it starts as SEVERE; call setSeverity(NORMAL) to
   * mark an exception as normal operation.
   */
  private int _severity = SEVERE;

  public XMLComparatorException(String msg) 
  {
	 super(msg);
  }

  public XMLComparatorException(Throwable cause) 
  {
	 super(cause);
  }

  /**
   * Returns the severity of the exception. 
   * 
   * @return NORMAL or SEVERE
   */
  public int getSeverity() 
  {
	 return _severity;
  }

  /**
   * Sets the severity of the exception.
   * @param severity the severity of the exception to set
   */
  public void setSeverity(int severity) 
  {
	 _severity = severity;
  }
}
