/*
 * Checks that the native library is found through the directory system property. With an empty
 * temporary directory, initializing the file socket class must fail with UnsatisfiedLinkError.
 * With target/classes/lib it must succeed, each time in a new loader so the class initializes
 * again.
 */
package com.sap.jdk.ext;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class WithJDKExtNativeLibTest
{
    private static final String DIRECTORY_PROPERTY = "com.sap.jdk.ext.natives.directory";

    /**
     * Initializes the file socket classes in a class loader of their own, since the JVM loads a
     * library file into one class loader only.
     */
    private static void initializeInFreshLoader(String libDirectory) throws Exception
    {
        System.setProperty(DIRECTORY_PROPERTY, libDirectory);
        // The null parent stops delegation to the application loader, which already holds these
        // classes and would not run their static initialization again.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null))
        {
            Class<?> cls = Class.forName("com.sap.jdk.ext.filesocket.ServerFileSocket", true, loader);
            assertTrue(cls.getClassLoader() == loader);
        }
        finally
        {
            // Cleared in finally so a failed load does not leave the property set for later tests.
            System.clearProperty(DIRECTORY_PROPERTY);
        }
    }

    @Test
    void loadsTheLibraryFromTheDirectoryProperty() throws Exception
    {
        File empty = Files.createTempDirectory("sapjdkext-empty").toFile();
        empty.deleteOnExit();
        // The directory holds no library file, so initialization fails.
        assertThrows(UnsatisfiedLinkError.class, () -> initializeInFreshLoader(empty.getPath()));

        initializeInFreshLoader("target/classes/lib");
    }
}
