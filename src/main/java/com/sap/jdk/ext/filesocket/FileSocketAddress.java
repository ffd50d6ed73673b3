package com.sap.jdk.ext.filesocket;

import com.sap.jdk.ext.WithJDKExtNativeLib;

import java.io.File;

/**
 * The address of a FileSocket.
 */
public class FileSocketAddress
{
    /** Base location under which we assume the FileSocket to be located. */
    public static final String FSA_BASE_LOCATION = (WithJDKExtNativeLib.onWindows) ? "\\\\.\\pipe" : "/tmp";

    /** The FileSocket identifier is the full path to the actual file on Unix and to a pipe name on Windows. */
    private final String socketIdentifier;

    /**
     * Corresponding constructor of the underlining socket identifier.
     * If socketIdentifierOrName contains a file separator, no FSA_BASE_LOCATION will be prepended and socketIdentifier directly set.
     * Otherwise FSA_BASE_LOCATION will be prepended to the given name in order to get the socket identifier.
     * If socketIdentifierOrName is null a {@link NullPointerException}, if it is an empty String an {@link IllegalArgumentException} will be thrown.
     * @param socketIdentifierOrName The name of the FileSocket, socket identifier as absolute path or a relative name.
     * In case of a relative name Unix will prepend the default socket path /tmp, Windows will prepend the default pipes path \\.\pipe\
     */
    public FileSocketAddress(String socketIdentifierOrName)
    {
        if (socketIdentifierOrName == null)
            throw new NullPointerException("FileSocketAddress must have an identifier");
        if (socketIdentifierOrName.length() == 0)
            throw new IllegalArgumentException("FileSocketAddress must have a length > 0");
        // A value containing the separator is used as given, even a relative one like "a/b" on
        // Unix. Otherwise the base is prepended, e.g. "mysock" becomes "/tmp/mysock" on Unix and
        // "\\.\pipe\mysock" on Windows.
        socketIdentifier = socketIdentifierOrName.contains(File.separator) ? socketIdentifierOrName : FSA_BASE_LOCATION + File.separator + socketIdentifierOrName;
    }

    /**
     * Get the identifier of this {@link FileSocket}, on Unix the path to the socket 
     * file, on Windows the name of the pipes.
     * 
     * @return The identifier of this {@link FileSocket}.
     */
    public String getSocketIdentifier()
    {
        return socketIdentifier;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "[identifier=" + socketIdentifier + "]";
    }
}
