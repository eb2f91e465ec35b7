/*
 * Renders one attendance record per list row, loading a shared FXML layout into the cell on first
 * use and reusing its nodes for every later item. For each item it converts stored UTC clock times
 * to company time and picks one of three clock-out states: closed, still open, or open and
 * overdue. It also toggles the late, early and manual flags from a JSON type string and wires edit
 * and info icons. Those icons open popups for whichever item the cell holds at click time, and
 * tooltips are placed relative to their icons.
 */
package com.valleRen.listViewCell;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.controllers.main_controllers.AttendanceController;
import com.valleRen.controllers.popup_controllers.AttendanceInfoPopUpController;
import com.valleRen.controllers.popup_controllers.AttendancePopUpController;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.AttendanceModel;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The cell is its own FXML controller, so the injected fields stay null until the first non-empty
 * update loads the layout into this instance.
 */
public class AttendanceCell extends ListCell<AttendanceModel> {
    private final Logger LGR = Logger.getLogger(AttendanceCell.class);

    /**
     * Root of the loaded layout; a null value here means the FXML has not been loaded yet for this
     * cell.
     */
    @FXML
    private AnchorPane pane;
    @FXML
    private Label lbDate;
    @FXML
    private AnchorPane apTimeIn;

    @FXML
    private AnchorPane apClockOutTime;

    @FXML
    private StackPane paneInfo;

    @FXML
    private StackPane paneEdit;

    @FXML
    private HBox hbClockOutEdit;
    @FXML
    private Label lbClockIn;
    @FXML
    private Label lbClockOut;

    @FXML
    private Label lbmanual;

    @FXML
    private Label lbLate;
    @FXML
    private Label lbEarly;
    @FXML
    private Label lbTimeSpent;
    @FXML
    private Label lbEdit;

    @FXML
    private ImageView ivEdit;
    @FXML
    private ImageView ivinfo;
    boolean isDue = false;
    private boolean selfClicked = false;

    @Override
    public void updateItem(AttendanceModel item, boolean empty) {
        // The superclass call must come first so that getItem() and isEmpty() reflect the new item
        // before any handler reads them.
        super.updateItem(item, empty);
        if (empty || item == null) {
            if (lbTimeSpent != null) {
                // Unbinding here matters because a bound text property rejects setText, so a
                // reused cell that showed an open shift would otherwise fail on its next item.
                lbTimeSpent.textProperty().unbind();

            }
            setText(null);
            setGraphic(null);
        } else {
            // Loading only once per cell instance keeps scrolling cheap; after this, every update
            // just rewrites the same nodes.
            if (pane == null) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/list_view_cells/attendance_cell.fxml"), Localization.getInstance().getSelectedResourceBundle());
                fxmlLoader.setController(this);
                try {
                    fxmlLoader.load();
                } catch (IOException e) {
                    // An unreadable layout is rethrown unchecked, because updateItem cannot
                    // declare IOException.
                    throw new RuntimeException(e);
                }
            }
            if (lbTimeSpent != null) {
                // The unbind is repeated on the non-empty path because a cell can go straight from
                // one non-empty item to another.
                lbTimeSpent.textProperty().unbind();

            }
            // Flags are reset first because the cell may still show state from the previous item.
            lbLate.setVisible(false);
            lbEarly.setVisible(false);
            lbDate.setText(TimeZoneUtils.getInstance().formatCompanyDate(item.getAttendanceDate()));
            // A fixed English locale keeps AM/PM markers the same whatever the selected UI
            // language; for example, 13:05:09 company time prints as "01:05:09 PM".
            DateTimeFormatter formatforclockinandout = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH);
            lbClockIn.setText(TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(item.getClockIn()).format(formatforclockinandout));
            // The current company time is read once and compared against the expected shift end to
            // judge whether a missing clock-out is overdue.
            LocalDateTime currentCompanyDateTime = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
            Duration duration;
            // For overnight shifts the end time falls on the day after the attendance date; e.g. a
            // 22:00–06:00 shift dated the 10th ends at 06:00 on the 11th.
            if (BreakHandler.isShiftWithinTwoDates()) {
                // Add one day to the date
                LocalDate nextDayDate = item.getAttendanceDate().plusDays(1);
                duration = Duration.between(
                        LocalDateTime.of(nextDayDate, BreakHandler.getInstance().getShiftEndTime().toLocalTime()),
                        currentCompanyDateTime
                );
            } else {
                // Normal case - only for the same date
                duration = Duration.between(
                        LocalDateTime.of(item.getAttendanceDate(), BreakHandler.getInstance().getShiftEndTime().toLocalTime()),
                        currentCompanyDateTime
                );
            }
            System.out.println("Duration of date: "+item.getAttendanceDate()+ " is :"+duration.toHours());

