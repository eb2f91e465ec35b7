package com.valleRen.appUpdate;

import com.valleRen.apis.DataModel;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.notification.NotificationHandlers;
import com.valleRen.os_level_utils.OS;
import com.valleRen.tracker.PythonWebAndAppTracking;
import com.valleRen.tracker.WebAppTracking;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AppVersionHandler {
	private static final Logger LGR = Logger.getLogger(AppVersionHandler.class);

	/**
	 * Checks the pending update notification against the running version. A mismatch that is only
	 * logged returns without touching the stored notification, so the same record is checked again
	 * on the next call.
	 */
	public static void checkUpdateAvailable() {
	
		if (!OS.isMac()) {
			PythonWebAndAppTracking.getInstance().checkAndReplaceHelper();
		}

		PushNotificationModel downloadedUpdateAvail = PushNotificationModel.checkUpdateDownloadedAvailable();
		if (downloadedUpdateAvail != null && !downloadedUpdateAvail.getDescription().isEmpty()) {

			try {
				// The notification description is expected to be a JSON object carrying a
				// "version" field.
				JSONObject jsonObject = (JSONObject) new JSONParser().parse(downloadedUpdateAvail.getDescription());

				if (!jsonObject.containsKey("version")) {
					LGR.error("checkUpdateAvailable: In Update json version field is missing ");
					return;
				}
				// The result is from the running build's side: 0 when equal, 1 when running is
				// newer, -1 when the stored release is newer.
				int versionDiff = compareVersions(jsonObject.get("version").toString());
				if (versionDiff == 0) {
					
					downloadedUpdateAvail.versionUpdatedCompletedInDb(2);
					showVersionUpdatedDailog();
						LGR.info("----------------------Updated successful------------------");
					
				} else if (versionDiff > 0) {
					downloadedUpdateAvail.versionUpdatedCompletedInDb(3);
					LGR.debug("This release need to be skipped");
				} else {
					
					// Outside Linux only a major release is acted on here. Minor releases fall
					// through to the return with nothing done.
					if (!OS.isLinux()) {
						if (downloadedUpdateAvail.getEvent_code().equals("major_release") && versionDiff == -1) {
							LGR.info("----------------------Instalattion Pending ------------------");
							WebAppTracking.stopHelperForUpdate();
							if (isDownlodedFileExists()) {
								AppFunctions.verifyNewUpdateSetupFileCheckSum();
							} else {
								PushNotificationModel updateNotificationModel = PushNotificationModel.getAppUpdateNotification();
								if (updateNotificationModel != null) {
									AppData.selectedNotificationModel = updateNotificationModel;
									if(updateNotificationModel.getEvent_code().equals("major_release")) {
										NotificationHandlers.majorReleaseEvent(updateNotificationModel);
									}else {
										NotificationHandlers.minorReleaseEvent(updateNotificationModel);
									}
								}
							}

						}
						return;
					}

					AppData.selectedNotificationModel = downloadedUpdateAvail;
					// Unlike isDownlodedFileExists, Linux also requires a regular, non-empty file,
					// so an empty or partial package counts as missing.
					File linuxPackage = new File(AppFunctions.getNewExeDownloadingDirPath(), AppData.NEW_TTH_DOWNLOADED_FILE_NAME);
					if (linuxPackage.isFile() && linuxPackage.length() > 0) {
						LGR.info("Linux update already downloaded; verifying before prompting for installation.");
						AppFunctions.verifyNewUpdateSetupFileCheckSum();
					} else {
						// A status of 1 is not kept without its package, so it is cleared before
						// the release handler receives the model.
						if (downloadedUpdateAvail.getEvent_PERFORMED_Status() == 1) {
							LGR.warn("Pending Linux update package is missing; download is required again.");
							downloadedUpdateAvail.setEvent_PERFORMED_Status(0);
						}
						if ("major_release".equals(downloadedUpdateAvail.getEvent_code())) {
							NotificationHandlers.majorReleaseEvent(downloadedUpdateAvail);
						} else {
							NotificationHandlers.minorReleaseEvent(downloadedUpdateAvail);
						}
					}
				}

			} catch (ParseException e) {
				LGR.error("error checkUpdateAvailable: " + e.getMessage());
				
			}
		}

	}

	/**
	 * exists() is also true for a directory or a zero-byte file.
	 */
	public static boolean isDownlodedFileExists() {
		File file = new File(AppFunctions.getNewExeDownloadingDirPath() + File.separator
				+ AppData.NEW_TTH_DOWNLOADED_FILE_NAME);
		return file.exists();
	}

	private static void showInstallitionProcess() {
		WebAppTracking.stopHelperForUpdate();
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
			try {
				desktop.open(new File(AppFunctions.getNewExeDownloadingDirPath() + File.separator
						+ AppData.NEW_TTH_DOWNLOADED_FILE_NAME));
				// Exit is posted only after open() returns, so the installer is already launched
				// when the app quits. If open() throws, the app keeps running with the helper
				// already stopped.
				Platform.runLater(() -> {
					LGR.info("Show installation process the application going to close");
					System.exit(0);
				});

			} catch (IOException e) {
				LGR.debug(e.getMessage(), e);
			}
		}
	}

	public static String getVersionNoFromString(String versionString) {
		// Drops everything except digits and dots: "2.9-QA" becomes "2.9", "v1.10.3 beta" becomes
		// "1.10.3".
		String digitsAndDotsOnly = versionString.replaceAll("[^0-9.]", "");
		return digitsAndDotsOnly;
	}

	public static int compareVersions(String dataBaseAppVersion) {
		String currentV = getVersionNoFromString(AppPropertiesModel.getInstance().APP_VERSION);
		String inDbV = getVersionNoFromString(dataBaseAppVersion);
		LGR.debug("Current:" + currentV + " \tDB:" + inDbV);
		
		if (currentV.equals(inDbV)) {
			return 0;
		}

		// Segments compare as numbers, so 1.10 is newer than 1.9. A missing segment counts as 0,
		// so "2.9" and "2.9.0" give 0. Example: running 2.9.1 against stored 2.10 gives -1.
		String[] splitCurrentVer = currentV.split("\\.");
		String[] splitInDBVer = inDbV.split("\\.");
		int length = Math.max(splitCurrentVer.length, splitInDBVer.length);
		for (int i = 0; i < length; i++) {
			int num1 = i < splitCurrentVer.length ? Integer.parseInt(splitCurrentVer[i]) : 0;
			int num2 = i < splitInDBVer.length ? Integer.parseInt(splitInDBVer[i]) : 0;

			if (num1 < num2) {
				return -1;
			} else if (num1 > num2) {
				return 1;
			}
		}
		return 0;
	}

	public static void main(String[] args) {
		String v1 = "2.9-QA";

		int result = AppVersionHandler.compareVersions(v1);

		System.out.println(result);
	}

	public static void showVersionUpdatedDailog() {
		DataModel.getInstance().addClientVersionUpdateOnServer();
		// The popup is built on the FX thread. The server call above runs on the calling thread
		// first.
		Platform.runLater(() -> new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK, Localization.getValue("Version Updated"),
				Localization.getValue("New version {0} of ValleRen installed.")
						.replace("{0}", AppPropertiesModel.getInstance().APP_VERSION), null));
	}
}
