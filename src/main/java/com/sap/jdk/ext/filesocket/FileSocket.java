package com.sap.jdk.ext.filesocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A FileSocket implements a client socket, this is needed to connect to the
 * FileSocket server on the other side.
 */
public class FileSocket extends AbstractFileSocket
{
    /**
     * Subclass of {@link InputStream} that uses the native 
     * {@link FileSocket#read0(byte[], int, int, int)} to read data from this
     * {@link FileSocket}.
     */
    private final class FileSocketInputStream extends InputStream
    {
        private boolean streamClosed = false;
        /**
         * Shared one-byte buffer; read() is synchronized so concurrent single-byte reads don't
         * overwrite it.
         */
        private byte[] buf = new byte[1];

        @Override
        public synchronized int read() throws IOException
        {
            // Any non-positive count from the native read is reported as end of stream.
            int numRead = read(buf, 0, 1);
            if (numRead <= 0)
                return -1;
            // Masking keeps the result in 0..255, so a 0xFF byte isn't mistaken for end of stream
            // (-1).
            return buf[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException
        {
            if (streamClosed)
                throw new IOException("InputStream is closed.");
            // off + len < 0 catches int overflow, e.g. off=1, len=Integer.MAX_VALUE wraps to a
            // negative sum.
            if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
                throw new IndexOutOfBoundsException();
            // A zero-length read returns 0 without a native call, as InputStream requires.
            if (len == 0)
                return 0;
            // Registering keeps close() from proceeding to destroy0 until this call ends. A
            // negative result means close() has already terminated the phaser.
            if (shutdownPhaser.register() < 0)
                throw new IOException("InputStream is shutting down.");
            try
            {
                // The timeout is read per call, so setReadTimeout affects the next read.
                return read0(b, off, len, FileSocket.this.readTimeout);
            }
            finally
            {
                // Deregisters in finally, so a failing call cannot leave close() waiting forever.
                shutdownPhaser.arriveAndDeregister();
            }
        }
        
        @Override
        public int available() throws IOException
        {
            if (streamClosed)
                throw new IOException("InputStream is closed.");
            if (shutdownPhaser.register() < 0)
                throw new IOException("InputStream is shutting down.");
            try
            {
                return available0();
            }
            finally
            {
                shutdownPhaser.arriveAndDeregister();
            }
        }

        @Override
        public void close() throws IOException
        {
            // Closing either stream closes the whole socket, and with it the other stream's use.
            if (streamClosed)
                return;
            streamClosed = true;
            FileSocket.this.close();
        }
    }

    /**
     * Subclass of {@link OutputStream} that uses the native 
     * {@link FileSocket#write0(byte[], int, int, int)} to write data to this
     * {@link FileSocket}.
     */
    private final class FileSocketOutputStream extends OutputStream
    {
        private boolean streamClosed = false;
        private byte[] buf = new byte[1];

        @Override
        public synchronized void write(int b) throws IOException
        {
            // Only the low 8 bits of b are written, as OutputStream.write(int) specifies.
            buf[0] = (byte) b;
            write(buf, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException
        {
            if (streamClosed)
                throw new FileSocketException("OutputStream is closed.");
            if (shutdownPhaser.register() < 0)
                throw new IOException("InputStream is shutting down.");
            try
            {
                // A negative result from the native write is treated as failure.
                if (write0(b, off, len, FileSocket.this.writeTimeout) < 0)
                    throw new FileSocketException("Unspecific error while writing");
            }
            finally
            {
                shutdownPhaser.arriveAndDeregister();
            }
        }

        @Override
        public void close() throws IOException
        {
            if (streamClosed)
                return;
            streamClosed = true;
            FileSocket.this.close();
        }
    }

    /**
     * Both timeouts start at 0 and are passed unchanged to the native calls.
     */
    private int writeTimeout = 0;
    private int readTimeout = 0;
    private boolean connected = false;
    /**
     * Each socket has exactly one stream of each kind; the getters return the same instances every
     * time.
     */
    private final FileSocketInputStream in = new FileSocketInputStream();
    private final FileSocketOutputStream out = new FileSocketOutputStream();

    /**
     * Creates a new FileSocket
     * @throws IOException thrown if an I/O error occurs when creating the socket
     */
    public FileSocket() throws IOException
    {
        super();
    }

    /**
     * Creates a new FileSocket and connects to addr
     * @param addr The destination address to connect to
     * @throws IOException if  error occurs connecting
     * @throws NullPointerException if addr is null
     */
    public FileSocket(FileSocketAddress addr) throws IOException
    {
        this();
        connect(addr);
    }

    /**
     * Creates a new FileSocket and connects to addr with timeout
     * @param addr The destination address to connect to
     * @param timeout The timeout value to be used for connecting
     * @throws IOException if  error occurs connecting
     * @throws NullPointerException if addr is null
     */
    public FileSocket(FileSocketAddress addr, int timeout) throws IOException
    {
        this();
        connect(addr, timeout);
    }

    private native void connect0(String socketIdentifier, int timeout) throws IOException;
    private native int read0(byte[] b, int off, int len, int timeout) throws IOException;
    private native int write0(byte[] b, int off, int len, int timeout) throws IOException;
    private native int available0();

    /**
     * Connects this FileSocket to the server socket defined 
     * by the parameter FileSocketAddress addr.
     * If the connection is is made, the FileSocket is then ready for use.
     * If a socket is created without an explicit connect to a certain address, a
     * connect using this function has to be done before you can send or receive
     * messages.
     * 
     * @param addr The destination address to connect to
     * @throws IOException if  error occurs connecting or the socket is closed or already connected
     * @throws NullPointerException if addr is null
     */
    public void connect(FileSocketAddress addr) throws IOException
    {
        // Delegates with timeout -1.
        connect(addr, -1);
    }

    /**
     * Connects this FileSocket to the server socket defined 
     * by the parameter FileSocketAddress addr.
     * If the connection with the given timeout is established, the FileSocket is 
     * then ready for use.
     * If a socket is created without an explicit connect to a certain address, a
     * connect using this function has to be done before you can send or receive
     * messages.
     * 
     * @param addr The destination address to connect to
     * @param timeout The timeout value to be used for connecting
     * @throws IOException if  error occurs connecting or the socket is closed or already connected
     * @throws NullPointerException if addr is null
     */
    public void connect(FileSocketAddress addr, int timeout) throws IOException
    {
        // All checks happen before connect0. address and connected are set only after connect0
        // returns, so a failed connect leaves the socket unconnected and connect can be tried
        // again.
        if (addr == null)
            throw new NullPointerException("FileSocketAddress is null");
        if (isClosed())
            throw new FileSocketException("FileSocket is already closed");
        if (isConnected())
            throw new FileSocketException("FileSocket is already connected");

        connect0(addr.getSocketIdentifier(), timeout);
        address = addr;
        connected = true;
    }

    /**
     * Returns the write timeout of this {@link FileSocket}, which is passed to the
     * native write of {@link FileSocket.FileSocketOutputStream#write(int)}.
     */
    public int getWriteTimeout()
    {
        return writeTimeout;
    }

    /**
     * Sets a new timeout for {@link FileSocket.FileSocketOutputStream#write(int)}
     * operations on this {@link FileSocket}.
     */
    public void setWriteTimeout(int timeout)
    {
        writeTimeout = timeout;
    }

    /**
     * Returns the read timeout of this {@link FileSocket}, which is passed to the
     * native read of {@link FileSocket.FileSocketInputStream#read(byte[])}.
     */
    public int getReadTimeout()
    {
        return readTimeout;
    }

    /**
     * Sets a new timeout for {@link FileSocket.FileSocketInputStream#read(byte[])}
     * operations on this {@link FileSocket}.
     */
    public void setReadTimeout(int timeout)
    {
        readTimeout = timeout;
    }

    /**
     * Returns an input stream for this socket.
     * 
     * @return InputStream for reading from this socket.
     * @throws IOException if the socket is closed or not connected.
     */
    public InputStream getInputStream() throws IOException
    {
        if (isClosed())
            throw new FileSocketException("FileSocket closed");
        if (!connected)
            throw new FileSocketException("FileSocket not connected");
        return in;
    }

    /**
     * Returns an output stream for this socket.
     * 
     * @return OutputStream for writing to this socket.
     * @throws IOException if the socket is closed or not connected.
     */
    public OutputStream getOutputStream() throws IOException
    {
        if (isClosed())
            throw new FileSocketException("FileSocket closed");
        if (!connected)
            throw new FileSocketException("FileSocket not connected");
        return out;
    }

    /**
     * Returns true if this FileSocket is connected.
     */
    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Closes this socket and frees any allocated memory.
     * If this socket is already closed, nothing is done.
     * Afterwards the socket is no longer connected.
     * 
     * @throws IOException
     */
    @Override
    public synchronized void close() throws IOException
    {
        // connected is cleared only after super.close() has waited for in-flight stream calls.
        if (isClosed())
            return;
        
        super.close();
        connected = false;
    }

    @Override
    public String toString()
    {
        return "FileSocket [" + super.toString() + "; connected=" + connected + "]";
    }
}