            // The type field must hold a JSON object string; optString returns an empty string for
            // absent keys, so a missing flag counts as not set.
            JSONObject typejson=new JSONObject(item.getType());
            if("1".equalsIgnoreCase(typejson.optString("is_Late")))
                lbLate.setVisible(true);
            else
                lbLate.setVisible(false);


            if (item.getClockOut() == null) {
                // toHours truncates and is negative before the shift end, so this branch only
                // fires once at least five full hours have passed since the shift end, e.g. 4h59m
                // still falls through.
                if (duration.toHours() > 4) {
                    // Show Edit Pane
                    hbClockOutEdit.setVisible(true);
                    apClockOutTime.setVisible(false);

                    lbEdit.setStyle("-fx-text-fill: "+ ThemeHandler.THIRD_COLOR);

                    // With no clock-out the spent time is unknown, so placeholders are shown and
                    // the edit control lets the user request the missing time.
                    lbTimeSpent.setText("--:--:--");
                } else {
                    System.out.println("Clock-in time is within the last 12 hours.");
                    hbClockOutEdit.setVisible(false);
                    apClockOutTime.setVisible(true);
                    lbClockOut.setText("--------");
                    lbmanual.setVisible(false);
                    // For a shift that is still open, the label follows a shared live elapsed-time
                    // property and is unbound again on the next update.
                    lbTimeSpent.textProperty().bind(AttendanceController.clockInSinceFormattedTime);
                }
            } else {
                hbClockOutEdit.setVisible(false);
                apClockOutTime.setVisible(true);
                lbClockOut.setText(TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(item.getClockOut()).format(formatforclockinandout));
                // Early and manual flags only make sense once a clock-out exists, so they are set
                // only in this branch.
                if("1".equalsIgnoreCase(typejson.optString("is_Early")))
                    lbEarly.setVisible(true);
                else
                    lbEarly.setVisible(false);

                if("m".equalsIgnoreCase(typejson.optString("clock_out")))
                    lbmanual.setVisible(true);
                else
                    lbmanual.setVisible(false);
                // Both instants come from the model as stored, so the difference is taken before
                // any time zone conversion.
                Duration spentTimeDuration = Duration.between(item.getClockIn(), item.getClockOut());

                // Hours are not capped at 24, while minutes and seconds are reduced modulo 60;
                // e.g. 08:15:30 to 17:02:10 gives 8h 46m 40s, shown as "08:46:40".
                long hours = spentTimeDuration.toHours();
                long minutes = spentTimeDuration.toMinutes() % 60;
                long seconds = spentTimeDuration.getSeconds() % 60;

                // Format time string manually
                String formattedSpentTime = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
                lbTimeSpent.setText(formattedSpentTime);
                System.out.println("formattedSpentTime" + formattedSpentTime);

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
                // The break time is expected as an "HH:mm:ss" string; null, empty or differently
                // shaped values skip the total calculation.
                String breakTime = item.getBreakTime();

                // Parse and validate times
                if (isValidTime(formattedSpentTime, formatter) && isValidTime(breakTime, formatter)) {
                    LocalTime spentTime = LocalTime.parse(formattedSpentTime, formatter);
                    LocalTime breakDuration = LocalTime.parse(breakTime, formatter);

                    // Break components are added one by one onto a LocalTime, so totals past
                    // midnight wrap; e.g. 08:46:40 plus 01:00:00 gives 09:46:40.
                    LocalTime totalTime = spentTime.plusHours(breakDuration.getHour())
                            .plusMinutes(breakDuration.getMinute())
                            .plusSeconds(breakDuration.getSecond());

                    String formattedTotalTime = totalTime.format(formatter);
                }
            }

            // The handler reads getItem() at click time instead of capturing item, so a recycled
            // cell opens the record it currently shows.
            EventHandler<MouseEvent> editClickHandler = (event) -> {
                // Consume the event immediately
                event.consume();

                AttendanceModel currentItem = getItem();
                if (currentItem != null) {
                    FXMLLoader fxml = new FXMLLoader(getClass().getResource("/views/popups/attendance_popup.fxml"), Localization.getInstance().getSelectedResourceBundle());
                    Parent root = null;
                    try {
                        root = fxml.load();
                    } catch (IOException e1) {
                        throw new RuntimeException(e1);
                    }
                    root.setNodeOrientation(Localization.getOrientation());
                    AttendancePopUpController controller = fxml.getController();
                    controller.setData(currentItem);
                    // The new popup is stored as the application's active popup before it is
                    // shown, so code elsewhere can reach it.
                    ValleRenPop pop = new ValleRenPop(root, false);
                    AppData.activePopUp = pop;
                    pop.show();

                } else {
                    System.out.println("Current AttendanceModel is null");
                }
            };

