package com.sap.jdk.ext.filesocket;

import java.net.SocketException;

/**
 * Exception that gets thrown by {@link FileSocket}s.
 * 
 * See {@link #getMessage()} for information that this exception brings additionally
 * to a {@link SocketException}.
 */
public class FileSocketException extends SocketException
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible as long as the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = -6045112300130104298L;

    /**
     * Identifer of the {@link FileSocket}/{@link ServerFileSocket} for which this
     * {@link FileSocketException} was created. Will be null if the 
     * {@link FileSocket}/{@link ServerFileSocket} has no associated {@link FileSocketAddress}.
     */
    private final String socketIdentifier;

    /**
     * Constructs a new FileSocketException with the specified detail message as to why the exception
     * occourred.
     * 
     * @param msg The detail message
     */
    public FileSocketException(String msg)
    {
        super(msg);
        socketIdentifier = null;
    }

    /**
     * Constructs a new FileSocketException with the specified detail message as to why the exception
     * occourred and the identifier of the associated {@link FileSocket}.
     * 
     * @param msg The detail message
     * @param socket The source {@link FileSocket} of this {@link FileSocketException}
     */
    public FileSocketException(String msg, AbstractFileSocket socket)
    {
        super(msg);
        // The identifier is copied at construction, so later changes to the socket's address don't
        // alter the message. A null socket throws NullPointerException.
        socketIdentifier = (socket.address == null) ? null : socket.address.getSocketIdentifier();
    }
    
    @Override
    public String getMessage()
    {
        // An empty identifier is treated like none, so no empty " (socket: )" suffix appears.
        if (socketIdentifier != null && !socketIdentifier.isEmpty())
            return super.getMessage() + " (socket: " + socketIdentifier + ")";
        return super.getMessage();
    }
}
