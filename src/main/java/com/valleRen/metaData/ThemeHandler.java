package com.valleRen.metaData;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.apis.TTHApi;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.controllers.main_controllers.TimeSheetMainScreenController;
import com.valleRen.models.UserModel;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ThemeHandler {
	private static ThemeHandler instance;

	public static ThemeHandler getInstace() {
		if (instance == null) {
			instance = new ThemeHandler();
		}
		return instance;
	}

	// CSS File Path
	private static final String MAIN_THEME = "/css_themes/main.css";

	// DEFAULT COLORS OF APP
	public static String PRIMARY_COLOR;
	public static String SECONDARY_COLOR = "#14487D";


	public static String THIRD_COLOR = "#2892FD";


	public static String THIRD_LIGHT_COLOR = "#ADD8E6";


	public static String THEME_NAME;


	public static boolean IS_OFFLINE_THEME_ACTIVE = false;


	public static String DEFAULT_CSS_PATH = "/css_themes/default_login.css";

	public static boolean IS_LIGHT_THEME;
	public static boolean isThemeThreadStarted = false;

	public static ExecutorService executorService = null;


	public static Image getSelectedThemeSelectProjectImage() {
    	  try {
  			return new Image("/images/images/select_project/" + THEME_NAME +".png");
  		} catch (Exception e) {
  			System.out.println("--------------- SECONDARY_COLOR :"+THEME_NAME+" ---------------");
  			return new Image("/images/images/select_project/theme-offline.png");
  		}
    }  
      
    public static Image getSelectedThemeSelectRunningBreakIcon() {
      	  try {
    			return new Image("/images/images/running_break_icons/" + THEME_NAME +".png");
    		} catch (Exception e) {
    			System.out.println("--------------- SECONDARY_COLOR :"+THEME_NAME+" ---------------");
    			return new Image("/images/images/running_break_icons/theme-two.png");
    		}
      }
	public static void applyThemeToScene(Scene scene) {
		if (scene == null) {
			return;
		}
		
		try {
			if (UserModel.getInstance() != null &&
				UserModel.getInstance().getSelectedCompanyUserDetails() != null) {
				ThemeHandler.getInstace().setUserThemeProperties(
					UserModel.getInstance().getSelectedCompanyUserDetails().get("theme_json"), true);
			}
		} catch (Exception ignored) { }

		String cssPath;
		if (THEME_NAME != null && !THEME_NAME.isEmpty()) {
			cssPath = "/css_themes/" + THEME_NAME + ".css";
		} else {
			cssPath = DEFAULT_CSS_PATH;
		}
		
		scene.getStylesheets().clear();
		
		java.net.URL mainRes = ThemeHandler.class.getResource(MAIN_THEME);
		if (mainRes != null) {
			scene.getStylesheets().add(mainRes.toExternalForm());
		}
		
		java.net.URL res = ThemeHandler.class.getResource(cssPath);
		if (res != null) {
			scene.getStylesheets().add(res.toExternalForm());
		}
		setOfflineThemeIcons(false);
	}
	public static void setFirstTimeTheme() {
		if (AppData.primaryStage != null && AppData.primaryStage.getScene() != null) {
			applyThemeToScene(AppData.primaryStage.getScene());
		}
	}
	public static void setLoginScreenTheme(Scene scene) {
		if (scene == null) {
			return;
		}
		scene.getStylesheets().clear();
		scene.getStylesheets().add(MAIN_THEME);
		scene.getStylesheets().add(DEFAULT_CSS_PATH);
		scene.getStylesheets().add("/css_themes/start_up.css");
	}
	public static void setLoginScreenTheme() {
		if (AppData.primaryStage != null && AppData.primaryStage.getScene() != null) {
			setLoginScreenTheme(AppData.primaryStage.getScene());
		}
	}

	// THEME PROPERTIES SETTER OF USER

	public synchronized void setUserThemeProperties(Object theme_json, boolean isOnline) {
		if (isOnline) {
			if (theme_json != null) {
				JSONParser parser = new JSONParser();
				Object theme;
				try {
					theme = parser.parse(String.valueOf(theme_json));
					JSONObject theme_json_obj = (JSONObject) theme;
					THEME_NAME = (String) theme_json_obj.get("theme_name");
					PRIMARY_COLOR = (String) theme_json_obj.get("primary_color");
					SECONDARY_COLOR = (String) theme_json_obj.get("secondary_color");
					IS_LIGHT_THEME = isColorLight(PRIMARY_COLOR);
					if(theme_json_obj.containsKey("third_color")&&!theme_json_obj.get("third_color").toString().isEmpty())
						THIRD_COLOR = (String) theme_json_obj.get("third_color");
					else {
						if ("theme-one".equalsIgnoreCase(THEME_NAME)) {
							THIRD_COLOR = "#35A476";
						} else if ("theme-three".equalsIgnoreCase(THEME_NAME)) {
							THIRD_COLOR = "#1F548A";
						}  else if ("theme-four".equalsIgnoreCase(THEME_NAME)) {
							THIRD_COLOR = "#2D3064";
						}  else if ("theme-offline".equalsIgnoreCase(THEME_NAME)) {
							THIRD_COLOR = "#7E7E7E";
						} else {
							THIRD_COLOR = "#2892FD";
						}
					}
					THIRD_LIGHT_COLOR = getLightColor(THIRD_COLOR,0.15);
					IS_OFFLINE_THEME_ACTIVE =false;

				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			THEME_NAME = "theme-offline";
			PRIMARY_COLOR = "#808080";
			SECONDARY_COLOR = "#4b4a4a";
			THIRD_COLOR = "#7E7E7E";
			THIRD_LIGHT_COLOR = getLightColor(THIRD_COLOR,0.15);
			IS_OFFLINE_THEME_ACTIVE = true;
			IS_LIGHT_THEME = false;
		}
	}
	public synchronized void setUserTheme(Object theme_json,boolean isOnline) {

		System.out.println("setUserTheme() Called: isOnline:"+isOnline);
		setUserThemeProperties(theme_json,isOnline);


		// Apply the theme changes to the current screen
		if(isOnline) {

			applyTheme();
			if (AppControllers.summaryMainScreenController != null) {
				Platform.runLater(()->{
					AppControllers.summaryMainScreenController.refreshInfoIcons();
				});
			}

			if(AppControllers.MainScreenController != null) {
				Platform.runLater(()->{
					AppControllers.MainScreenController.refreshTheme(false);
				});
			}
			if (AppData.isLogin) {
				if(AppControllers.MainScreenController != null) {
					AppControllers.MainScreenController.awakeDataPushingThread();
				}
			}

		}else {
			applyThemeOffline();
		}
		if (AppControllers.MainScreenController != null) {
			AppControllers.MainScreenController.updateOnlineStatus(isOnline);
		}
	}

	public static String getLightColor(String hexColor, double alpha) {
		// Validate input
		if (hexColor == null || hexColor.trim().isEmpty()) {
			return "rgba(40, 146, 253, 0.12)"; // fallback default
		}

		try {
			// Remove '#' if present
			String hex = hexColor.trim().startsWith("#")
					? hexColor.trim().substring(1)
					: hexColor.trim();

			// Validate hex length
			if (hex.length() != 6) {
				return "rgba(40, 146, 253, 0.12)"; // fallback default
			}

			// Parse RGB components safely
			int r = Integer.parseInt(hex.substring(0, 2), 16);
			int g = Integer.parseInt(hex.substring(2, 4), 16);
			int b = Integer.parseInt(hex.substring(4, 6), 16);

			// Return formatted rgba string
			return String.format(Locale.ENGLISH, "rgba(%d, %d, %d, %.2f)", r, g, b, alpha);

		} catch (Exception e) {
			// In case of invalid color code or parsing error
			return "rgba(40, 146, 253, 0.12)";
		}
	}


	public static boolean isColorLight(String colorCode) {
		if (colorCode.startsWith("#")) {
			colorCode = colorCode.substring(1);
		}
		int colorValue = Integer.parseInt(colorCode, 16);
		int red = (colorValue >> 16) & 0xFF;
		int green = (colorValue >> 8) & 0xFF;
		int blue = colorValue & 0xFF;

		double luminance = (0.299 * red / 255 + 0.587 * green / 255 + 0.114 * blue / 255);

		// Adjust this threshold based on your requirement
		double threshold = 0.5;
		System.out.println("Theme color Brightness Is Light:"+(luminance > threshold));
		return luminance > threshold;
	}
	private void applyTheme() {
		String cssPath = null;
		System.out.println("Theme Name: "+ THEME_NAME);
		if (THEME_NAME != null && !THEME_NAME.isEmpty()) {
			cssPath = "/css_themes/" + THEME_NAME + ".css";
		} else {
			cssPath = DEFAULT_CSS_PATH;
		}
		String finalCssPath = cssPath;
		Runnable applyCss = () -> {
			if (AppData.primaryStage != null &&
				AppData.primaryStage.getScene() != null &&
				AppData.primaryStage.getScene().getStylesheets() != null)  {
				AppData.primaryStage.getScene().getStylesheets().clear();
				java.net.URL mainRes = ThemeHandler.class.getResource(MAIN_THEME);
				if (mainRes != null) {
					AppData.primaryStage.getScene().getStylesheets().add(mainRes.toExternalForm());
				}
				java.net.URL res = ThemeHandler.class.getResource(finalCssPath);
				if (res != null) {
				    AppData.primaryStage.getScene().getStylesheets().add(res.toExternalForm());
				}
				setOfflineThemeIcons(false);
			}
		};
		if (Platform.isFxApplicationThread()) {
			applyCss.run();
		} else {
			Platform.runLater(applyCss);
		}

	}

	public static Node createSVG(String svgPath, Paint fillColor, Paint stockColor) {
		SVGPath svg = new SVGPath();
		svg.setContent(svgPath);
		svg.setFill(fillColor);
		svg.setStroke(stockColor);

		return svg;
	}

	public static Node createSVG(String svgPath, Paint fillColor, Paint stockColor, double width, double height, FillRule fillRule) {
		SVGPath svg = new SVGPath();
		svg.setContent(svgPath);
		svg.setFill(fillColor);
		svg.setStroke(stockColor);
		svg.setFillRule(fillRule);

		double originalWidth = svg.prefWidth(-1);
		double originalHeight = svg.prefHeight(originalWidth);
		double scaleX = width / originalWidth;
		double scaleY = height / originalHeight;

		// Apply scaling
		svg.setScaleX(scaleX);
		svg.setScaleY(scaleY);

		return svg;
	}

	public static Image createImageFromSVG(String svgPath, Paint fillColor, Paint stockColor, double width, double height, FillRule fillRule) {
		SVGPath svg = new SVGPath();
		svg.setContent(svgPath);
		svg.setFill(fillColor);
		svg.setStroke(stockColor);
		svg.setFillRule(fillRule);

		double originalWidth = svg.prefWidth(-1);
		double originalHeight = svg.prefHeight(originalWidth);
		double scaleX = width / originalWidth;
		double scaleY = height / originalHeight;

		svg.setScaleX(scaleX);
		svg.setScaleY(scaleY);

		SnapshotParameters snapshotParameters = new SnapshotParameters();
		snapshotParameters.setFill(Color.TRANSPARENT);
		WritableImage image = svg.snapshot(snapshotParameters, null);

		// Create ImageView from the WritableImage
		ImageView imageView = new ImageView(image);
		return imageView.getImage();
	}

	public synchronized  void runOfflineThemeThread () {
		setUserTheme(UserModel.getInstance().getSelectedCompanyUserDetails().get("theme_json"), true);
		System.out.println("runOfflineThemeThread method called");
		if (isThemeThreadStarted) {
			System.out.println("==============> Already thread is started...");
			return;
		}
		if (executorService != null) {
			System.out.println("executorService is not null");
			executorService.shutdownNow();
		}
		executorService = Executors.newSingleThreadExecutor();

		executorService.submit(() -> {
			while (true) {
				if (!AppData.isLogin) {

					isThemeThreadStarted = false;
					executorService.shutdownNow();
				}
				 
				try {
					// Get the latest online status
					if (TTHApi.pingInternet()) {
						if (IS_OFFLINE_THEME_ACTIVE) {
							setUserTheme(UserModel.getInstance().getSelectedCompanyUserDetails().get("theme_json"), true);
							LiveDashboardHandler.pushLiveDashboardLastStatus();
						}
					} else {
						// Only apply offline theme if it's not already active
						if (!IS_OFFLINE_THEME_ACTIVE) {
							setUserTheme("theme-offline", false);
						}
					}
				} catch(Exception e) { 
					System.out.println("Error On theme change thread:"+e.getMessage());
				}

				try {
					// sleep for 5 seconds
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}




	private void applyThemeOffline() {
		String cssPath = null;
		System.out.println("Theme Name: " + THEME_NAME);
		if (THEME_NAME != null && !THEME_NAME.isEmpty()) {
			// Always use the selected theme style when applying theme (offline or online).
			cssPath = "/css_themes/" + THEME_NAME + ".css";
		} else {
			cssPath = DEFAULT_CSS_PATH;
		}
		String finalCssPath = cssPath;
		System.out.println("***************** CSS PATH:" + finalCssPath);
		// Ensure scene exists.
		Platform.runLater(() -> {
			if (AppData.primaryStage != null &&
				AppData.primaryStage.getScene() != null &&
				AppData.primaryStage.getScene().getStylesheets() != null) {
				AppData.primaryStage.getScene().getStylesheets().clear();
				java.net.URL mainRes = ThemeHandler.class.getResource(MAIN_THEME);
				if (mainRes != null) {
					AppData.primaryStage.getScene().getStylesheets().add(mainRes.toExternalForm());
				}
				java.net.URL res = ThemeHandler.class.getResource(finalCssPath);
				if (res != null) {
				    AppData.primaryStage.getScene().getStylesheets().add(res.toExternalForm());
				}
				setOfflineThemeIcons(true);
			}
		});
	}


	public static void setOfflineThemeIcons(boolean isOffline) {
		// Try updating RunningTrackerModuleController
		try {
			if (AppData.isTrackerOnRunning && AppControllers.RunningTrackerModuleController != null) {
				AppControllers.RunningTrackerModuleController.setStopButtonSvg(isOffline);
			}
		} catch (Throwable t) {
			System.out.println("Error setting stop button svg in RunningTrackerModuleController: " + t.getMessage());
		}
		// Update MainScreenController sync button
		try {
			if (AppControllers.MainScreenController != null) {
				AppControllers.MainScreenController.refreshTheme(isOffline);
			}
		} catch (Throwable t) {
			System.out.println("Error setting sync button event in MainScreenController: " + t.getMessage());
		}

		// Update running break stop button
		try {
			if (BreakHandler.isBreakOnRunning && AppControllers.BREAK_TOP_SCREEN_CONTROLLER != null) {
				AppControllers.BREAK_TOP_SCREEN_CONTROLLER.setStopButtonSvg(isOffline);
			}
		} catch (Throwable t) {
			System.out.println("Error setting stop button svg in BREAK_TOP_SCREEN_CONTROLLER: " + t.getMessage());
		}

		// Update summary screen info icons
		try {
			if (AppControllers.summaryMainScreenController != null) {
				AppControllers.summaryMainScreenController.addImagesFromSVG(isOffline);
				AppControllers.summaryMainScreenController.refreshInfoIcons();
			}
		} catch (Throwable t) {
			System.out.println("Error in summaryMainScreenController.addImagesFromSVG: " + t.getMessage());
		}

		// Update project selection screen icon
		try {
			if (AppControllers.ProjectMainScreenController != null) {
				AppControllers.ProjectMainScreenController.refreshTheme();
			}
		} catch (Throwable t) {
			System.out.println("Error refreshing theme in ProjectMainScreenController: " + t.getMessage());
		}
		// Update Attendance sync button
		try {
			if (AppControllers.AttendanceController != null) {
				AppControllers.AttendanceController.refreshTheme();
			}
		} catch (Throwable t) {
			System.out.println("Error refreshing theme in AttendanceController: " + t.getMessage());
		}
		// Update Notification Screen
		try {
			if (AppControllers.NotificationController != null) {
				AppControllers.NotificationController.refreshTheme();
			}

		} catch (Throwable t) {
			System.out.println("Error refreshing theme in NotificationController: " + t.getMessage());
		}

		// Update TimeSheet Screen
		try {
			if (AppControllers.TimeSheetMainScreenController != null) {
				AppControllers.TimeSheetMainScreenController.refreshTheme();
			}
			TimeSheetMainScreenController ts = MainScreenController.getTimeSheetControllerIfPresent();
			if (ts != null && ts != AppControllers.TimeSheetMainScreenController) {
				ts.refreshTheme();
			}


		} catch (Throwable t) {
			System.out.println("Error refreshing theme in TimeSheetMainScreenController: " + t.getMessage());
		}

	}

}
