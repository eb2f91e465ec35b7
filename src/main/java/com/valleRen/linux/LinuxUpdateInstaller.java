/*
 * Installs a downloaded Linux update package after the user agrees. confirmInstall shows one
 * prompt at a time; accepting it opens a progress popup and starts a daemon thread that copies the
 * package into a new temporary directory, checks its SHA-512 against the expected checksum, stops
 * the tracking helper and runs apt-get through pkexec. Success hides the progress popup and
 * relaunches the app through a shell that waits for this process to exit. Failure clears the
 * installing flag, restores the update dialog controls, asks the helper to resume if it had been
 * stopped, and offers a retry together with a manual install command. The worker reaches popups
 * and controls only through Platform.runLater.
 */
package com.valleRen.linux;

import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.tracker.PythonWebAndAppTracking;
import com.valleRen.tracker.WebAppTracking;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.apache.log4j.Logger;

public final class LinuxUpdateInstaller {
    private static final Logger LGR = Logger.getLogger(LinuxUpdateInstaller.class);
    /**
     * Set when the user presses Install and cleared by finishFailure or after a successful
     * install; while it is set, new confirmations are skipped and further Install clicks are
     * ignored.
     */
    private static final AtomicBoolean INSTALLING = new AtomicBoolean();
    /**
     * True while a confirmation prompt is open; cleared when it closes, when install is postponed
     * and when Install is pressed.
     */
    private static final AtomicBoolean CONFIRMATION_VISIBLE = new AtomicBoolean();
    /**
     * restartApplication relaunches this file only if it is executable; otherwise the user is
     * asked to reopen the app by hand.
     */
    private static final File LAUNCHER = new File("/opt/valleren/bin/ValleRen");

    private LinuxUpdateInstaller() {
    }

    /**
     * Wrapped in Platform.runLater so any thread can call it; the message is passed through
     * Localization as a key.
     */
    public static void showVerificationError(String message) {
        Platform.runLater(() -> {
            restoreDownloadControls();
            new ValleRenPop(
                    ValleRenPop.Types.INFO_WITH_OK,
                    Localization.getValue("Update installation failed"),
                    Localization.getValue(message),
                    null
            );
        });
    }

    public static void confirmInstall(File packageFile, String checksum) {
        if (INSTALLING.get()) {
            LGR.info("Linux installation is already in progress; skipping another confirmation.");
            return;
        }

        // compareAndSet claims the prompt atomically, so two callers racing here still open only
        // one prompt.
        if (!CONFIRMATION_VISIBLE.compareAndSet(false, true)) {
            LGR.info("Linux update confirmation is already open.");
            return;
        }

        LGR.info("Showing Linux update installation confirmation.");
        ValleRenPop.conformationPopUp(
                Localization.getValue("Update ready"),
                Localization.getValue("Administrator permission is required to install this update."),
                null,
                () -> {
                    CONFIRMATION_VISIBLE.set(false);
                    restoreDownloadControls();
                    // The installation pane is reopened only if the downloaded file still exists,
                    // so the user can install it later.
                    if (AppControllers.MainScreenController != null && packageFile.isFile()) {
                        AppControllers.MainScreenController.showInstallitionPaneForUpdatRealse(packageFile.getAbsolutePath());
                    }
                    LGR.info("Linux update installation postponed by user.");
                }
        ).thenAccept(pop -> {
            if (pop == null) {
                return;
            }
            pop.setOnClosed(() -> CONFIRMATION_VISIBLE.set(false));
            pop.btnYes.setText(Localization.getValue("Install Update"));
            pop.btnYes.setOnAction(event -> {
                // Guards against double clicks: only the first click that flips the flag starts an
                // installation.
                if (!INSTALLING.compareAndSet(false, true)) {
                    return;
                }
                CONFIRMATION_VISIBLE.set(false);
                pop.hide();
                showProgressAndInstall(packageFile, checksum);
            });
        });
    }

