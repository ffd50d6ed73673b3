/*
 * Starts two shells that each lead their own process group. It kills one group with the flag true
 * and the other with false, and checks by exit value which signal each got. Killing the group of a
 * leader that has already been waited for must throw IOException.
 */
package com.sap.jdk.ext.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessGroupHelperTest
{
    /** Starts a shell that leads its own process group and returns once it does. */
    private static Process startGroupLeader() throws IOException
    {
        Process p = new ProcessBuilder("setsid", "sh", "-c", "echo ready; exec sleep 60").start();
        // Waiting for "ready" ensures setsid has run; exec then turns the shell into sleep with
        // the same pid, so the pid still leads the group.
        assertEquals("ready", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
        return p;
    }

    @Test
    void killsTheGroupWithTheChosenSignalAndRefusesAPidThatLeadsNone() throws Exception
    {
        Process killed = startGroupLeader();
        Process terminated = startGroupLeader();
        ProcessGroupHelper.killProcessGroupForLeader(killed.pid(), true);
        ProcessGroupHelper.killProcessGroupForLeader(terminated.pid(), false);
        // Bounded waits make a kill that failed show up as a false result rather than a hang.
        assertTrue(killed.waitFor(10, TimeUnit.SECONDS));
        assertTrue(terminated.waitFor(10, TimeUnit.SECONDS));
        // A process ended by signal N exits with 128 + N: SIGKILL is 9, SIGTERM 15.
        assertEquals(137, killed.exitValue());
        assertEquals(143, terminated.exitValue());

        // The leader has ended and been waited for, so its pid leads no group and the helper
        // reports an IOException.
        assertThrows(IOException.class, () -> ProcessGroupHelper.killProcessGroupForLeader(killed.pid(), true));
    }
}
