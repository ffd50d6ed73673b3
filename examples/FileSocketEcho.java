/*
 * Runs a file socket echo between two threads, then kills a process group. The main thread binds a
 * server at the name given as the first argument and starts a thread that accepts one connection
 * and writes back every byte it reads. The main thread then connects as a client, sends each
 * remaining argument and prints what returns. After that it starts a shell that leads its own
 * process group, waits until the shell is ready, kills the group with the flag set to true, and
 * prints the pid and exit value.
 */
import com.sap.jdk.ext.filesocket.FileSocket;
import com.sap.jdk.ext.filesocket.FileSocketAddress;
import com.sap.jdk.ext.filesocket.ServerFileSocket;
import com.sap.jdk.ext.process.ProcessGroupHelper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Echoes words through a file socket, then kills a process group.
 *
 * Usage: java -cp target/sapjdkext-1.0-SNAPSHOT.jar examples/FileSocketEcho.java NAME WORD...
 */
public class FileSocketEcho
{
    public static void main(String[] args) throws Exception
    {
        FileSocketAddress addr = new FileSocketAddress(args[0]);
        try (ServerFileSocket server = new ServerFileSocket(addr))
        {
            Thread echo = new Thread(() ->
            {
                // Blocks until the main thread's client connects; the peer closes when the loop
                // ends.
                try (FileSocket peer = server.accept())
                {
                    InputStream in = peer.getInputStream();
                    OutputStream out = peer.getOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    // read returns -1 once the client has closed its socket.
                    while ((n = in.read(buf, 0, buf.length)) > 0)
                        out.write(buf, 0, n);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            });
            echo.start();
            try (FileSocket client = new FileSocket(addr))
            {
                DataInputStream in = new DataInputStream(client.getInputStream());
                for (int i = 1; i < args.length; i++)
                {
                    byte[] word = args[i].getBytes(StandardCharsets.UTF_8);
                    client.getOutputStream().write(word);
                    // Reusing the sent array makes readFully wait for exactly as many bytes as
                    // were written, e.g. two for "hi", and the echoed bytes overwrite it.
                    in.readFully(word);
                    System.out.println("echoed: " + new String(word, StandardCharsets.UTF_8));
                }
            }
            // Joining only after the client is closed is needed, because the echo loop ends only
            // at end of stream; joining inside the client block would wait forever.
            echo.join();
        }

        // setsid makes the shell the leader of a new process group; "ready" shows it is.
        Process child = new ProcessBuilder("setsid", "sh", "-c", "echo ready; exec sleep 60").start();
        // Reading one line waits until the shell has printed "ready", so the group exists before
        // it is killed.
        new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
        ProcessGroupHelper.killProcessGroupForLeader(child.pid(), true);
        System.out.println("killed process group " + child.pid() + ", exit value " + child.waitFor());
    }
}
