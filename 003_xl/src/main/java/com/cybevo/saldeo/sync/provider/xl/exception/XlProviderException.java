package com.cybevo.saldeo.sync.provider.xl.exception;

/**
 * Checked exception raised by XL queries and statements, for example when a company row is not
 * found.
 */
public class XlProviderException extends Exception {

    private static final long serialVersionUID = 8667794814850205679L;

    /**
     * Default ctor.
     */
    public XlProviderException() {
    }

    /**
     * Ctor.
     * 
     * @param message exception message
     */
    public XlProviderException(String message) {
        super(message);
    }

    /**
     * Ctor.
     * 
     * @param cause cause
     */
    public XlProviderException(Throwable cause) {
        super(cause);
    }

    /**
     * Ctor.
     * 
     * @param message exception message
     * @param cause cause
     */
    public XlProviderException(String message, Throwable cause) {
        super(message, cause);
    }

}
