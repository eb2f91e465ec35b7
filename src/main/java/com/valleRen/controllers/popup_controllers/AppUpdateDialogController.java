/*
 * Configures an update popup in one of two modes, chosen by AppData.isMajorUpdatePopupShow. In the
 * required mode the close button minimizes the main stage, Later is removed and the action row is
 * centered. In the optional mode close dismisses AppData.activePopUp and Later is shown.
 * initialize also registers this controller in AppControllers, renders release notes from the
 * selected notification's JSON description into a WebView, and reads the auto-download setting.
 * onAction resolves an installer URL into downloadFileUrl, saves the checkbox choice and calls
 * startDownloading, which sends progress either to this dialog's own bar and label (major) or to
 * the main screen's (minor).
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.dao.AppSettingsDAO;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.FileDownloader;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.os_level_utils.OS;
import com.valleRen.tracker.WebAppTracking;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import javax.swing.JTextPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AppUpdateDialogController implements Initializable {
    JTextPane textPane = new JTextPane();
    @FXML
    public Button btnUpdate;
    @FXML
    private Button btnLater;
    @FXML
    private Button btnClose;
    @FXML
    private ImageView ivCloseGraphic;
    @FXML
    public HBox actionRow;
    @FXML
    public Region actionSpacer;
    @FXML
    public Region leftSpacer;
    @FXML
    public Region rightSpacer;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private Label lbText;
    @FXML
    private Label lbTitle;
    @FXML
    private Label lbSubtitle;
    @FXML
    private Label lbDownloadingPercentage;
    @FXML
    public VBox mainVBox;
    @FXML
    public StackPane paneReleaseNotes;
    @FXML
    public ProgressBar pbDownding;
    @FXML
    private CheckBox cbAutoDownload;
    @FXML
    public AnchorPane paneDownloading;
    @FXML
    public ImageView ivDownloadingIcon;

    /**
     * Installer URL resolved in onAction and read by startDownloading, so it must be set before
     * that call; while it is null onAction starts no download.
     */
    private String downloadFileUrl;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Published globally so other code can reach the dialog instance; each load of the FXML
        // overwrites it with the newest controller.
        AppControllers.AppUpdateDialogController = this;

        // Set theme-aware download/update icon in the downloading panel
        if (ivDownloadingIcon != null) {
            try {
                // Falls back to a fixed color when the theme color is null or empty, so the SVG
                // never gets an empty stroke value.
                String themeColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR : "#2892FD";
                // Download-to-tray icon (arrow pointing into a tray)
                String updateSvg =
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"24\" viewBox=\"0 0 24 24\" fill=\"none\">"
                    + "<path d=\"M12 3.5V14.5M12 14.5L7.5 10M12 14.5L16.5 10\" stroke=\"" + themeColor + "\" "
                    + "stroke-width=\"2.3\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                    + "<path d=\"M4.5 17.5V18.5C4.5 19.6046 5.39543 20.5 6.5 20.5H17.5C18.6046 20.5 19.5 19.6046 19.5 18.5V17.5\" "
                    + "stroke=\"" + themeColor + "\" stroke-width=\"2.3\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                    + "</svg>";
                // A null result leaves whatever image the FXML gave the view; any rendering
                // exception is swallowed so the dialog still opens without the icon.
                Image iconImg = SvgCreator.renderWithBatik(updateSvg, 24, 24);
                if (iconImg != null) {
                    ivDownloadingIcon.setImage(iconImg);
                }
            } catch (Exception ignored) {}
        }

        // Required-update mode: the dialog offers no dismissal, so the close button is repurposed
        // and Later is taken out of the layout.
        if (AppData.isMajorUpdatePopupShow) {
            lbTitle.setText(Localization.getValue("Update Required!"));
            if (lbSubtitle != null) {
                lbSubtitle.setText(Localization.getValue("This update is required to continue using ValleRen."));
            }

            if (ivCloseGraphic != null) {
                try {
                    String svgMin = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"#4a4b65\" stroke-width=\"2.2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M5 12h14\"/></svg>";
                    ivCloseGraphic.setImage(SvgCreator.renderWithBatik(svgMin, 13, 13));
                } catch (Exception e) {
                }
            }
            btnClose.setText("");
            btnClose.setTooltip(new Tooltip(Localization.getValue("Minimize")));
            // Iconifies the primary stage instead of closing the popup; nothing happens when
            // primaryStage is null.
            btnClose.setOnAction(actionEvent -> {
                if (AppData.primaryStage != null) {
                    AppData.primaryStage.setIconified(true);
                }
            });

            // setManaged(false) as well as setVisible(false) so the hidden button also gives up
            // its layout space; visibility alone would leave a gap in the row.
            btnLater.setVisible(false);
            btnLater.setManaged(false);

            if (actionSpacer != null) {
                actionSpacer.setVisible(false);
                actionSpacer.setManaged(false);
            }

            // The two mode branches swap which spacers take part in layout: left and right spacers
            // only in major mode, actionSpacer only in minor mode.
            if (leftSpacer != null) {
                leftSpacer.setVisible(true);
                leftSpacer.setManaged(true);
            }

            if (rightSpacer != null) {
                rightSpacer.setVisible(true);
                rightSpacer.setManaged(true);
            }

            if (actionRow != null) {
                actionRow.setAlignment(javafx.geometry.Pos.CENTER);
                actionRow.setStyle("-fx-padding: 0 30 24 30; -fx-alignment: center;");
                // Guarded so the class is not added twice if the same row is configured again; the
                // minor branch removes it.
                if (!actionRow.getStyleClass().contains("sv_popup_row_center")) {
                    actionRow.getStyleClass().add("sv_popup_row_center");
                }
            }

            // Fixed 220 px width in major mode; the minor branch sets -1, which is
            // Region.USE_COMPUTED_SIZE, so the button sizes to its content there.
            btnUpdate.setPrefWidth(220);
            // Off Linux the helper is stopped as soon as the required-update popup opens, before
            // the user clicks Update.
            if (!OS.isLinux()) {
                WebAppTracking.stopHelperForUpdate();
            }
        } else {
            lbTitle.setText(Localization.getValue("Update Available!"));
            if (lbSubtitle != null) {
                lbSubtitle.setText(Localization.getValue("A new version of ValleRen is ready to install."));
            }

            if (ivCloseGraphic != null) {
                try {
                    // getResource returns null for a missing image, and the NullPointerException
                    // from toExternalForm is swallowed, leaving the view without the close icon.
                    ivCloseGraphic.setImage(
                            new Image(getClass().getResource("/images/new_images/icons/ic_close.png").toExternalForm())
                    );
                } catch (Exception e) {
                }
            }
            btnClose.setText("");
            btnClose.setTooltip(new Tooltip(Localization.getValue("Close")));
            // Closes the shared active popup; a no-op when none is registered.
            btnClose.setOnAction(actionEvent -> {
                if (AppData.activePopUp != null) {
                    AppData.activePopUp.close();
                }
            });

            btnLater.setVisible(true);
            btnLater.setManaged(true);

            if (actionSpacer != null) {
                actionSpacer.setVisible(true);
                actionSpacer.setManaged(true);
            }

            if (leftSpacer != null) {
                leftSpacer.setVisible(false);
                leftSpacer.setManaged(false);
            }

            if (rightSpacer != null) {
                rightSpacer.setVisible(false);
                rightSpacer.setManaged(false);
            }

            if (actionRow != null) {
                actionRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                actionRow.setStyle("-fx-padding: 0 30 24 30; -fx-alignment: center-left;");
                actionRow.getStyleClass().remove("sv_popup_row_center");
            }

            btnUpdate.setPrefWidth(-1);
        }

        // Only the release_notes entry of the JSON description is used. A parse error or a
        // description that is not a JSON object is caught below and leaves the notes area
        // untouched.
        try {
            if (AppData.selectedNotificationModel != null && AppData.selectedNotificationModel.getDescription() != null) {
                JSONParser parser = new JSONParser();
                JSONObject description = (JSONObject) parser.parse(AppData.selectedNotificationModel.getDescription());
                if (description != null && description.containsKey("release_notes")) {
                    // toString runs on whatever value the key holds, so a non-string value becomes
                    // its JSON text; a JSON null value throws here and is caught below.
                    String rawNotes = description.get("release_notes").toString();

                    if (rawNotes != null && !rawNotes.trim().isEmpty()) {
                        // Prepended to the notes HTML. Its !important rules outrank inline styles
                        // in the notes, so each release renders with the same fonts and colors,
                        // text cannot be selected and the horizontal scrollbar stays hidden.
                        String style = "<style>\n"
                                + "* {\n"
                                + "    box-sizing: border-box !important;\n"
                                + "    -webkit-user-select: none !important;\n"
                                + "    user-select: none !important;\n"
                                + "}\n"
                                + "html, body {\n"
                                + "    margin: 0 !important;\n"
                                + "    padding: 12px 14px !important;\n"
                                + "    background-color: transparent !important;\n"
                                + "    font-family: 'Poppins', -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif !important;\n"
                                + "    font-size: 13px !important;\n"
                                + "    line-height: 1.6 !important;\n"
                                + "    color: #4a4b65 !important;\n"
                                + "    overflow-x: hidden !important;\n"
                                + "    word-break: break-word !important;\n"
                                + "    overflow-wrap: break-word !important;\n"
                                + "    cursor: default !important;\n"
                                + "}\n"
                                + "h1, h2, h3, h4, h5, h6 {\n"
                                + "    color: #1b1a3d;\n"
                                + "    font-family: 'Poppins SemiBold', 'Poppins', sans-serif !important;\n"
                                + "    font-weight: 600 !important;\n"
                                + "    margin-top: 0 !important;\n"
                                + "    margin-bottom: 8px !important;\n"
                                + "    font-size: 15px !important;\n"
                                + "    line-height: 1.4 !important;\n"
                                + "}\n"
                                + "p {\n"
                                + "    margin-top: 0 !important;\n"
                                + "    margin-bottom: 8px !important;\n"
                                + "    color: #5c5d76;\n"
                                + "    font-family: 'Poppins', sans-serif !important;\n"
                                + "    font-size: 13px !important;\n"
                                + "    line-height: 1.6 !important;\n"
                                + "}\n"
                                + "ul, ol {\n"
                                + "    margin: 0 0 8px 0 !important;\n"
                                + "    padding-left: 18px !important;\n"
                                + "    color: #5c5d76 !important;\n"
                                + "    font-family: 'Poppins', sans-serif !important;\n"
                                + "    font-size: 13px !important;\n"
                                + "    line-height: 1.6 !important;\n"
                                + "}\n"
                                + "li {\n"
                                + "    margin-bottom: 4px !important;\n"
                                + "    color: #5c5d76 !important;\n"
                                + "}\n"
                                + "a {\n"
                                + "    color: #2892fd !important;\n"
                                + "    text-decoration: none !important;\n"
                                + "    font-weight: 600 !important;\n"
                                + "    cursor: pointer !important;\n"
                                + "}\n"
                                + "a:hover {\n"
                                + "    text-decoration: underline !important;\n"
                                + "}\n"
                                + "::-webkit-scrollbar {\n"
                                + "    width: 6px !important;\n"
                                + "    height: 0px !important;\n"
                                + "}\n"
                                + "::-webkit-scrollbar:horizontal {\n"
                                + "    display: none !important;\n"
                                + "    height: 0px !important;\n"
                                + "}\n"
                                + "::-webkit-scrollbar-thumb {\n"
                                + "    background-color: #c4c7d8 !important;\n"
                                + "    border-radius: 6px !important;\n"
                                + "}\n"
                                + "::-webkit-scrollbar-thumb:hover {\n"
                                + "    background-color: #9ea2bc !important;\n"
                                + "}\n"
                                + "::-webkit-scrollbar-track {\n"
                                + "    background-color: transparent !important;\n"
                                + "}\n"
                                + "</style>\n";
                        // The notes are used as HTML exactly as received, with only the style
                        // block placed in front.
                        String fullHtml = style + rawNotes;

                        WebView webView = new WebView();
                        // Width is held at 474 and height capped at 230, so long notes scroll
                        // inside the view instead of enlarging the dialog.
                        webView.setPrefWidth(474);
                        webView.setMaxWidth(474); // Prevent horizontal expansion
                        webView.setPrefHeight(215);
                        webView.setMaxHeight(230); // Cap the height

                        webView.setPageFill(Color.TRANSPARENT);
                        webView.setContextMenuEnabled(false); // Disable right-click menu
                        webView.getEngine().loadContent(fullHtml);

                        // Intercept clicks on links inside WebView and open in system default browser
                        webView.getEngine().locationProperty().addListener((obs, oldVal, newVal) -> {
                            if (newVal != null && (newVal.startsWith("http://") || newVal.startsWith("https://"))) {
                                com.valleRen.metaData.AppFunctions.openBrowser(newVal);
                                // Reload the release notes so the popup doesn't stay on the external URL
                                webView.getEngine().loadContent(fullHtml);
                            }
                        });

                        // Prefers the dedicated notes pane; when it is absent, the WebView is
                        // inserted as the first child of mainVBox.
                        if (paneReleaseNotes != null) {
                            paneReleaseNotes.getChildren().setAll(webView);
                            paneReleaseNotes.setVisible(true);
                            paneReleaseNotes.setManaged(true);
                        } else {
                            mainVBox.getChildren().add(0, webView);
                        }
                    }
                }
            }
            // Reached only on the normal path, so onAction always has to resolve a URL itself
            // before any download starts.
            downloadFileUrl = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //check auto download value
        String  autoDownloadVAlue = AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.AUTO_DOWNLOAD_AND_INSTALL, "0");
        // Three cases: null is treated as never set and shows the checkbox, "1" hides it because
        // the user already opted in, and any other value shows it.
        if (autoDownloadVAlue == null) {
            //never set
            cbAutoDownload.setVisible(true);
            cbAutoDownload.setManaged(true);
        } else {
            if (autoDownloadVAlue.equals("1")) {
                cbAutoDownload.setVisible(false);
                cbAutoDownload.setManaged(false);

                // Auto-trigger the download on popup load for major updates when auto install is set
                javafx.application.Platform.runLater(() -> {
                    if (AppData.isMajorUpdatePopupShow) {
                        btnUpdate.fire();
                    }
                });
            } else {
                cbAutoDownload.setVisible(true);
                cbAutoDownload.setManaged(true);
            }
        }
    }


    /**
     * Closes the shared active popup; does nothing when no popup is registered.
     */
    public void closeDailog(ActionEvent actionEvent) {
        if (AppData.activePopUp != null) {
            AppData.activePopUp.close();
        }
    }

    /**
     * Starts the update, either by re-verifying an installer that is already downloaded on Linux,
     * or by resolving an installer URL and downloading it in the mode set by
     * AppData.isMajorUpdatePopupShow.
     */
    public void onAction(ActionEvent actionEvent) {
        // On Linux, when the notification's event status is 1, a previously downloaded installer
        // is reused: only its checksum is verified and no new download starts.
        if (OS.isLinux() && AppData.selectedNotificationModel != null && AppData.selectedNotificationModel.getEvent_PERFORMED_Status() == 1) {
            //check old downloaded file exist or not for checksum validation
            File downloadedFile = new File(com.valleRen.metaData.AppFunctions.getNewExeDownloadingDirPath(), AppData.NEW_TTH_DOWNLOADED_FILE_NAME);
            // isFile is false for a missing path or a directory; in that case the code falls
            // through and downloads again.
            if (downloadedFile.isFile()) {
                com.valleRen.metaData.AppFunctions.verifyNewUpdateSetupFileCheckSum();
                return;
            }

        } else {
            // The helper is stopped only off Linux; on Linux this branch does nothing.
            if (!OS.isLinux()) {
                WebAppTracking.stopHelperForUpdate();
            }
        }
        try {
            // Without internet downloadFileUrl becomes null, the block below is skipped and Update
            // stays enabled, so the user can try again.
            if (TTHApi.pingInternet()) {
                // Try to resolve installer URL from the notification first
                downloadFileUrl = com.valleRen.metaData.AppFunctions
                        .resolveSetupUrlFromNotification(AppData.selectedNotificationModel);

                // Fall back to the setup URL provided by the API for this OS
                if (downloadFileUrl == null || downloadFileUrl.isEmpty()) {
                    // Used only when the notification yields a null or empty URL.
                    downloadFileUrl = TTHApi.getInstance().getNewVersionSetupURLAccordingToOS();
                }
            } else {
                downloadFileUrl = null;
                System.out.println("Please connect your internet");
            }
        } catch (Exception e) {
            // A failure while resolving leaves downloadFileUrl unchanged; on the normal path
            // initialize already set it to null.
            e.printStackTrace();
        }

        if (downloadFileUrl != null) {
            // Disabled before the download starts so a second click cannot start another download.
            btnUpdate.setDisable(true);
            // The choice is saved only while the checkbox is visible; when it is hidden because
            // the stored value is already "1", the stored setting stays "1".
            if (cbAutoDownload.isVisible()) {
                AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.AUTO_DOWNLOAD_AND_INSTALL, cbAutoDownload.isSelected() ? "1" : "0");
            }
            if (AppData.isMajorUpdatePopupShow) {
                paneDownloading.setVisible(true);
                paneDownloading.setManaged(true);
                startDownloading(true);
            } else {
                // Minor mode moves progress to the main screen's banner and closes this popup;
                // without a registered main controller the download still runs, just with no
                // progress controls bound.
                if (AppControllers.MainScreenController != null) {
                    AppControllers.MainScreenController.hBoxMinorUpdate.setVisible(false);
                    AppControllers.MainScreenController.hBoxProgerssBar.setVisible(true);
                    AppControllers.MainScreenController.paneBanner.setVisible(true);
                }
                if (AppData.activePopUp != null) {
                    AppData.activePopUp.close();
                }
                startDownloading(false);
            }
        }
    }

    /**
     * Builds a FileDownloader for downloadFileUrl, which must already be set. Major mode binds
     * this dialog's progress bar and percentage label and passes true to setApplicationExist.
     * Minor mode binds the main screen's controls when that controller exists and passes false.
     * Both modes pass the same flag to the constructor and to downloadUpdatedExe.
     */
    private void startDownloading(boolean isMajor) {
        if (isMajor) {
            FileDownloader fileDownloader = new FileDownloader(true);
            fileDownloader.setLbPercentage(lbDownloadingPercentage);
            fileDownloader.setProgressBar(pbDownding);

            fileDownloader.setApplicationExist(true);
            fileDownloader.setFileURL(downloadFileUrl);
            fileDownloader.downloadUpdatedExe(isMajor);
        } else {
            FileDownloader fileDownloader = new FileDownloader(false);
            if (AppControllers.MainScreenController != null) {
                fileDownloader.setLbPercentage(AppControllers.MainScreenController.lbDownloadingPercentage);
                fileDownloader.setProgressBar(AppControllers.MainScreenController.pbDownloadingProgress);
            }
            fileDownloader.setApplicationExist(false);
            fileDownloader.setFileURL(downloadFileUrl);
            fileDownloader.downloadUpdatedExe(isMajor);
        }
    }
}
