package com.sap.jdk.ext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Force the loading of the native library sapjdkext only once.
 * This is also done for all subclasses, but only once for a certain class loader.
 *
 * The library can be loaded directly from the jar, which is the default. Additional system properties are used to determine the directory from which to load the libraries.
 */
public class WithJDKExtNativeLib {

    /** The platform-independent part of the sapjdkext library name.*/
    public static final String LIB_BASE_NAME = "sapjdkext";

    /**
     * <code>true</code> if client is running on Windows.
     */
    public static final boolean onWindows =
        AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
            System.getProperty("os.name").startsWith("Windows")
    );

    /** If the system property "com.sap.jdk.ext.natives.traceLoading" is set to "true", then this will be set to true. */
    private static final boolean doTrace = 
        AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
        Boolean.getBoolean("com.sap.jdk.ext.natives.traceLoading"));

    /**
     * Runs once for each class loader that defines this class, and before the static block of any
     * subclass, so native methods are linked before they are used. Any failure becomes an
     * ExceptionInInitializerError, which leaves the class unusable in that loader.
     */
    static 
    {
        try 
        {
            // Runs privileged so that reading properties, creating temp files and loading the
            // library also work when less privileged code triggers class initialization.
            AccessController.doPrivileged(
                new PrivilegedExceptionAction<Void>() 
                {
                    public Void run() throws IOException
                    {
                        loadWithAppropriateMechanism();
                        return null;
                    }
                }
            );
        } catch(PrivilegedActionException pae) {
            // The cause is traced before rethrowing, because the initializer error alone may
            // surface later only as NoClassDefFoundError.
            trace(pae);
            throw new ExceptionInInitializerError(pae);
        }
    }

    /** Simple trace method that only prints if {@link #doTrace} is true. */
    private static void trace(String msg)
    {
        if (doTrace)
            System.err.println(msg);
    }

    /** Simple trace method that only prints the given Throwable if {@link #doTrace} is true. */
    private static void trace(Throwable t)
    {
        if (doTrace)
            t.printStackTrace(System.err);
    }

    /**
     * A non-empty "libraryname" property wins outright. Otherwise the name is prefix + base +
     * suffix, e.g. "libsapjdkext.so" on Linux, "sapjdkext.dll" on Windows and "libsapjdkext.dylib"
     * on Mac x86_64.
     */
    private static String getLibraryName()
    {
        String libraryName = System.getProperty("com.sap.jdk.ext.natives.libraryname");
        if (libraryName != null && !libraryName.isEmpty())
        {
            // The full name of the native library was given, use that and don't care about anything else.
            trace("Native library name given by property: " + libraryName);
            return libraryName;
        }
        final String prefix;
        String suffix = ".so";
    
        // Both values are lowercased so the matches below ignore case.
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        if (os.indexOf("windows") != -1)
        {
            prefix = "";
            suffix = ".dll";
        }
        else
            prefix = "lib";
    
        // Only HP-UX on PA-RISC uses ".sl"; HP-UX on other architectures keeps ".so".
        if (os.indexOf("hp-ux") != -1 && arch.indexOf("pa_risc") != -1)
        {
            suffix = ".sl";
        }
        // Only the x86 architectures listed get ".dylib"; any other Mac architecture keeps the
        // default suffix.
        if (os.indexOf("mac os") != -1)
        {
            if ("amd64".equals(arch) || "x86_64".equals(arch))
                suffix = ".dylib";
            else if ("x86".equals(arch) || "i386".equals(arch))
                suffix = ".dylib";
        }
        return prefix + LIB_BASE_NAME + suffix;
    }

    /**
     * Returns the name of the directory in the platform root that contains the native library
     * for the current platform.
     *
     * @return name of library directory
     * @throws IOException
     *             if the current os is not supported
     */
    private static String getPlatformDirName() throws IOException
    {
        // Maps os/arch to a directory name, e.g. linux + amd64 gives "linuxx86_64". Unknown
        // combinations throw IOException, so loading fails with a message rather than picking
        // another platform's library.
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        String platform = null;
        if (os.indexOf("windows") != -1)
        {
            if ("i386".equals(arch) || "x86".equals(arch))
                platform = "ntintel";
            else if ("amd64".equals(arch) || "x86_64".equals(arch))
                platform = "ntamd64";
            else if ("ia64".equals(arch))
                platform = "ntia64";
            else
                throw new IOException("Unknown architecture '" + arch + "' on Windows");
        }
        else if (os.indexOf("linux") != -1 || os.indexOf("powerpc") != -1)
        {
            if ("i386".equals(arch) || "x86".equals(arch))
                platform = "linuxintel";
            else if ("amd64".equals(arch) || "x86_64".equals(arch))
                platform = "linuxx86_64";
            else if ("ia64".equals(arch))
                platform = "linuxia64";
            else if ("ppc64".equals(arch) || "powerpc".equals(arch))
                platform = "linuxppc64";
            else if ("ppc64le".equals(arch))
                platform = "linuxppc64le";
            else if ("zarch_64".equals(arch) || "s390x".equals(arch))
                platform = "linuxs390x";
            else
                throw new IOException("Unknown architecture '" + arch + "' on Linux");
        }
        else if (os.indexOf("sunos") != -1)
        {
            if ("sparcv9".equals(arch) || "sparc".equals(arch))
                platform = "sun_64";
            else if ("amd64".equals(arch) || "x86_64".equals(arch))
                platform = "sunx86_64";
            else
                throw new IOException("Unknown architecture '" + arch + "' on Solaris");
        }
        else if (os.indexOf("hp-ux") != -1)
        {
            // HP-UX matches the architecture by substring, not by equality as the other branches
            // do.
            if (arch.indexOf("ia64") != -1)
                platform = "hpia64";
            else if (arch.indexOf("pa_risc") != -1)
                platform = "hp_64";
            else
                throw new IOException("Unknown architecture '" + arch + "' on HP-UX");
        }
        else if (os.indexOf("aix") != -1)
        {
            if ("ppc64".equals(arch))
                platform = "rs6000_64";
            else
                throw new IOException("Unknown architecture '" + arch + "' on AIX");
        }
        else if (os.indexOf("os400") != -1 || os.indexOf("os/400") != -1)
        {
            if ("ppc64".equals(arch) || "powerpc".equals(arch))
                platform = "as400_pase_64";
            else
                throw new IOException("Unknown architecture '" + arch + "' on OS/400");
        }
        else if (os.indexOf("mac os") != -1)
        {
            if ("amd64".equals(arch) || "x86_64".equals(arch))
                platform = "bsdx86_64";
            else if ("x86".equals(arch) || "i386".equals(arch))
                platform = "bsdintel";
            else
                throw new IOException("Unknown architecture '" + arch + "' on Mac OS X");
        }
        else
        {
            throw new IOException("Unknown os '" + os + "'.");
        }
        return platform;
    }

    /**
     * Loads the library depending on the Class Loader.
     * 
     * @throws IOException If the  library cannot be loaded or the required propoerties are not valid.
     */
    private static void loadWithAppropriateMechanism()
    throws IOException
    {
        // Precedence is platformRoot, then directory, then the class loader check. An empty
        // property value counts as unset.
        String platformRootDirectory = System.getProperty("com.sap.jdk.ext.natives.platformRoot");
        if (platformRootDirectory != null && !platformRootDirectory.isEmpty())
        {
            loadFromPlatformRoot(platformRootDirectory);
            return;
        }
        String libDirectory = System.getProperty("com.sap.jdk.ext.natives.directory");
        if (libDirectory != null && !libDirectory.isEmpty())
        {
            loadFromDirectory(libDirectory);
            return;
        }
    
        // A null loader means the bootstrap loader, so the library must be found on
        // java.library.path.
        ClassLoader cl = WithJDKExtNativeLib.class.getClassLoader();
        if (cl == null)
        {
            trace("Class Loader is system class loader (" + cl + "), loading via System.loadLibrary(\"" + LIB_BASE_NAME + "\").");
            System.loadLibrary(LIB_BASE_NAME);
        }
        else
        {
            String clname = cl.toString();
            // This loader is recognised only by the text of its toString().
            if (clname.contains("com.sap.jvm.inspector") && clname.contains("EquinoxClassLoader"))
            {
                trace("Class Loader is Eclipse class loader (" + clname + "), loading via System.loadLibrary(\"" + LIB_BASE_NAME + "\").");
                System.loadLibrary(LIB_BASE_NAME);
            }
            else
            {
                trace("Class Loader is " + cl + ", using jar extraction mechanism.");
                loadFromJar();
            }
        }
    }

    private static void loadFromPlatformRoot(String platformRoot)
    throws IOException
    {
        trace("Loading library " + LIB_BASE_NAME + " from platform root directory " + platformRoot + ".");
        String platform = getPlatformDirName();
        // e.g. platformRoot "/opt/natives" on Linux amd64 gives
        // "/opt/natives/linuxx86_64/libsapjdkext.so".
        loadFromDirectory(platformRoot + File.separator + platform);
    }

    private static void loadFromDirectory(String libDirectory)
    throws IOException
    {
        trace("Loading library " + LIB_BASE_NAME + " from directory " + libDirectory + ".");
        String libraryName = getLibraryName();
        // System.load needs an absolute path. A relative directory is resolved against the working
        // directory.
        String libpath = new File(libDirectory + File.separator + libraryName).getAbsolutePath();
        trace("Loading " + libpath + "...");
        System.load(libpath);
    }

    /**
     * Loads the library from the resources in this jar. The property "com.sap.jdk.ext.natives.tempDir"
     * can be set to the directory where the library should be extracted.
     * If this was not set a new directory is created in tmpdir.
     *
     * @throws IOException If the  library cannot be loaded or the required propoerties are not valid.
     */
    private static void loadFromJar()
    throws IOException
    {
        trace("Loading library " + LIB_BASE_NAME + " from current jar.");
        File targetDir = null;
        // Without this property a fresh directory is created under java.io.tmpdir, and mkdir fails
        // if that name already exists. An explicit directory is not created here and must already
        // exist.
        String explicitDir = System.getProperty("com.sap.jdk.ext.natives.tempDir");
        if (explicitDir == null)
        {
            targetDir = new File(System.getProperty("java.io.tmpdir"), LIB_BASE_NAME + System.nanoTime());
            if (!targetDir.mkdir())
                throw new IOException("Failed to create temp directory " + targetDir.getName());
            // deleteOnExit runs in reverse order of registration, so the library file registered
            // later is removed before this directory.
            targetDir.deleteOnExit();
        }
        else
        {
            targetDir = new File(explicitDir);
        }
        String libraryName = getLibraryName();
        File tempLib = new File(targetDir, libraryName);
        String resourceName = "/lib/" + libraryName;
        try
        {
            // A missing resource gives a null stream. Files.copy then throws NullPointerException,
            // which the catch below turns into an IOException naming the resource.
            try (InputStream is = WithJDKExtNativeLib.class.getResourceAsStream(resourceName))
            {
                // REPLACE_EXISTING lets an explicit directory hold a copy from an earlier run.
                Files.copy(is, tempLib.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Throwable t)
        {
            // Removes a partially written copy.
            tempLib.delete();
            trace(t);
            // IOExceptions pass through unchanged; anything else is wrapped with the original as
            // cause.
            if (t instanceof IOException)
                throw (IOException)t;
            IOException e = new IOException("Could not load resource " + resourceName + ".");
            e.initCause(t);
            throw e;
        }
        try
        {
            System.load(tempLib.getAbsolutePath());
        }
        finally
        {
            // Once loaded, the file is deleted right away. Where the OS refuses to delete a loaded
            // library, deletion is deferred to JVM exit.
            if (!tempLib.delete())
                tempLib.deleteOnExit();
        }
    }
}
