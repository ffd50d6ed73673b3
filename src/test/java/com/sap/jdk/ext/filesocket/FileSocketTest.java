/*
 * Tests file sockets end to end. Each test binds a server to a unique name and accepts on a pool
 * thread through acceptLater while the test thread connects as client, giving a connected pair.
 * The tests cover message round trips, connect and bind failures, read and connect timeouts, and
 * blocked reads and accepts woken by close. They also cover removal and permissions of the socket
 * file. The class timeout runs each test on a separate thread, so a call that blocks forever fails
 * the test instead of hanging the build.
 */
package com.sap.jdk.ext.filesocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FileSocketTest
{
    /**
     * Shared by all tests and only ever incremented, so each name in one process is distinct.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /** A socket name of its own for each use, since /tmp is shared. */
    private static FileSocketAddress uniqueAddress()
    {
        // For example pid 4242 on the third call gives "filesockettest-4242-3"; the pid keeps
        // names apart between processes.
        return new FileSocketAddress("filesockettest-" + ProcessHandle.current().pid() + "-" + COUNTER.incrementAndGet());
    }

    private static Future<FileSocket> acceptLater(ServerFileSocket server)
    {
        // Accept blocks until a client connects, so it must run on another thread before the
        // client is created. The IOException is wrapped in a RuntimeException, which the future
        // wraps again in an ExecutionException.
        return CompletableFuture.supplyAsync(() ->
        {
            try
            {
                return server.accept();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    private static String receive(FileSocket socket, int length) throws IOException
    {
        byte[] b = new byte[length];
        // readFully waits for exactly length bytes, since one read may return fewer.
        new DataInputStream(socket.getInputStream()).readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void send(FileSocket socket, String message) throws IOException
    {
        socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void roundTrip() throws Exception
    {
        FileSocketAddress addr = uniqueAddress();
        try (ServerFileSocket server = new ServerFileSocket(addr))
        {
            Future<FileSocket> accepted = acceptLater(server);
            try (FileSocket client = new FileSocket(addr); FileSocket peer = accepted.get())
            {
                assertTrue(peer.isConnected());
                assertEquals(addr, peer.getAddress());
                for (int i = 0; i < 3; i++)
                {
                    String request = "request " + i;
                    send(client, request);
                    // Asserts that the bytes written are already readable on the peer once send
                    // returns; the messages are ASCII, so chars equal bytes, e.g. nine for
                    // "request 0".
                    assertEquals(request.length(), peer.getInputStream().available());
                    assertEquals(request, receive(peer, request.length()));
                    String reply = "reply " + i;
                    send(peer, reply);
                    assertEquals(reply, receive(client, reply.length()));
                }
            }
        }
    }

    @Test
    void connectAndBindErrors() throws Exception
    {
        assertThrows(FileSocketException.class, () -> new FileSocket(uniqueAddress()));
        // A path of 125 characters, "/tmp/" plus 120 x's, must be refused at bind.
        assertThrows(FileSocketException.class, () -> new ServerFileSocket(new FileSocketAddress("/tmp/" + new String(new char[120]).replace('\0', 'x'))));

        Path existing = Paths.get(uniqueAddress().getSocketIdentifier());
        Files.createFile(existing);
        try
        {
            // An ordinary file already at the socket path must make bind fail rather than be
            // replaced.
            assertThrows(FileSocketException.class, () -> new ServerFileSocket(new FileSocketAddress(existing.toString())));
        }
        finally
        {
            Files.delete(existing);
        }

        FileSocketAddress addr = uniqueAddress();
        try (ServerFileSocket server = new ServerFileSocket(addr))
        {
            // Binding a second, unbound server to a name in use must fail without deleting the
            // first server's socket file, as the next check shows.
            ServerFileSocket refused = new ServerFileSocket();
            assertThrows(FileSocketException.class, () -> refused.bind(addr));
            refused.close();
            assertTrue(Files.exists(Paths.get(addr.getSocketIdentifier())));
            // Counting this process's descriptors before and after shows that the failed
            // constructor releases its descriptor.
            int descriptors = new File("/proc/self/fd").list().length;
            assertThrows(FileSocketException.class, () -> new ServerFileSocket(addr));
            assertEquals(descriptors, new File("/proc/self/fd").list().length);

            Future<FileSocket> accepted = acceptLater(server);
            try (FileSocket client = new FileSocket(addr); FileSocket peer = accepted.get())
            {
                peer.close();
                // Writing to a connection whose peer has closed must raise FileSocketException.
                assertThrows(FileSocketException.class, () -> send(client, "to a closed peer"));
            }
        }
    }

    @Test
    void timeouts() throws Exception
    {
        FileSocketAddress addr = uniqueAddress();
        try (ServerFileSocket server = new ServerFileSocket(addr))
        {
            Future<FileSocket> accepted = acceptLater(server);
            try (FileSocket client = new FileSocket(addr); FileSocket peer = accepted.get())
            {
                // With nothing sent, the 200 ms timeout makes read throw. The next read then gets
                // "x", so a timeout leaves the socket usable.
                client.setReadTimeout(200);
                assertThrows(FileSocketTimeoutException.class, () -> client.getInputStream().read());
                send(peer, "x");
                assertEquals('x', client.getInputStream().read());
            }
        }

        addr = uniqueAddress();
        List<FileSocket> queued = new ArrayList<>();
        // With nothing accepting and a queue length of 0, only a few connections fit. The loop
        // stops at the first connect that times out after 200 ms, or after five tries.
        try (ServerFileSocket server = new ServerFileSocket(addr, 0, true))
        {
            // Nothing accepts, so the queue fills after a connection or two.
            FileSocketTimeoutException timedOut = null;
            for (int i = 0; i < 5 && timedOut == null; i++)
            {
                try
                {
                    queued.add(new FileSocket(addr, 200));
                }
                catch (FileSocketTimeoutException e)
                {
                    timedOut = e;
                }
            }
            assertTrue(timedOut != null, "no connect timed out");
        }
        finally
        {
            // Clients that did connect are closed in finally, even when the assertion fails.
            for (FileSocket s : queued)
                s.close();
        }
    }

    @Test
    void closeWakesBlockedCallsAndRemovesTheSocketFile() throws Exception
    {
        FileSocketAddress addr = uniqueAddress();
        ServerFileSocket server = new ServerFileSocket(addr);
        Future<FileSocket> accepted = acceptLater(server);
        FileSocket client = new FileSocket(addr);
        FileSocket peer = accepted.get();
        InputStream in = client.getInputStream();
        Future<Integer> read = CompletableFuture.supplyAsync(() ->
        {
            try
            {
                return in.read();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        });
        // The pause lets the read block first; closing the client must then end it with -1 rather
        // than an exception.
        Thread.sleep(200);
        client.close();
        assertEquals(-1, read.get());
        peer.close();

        Future<FileSocket> blockedAccept = acceptLater(server);
        Thread.sleep(200);
        server.close();
        // The IOException from accept sits two causes deep, wrapped in RuntimeException and then
        // ExecutionException, as acceptLater builds it.
        ExecutionException e = assertThrows(ExecutionException.class, blockedAccept::get);
        assertTrue(e.getCause().getCause() instanceof IOException);
        assertFalse(Files.exists(Paths.get(addr.getSocketIdentifier())));

        // Binding the same name again succeeds only because close removed the socket file.
        new ServerFileSocket(addr).close();
    }

    @Test
    void restrictAccessSetsTheSocketFilePermissions() throws Exception
    {
        FileSocketAddress addr = uniqueAddress();
        try (ServerFileSocket server = new ServerFileSocket(addr, 50, true))
        {
            // With the restrict flag true only the owner has access; with false everyone does.
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(addr.getSocketIdentifier()))));
        }
        try (ServerFileSocket server = new ServerFileSocket(addr, 50, false))
        {
            assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(addr.getSocketIdentifier()))));
        }
    }
}
