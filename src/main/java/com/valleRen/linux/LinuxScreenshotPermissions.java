package com.valleRen.linux;

import java.io.IOException;

public class LinuxScreenshotPermissions {

    /**
     * Checks if screenshot permissions are allowed on Linux.
     * For Wayland, it checks if GNOME screenshot tool is available.
     * For X11, it checks if ImageMagick is installed.
     *
     * @return true if permissions are allowed; false otherwise
     */
    public static boolean isScreenshotAccessAllowed() {
        String sessionType = System.getenv("XDG_SESSION_TYPE");

        // An unset XDG_SESSION_TYPE gives null, which this comparison treats as not Wayland, so
        // the X11 check runs.
        if ("wayland".equalsIgnoreCase(sessionType)) {
            return isCommandAvailable("gnome-screenshot");
        } else {
            return isCommandAvailable("import");
        }
    }

    /**
     * Returns instructions for enabling screenshot support.
     *
     * @return a human-readable message with installation steps
     */
    public static String getMissingDependencyInstructions() {
        String sessionType = System.getenv("XDG_SESSION_TYPE");

        if ("wayland".equalsIgnoreCase(sessionType)) {
            if (!isCommandAvailable("gnome-screenshot")) {
                return "Missing dependency: gnome-screenshot\n"
                     + "Install it using:\n"
                     + "  sudo apt install gnome-screenshot";
            }
        } else {
            if (!isCommandAvailable("import")) {
                return "Missing dependency: import (ImageMagick)\n"
                     + "Install it using:\n"
                     + "  sudo apt install imagemagick";
            }
        }

        // Only the tool for the current session type is checked, so this can be returned while the
        // other session's tool is absent.
        return "All screenshot dependencies are installed.";
    }

    // Utility method to check if a command-line tool exists
    private static boolean isCommandAvailable(String command) {
        try {
            Process process = new ProcessBuilder("which", command).start();
            // Only exit status 0 from which counts as found; a failure to start which or an
            // interrupted wait also reports the tool as missing.
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
