/*
 * Reports whether the application appears pinned to the Windows taskbar or the macOS Dock, picking
 * a check by operating system and returning false on any other system. The macOS check runs a
 * shell command that prints the Dock's persistent apps and scans the output. The Windows check
 * looks for a fixed shortcut file in the current user's pinned-taskbar folder. Both checks print
 * diagnostics and swallow errors, so a failure reads as not pinned.
 */
package com.valleRen.Taskbar;

import com.valleRen.os_level_utils.OS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class TaskbarChecker {
	public static void main(String[] args) {
        // Entry point for a manual check that only prints the result.
        boolean isPinned = isAppPinnedToTaskbar();
        System.out.println("Is application pinned to taskbar? " + isPinned);
    }

    public static boolean isAppPinnedToTaskbar() {
    	
    	if (OS.isWindows()) {
    		return isAppPinnedToTaskbarinWindows();
    	} else if( OS.isMac())
    		return isAppPinnedToTaskbarinmac();
    	
    	return false;
    }

	private static boolean isAppPinnedToTaskbarinmac() {
		String[] command = { "/bin/bash", "-c", "defaults read com.apple.dock persistent-apps" };
        
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // A line holding both file-label and java counts as a match, so any Dock entry
                // whose label contains java qualifies. On a match the method returns at once,
                // without waiting for the process.
                if (line.contains("file-label") && line.contains("java")) {
                    return true;
                }
            }
            
            // Reached only when no output line matched; the exit code is printed, and the method
            // then returns false.
            int exitCode = process.waitFor();
            System.out.println("\nExited with error code : " + exitCode);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
		return false;
	}

	private static boolean isAppPinnedToTaskbarinWindows() {
		try {
           
			// The folder path is built from the user.name property under C:/Users, so it assumes
			// the default profile location.
			String directoryPath ="C:/Users/" +System.getProperty("user.name")+ "/AppData/Roaming/Microsoft/Internet Explorer/Quick Launch/User Pinned/TaskBar";
			File directory = new File(directoryPath);
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    System.out.println("Applications in " + directoryPath + ":");
                    for (File file : files) {
                        // The file name must match exactly, including case.
                        if (file.getName().equals("ValleRen.lnk")) {
                            return true;
                        }
                    }
                }
            } else {
                System.out.println("Invalid directory path or directory does not exist.");
            }
            
           
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
		return false;
	}
}
