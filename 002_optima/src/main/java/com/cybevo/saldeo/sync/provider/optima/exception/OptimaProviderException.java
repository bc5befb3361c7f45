package com.cybevo.saldeo.sync.provider.optima.exception;

/**
 * Checked exception of the provider's queries and statements. It keeps its cause, because the
 * provider maps SQL Server failures by searching the whole stack trace, and it may carry a
 * message meant for the user.
 */
public class OptimaProviderException extends Exception {

    private static final long serialVersionUID = 4127960211803446591L;

    /**
     * Separate from getMessage(); no constructor sets it, so it stays null unless
     * setDisplayMessage is called.
     */
    private String displayMessage;

    public OptimaProviderException(final String message) {
        super(message);
    }

    public OptimaProviderException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public OptimaProviderException(final Throwable cause) {
        super(cause);
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(final String displayMessage) {
        this.displayMessage = displayMessage;
    }
}
