package com.sap.jdk.ext.process;

import com.sap.jdk.ext.WithJDKExtNativeLib;

import java.io.IOException;

/**
 * Helper class to allow killing a process group of a process group leader.
 */
public final class ProcessGroupHelper extends WithJDKExtNativeLib {

    // *** Native method ***

    private static native int killProcessGroup0(long groupLeader, boolean force);


    /**
     * Kill the process group identified by the process group leader OS process id.
     *
     * <p> The caller is responsible to ensure the OS process with the specified pid
     * is the OS process group leader.
     *
     * @param groupLeader OS process id of process group leader
     * @param force true if the process group should be forcibly terminated
     * @exception UnsupportedOperationException If not supported on Windows platforms
     * @exception IOException If process group could not be killed
     */
    public static final void killProcessGroupForLeader(long groupLeader, boolean force)
        throws IOException, UnsupportedOperationException {

        // The Windows check comes first, so the native call is never reached there and Windows
        // callers get an unsupported-operation error rather than an error code.
        if(onWindows)
            throw new UnsupportedOperationException("Unsupported.");

        // Do kill process group.
        int rc = killProcessGroup0(groupLeader, force);
        // Any nonzero return code counts as failure and is put in the exception message. A zero
        // return is the only success, and the method then returns normally.
        if(rc != 0)
            throw new IOException("Failed to kill process group (" + rc + ")");
    }

}
