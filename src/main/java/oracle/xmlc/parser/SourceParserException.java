package oracle.xmlc.parser;

/**
 * Represents an exception out of a parser for input sources(s).  
 */
public class SourceParserException extends Exception 
{

  /**
    * Normal severity - parsing continues on from the error.
    */
  public static final int NORMAL = 0;

  /**
   * Severe severity - parsing of the source terminates.
   */
  public static final int SEVERE = 1;

  /**
   * Starts as SEVERE; no constructor takes a severity, so only setSeverity can lower it.
   */
  private int  _severity = SEVERE;
 
  public SourceParserException(String message)
  {
    super(message);
  }

  public SourceParserException(Throwable cause)
  {
    super(cause);
  }

  public SourceParserException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Retrieve the severity of this exception.
   * @return the severity of this exception.
   */
  public int getSeverity() {
      return _severity;
  }
  
  /**
   * Accepts any int without checking it against NORMAL or SEVERE.
   */
  public void setSeverity(int severity)
  {
      _severity = severity;
  }
}