            // Attach the single handler to all relevant nodes
            if (paneEdit != null) {
                // The pane, icon and label all share one handler, so any of them opens the same
                // popup.
                paneEdit.setOnMouseClicked(editClickHandler);
            }
            if (ivEdit != null) {
                ivEdit.setOnMouseClicked(editClickHandler);
            }
            if (lbEdit != null) {
                lbEdit.setOnMouseClicked(editClickHandler);
            }

// SVG Setup for Edit icon
            String editSvgPath = "M14.6667 5.33334H6.66667C5.95942 5.33334 5.28115 5.61429 4.78105 6.11439C4.28095 6.61448 4 7.29276 4 8.00001V25.3333C4 26.0406 4.28095 26.7189 4.78105 27.219C5.28115 27.7191 5.95942 28 6.66667 28H24C24.7072 28 25.3855 27.7191 25.8856 27.219C26.3857 26.7189 26.6667 26.0406 26.6667 25.3333V17.3333 M24.6667 3.33334C25.1971 2.80291 25.9164 2.50505 26.6667 2.50505C27.4169 2.50505 28.1362 2.80291 28.6667 3.33334C29.1971 3.86377 29.495 4.58309 29.495 5.33334C29.495 6.08359 29.1971 6.80291 28.6667 7.33334L16 20L10.6667 21.3333L12 16L24.6667 3.33334Z";

// Create SVG Normal Image with THIRD_COLOR stroke
            Image editNormalImg = new SvgCreator(editSvgPath, Color.TRANSPARENT, Color.valueOf(ThemeHandler.THIRD_COLOR), 14, 14, FillRule.EVEN_ODD).getImage();
// Create SVG Hover Image with WHITE stroke
            Image editHoverImg = new SvgCreator(editSvgPath, Color.TRANSPARENT, Color.WHITE, 14, 14, FillRule.EVEN_ODD).getImage();
            // New images are built on every update and the icon is reset to the normal one, which
            // clears any hover image left from an earlier item.
            ivEdit.setImage(editNormalImg);
// Setup Hover Effects on mouse entering/exiting paneEdit or ivEdit
            Node targetEditHoverNode = (paneEdit != null) ? paneEdit : ivEdit;
            targetEditHoverNode.setOnMouseEntered((MouseEvent event) -> {
                if (paneEdit != null) {
                    paneEdit.setStyle("-fx-background-color: " + ThemeHandler.THIRD_COLOR + "; -fx-background-radius: 50%;");
                }
                ivEdit.setImage(editHoverImg);
            });

            targetEditHoverNode.setOnMouseExited((MouseEvent event) -> {
                if (paneEdit != null) {
                    paneEdit.setStyle("-fx-background-color: transparent; -fx-background-radius: 50%;");
                }
                ivEdit.setImage(editNormalImg);
            });

            // Install custom tooltip for edit buttons
            Tooltip editTooltip = createBoundedTooltip(Localization.getValue("Request missed clock-out time"), targetEditHoverNode);
            if (paneEdit != null) {
                Tooltip.install(paneEdit, editTooltip);
            }
            if (ivEdit != null) {
                Tooltip.install(ivEdit, editTooltip);
            }
            if (lbEdit != null) {
                Tooltip.install(lbEdit, editTooltip);
            }
            // Mirrors the edit handler but loads the details popup and offers no label trigger.
            EventHandler<MouseEvent> infoClickHandler = (event) -> {
                // Consume the event immediately
                event.consume();

                AttendanceModel currentItem = getItem();
                if (currentItem != null) {
                    FXMLLoader fxml = new FXMLLoader(getClass().getResource("/views/popups/attendance_info_popup.fxml"), Localization.getInstance().getSelectedResourceBundle());
                    Parent root = null;
                    try {
                        root = fxml.load();
                    } catch (IOException e1) {
                        throw new RuntimeException(e1);
                    }
                    root.setNodeOrientation(Localization.getOrientation());
                    AttendanceInfoPopUpController controller = fxml.getController();
                    controller.setData(currentItem);
                    ValleRenPop pop = new ValleRenPop(root, false);
                    AppData.activePopUp = pop;
                    pop.show();

                } else {
                    System.out.println("Current AttendanceModel is null");
                }
            };

