package com.sap.jdk.ext.filesocket;

import com.sap.jdk.ext.WithJDKExtNativeLib;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Phaser;

/**
 * This class is used internally by the {@link FileSocket} and the {@link ServerFileSocket}.
 */
public abstract class AbstractFileSocket extends WithJDKExtNativeLib implements Closeable
{
    /**
     * Called automatically on class loading. Calls the native init0 function.
     */
    static
    {
        // Runs after the superclass initializer has loaded the library, so init0 is already
        // linked.
        init0();
    }
    
    /**
     * Handle for file socket, used by native methods. Either points to JNI memory
     * or is 0 if none was allocated. Shared by FileSocket and ServerFileSocket.
     */
    private long fileSocket_pd = 0;
    
    /** True if this socket was closed using {@link #close()}. */
    private volatile boolean closed = false;

    /**
     * {@link Phaser} for this socket to ensure that shutdown only starts as soon as no
     * thread is using the socket anymore.
     * 
     * For {@link ServerFileSocket} a register will be done in {@link ServerFileSocket#accept()},
     * and a deregister in its finally block, to allow shutdown as soon as
     * all pending accept() calls were processed.
     * 
     * For {@link FileSocket} a register will be done in {@link InputStream#read(byte[], int, int)} 
     * and {@link OutputStream#write(byte[], int, int)}, and a deregister 
     * in their finally blocks, to allow shutdown as soon as all pending {@link InputStream#read(byte[], int, int)} 
     * and {@link OutputStream#write(byte[], int, int)} calls were processed.
     */
    protected Phaser shutdownPhaser = new Phaser(1)
    {
        // Returning true terminates the phaser after its first advance. From then on register()
        // returns a negative value, which is how read, write, available and accept refuse work
        // after close.
        @Override
        protected boolean onAdvance(int phase, int parties)
        {
            return true;
        }
    };
    
    /** The FileSocketAddress on which this FileSocket is currently made
     *  available (bound or connected). If neither is the case address
     *  is null.
     */
    protected FileSocketAddress address = null;

    private static native void init0();
    private native void create0() throws IOException;
    private native void close0() throws IOException;
    private native void destroy0(String boundSocketIdentifier);

    /**
     * Constructor used internally by {@link FileSocket} and {@link ServerFileSocket}.
     * Allocates the needed memory using {@link #create0()}.
     * 
     * @throws IOException
     */
    protected AbstractFileSocket() throws IOException
    {
        create0();
    }

    /**
     * Returns true if this {@link FileSocket} or {@link ServerFileSocket}
     * is already closed.
     * @return True if this {@link FileSocket} or {@link ServerFileSocket}
     * is already closed.
     */
    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Closes this socket and frees any allocated memory.
     * If this socket is already closed, nothing is done.
     * 
     * See {@link FileSocket#close()} and {@link ServerFileSocket#close()} for 
     * additional details.
     * 
     * @throws IOException
     */
    @Override
    public synchronized void close() throws IOException
    {
        // Already closed returns at once, so close is idempotent.
        if (closed)
            return;

        // close0 is called only if a native handle was allocated.
        if (fileSocket_pd != 0)
            close0();

        // Marked closed before waiting, so callers checking isClosed() stop starting new
        // operations.
        closed = true;

        // The initial party arrives here and blocks until every in-flight registered call has
        // deregistered. Only after that is destroy0 called.
        shutdownPhaser.arriveAndAwaitAdvance();

        // The socket identifier is passed only for a bound-address server socket outside Windows;
        // in every other case null is passed.
        destroy0(!onWindows && (this instanceof ServerFileSocket) && address != null ? address.getSocketIdentifier() : null);
    }

    /**
     * Returns the address to which this socket was bound or connected.
     * If this socket is not yet bound or connected
     * null is returned.
     * 
     * @return The address to which this {@link FileSocket} or {@link ServerFileSocket} 
     * was bound or connected.
     */
    public FileSocketAddress getAddress()
    {
        return address;
    }

    @Override
    public String toString()
    {
        String handle = (fileSocket_pd != 0) ? Long.toString(fileSocket_pd) : "<none>";
        String identifier = (address != null) ? address.getSocketIdentifier() : "<none>";
        return "handle=" + handle + "; identifier=" + identifier;
    }
}
