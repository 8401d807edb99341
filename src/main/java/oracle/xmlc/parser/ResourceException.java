package oracle.xmlc.parser;

/**
 * Exception signaling an error during parsing of an XML source.
 * This exception class maintains an error code, class name, and a text
 * message for the parsing error.
 */
class ResourceException extends Exception {

    /**
     * Normal severity - parsing continues on from the error.
     */
    public static final int NORMAL = 0;

    /**
     * Severe severity - parsing of the source terminates.
     */
    public static final int SEVERE = 1;

    /**
     * _causeParameters and _actionParameters are never assigned here and stay null.
     */
    private Class  _classExceptionThrownIn;
    /**
     * Zero is the value getErrorCode documents for an exception that carries only a message.
     */
    private int    _errorCode = 0;
    private String _additionalMessage;
    private String[] _errorParameters;
    private String[] _causeParameters;
    private String[] _actionParameters;
    /**
     * Any int is stored as given; nothing checks it against NORMAL or SEVERE.
     */
    private int    _severity;

    /**
     * Create a ResourceException with an Oracle error message code, set its
     * severity, and wrap a Throwable.
     * @param cls the class where the error was thrown
     * @param errCode the numeric Oracle error code
     * @param t the throwable to wrap in this exception
     * @param severity the severity of this exception
     */
    public ResourceException (Class cls,
                              int errCode,
                              Throwable t,
                              int severity) {
        // Passing only the cause makes the detail message the cause's toString(), or null when t
        // is null.
        super(t);
        _classExceptionThrownIn = cls;
        _errorCode = errCode;
        _severity = severity;
    }

    /**
     * Chains to the wrapping constructor first, so the additional message is set on an already
     * initialised exception.
     */
    private ResourceException (Class cls,
                               int errCode,
                               String additionalMsg,
                               Throwable t,
                               int severity) {
        this(cls,errCode,t,severity);
        _additionalMessage = additionalMsg;
    }

    public ResourceException (Class cls,
                              int errCode,
                              String additionalMsg,
                              String[] additionalParms,
                              Throwable t,
                              int severity) {
        // The array is stored by reference, so later changes by the caller show through. This is
        // the only constructor that sets _errorParameters.
        this(cls,errCode,additionalMsg,t,severity);
        _errorParameters = additionalParms;
    }

    /**
     * Retrieve the severity of this exception.
     * @return the severity of this exception.
     */
    public int getSeverity() {
        return _severity;
    }

    /**
     * Get the error code, or zero for a message only exception.
     * @return the error code
     */
    public int getErrorCode() {
        return _errorCode;
    }
} // ResourceException