            // Attach the single handler to all relevant nodes
            if (paneInfo != null) {
                paneInfo.setOnMouseClicked(infoClickHandler);
            }
            if (ivinfo != null) {
                ivinfo.setOnMouseClicked(infoClickHandler);
            }

// SVG Setup for Info Icon
            String infoSvgPath = "M16 29C23.1797 29 29 23.1797 29 16C29 8.8203 23.1797 3 16 3C8.8203 3 3 8.8203 3 16C3 23.1797 8.8203 29 16 29Z M16 14.5V22 M16 10H16.015";

// Create SVG Normal Image with THIRD_COLOR stroke
            Image infoNormalImg = new SvgCreator(infoSvgPath, Color.TRANSPARENT, Color.valueOf(ThemeHandler.THIRD_COLOR), 12, 12, FillRule.EVEN_ODD).getImage();
// Create SVG Hover Image with WHITE stroke
            Image infoHoverImg = new SvgCreator(infoSvgPath, Color.TRANSPARENT, Color.WHITE, 12, 12, FillRule.EVEN_ODD).getImage();
            ivinfo.setImage(infoNormalImg);
// Setup Hover Effects on mouse entering/exiting paneInfo or ivinfo
            Node targetHoverNode = (paneInfo != null) ? paneInfo : ivinfo;
            targetHoverNode.setOnMouseEntered((MouseEvent event) -> {
                if (paneInfo != null) {
                    paneInfo.setStyle("-fx-background-color: " + ThemeHandler.THIRD_COLOR + "; -fx-background-radius: 50%;");
                }
                ivinfo.setImage(infoHoverImg);
            });

            targetHoverNode.setOnMouseExited((MouseEvent event) -> {
                if (paneInfo != null) {
                    paneInfo.setStyle("-fx-background-color: transparent; -fx-background-radius: 50%;");
                }
                ivinfo.setImage(infoNormalImg);
            });

            // Install custom tooltip for info buttons
            Tooltip infoTooltip = createBoundedTooltip(Localization.getValue("View attendance details"), targetHoverNode);
            if (paneInfo != null) {
                Tooltip.install(paneInfo, infoTooltip);
            }
            if (ivinfo != null) {
                Tooltip.install(ivinfo, infoTooltip);
            }

            // Display the populated layout for the item
            setText(null);  // Ensure no default text is displayed
            setGraphic(pane);
        }
    }

    /**
     * Creates a tooltip that places itself below the anchor node, right-aligned to it and kept within the window bounds.
     */
    private Tooltip createBoundedTooltip(String text, Node anchorNode) {
        // Builds one tooltip whose position is recomputed each time it appears, since the anchor
        // may have moved or scrolled.
        Tooltip tooltip = new Tooltip(text);
        tooltip.setShowDelay(javafx.util.Duration.millis(300));

        // Positioning runs after showing, because the tooltip's width is only known once it has
        // been laid out.
        tooltip.setOnShown(e -> {
            try {
                if (anchorNode != null) {
                    // Bounds are taken in screen coordinates, the same space as tooltip and window
                    // positions; the result is null when the node is not in a shown window.
                    javafx.geometry.Bounds bounds = anchorNode.localToScreen(anchorNode.getBoundsInLocal());
                    if (bounds != null && tooltip.getWidth() > 0) {
                        // The tooltip's right edge lines up with the anchor's right edge; e.g.
                        // anchor maxX 500 and width 200 give x = 300.
                        double targetX = bounds.getMaxX() - tooltip.getWidth();
                        if (anchorNode.getScene() != null && anchorNode.getScene().getWindow() != null) {
                            javafx.stage.Window window = anchorNode.getScene().getWindow();
                            // A 12-pixel margin is kept on each side of the window.
                            double windowMaxX = window.getX() + window.getWidth() - 12;
                            double windowMinX = window.getX() + 12;
                            
                            // Clamping on the right first and the left second means a tooltip
                            // wider than the window ends up pinned to the left margin; e.g. window
                            // 0–400 moves x from 300 to 188.
                            if (targetX + tooltip.getWidth() > windowMaxX) {
                                targetX = windowMaxX - tooltip.getWidth();
                            }
                            if (targetX < windowMinX) {
                                targetX = windowMinX;
                            }
                        }
                        
                        tooltip.setX(targetX);
                        // The tooltip sits 4 pixels below the anchor's bottom edge.
                        tooltip.setY(bounds.getMaxY() + 4);
                    }
                }
            } catch (Exception e1) {
            }
        });

        return tooltip;
    }

    /**
     * Returns true only for a non-empty string that the formatter fully parses; each failure path
     * logs the rejected input and returns false.
     */
    private static boolean isValidTime(String time, DateTimeFormatter formatter) {
        // Check for null or empty input
        if (time == null || time.isEmpty()) {
            System.out.println("Invalid time: time string is null or empty.");
            return false;
        }

        try {
            // For "HH:mm:ss", input such as "1:00:00" or "01:00" fails the parse and takes the
            // catch path.
            LocalTime parsedTime = LocalTime.parse(time, formatter);

            // Additional validation
            return parsedTime.getHour() >= 0 &&
                    parsedTime.getMinute() >= 0 &&
                    parsedTime.getSecond() >= 0;

        } catch (DateTimeParseException e) {
            // Print out the invalid time for debugging
            System.out.println("Invalid time format: " + time);
            return false;
        }
    }
}
