package com.valleRen.nativeLibs;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * JNA interface for macOS permission handling.
 * This interface provides methods to check and request Accessibility and Screen Recording permissions on macOS.
 */
public interface MacPermissionLib extends Library {

    /**
     * Self-initializing singleton instance.
     */
    MacPermissionLib INSTANCE = loadNativeLibrary();

    /**
     * Checks if accessibility permissions are granted.
     * @return true if accessibility permissions are granted
     */
    boolean isAccessibilityEnabled();

    /**
     * Requests accessibility permissions.
     */
    void requestAccessibilityAccess();

    /**
     * Checks if screen recording permissions are granted.
     * @return true if screen recording permissions are granted
     */
    boolean isScreenRecordingEnabled();

    /**
     * Requests screen recording permissions.
     */
    void requestScreenRecordingAccess();

    /**
     * Load the native library with automatic architecture detection.
     * Extracts the appropriate .dylib from resources for both x86_64 and ARM64 Macs.
     */
    static MacPermissionLib loadNativeLibrary() {
        // Every path either returns a loaded library or throws RuntimeException. Because INSTANCE
        // is initialized from this method, a throw here surfaces as an initialization error on
        // first use of the interface.
        try {
            // Detect architecture
            String osArch = System.getProperty("os.arch").toLowerCase();
            // Both spellings are checked because JVMs report Apple Silicon as either "aarch64" or
            // "arm64". ARM is tested first, so it wins if both flags match.
            boolean isArm64 = osArch.contains("aarch64") || osArch.contains("arm64");
            boolean isX86_64 = osArch.contains("x86_64") || osArch.contains("amd64");

            System.out.println("Detected OS Architecture: " + osArch);
            System.out.println("Is ARM64: " + isArm64 + ", Is x86_64: " + isX86_64);

            String libraryResourcePath;
            String libraryFileName;

            if (isArm64) {
                // Apple Silicon
                libraryResourcePath = "/libmacpermissions_arm64.dylib";
                libraryFileName = "libmacpermissions_arm64.dylib";
            } else if (isX86_64) {
                // Intel Mac
                libraryResourcePath = "/libmacpermissions_x86_64.dylib";
                libraryFileName = "libmacpermissions_x86_64.dylib";
            } else {
                System.err.println("Unknown architecture: " + osArch + ", attempting to load default library");
                // Unknown architecture skips extraction. JNA then searches its library path for
                // "macpermissions", which is libmacpermissions.dylib on macOS.
                return Native.load("macpermissions", MacPermissionLib.class);
            }

            // Library is loaded from a temporary location
            // Load from resources
            InputStream is = MacPermissionLib.class.getResourceAsStream(libraryResourcePath);
            // The resource is missing from the classpath, so the same name-based lookup is used as
            // for an unknown architecture.
            if (is == null) {
                // Fallback: try default library
                System.err.println("Architecture-specific library not found: " + libraryResourcePath);
                System.err.println("Falling back to default library loading");
                return Native.load("macpermissions", MacPermissionLib.class);
            }

            // Extract into a newly created private directory
            File tempLibrary;
            try {
                // A fresh directory per run means REPLACE_EXISTING can only overwrite within this
                // run's copy. The directory is registered for deletion before the file. Since
                // deleteOnExit runs in reverse registration order, the file is removed first and
                // the directory is then empty.
                File tempDir = Files.createTempDirectory("valleren_native").toFile();
                tempDir.deleteOnExit();
                tempLibrary = new File(tempDir, libraryFileName);
                Files.copy(is, tempLibrary.toPath(), StandardCopyOption.REPLACE_EXISTING);
                tempLibrary.setExecutable(true);
                tempLibrary.deleteOnExit();
                System.out.println("Extracted native library to: " + tempLibrary.getAbsolutePath());
            } finally {
                // The stream is closed even if extraction throws. The IOException then reaches the
                // outer catch.
                is.close();
            }

            // Load the extracted library
            return Native.load(tempLibrary.getAbsolutePath(), MacPermissionLib.class);

        } catch (IOException e) {
            System.err.println("Failed to extract native library: " + e.getMessage());
            e.printStackTrace();
            // Last resort fallback
            try {
                // Only the extraction path retries by name. Just a link failure from this retry
                // becomes a RuntimeException.
                return Native.load("macpermissions", MacPermissionLib.class);
            } catch (UnsatisfiedLinkError linkError) {
                System.err.println("Failed to load native library: " + linkError.getMessage());
                throw new RuntimeException("Could not load MacPermissionLib native library for any architecture", linkError);
            }
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Failed to load native library: " + e.getMessage());
            throw new RuntimeException("Could not load MacPermissionLib native library", e);
        }
    }
}
