/*
 * Downloads an update installer over HTTP into a local directory and reports progress to JavaFX
 * controls. Two download paths exist: a static one that follows redirects itself and only logs
 * progress, and an instance one that connects to the URL stored by setFileURL and pushes progress
 * to a label and progress bar on the FX thread. Both retry up to three times with a five-second
 * pause and record the saved file's absolute path in a shared static field. After a successful
 * instance download, the code hands off to checksum verification, updates notification status and
 * may exit the application.
 */
package com.valleRen.metaData;

import com.valleRen.models.AppPropertiesModel;
import com.valleRen.os_level_utils.OS;
import com.valleRen.tracker.WebAppTracking;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.apache.log4j.Logger;

public class FileDownloader {

    public boolean isApplicationExist() {
		return isApplicationExist;
	}

	public void setApplicationExist(boolean isApplicationExist) {
		this.isApplicationExist = isApplicationExist;
	}

	/**
	 * The label is held in a static field, so every instance reads and writes the same label.
	 */
	public Label getLbPercentage() {
        return FileDownloader.lbPercentage;
    }

    public void setLbPercentage(Label lbPercentage) {
        FileDownloader.lbPercentage = lbPercentage;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public static void main(String[] args) {

    }

    /**
     * Returns the static default URL, which setFileURL does not change.
     */
    public static String getFileURL() {
        return FileDownloader.fileURL;
    }

    /**
     * Stores the parsed URL that download() connects to; the fileURL argument of download() is
     * only used to derive a file name.
     */
    public void setFileURL(String fileURL) {
        try {
            this.url = new URL(fileURL);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger LGR = Logger.getLogger(FileDownloader.class);
    private static final int MAX_RETRIES = 3;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Last computed percentage, shared by all instances and both download methods.
     */
    static int percentComplete;
    private boolean isApplicationExist;
    /**
     * When true, a completed non-Linux download stops the helper and starts checksum verification.
     */
    private boolean isLoadFileAfterDownloading;
    private URL url;

    static String fileURL = "http://192.168.6.30:9093/public/tth_exe/Setup_TTH_3.2.exe";
    static String savePath = System.getProperty("user.home") + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME + File.separator + "/updates";
    static Label lbPercentage;

    private ProgressBar progressBar;
    /**
     * Absolute path of the most recently started download, set before any bytes are written.
     */
    static String outputFilePath;

    public FileDownloader(boolean isLoadFileAfterDownloading) {
        this.isLoadFileAfterDownloading = isLoadFileAfterDownloading;
        isApplicationExist = false;
    }

    /**
     * Retries on any IOException until MAX_RETRIES attempts have failed, then rethrows the last
     * one; a malformed fileURL is only logged here.
     */
    public static void justDownloadFile(String fileURL, String saveDir, String fileName) throws IOException {

        int attemptCount = 0;
        boolean downloadCompleted = false;
        HttpURLConnection connection = null;
        URL url = null;
        try {
            url = new URL(fileURL);
        } catch (MalformedURLException e) {
            LGR.error("File ULR ERROR:"+ e.getMessage());
        }


        // Each attempt restarts the whole redirect chain from the original URL.
        while (attemptCount < MAX_RETRIES && !downloadCompleted) {
            try {
                URL currentUrl = url;
                int redirectCount = 0;
                final int MAX_REDIRECTS = 5;

                // Redirects are followed by hand with automatic following disabled, so each hop's
                // response code and Location can be logged and counted.
                while (redirectCount < MAX_REDIRECTS) {
                    connection = (HttpURLConnection) currentUrl.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", "ValleRen-Client");

                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    LGR.info("Download response code: " + responseCode + " for URL: " + currentUrl);

                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == 307 || responseCode == 308) {
                        String redirectUrl = connection.getHeaderField("Location");
                        LGR.info("Redirected to: " + redirectUrl);
                        connection.disconnect();
                        if (redirectUrl == null || redirectUrl.isEmpty()) {
                            throw new IOException("Redirect response " + responseCode + " but no Location header.");
                        }
                        // Resolving against the current URL lets a relative Location such as
                        // "/files/a.exe" replace only the path of the current host.
                        currentUrl = new URL(currentUrl, redirectUrl); // handles relative URLs
                        redirectCount++;
                    } else {
                        break;
                    }
                }

                // Reaching five means the fifth response was still a redirect, so no final
                // response was obtained.
                if (redirectCount >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects (max " + MAX_REDIRECTS + ") for URL: " + fileURL);
                }

                // The connection left open by the loop is the final, non-redirect response.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned HTTP " + responseCode + " for URL: " + currentUrl);
                }

                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());

                String disposition = connection.getHeaderField("Content-Disposition");

                // A caller-supplied name wins; otherwise the name comes from Content-Disposition
                // or the last path segment of the original URL. Offset 10 skips "filename=" plus
                // an opening quote, and length - 1 drops the closing quote: for attachment;
                // filename="a.exe" the result is a.exe.
                if (fileName == null) {
                    if (disposition != null) {
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            fileName = disposition.substring(index + 10, disposition.length() - 1);
                        }
                    } else {
                        fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
                    }
                }

                File dir = new File(saveDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File outputFile = new File(saveDir + File.separator + fileName);
                outputFilePath = outputFile.getAbsolutePath();

                // An existing file with the same name is overwritten from the start on every
                // attempt.
                FileOutputStream outputStream = new FileOutputStream(outputFile);

                int contentLength = connection.getContentLength();
                LGR.info("Download content length: " + contentLength + " bytes for file: " + outputFile.getAbsolutePath());

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long totalBytesRead = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // getContentLength returns -1 when the header is absent, so the percentage is
                    // only updated when the size is known; for 2048 of 8192 bytes it is 2048 * 100
                    // / 8192 = 25.
                    if (contentLength > 0) {
                        percentComplete = (int) (totalBytesRead * 100 / contentLength);
                    }
                    System.out.println(percentComplete + "% Downloading.....");
                }

                outputStream.close();
                inputStream.close();

                LGR.info("Download finished. Total bytes written: " + totalBytesRead);
                // Verify complete download when Content-Length is known
                if (contentLength > 0 && totalBytesRead != contentLength) {
                    LGR.warn("Downloaded size (" + totalBytesRead + ") does not match Content-Length (" + contentLength + "). File may be incomplete.");
                }
                downloadCompleted = true;

            } catch (IOException e) {
                attemptCount++;
                if (attemptCount < MAX_RETRIES) {
                    System.out.println("Error downloading file. Retrying in 5 seconds...");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                } else {
                    LGR.error("ERROR IN File Downloading:" + e.getMessage());
                    throw e;
                }
            } finally {
                // Runs after every attempt, successful or not, so no connection outlives its
                // attempt.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }


    /**
     * Unlike justDownloadFile, redirects are left to HttpURLConnection's default handling and the
     * HTTP status is not checked before reading. If all attempts fail the exception propagates and
     * none of the completion steps below run.
     */
    public void download(String fileURL, String saveDir, String fileName) throws IOException {

        int attemptCount = 0;
        boolean downloadCompleted = false;
        HttpURLConnection connection = null;

        while (attemptCount < MAX_RETRIES && !downloadCompleted) {
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());

                String disposition = connection.getHeaderField("Content-Disposition");

                if (fileName == null) {
                    if (disposition != null) {
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            fileName = disposition.substring(index + 10, disposition.length() - 1);
                        }
                    } else {
                        fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
                    }
                }

                File dir = new File(saveDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File outputFile = new File(saveDir + File.separator + fileName);
                outputFile.setExecutable(true);
                outputFilePath = outputFile.getAbsolutePath();

                FileOutputStream outputStream = new FileOutputStream(outputFile);

                int contentLength = connection.getContentLength();
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long totalBytesRead = 0;
                // On Linux the UI is only updated when the percentage changes
                int lastLinuxProgress = -2;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // On Linux, progress is clamped to 100 and set to -1 when the size is unknown,
                    // and a UI update is queued only when the value changes. A 10 MB file read in
                    // 4096-byte chunks takes about 2560 reads but posts at most 102 updates.
                    if (OS.isLinux()) {
                        int progress = contentLength > 0
                                ? (int) Math.min(100L, totalBytesRead * 100 / contentLength)
                                : -1;
                        if (progress == lastLinuxProgress) {
                            continue;
                        }
                        lastLinuxProgress = progress;
                        percentComplete = progress;
                        // The lambda captures the local progress, so each queued update shows the
                        // value from its own chunk. A progress bar value of -1 puts it in
                        // indeterminate mode.
                        Platform.runLater(() -> {
                            if (FileDownloader.lbPercentage != null) {
                                FileDownloader.lbPercentage.setText(
                                        progress < 0 ? "Downloading..." : progress + "% Downloading.....");
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(progress < 0 ? -1 : progress / 100.0);
                            }
                        });
                        continue;
                    }

                    // On other systems every chunk queues updates, and the lambdas read the static
                    // percentComplete when they run, so a label may show a later value than the
                    // chunk that queued it.
                    percentComplete = (int) ((totalBytesRead * 100) / contentLength);
                    System.out.println(percentComplete + "% Downloading.....");
                    if (FileDownloader.lbPercentage != null) {
                        Platform.runLater(() -> {
                            FileDownloader.lbPercentage.setText(percentComplete + "% Downloading.....");
                        });
                    }
                    if (progressBar != null) {
                        Platform.runLater(() -> {
                            double prog = (double) percentComplete / 100.0;
                            progressBar.setProgress(prog);
                        });
                    }
                }
                outputStream.close();
                inputStream.close();

                downloadCompleted = true;

            } catch (IOException e) {
                attemptCount++;
                if (attemptCount < MAX_RETRIES) {
                    System.out.println("Error downloading file. Retrying in 5 seconds...");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    LGR.error("ERROR IN File Downloading:" + e.getMessage());
                    throw e;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // The Linux branch returns early, so the status update and the application exit further
        // down run only on other systems.
        if (downloadCompleted && OS.isLinux()) {
            LGR.info("Linux update download completed; verifying package before installation.");
            Platform.runLater(() -> {
                // The installation pane is shown only when this downloader drives the main
                // screen's progress bar; verification runs after it on the same FX task.
                if (AppControllers.MainScreenController != null
                        && progressBar == AppControllers.MainScreenController.pbDownloadingProgress) {
                    AppControllers.MainScreenController.showInstallitionPaneForUpdatRealse(outputFilePath);
                }
                AppFunctions.verifyNewUpdateSetupFileCheckSum();
            });
            return;
        } else if (downloadCompleted) {
            System.out.println("Download complete");
            if (this.isLoadFileAfterDownloading) {
                WebAppTracking.stopHelperForUpdate();
                Platform.runLater(() -> {
                    AppFunctions.verifyNewUpdateSetupFileCheckSum();
                });
            }
        }

        // The progress bar identity tells which screen started the download: the main screen bar
        // shows the installation pane, and the dialog bar counts only while the major update popup
        // is shown. Both mark the selected notification's action status as 1.
        Platform.runLater(() -> {
            if (progressBar != null) {
                if (AppControllers.MainScreenController != null
                        && progressBar == AppControllers.MainScreenController.pbDownloadingProgress) {
                    AppControllers.MainScreenController.showInstallitionPaneForUpdatRealse(outputFilePath);
                    AppData.selectedNotificationModel.updateActionStatus(1);
                }
                if (AppData.isMajorUpdatePopupShow && AppControllers.AppUpdateDialogController != null &&
                        progressBar == AppControllers.AppUpdateDialogController.pbDownding) {
                    AppData.selectedNotificationModel.updateActionStatus(1);
                }
            }
        });

        // Exit is queued on the FX thread, behind the UI updates already posted above.
        if (isApplicationExist) {
            WebAppTracking.stopHelperForUpdate();
            Platform.runLater(() -> {
                LGR.error("Application exist isApplicationExist=true ");
                System.exit(0);
            });
        }
    }

    /**
     * Opens the last downloaded file with the desktop's default handler when the platform supports
     * it; failures are logged at debug level only.
     */
    private static void loadDownloadedFile() {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
            try {
                desktop.open(new File(outputFilePath));
            } catch (IOException e) {
                LGR.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * On non-Linux systems the helper is stopped before the download starts; the download itself
     * runs on a new thread so the FX thread stays responsive.
     */
    public void downloadUpdatedExe(boolean isMajor) {
        if (!OS.isLinux()) {
            WebAppTracking.stopHelperForUpdate();
        }
        new Thread(() -> {
            try {
                this.download(FileDownloader.fileURL, AppFunctions.getNewExeDownloadingDirPath(), AppData.NEW_TTH_DOWNLOADED_FILE_NAME);
            } catch (IOException e) {
                // On failure, the UI is restored for whichever flow started the download: the
                // minor update banner on the main screen, or the update button in the major update
                // dialog.
                if (!isMajor) {
                    Platform.runLater(() -> {
                        AppControllers.MainScreenController.hBoxProgerssBar.setVisible(false);
                        AppControllers.MainScreenController.hBoxMinorUpdate.setVisible(true);
                        AppControllers.MainScreenController.paneBanner.setVisible(true);
                    });
                } else {
                    Platform.runLater(() -> {
                        AppControllers.AppUpdateDialogController.mainVBox.getChildren().remove(AppControllers.AppUpdateDialogController.paneDownloading);
                        AppControllers.AppUpdateDialogController.btnUpdate.setDisable(false);
                    });
                }
                LGR.error("File Downloading fail : ERROR:"+ e.getMessage());
            }
        }).start();
    }
}
