package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.FillRule;
import javafx.util.Duration;

/**
 * Registers itself and its root pane in AppControllers during initialize, so other code reaches
 * this bar through those fields.
 */
public class BreakTopScreenController implements Initializable {
	@FXML
	private Circle dotIndicator;
	@FXML
	private Circle dotPulseRing;
	@FXML
	private Label lbBreakPrefix;
	@FXML
	public Label lbBreakText;
	@FXML
	public Label lbBreakDetails;
	@FXML
	private Button ivStop;
	@FXML
	private ImageView ivBreakTimer;
	@FXML
	public Label lbTimer;
	@FXML
	private AnchorPane mainPane;

	private Animation breathingAnimation;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		AppData.lastInactiveDateTime = null;
		AppControllers.BREAK_TOP_SCREEN_CONTROLLER = this;
		startBreathingAnimation();

		if (AppData.runningActivityModel != null
				&& AppData.runningActivityModel.getTitle() != null
				&& !AppData.runningActivityModel.getTitle().isEmpty()) {
			// The detail label is optional in the FXML. lbTimer is not checked and must be
			// present.
			if (lbBreakDetails != null) {
				lbBreakDetails.setText(AppData.runningActivityModel.getTitle()
						+ " " + Localization.getValue("paused - resumes when the break ends"));
			}
		} else if (lbBreakDetails != null) {
			lbBreakDetails.setText(Localization.getValue("Tracking paused · time not counted"));
		}

		if (ivStop != null) {
			ivStop.setOnAction(event -> {

				String path = "M0.738281 12.9355V11.5354H11.9392V12.9355H0.738281ZM3.5385 10.1353C2.76844 10.1353 2.10922 9.86107 1.56085 9.31269C1.01247 8.76431 0.738281 8.10509 0.738281 7.33503V0.334473H11.9392C12.3242 0.334473 12.6538 0.471567 12.928 0.745756C13.2022 1.01994 13.3393 1.34955 13.3393 1.73458V3.83475C13.3393 4.21978 13.2022 4.54939 12.928 4.82358C12.6538 5.09777 12.3242 5.23486 11.9392 5.23486H10.5391V7.33503C10.5391 8.10509 10.2649 8.76431 9.7165 9.31269C9.16812 9.86107 8.5089 10.1353 7.73884 10.1353H3.5385ZM3.5385 8.73514H7.73884C8.12387 8.73514 8.45348 8.59805 8.72767 8.32386C9.00186 8.04967 9.13895 7.72006 9.13895 7.33503V1.73458H2.13839V7.33503C2.13839 7.72006 2.27549 8.04967 2.54968 8.32386C2.82386 8.59805 3.15347 8.73514 3.5385 8.73514ZM10.5391 3.83475H11.9392V1.73458H10.5391V3.83475ZM3.5385 8.73514H2.13839H9.13895H3.5385Z";
				// The icon is rebuilt on each click. A null or empty secondary theme colour falls
				// back to the fixed hex value.
				Image icon = new SvgCreator(
						path,
						Color.valueOf((ThemeHandler.SECONDARY_COLOR != null && !ThemeHandler.SECONDARY_COLOR.isEmpty())
								? ThemeHandler.SECONDARY_COLOR
								: "#14487D"),
						Color.TRANSPARENT, 24, 24, FillRule.NON_ZERO).getImage();
				ValleRenPop.conformationPopUp(Localization.getValue("Stop Break!"),
						Localization.getValue("Would you like to end your break?"), icon)
						.thenAccept(pop -> {
							// If the popup future yields null, the Yes button is never wired and
							// the break keeps running.
							if (pop != null)
								pop.btnYes.setOnAction(btnYesEvent -> {
									Platform.runLater(pop::hide);
									stopBreathingAnimation();
									// The break controller, when present, does the stopping.
									// Otherwise only the running flag and the buttons are reset
									// here.
									if (AppControllers.BREAK_CONTROLLER != null) {
										AppControllers.BREAK_CONTROLLER.stopBreakTracker(true);
									} else {
										BreakHandler.isBreakOnRunning = false;
										BreakHandler.updateAllBreakButtons();
									}
								});

						});

			});
		}
		lbTimer.setText("00:00:00");