    private static void showProgressAndInstall(File packageFile, String checksum) {
        ValleRenPop.conformationPopUpWithSingleButton(
                "Installing update",
                "Please authorize the installation and wait until it finishes.",
                null,
                "Installing..."
        ).thenAccept(progress -> {
            // The popup's only button is disabled while the worker runs; the worker is a daemon so
            // it never keeps the JVM alive.
            progress.btnYes.setDisable(true);
            Thread worker = new Thread(
                    () -> install(packageFile, checksum, progress),
                    "Linux-Update-Installer"
            );
            worker.setDaemon(true);
            worker.start();
        });
    }

    private static void install(File packageFile, String checksum, ValleRenPop progress) {
        boolean helperStopped = false;
        boolean wasHelperRunning = false;
        boolean installed = false;
        File verifiedCopy = packageFile;
        try {
            // Verify and install a private copy so the installed file is the one checked
            verifiedCopy = packageFile.isFile() ? copyToPrivateDirectory(packageFile) : packageFile;
            if (!isVerifiedPackage(verifiedCopy, checksum)) {
                finishFailure(
                        progress,
                        packageFile,
                        "The update file changed. Download and verify it again.",
                        false
                );
                return;
            }

            wasHelperRunning = PythonWebAndAppTracking.getInstance().isWebAndAppTrackingRunning();
            // Set before the stop call, so the finally block still resumes the helper if stopping
            // it throws.
            helperStopped = true;
            WebAppTracking.stopHelperForUpdate();

            // Installs the verified copy, not the original path, so the file installed is the one
            // that was hashed.
            int exitCode = runInstaller("pkexec", verifiedCopy);
            if (exitCode != 0) {
                LGR.error("Linux update installer exited with code " + exitCode);
                // Exit code 126 means the authorization dialog was dismissed
                String message = exitCode == 126
                        ? "Authorization was cancelled. You can try again."
                        : "The update could not be installed. You can retry or install it manually.";
                finishFailure(progress, packageFile, message, true);
                return;
            }

            LGR.info("Linux update installed successfully.");
            installed = true;
            // Cleared before the restart so nothing stays blocked if the restart falls back to a
            // message.
            INSTALLING.set(false);
            Platform.runLater(() -> {
                progress.hide();
                restartApplication();
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LGR.error("Linux update installation interrupted", e);
            finishFailure(progress, packageFile, "The installation was interrupted. Please try again.", true);
        } catch (Exception e) {
            LGR.error("Linux update installation failed", e);
            finishFailure(
                    progress,
                    packageFile,
                    "Could not start the system installer. You can retry or install the update manually.",
                    true
            );
        } finally {
            // Resumes the helper only when it was stopped and the install did not succeed, passing
            // whether it was running beforehand.
            if (helperStopped && !installed) {
                PythonWebAndAppTracking.getInstance().resumeAfterFailedLinuxUpdate(wasHelperRunning);
            }
            // Identity comparison: a copy exists only when copyToPrivateDirectory ran, and the
            // original is never deleted.
            if (verifiedCopy != packageFile) {
                deletePrivateCopy(verifiedCopy);
            }
        }
    }

    private static File copyToPrivateDirectory(File packageFile) throws IOException {
        // A fresh directory each time, so Files.copy without a replace option does not hit an
        // existing target.
        Path dir = Files.createTempDirectory("valleren-update");
        Path copy = dir.resolve(packageFile.getName());
        Files.copy(packageFile.toPath(), copy);
        return copy.toFile();
    }

    private static void deletePrivateCopy(File copy) {
        try {
            Files.deleteIfExists(copy.toPath());
            // The file is deleted first so its parent directory is empty when it is removed.
            Files.deleteIfExists(copy.toPath().getParent());
        } catch (IOException e) {
            LGR.warn("Could not remove temporary update copy", e);
        }
    }

    /**
     * Package-private; the "--" ends apt-get options, so a path that begins with a dash is still
     * read as a package file.
     */
    static int runInstaller(String authorizationCommand, File packageFile)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder(
                authorizationCommand,
                "/usr/bin/apt-get",
                "-y",
                "install",
                "--",
                packageFile.getAbsolutePath()
        ).redirectErrorStream(true).start();

        // stderr is merged into stdout, and every line is logged; the stream is read to its end
        // before waitFor.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                LGR.info("Linux update installer: " + line);
            }
        }
        return process.waitFor();
    }

    /**
     * Short-circuits: a missing file or a null checksum gives false without hashing; the compare
     * ignores case because formatHex returns lowercase hex.
     */
    static boolean isVerifiedPackage(File file, String expectedChecksum) throws Exception {
        return file.isFile()
                && expectedChecksum != null
                && sha512(file).equalsIgnoreCase(expectedChecksum);
    }

    /**
     * Streams the file in 8192-byte chunks; the 64-byte digest becomes a 128-character hex string.
     */
    private static String sha512(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void finishFailure(
            ValleRenPop progress,
            File packageFile,
            String message,
            boolean allowRetry
    ) {
        // Cleared before the UI work so a retry can set it again.
        INSTALLING.set(false);
        Platform.runLater(() -> {
            progress.hide();
            restoreDownloadControls();
            // Single quotes are escaped for the shell: a path /tmp/a'b becomes '/tmp/a'\''b'
            // inside the command.
            String manual = "\n\nsudo apt install -- '"
                    + packageFile.getAbsolutePath().replace("'", "'\\''")
                    + "'";
            ValleRenPop.conformationPopUp(
                    Localization.getValue("Update installation failed"),
                    Localization.getValue(message) + (allowRetry ? manual : ""),
                    null
            ).thenAccept(pop -> {
                if (pop == null) {
                    return;
                }
                // With allowRetry the button reads Retry and runs the checksum verification again;
                // otherwise it only closes the popup.
                pop.btnYes.setText(Localization.getValue(allowRetry ? "Retry" : "OK"));
                pop.btnYes.setOnAction(event -> {
                    pop.hide();
                    if (allowRetry) {
                        AppFunctions.verifyNewUpdateSetupFileCheckSum();
                    }
                });
            });
        });
    }

    private static void restoreDownloadControls() {
        // Each control is null-checked because the update dialog controller may not be loaded.
        if (AppControllers.AppUpdateDialogController != null) {
            if (AppControllers.AppUpdateDialogController.btnUpdate != null) {
                AppControllers.AppUpdateDialogController.btnUpdate.setDisable(false);
            }
            if (AppControllers.AppUpdateDialogController.paneDownloading != null) {
                AppControllers.AppUpdateDialogController.paneDownloading.setVisible(false);
                AppControllers.AppUpdateDialogController.paneDownloading.setManaged(false);
            }
        }
    }

    private static void restartApplication() {
        if (LAUNCHER.canExecute()) {
            try {
                // Detached shell waits for this process to exit, then relaunches the app
                new ProcessBuilder(
                        "/bin/sh",
                        "-c",
                        "while kill -0 \"$1\" 2>/dev/null; do sleep 1; done; exec \"$2\"",
                        "valleren-restart",
                        Long.toString(ProcessHandle.current().pid()),
                        LAUNCHER.getAbsolutePath()
                )
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // Exits at once so the waiting shell can start the new version; return is reached
                // only if exit does not end the process.
                System.exit(0);
                return;
            } catch (IOException e) {
                LGR.error("Could not restart ValleRen", e);
            }
        }

        // Fallback when the launcher is not executable or the shell could not be started.
        new ValleRenPop(
                ValleRenPop.Types.INFO_WITH_OK,
                Localization.getValue("Update installed"),
                Localization.getValue("Please close and reopen ValleRen to finish the update."),
                null
        );
    }
}
