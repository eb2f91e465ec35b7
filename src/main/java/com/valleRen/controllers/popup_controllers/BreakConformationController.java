/*
 * Shows the break confirmation popup, starts a break when the user confirms, and previews the
 * day's break slots. initialize builds the icon and wires the three buttons. It then shows either
 * the remaining flexible break time or, for enforced breaks, builds one cell per break from
 * BreakHandler's userBreaks. The enforced view shows at most three cells at a time.
 * cellStartIndex, mapCells and the two arrow labels are shared between the slot builder and the
 * arrow click handlers, which move that three-cell window one step at a time. Closing the popup
 * always goes through the shared AppData.activePopUp.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.controllers.main_controllers.ProjectMainScreenController;
import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.CompanySettings;

import java.net.URL;
import java.sql.Time;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class BreakConformationController implements Initializable {

    @FXML
    private Button btnNo;
    @FXML
    private Button btnYes;
    @FXML
    private HBox ivClose;
    @FXML
    private HBox hBoxSlots;
    @FXML
    private ImageView ivIcon;
    @FXML
    private Label remainingBreakTime;
    @FXML
    private Label msgBody;

    // to store the cell start point on cell change
    private int cellStartIndex;
    /**
     * Both arrow labels stay null unless there are more than three breaks, which is why later
     * arrow checks test for null.
     */
    private Label lbArrowRight;
    private Label lbArrowLeft;
    /**
     * Keys are positions 0..n-1 in userBreaks order, so a key range maps directly to a run of
     * consecutive slots.
     */
    private HashMap<Integer, HBox> mapCells;


    private final Logger LGR = Logger.getLogger(BreakConformationController.class);

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        String path = "M0.738281 12.9355V11.5354H11.9392V12.9355H0.738281ZM3.5385 10.1353C2.76844 10.1353 2.10922 9.86107 1.56085 9.31269C1.01247 8.76431 0.738281 8.10509 0.738281 7.33503V0.334473H11.9392C12.3242 0.334473 12.6538 0.471567 12.928 0.745756C13.2022 1.01994 13.3393 1.34955 13.3393 1.73458V3.83475C13.3393 4.21978 13.2022 4.54939 12.928 4.82358C12.6538 5.09777 12.3242 5.23486 11.9392 5.23486H10.5391V7.33503C10.5391 8.10509 10.2649 8.76431 9.7165 9.31269C9.16812 9.86107 8.5089 10.1353 7.73884 10.1353H3.5385ZM3.5385 8.73514H7.73884C8.12387 8.73514 8.45348 8.59805 8.72767 8.32386C9.00186 8.04967 9.13895 7.72006 9.13895 7.33503V1.73458H2.13839V7.33503C2.13839 7.72006 2.27549 8.04967 2.54968 8.32386C2.82386 8.59805 3.15347 8.73514 3.5385 8.73514ZM10.5391 3.83475H11.9392V1.73458H10.5391V3.83475ZM3.5385 8.73514H2.13839H9.13895H3.5385Z";
        Image icon = new SvgCreator(path, Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT, 24, 24, FillRule.NON_ZERO).getImage();
        ivIcon.setImage(icon);

        btnNo.setOnAction((action) -> AppData.activePopUp.close());
        btnYes.setOnAction(action -> {
            // The storage check runs before anything else: when it reports the limit is exceeded,
            // no tracker is stopped and no break starts. The popup swap is queued on the FX
            // thread.
            boolean isStorageLimitExceeded = AppFunctions.calculatePendingData();
            if (isStorageLimitExceeded) {
                Platform.runLater(() -> {
                    AppData.activePopUp.close();
                    AppFunctions.showStorageLimitExceedPopUp();
                });

                return;
            }
            // start break
            // if currently running tracker 'Running Tracker Module' so need to stop it.
            if (AppData.isTrackerOnRunning) {
                // The flag is set before buttonStopTracking(true), so that call already sees it as
                // true.
                AppData.isLastActivityStartDirectlyAfterPrevious = true;
                RunningTrackerModuleController.buttonStopTracking(true);
            }
            if (AppData.activePopUp != null) {
                AppData.activePopUp.close();
            }

            // Uses the registered main-screen controller when there is one and otherwise calls
            // startBreak on a fresh instance.
            if (AppControllers.ProjectMainScreenController == null) {
                ProjectMainScreenController projectMainScreenController = new ProjectMainScreenController();
                projectMainScreenController.startBreak();
            } else {
                AppControllers.ProjectMainScreenController.startBreak();
            }
        });

        ValleRenPop.setupCloseButton(ivClose, () -> AppData.activePopUp.close());

        // A flexible break only needs the remaining time from the database; the slot row is built
        // only for enforced breaks.
        if (BreakHandler.getInstance().isFlexibleBreak()) {
            remainingBreakTime.setText(BreakHandler.getInstance().getRemainingFlexiableBreakFromDB().toString());
        } else {
            setEnforceBreakSlotsToHBox(); // this is for enforce break slots on hbox
        }
    }

    private void setEnforceBreakSlotsToHBox() {
        boolean isSlotsGreaterThen3 = false;
        // With four or more breaks the row becomes left arrow, three cells, right arrow. The left
        // arrow is added here so it comes before the cells.
        if (BreakHandler.getInstance().userBreaks.size() > 3) {
            createArrows();
            hBoxSlots.getChildren().add(lbArrowLeft);
            isSlotsGreaterThen3 = true;
        }

        mapCells = new HashMap<>();
        // Stays 0 when no break is currently running, so the window then starts at the first slot.
        AtomicInteger activeIndex = new AtomicInteger();
        int index = 0;
        hBoxSlots.setSpacing(5);
        hBoxSlots.setPrefHeight(30);
        // Setup slots by user break data
        for (Object userBreak : BreakHandler.getInstance().userBreaks) {
            JSONObject ub = (JSONObject) userBreak;
            // Time.valueOf expects "hh:mm:ss" text and throws IllegalArgumentException otherwise,
            // which stops the row from being built.
            Time startTime = Time.valueOf(ub.get("start_time").toString());
            Time endTime = Time.valueOf(ub.get("end_time").toString());

            // set cell data
            ImageView icTimer = new ImageView("/images/icons/ic_timer.png");
            icTimer.setFitWidth(15);
            icTimer.setFitHeight(15);

            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER);
            hBox.setSpacing(4);
            hBox.setPrefHeight(26);
            hBox.setPrefWidth(104);
            hBox.setPadding(new Insets(3, 8, 3, 8));
            hBox.setStyle("-fx-border-color: #e4e4ef; -fx-background-color: #f5f6fc; -fx-border-radius: 8; -fx-background-radius: 8;");

            Label lb = new Label();
            lb.setStyle("-fx-font-family: 'Poppins', system-ui; -fx-font-size: 10px; -fx-text-fill: #3a3b55;");
            lb.setGraphic(icTimer);

            String timeFormaterPattren = "";
            // Any timeFormat other than "12", ignoring case, falls back to the 24-hour pattern.
            // For example, 13:30:00 to 14:00:00 shows as "01:30PM-02:00PM" or "13:30-14:00".
            if (CompanySettings.timeFormat.equalsIgnoreCase("12")) {
                timeFormaterPattren = "hh:mma";// if user time format is 12 hours
            } else {
                timeFormaterPattren = "HH:mm";// if user time format is 24 hours
            }
            lb.setText(DateTimeFormatter.ofPattern(timeFormaterPattren).format(startTime.toLocalTime()) + "-" + DateTimeFormatter.ofPattern(timeFormaterPattren).format(endTime.toLocalTime()));
            hBox.getChildren().addAll(new Node[]{lb});

            // Cells start disabled, so slots that have already ended stay greyed out. Only the
            // running slot and future slots are enabled below.
            hBox.setDisable(true);

            // check if current break is ongoing then set highlight
            if (startTime.toLocalTime().isBefore(LocalTime.now(TimeZoneUtils.localZoneId)) && endTime.toLocalTime().isAfter(LocalTime.now(TimeZoneUtils.localZoneId))) {
                activeIndex.set(index);
                hBox.setDisable(false);
                // When the theme color is a six-digit hex value, appending "20" makes an
                // eight-digit color with a low alpha. The background becomes a faint tint of the
                // border color.
                String activeColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) ? ThemeHandler.THIRD_COLOR : "#2892FD";
                hBox.setStyle("-fx-border-color: " + activeColor + "; -fx-background-color: " + activeColor + "20; -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1.5;");
                lb.setStyle("-fx-font-family: 'Poppins SemiBold', 'Poppins', system-ui; -fx-font-size: 10px; -fx-font-weight: bold; -fx-text-fill: " + activeColor + ";");
            } else if (startTime.toLocalTime().isAfter(LocalTime.now(TimeZoneUtils.localZoneId))) {
                hBox.setDisable(false);
                hBox.setStyle("-fx-border-color: #e4e4ef; -fx-background-color: #ffffff; -fx-border-radius: 8; -fx-background-radius: 8;");
            }
            mapCells.put(index, hBox);
            index++;
        }

        // The returned start index seeds cellStartIndex, so later arrow clicks continue from the
        // initially shown window.
        cellStartIndex = setActiveSlots(activeIndex);

        // set arrows when slots greater then 3
        if (BreakHandler.getInstance().userBreaks.size() > 3) {
            hBoxSlots.getChildren().add(lbArrowRight);
        }

        // if active slot is the last one then disable right arrow
        if (lbArrowRight != null && activeIndex.get() == (mapCells.size() - 1)) {
            lbArrowRight.setDisable(true);
        }

        // if active slot is the 1st or 2nd one then disable left arrow
        if (lbArrowLeft != null && activeIndex.get() < 2) {
            lbArrowLeft.setDisable(true);
        }
    }

    // this is for setup active slots only 3
    private int setActiveSlots(AtomicInteger activeIndex) {
        int startIndex = 0;
        if (mapCells.size() < 3) {
            for (int i = 0; i <= mapCells.size() - 1; i++) {
                hBoxSlots.getChildren().add(mapCells.get(i));
            }
        } else {
            // if active slot is beyond the 2nd one
            if (activeIndex.get() > 1) {
                // This ends the window on the active slot. For example, with 5 slots and
                // activeIndex 3, startIndex is 1 and cells 1, 2 and 3 are shown. Because
                // activeIndex > 1 here, the result is never negative.
                startIndex = (activeIndex.get() - 2);
                if (startIndex < 0) {
                    startIndex = 0;
                }
                for (int i = startIndex; i <= activeIndex.get(); i++) {
                    hBoxSlots.getChildren().add(mapCells.get(i));
                }
            } else {
                // An active slot at index 0 or 1, or no active slot, shows the first three cells.
                for (int i = 0; i <= 2; i++) {
                    hBoxSlots.getChildren().add(mapCells.get(i));
                }
            }
        }
        return startIndex;
    }

    private void createArrows() {
        ImageView icArrowRight = new ImageView("/images/icons/ic_arrow_right.png");
        lbArrowRight = new Label("");
        lbArrowRight.setGraphic(icArrowRight);
        lbArrowRight.getStyleClass().add("onHover");
        lbArrowRight.setCursor(Cursor.HAND);

        // Both arrows use the right-arrow image. The left one is mirrored by its right-to-left
        // node orientation.
        ImageView icArrowLeft = new ImageView("/images/icons/ic_arrow_right.png");
        lbArrowLeft = new Label("");
        icArrowLeft.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        lbArrowLeft.setGraphic(icArrowLeft);
        lbArrowLeft.getStyleClass().add("onHover");
        lbArrowLeft.setCursor(Cursor.HAND);

        // handle arrow right click event
        lbArrowRight.setOnMouseClicked(event -> {
            // This is computed from the old start, so it equals the new last visible index after
            // the increment below.
            int indexEnd = cellStartIndex + 3;

            // Moves only while a cell exists beyond the current window. For example, with 5 cells
            // and start 1 (cells 1–3), the click moves to start 2 and shows cells 2–4. Then 2 + 2
            // == 4 disables the right arrow.
            if ((cellStartIndex + 2) < (mapCells.size() - 1)) {
                cellStartIndex++;
                Platform.runLater(() -> {
                    // The whole row is rebuilt in order (left arrow, three cells, right arrow)
                    // rather than shifting single nodes.
                    hBoxSlots.getChildren().clear();

                    hBoxSlots.getChildren().add(lbArrowLeft);
                    for (int i = cellStartIndex; i <= indexEnd; i++) {
                        hBoxSlots.getChildren().add(mapCells.get(i));
                    }
                    hBoxSlots.getChildren().add(lbArrowRight);

                    if ((cellStartIndex + 2) == (mapCells.size() - 1)) {
                        lbArrowRight.setDisable(true);
                        lbArrowLeft.setDisable(false);
                    } else {
                        lbArrowRight.setDisable(false);
                        lbArrowLeft.setDisable(false);
                    }
                });

            }
        });

        // handle arrow left click event
        lbArrowLeft.setOnMouseClicked(event -> {
            // This is the old start + 1, which equals the new start + 2 after the decrement. For
            // example, start 2 becomes start 1 and shows cells 1–3.
            int indexEnd = cellStartIndex + 1;

            if (cellStartIndex > 0) {
                cellStartIndex--;
                Platform.runLater(() -> {
                    hBoxSlots.getChildren().clear();

                    hBoxSlots.getChildren().add(lbArrowLeft);
                    for (int i = cellStartIndex; i <= indexEnd; i++) {
                        hBoxSlots.getChildren().add(mapCells.get(i));
                    }
                    hBoxSlots.getChildren().add(lbArrowRight);

                    // Reaching index 0 disables the left arrow. Any left move leaves a cell to the
                    // right, so the right arrow is re-enabled.
                    if (cellStartIndex == 0) {
                        lbArrowLeft.setDisable(true);
                        lbArrowRight.setDisable(false);
                    } else {
                        lbArrowLeft.setDisable(false);
                        lbArrowRight.setDisable(false);
                    }
                });

            }
        });
    }

}
