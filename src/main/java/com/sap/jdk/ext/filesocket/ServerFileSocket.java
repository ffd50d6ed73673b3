package com.sap.jdk.ext.filesocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A ServerFileSocket implements a server socket, this is needed to implement server applications 
 * which are using the FileSocket abstraction.
 */
public class ServerFileSocket extends AbstractFileSocket
{
    /**
     * Shared by all instances in this class loader, so the same identifier cannot be bound twice
     * here. It is always accessed under its own monitor.
     */
    private static Set<String> boundIdentifiers = new HashSet<String>();

    private boolean bound = false;
    /**
     * These defaults apply when only bind(addr) is used.
     */
    private int backlog = 50;
    private boolean restrictAccess = true;
    private Thread shutdownThread = null;

    /**
     * Create a new ServerFileSocket. Does not bind the socket to any address,
     * bind() needs to be called.
     * @throws IOException If any I/O error occoured
     */
    public ServerFileSocket() throws IOException
    {
        super();
        // The hook ensures close() runs at JVM exit on platforms where close passes the identifier
        // to destroy0.
        if (!onWindows)
            registerShutdownHook();
    }

    /**
     * Create a new ServerFileSocket and bind it to the given FileSocketAddress.
     * 
     * @param addr The address to bind this socket to
     * @throws IOException If any I/O error occoured
     * @throws IllegalArgumentException If addr is null
     */
    public ServerFileSocket(FileSocketAddress addr) throws IOException
    {
        this();
        // A failed bind closes the socket, so its handle and shutdown hook are not left behind.
        try
        {
            bind(addr);
        }
        catch (Throwable t)
        {
            close();
            throw t;
        }
    }

    /**
     * Create a new ServerFileSocket and bind it to the given FileSocketAddress.
     * When a ServerFileSocket is already bound to this identifier, a further
     * creation of ServerFileSocket with the same identifier will
     * result in an FileSocketException. If you want to restrict the
     * access set the restrictAccess parameter to true.
     * 
     * @param addr      The address to bind this socket to
     * @param backlog   The maximum queue length for incoming connections
     * @param restrictAccess A boolean indicating if client access to a
     *                       file-based FileSocket should be denied
     * @throws IOException If any I/O error occoured
     * @throws IllegalArgumentException If addr is null
     *                                  or if backlog is < 0
     */
    public ServerFileSocket(FileSocketAddress addr, int backlog, boolean restrictAccess) throws IOException
    {
        this();
        // A failed bind closes the socket, so its handle and shutdown hook are not left behind.
        try
        {
            bind(addr, backlog, restrictAccess);
        }
        catch (Throwable t)
        {
            close();
            throw t;
        }
    }