		AppControllers.BreakTopModuleScreen = mainPane;
	}

	public void startBreathingAnimation() {
		if (dotIndicator == null && dotPulseRing == null) {
			return;
		}
		// Stops any earlier animation first, so two animations never drive the same properties.
		stopBreathingAnimation();

		Timeline timeline = new Timeline();

		// The pulse ring takes precedence. When it exists the dot is not animated at all.
		if (dotPulseRing != null) {
			// Set directly so the ring already matches the first key frame before the timeline's
			// first pulse.
			dotPulseRing.setScaleX(1.0);
			dotPulseRing.setScaleY(1.0);
			dotPulseRing.setOpacity(0.7);

			KeyValue kvScaleX0 = new KeyValue(dotPulseRing.scaleXProperty(), 1.0);
			KeyValue kvScaleY0 = new KeyValue(dotPulseRing.scaleYProperty(), 1.0);
			KeyValue kvOpacity0 = new KeyValue(dotPulseRing.opacityProperty(), 0.7);
			KeyFrame kf0 = new KeyFrame(Duration.ZERO, kvScaleX0, kvScaleY0, kvOpacity0);

			KeyValue kvScaleX70 = new KeyValue(dotPulseRing.scaleXProperty(), 2.8, Interpolator.EASE_OUT);
			KeyValue kvScaleY70 = new KeyValue(dotPulseRing.scaleYProperty(), 2.8, Interpolator.EASE_OUT);
			KeyValue kvOpacity70 = new KeyValue(dotPulseRing.opacityProperty(), 0.0, Interpolator.EASE_OUT);
			// 1260 ms is 70% of the 1800 ms cycle. The ring grows to 2.8x while fading out, then
			// shrinks back to 1.0 at opacity 0 over the last 540 ms, so the reset is never
			// visible.
			KeyFrame kf70 = new KeyFrame(Duration.millis(1260), kvScaleX70, kvScaleY70, kvOpacity70);

			KeyValue kvScaleX100 = new KeyValue(dotPulseRing.scaleXProperty(), 1.0);
			KeyValue kvScaleY100 = new KeyValue(dotPulseRing.scaleYProperty(), 1.0);
			KeyValue kvOpacity100 = new KeyValue(dotPulseRing.opacityProperty(), 0.0);
			KeyFrame kf100 = new KeyFrame(Duration.millis(1800), kvScaleX100, kvScaleY100, kvOpacity100);

			timeline.getKeyFrames().addAll(kf0, kf70, kf100);
		} else if (dotIndicator != null) {
			// 900 ms each way with auto-reverse gives a full breath of 1800 ms, the same period as
			// the ring pulse.
			ScaleTransition scale = new ScaleTransition(Duration.millis(900), dotIndicator);
			scale.setFromX(1.0);
			scale.setFromY(1.0);
			scale.setToX(1.4);
			scale.setToY(1.4);
			scale.setInterpolator(Interpolator.EASE_BOTH);
			scale.setAutoReverse(true);
			scale.setCycleCount(Timeline.INDEFINITE);

			FadeTransition fade = new FadeTransition(Duration.millis(900), dotIndicator);
			fade.setFromValue(1.0);
			fade.setToValue(0.35);
			fade.setInterpolator(Interpolator.EASE_BOTH);
			fade.setAutoReverse(true);
			fade.setCycleCount(Timeline.INDEFINITE);

			ParallelTransition parallel = new ParallelTransition(scale, fade);
			parallel.play();
			breathingAnimation = parallel;
			// Returns early because the dot plays its own transition. The empty timeline below is
			// never started.
			return;
		}

		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
		breathingAnimation = timeline;
	}

	public void stopBreathingAnimation() {
		if (breathingAnimation != null) {
			breathingAnimation.stop();
			breathingAnimation = null;
		}
		if (dotPulseRing != null) {
			// The ring is left hidden at opacity 0, not its 0.7 start value. The dot is not reset
			// and keeps the scale and opacity it had when stopped.
			dotPulseRing.setOpacity(0.0);
			dotPulseRing.setScaleX(1.0);
			dotPulseRing.setScaleY(1.0);
		}
	}

	public void setStopButtonSvg(boolean isOffline) {
		if (ivBreakTimer != null) {
			ivBreakTimer.setImage(ThemeHandler.getSelectedThemeSelectRunningBreakIcon());
		}
	}

}
