package com.sap.jdk.ext.filesocket;

import java.net.SocketTimeoutException;

/**
 * Exception that gets thrown by {@link FileSocket}s.
 * 
 * See {@link #getMessage()} for information that this exception brings additionally
 * to a {@link SocketTimeoutException}.
 */
public class FileSocketTimeoutException extends SocketTimeoutException
{
    /**
     * Extends SocketTimeoutException so callers catching SocketTimeoutException or
     * InterruptedIOException also catch this.
     */
    private static final long serialVersionUID = 8786274348610579789L;
    
    /**
     * Identifer of the {@link FileSocket}/{@link ServerFileSocket} for which this
     * {@link FileSocketTimeoutException} was created. Will be null if the 
     * {@link FileSocket}/{@link ServerFileSocket} has no associated {@link FileSocketAddress}.
     */
    private final String socketIdentifier;


    /**
     * Constructs a new FileSocketTimeoutException with the specified detail message as to why the exception
     * occourred.
     * 
     * @param msg The detail message
     */
    public FileSocketTimeoutException(String msg)
    {
        super(msg);
        socketIdentifier = null;
    }

    /**
     * Constructs a new FileSocketTimeoutException with the specified detail message as to why the exception
     * occourred and the identifier of the associated {@link FileSocket}.
     * 
     * @param msg The detail message
     * @param socket The source {@link FileSocket} of this {@link FileSocketTimeoutException}
     */
    public FileSocketTimeoutException(String msg, AbstractFileSocket socket)
    {
        super(msg);
        // The identifier is copied at construction; a null socket throws NullPointerException.
        socketIdentifier = (socket.address == null) ? null : socket.address.getSocketIdentifier();
    }

    @Override
    public String getMessage()
    {
        // An empty identifier is treated like none and the plain message is returned.
        if (socketIdentifier != null && !socketIdentifier.isEmpty())
            return super.getMessage() + " (socket: " + socketIdentifier + ")";
        return super.getMessage();
    }
}