    /**
     * Make sure that this socket gets closed when Java exits.
     */
    private synchronized void registerShutdownHook()
    {
        // Registers at most one hook per socket.
        if (shutdownThread == null)
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // close() failures are ignored because nothing can act on them during
                        // shutdown.
                        close();
                    }
                    catch (IOException e)
                    {
                        // ignore, didn't close this ServerFileSocket
                    }
                }
            };
            try
            {
                Runtime.getRuntime().addShutdownHook(t);
                // Set only after registration succeeds, so deregistration never tries to remove a
                // hook that was not added.
                shutdownThread = t;
            }
            catch (IllegalStateException e)
            {
                // the VM is already shutting down
            }
        }
    }

    private synchronized void deregisterShutdownHook()
    {
        if (shutdownThread != null)
        {
            try
            {
                // Throws IllegalStateException during shutdown, including when close() runs inside
                // the hook itself. That case is swallowed below.
                Runtime.getRuntime().removeShutdownHook(shutdownThread);
            }
            catch (IllegalStateException e)
            {
                // the VM is already shutting down
            }
        }
    }

    private native void bind0() throws IOException;
    private native FileSocket accept0() throws IOException;

    /**
     * Returns true if this {@link ServerFileSocket}
     * is bound.
     * @return True if this {@link ServerFileSocket}
     * is already bound.
     */
    public boolean isBound()
    {
        return bound;
    }

    /**
     * Binds this ServerFileSocket to a specific FileSocketAddress.
     * 
     * @param addr The address to bind this socket to
     * @throws IOException if any I/O error occoured
     * @throws IllegalArgumentException If addr is null
     */
    public void bind(FileSocketAddress addr) throws IOException
    {
        if (addr == null)
            throw new IllegalArgumentException("FileSocketAddress is null");
        if (isClosed())
            throw new FileSocketException("FileSocket is already closed");
        if (isBound())
            throw new FileSocketException("FileSocket is already bound");

        address = addr;

        String identifier = addr.getSocketIdentifier();

        // Check and add happen under one lock, so two concurrent binds of the same identifier
        // cannot both pass.
        synchronized (boundIdentifiers)
        {
            if (boundIdentifiers.contains(identifier))
                throw new FileSocketException("FileSocket is already bound");
            boundIdentifiers.add(identifier);
        }
        // On any failure of bind0 the identifier is released so it can be bound again. The rethrow
        // keeps the original exception type.
        try
        {
            bind0();
            bound = true;
        }
        catch (Throwable t)
        {
            synchronized (boundIdentifiers)
            {
                boundIdentifiers.remove(identifier);
            }
            throw t;
        }
    }

    /**
     * Binds this ServerFileSocket to a specific FileSocketAddress. When a
     * ServerFileSocket is already bound to this identifier, a further
     * bind of a ServerFileSocket with the same identifier will
     * result in an FileSocketException. If you want to restrict the
     * access set the restrictAccess parameter to true.
     * 
     * @param addr       The address to bind this socket to
     * @param backlog    The maximum queue length for incoming connections
     * @param restrictAccess A boolean indicating if client access to a
     *                       file-based FileSocket should be denied
     * @throws IOException    If any I/O error occoured
     * @throws IllegalArgumentException If addr is null or backlog is < 0
     */
    public void bind(FileSocketAddress addr, int backlog, boolean restrictAccess) throws IOException
    {
        // The backlog is validated before any field changes.
        if (backlog < 0)
            throw new IllegalArgumentException("Backlog must not be negative");
        this.backlog = backlog;
        this.restrictAccess = restrictAccess;
        bind(addr);
    }

    /**
     * Accepts a connection. If a connection arrives a new
     * {@link FileSocket} for it is returned, which can be used to communicate.
     * If an error occurs, it throws an IOException.
     *
     * @return A {@link FileSocket} opened to a client-FileSocket
     * @throws IOException    If any I/O error occoured
     */
    public FileSocket accept() throws IOException
    {
        if (isClosed())
            throw new FileSocketException("FileSocket is already closed");
        if (!isBound())
            throw new FileSocketException("FileSocket not bound");
        // Registering keeps close() from proceeding to destroy0 while accept0 is running. A
        // negative result means close() has already terminated the phaser.
        if (shutdownPhaser.register() < 0)
            throw new IOException("InputStream is shutting down.");
        try
        {
            return accept0();
        }
        finally
        {
            shutdownPhaser.arriveAndDeregister();
        }
    }

    /**
     * Closes this socket and frees any allocated memory.
     * If this socket is already closed, nothing is done.
     * 
     * @throws IOException
     */
    @Override
    public synchronized void close() throws IOException
    {
        if (isClosed())
            return;

        // super.close() waits for pending accepts first; only then is the identifier released for
        // another socket to bind.
        super.close();

        if (bound && address != null)
        {
            synchronized (boundIdentifiers)
            {
                boundIdentifiers.remove(address.getSocketIdentifier());
            }
            bound = false;
        }

        // Removes the hook once the socket is closed, so the hook does not keep this socket
        // referenced until exit.
        if (!onWindows)
            deregisterShutdownHook();
    }

    @Override
    public String toString()
    {
        return "ServerFileSocket [" + super.toString() + "; bound=" + bound + "]";
    }
}
