package com.valleRen.controllers.main_controllers;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public class TimeSheetMainScreenController implements Initializable {

    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);
    private ProjectModel selectedProjectModel;

    public LocalDate currentCompanyDateTime;
    private ActivityModel selectedActivityModel;
    private SelectedTab selectedTab;

    private enum SelectedTab {
        PROJECT,
        COURSES,
        BREAK
    }

    private static final DateTimeFormatter TIME_FORMATTER_SHORT = DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH);
    private List<Object> mapAlreadyAddedTitle;

    private List<ParsedTimeSheetEntry> parsedEntries = new ArrayList<>();

    private void setAlreadyAddedTime(HBox childHbox, LocalTime cellStartTime, LocalDateTime cellEndDateTime) {
        LocalDateTime cellStartDateTime = LocalDateTime.of(currentCompanyDateTime, cellStartTime);

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry == null) {
                continue;
            }

            LocalDateTime startDateTime = entry.startDateTime;
            LocalDateTime endDateTime = entry.endDateTime;

            if (startDateTime == null || endDateTime == null) {
                continue;
            }

            // Entry overlaps this cell's time range
            boolean start_time_lies_in_current_cell_time = startDateTime.isBefore(cellEndDateTime);
            boolean end_time_lies_in_current_cell_time = endDateTime.isAfter(cellStartDateTime);

            if (!(start_time_lies_in_current_cell_time && end_time_lies_in_current_cell_time)) {
                continue;
            }

            String type = entry.type != null ? entry.type : "";
            String project_id = entry.projectId != null ? entry.projectId : "0";
            String activity_id = entry.activityId != null ? entry.activityId : "0";

            if (CompanySettings.allowTimeTracking()) {
                if (selectedTab == SelectedTab.PROJECT) {
                    if (isAllProjectsSelected()) {
                        // Only project entries: skip breaks and courses
                        if ("B".equalsIgnoreCase(type) || "0".equals(project_id)) {
                            continue;
                        }
                    } else if (selectedProjectModel != null && !isAllProjectsSelected()) {
                        // Filter by project id and, if a task is selected, by activity id
                        if (!project_id.equals(selectedProjectModel.getProjectId())) {
                            continue;
                        }

                        if (!isAllTasksSelected() && selectedActivityModel != null) {
                            if (!activity_id.equals(String.valueOf(selectedActivityModel.getActivityId()))) {
                                continue;
                            }
                        }
                    }
                } else if (selectedTab == SelectedTab.COURSES) {
                    String course_log_id = entry.courseId != null ? entry.courseId : "0";
                    if (isAllTasksSelected()) {
                        // Only course entries: skip breaks and project entries
                        if ("B".equalsIgnoreCase(type) || !"0".equals(project_id)) {
                            continue;
                        }
                    } else if (selectedActivityModel != null && !isAllTasksSelected()) {
                        // Filter by either course_id OR course_log_id matching selected activity ID
                        String targetId = String.valueOf(selectedActivityModel.getActivityId());
                        if (!activity_id.equals(targetId) && !course_log_id.equals(targetId)) {
                            continue;
                        }
                    } else {
                        // No specific course selected, skip project entries
                        if (!"0".equals(project_id)) {
                            continue;
                        }
                    }
                } else if (selectedTab == SelectedTab.BREAK) {
                    if (!"B".equalsIgnoreCase(type)) {
                        continue;
                    }
                }
            }

            // Assign background color based on type/project
            String bgColor = "";
            if ("B".equalsIgnoreCase(type)) {
                // Break color
                bgColor = "-fx-background-color: #fbeed6;";
            } else if ("0".equals(project_id)) {
                // Course color
                bgColor = "-fx-background-color: #e9e5fb;";
            } else {
                // Project color
                bgColor = "-fx-background-color: #dff3e8;";
            }

            // First cell of an entry gets the labelled chip, later cells a plain continuation track
            if (!mapAlreadyAddedTitle.contains(entry)) {
                addTimeAndTaskNameToLable(entry, childHbox, bgColor);
                mapAlreadyAddedTitle.add(entry);
            } else {
                Region continuationTrack = new Region();
                continuationTrack.setPrefHeight(24);
                continuationTrack.setMinHeight(24);
                continuationTrack.setMaxHeight(24);
                continuationTrack.setStyle(bgColor + " -fx-background-radius: 7px;");
                continuationTrack.setCursor(Cursor.HAND);
                HBox.setHgrow(continuationTrack, Priority.ALWAYS);
                attachTimeSheetEntryTooltip(continuationTrack, entry);
                childHbox.getChildren().add(continuationTrack);
            }
        }
    }

    private void addTimeAndTaskNameToLable(ParsedTimeSheetEntry entry, HBox childHbox, String bgColor) {
        if (entry == null || childHbox == null) {
            return;
        }

        String type = entry.type != null ? entry.type : "";
        String projectId = entry.projectId != null ? entry.projectId : "0";

        String timeColor = "#14603f";
        String taskColor = "#14603f";
        String tagText = "TASK";
        String tagBg = "rgba(255, 255, 255, 0.65)";

        if ("B".equalsIgnoreCase(type)) {
            timeColor = "#7a5510";
            taskColor = "#7a5510";
            tagText = "BREAK";
        } else if ("0".equals(projectId)) {
            timeColor = "#3c2f8a";
            taskColor = "#3c2f8a";
            tagText = "COURSE";
        } else {
            timeColor = "#14603f";
            taskColor = "#14603f";
            tagText = "TASK";
        }

        String taskName = (entry.taskName != null && !entry.taskName.isEmpty()) ? entry.taskName
                : ("B".equalsIgnoreCase(type) ? "Break" : ("0".equals(projectId) ? "Course" : "Task"));

        // Chip container
        HBox chip = new HBox();
        chip.setAlignment(Pos.CENTER_LEFT);
        chip.setSpacing(6);
        chip.setPrefHeight(24);
        chip.setMinHeight(24);
        chip.setMaxHeight(24);
        chip.setCursor(Cursor.HAND);

        chip.setStyle(bgColor + " -fx-padding: 0 6 0 6; -fx-background-radius: 7px;");
        HBox.setHgrow(chip, Priority.ALWAYS);

        // Type Tag Pill (e.g. TASK, COURSE, BREAK)
        Label lbTag = new Label(tagText);
        lbTag.setStyle("-fx-background-color: " + tagBg + "; -fx-text-fill: " + taskColor + "; -fx-background-radius: 5px; -fx-padding: 1 6 1 6; -fx-font-family: 'Poppins', 'Segoe UI', sans-serif; -fx-font-size: 9.5px; -fx-font-weight: 700;");
        lbTag.setMinWidth(javafx.scene.control.Label.USE_PREF_SIZE);
        lbTag.setMaxWidth(javafx.scene.control.Label.USE_PREF_SIZE);

        // Task name label
        Label lbTaskName = new Label(taskName);
        lbTaskName.setStyle("-fx-text-fill: " + taskColor + "; -fx-font-size: 12px; -fx-font-family: 'Poppins SemiBold', 'Poppins', 'Segoe UI', sans-serif; -fx-font-weight: 600;");
        lbTaskName.setMinWidth(0);
        HBox.setHgrow(lbTaskName, Priority.SOMETIMES);

        // Spacer to push the time label to the right
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Time blocks range
        String timeRange = "";
        if (entry.startDateTime != null && entry.endDateTime != null) {
            timeRange = TIME_FORMATTER_SHORT.format(entry.startDateTime) + " – " + TIME_FORMATTER_SHORT.format(entry.endDateTime);
        }
        Label lbTime = new Label(timeRange);
        lbTime.setStyle("-fx-text-fill: " + timeColor + "; -fx-font-size: 11px; -fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-weight: 600; -fx-opacity: 0.85;");
        lbTime.setMinWidth(javafx.scene.control.Label.USE_PREF_SIZE);

        // Start hidden until the chip width is known
        lbTime.setVisible(false);
        lbTime.setManaged(false);
        spacer.setVisible(false);
        spacer.setManaged(false);
        lbTag.setVisible(false);
        lbTag.setManaged(false);

        // Show or hide labels as the chip width changes
        chip.widthProperty().addListener((obs, oldW, newW) -> {
            updateChipLabelsVisibility(lbTag, lbTaskName, spacer, lbTime, newW.doubleValue());
        });

        chip.getChildren().addAll(lbTag, lbTaskName, spacer, lbTime);

        attachTimeSheetEntryTooltip(chip, entry);
        childHbox.getChildren().add(chip);
    }

    private void updateChipLabelsVisibility(Label lbTag, Label lbTaskName, Region spacer, Label lbTime, double width) {
        if (width <= 0) {
            return;
        }

        boolean showTime = width >= 240;
        boolean showTag = width >= 130;
        boolean showText = width >= 42;

        if (lbTime.isVisible() != showTime) {
            lbTime.setVisible(showTime);
            lbTime.setManaged(showTime);
        }
        if (spacer.isVisible() != showTime) {
            spacer.setVisible(showTime);
            spacer.setManaged(showTime);
        }
        if (lbTag.isVisible() != showTag) {
            lbTag.setVisible(showTag);
            lbTag.setManaged(showTag);
        }
        if (lbTaskName.isVisible() != showText) {
            lbTaskName.setVisible(showText);
            lbTaskName.setManaged(showText);
        }
    }

    private Popup customInfoPopup;
    private PauseTransition hidePopupTransition;

    private void attachTimeSheetEntryTooltip(Node node, ParsedTimeSheetEntry entry) {
        if (node == null || entry == null) {
            return;
        }

        if (hidePopupTransition == null) {
            hidePopupTransition = new PauseTransition(javafx.util.Duration.millis(250));
            hidePopupTransition.setOnFinished(e -> {
                if (customInfoPopup != null && customInfoPopup.isShowing()) {
                    customInfoPopup.hide();
                }
            });
        }

        node.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.stop();
            }
            showTimeSheetEntryPopup(node, entry);
        });

        node.setOnMouseExited(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.playFromStart();
            }
        });
    }

    private void showTimeSheetEntryPopup(Node anchor, ParsedTimeSheetEntry entry) {
        if (customInfoPopup != null && customInfoPopup.isShowing()) {
            customInfoPopup.hide();
        }

        String type = entry.type != null ? entry.type : "A";
        String projectId = entry.projectId != null ? entry.projectId : "0";

        // Colors per entry type
        String themeColor;
        String lightBg;
        String tagText;
        String tagColor;
        String tagBg;

        if (type.equalsIgnoreCase("B")) {
            themeColor = "#d97706";
            lightBg = "#fef3c7";
            tagText = Localization.getValue("Break") != null ? Localization.getValue("Break").toUpperCase() : "BREAK";
            tagColor = "#7a5510";
            tagBg = "#fbeed6";
        } else if (projectId.equals("0")) {
            themeColor = "#7B5CD6";
            lightBg = "#ede9fe";
            tagText = Localization.getValue("Course") != null ? Localization.getValue("Course").toUpperCase() : "COURSE";
            tagColor = "#3c2f8a";
            tagBg = "#e9e5fb";
        } else {
            themeColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) ? ThemeHandler.THIRD_COLOR : "#10b981";
            lightBg = (ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty()) ? ThemeHandler.THIRD_LIGHT_COLOR : "#dcfce7";
            tagText = Localization.getValue("Task") != null ? Localization.getValue("Task").toUpperCase() : "TASK";
            tagColor = "#14603f";
            tagBg = "#dff3e8";
        }

        customInfoPopup = new Popup();
        customInfoPopup.setAutoHide(true);
        customInfoPopup.setHideOnEscape(true);

        VBox card = new VBox(9);
        card.getStyleClass().add("custom_info_popover");
        card.setStyle(
                "-fx-background-color: #ffffff; "
                + "-fx-border-color: #e4e4ef; "
                + "-fx-border-width: 1.5px; "
                + "-fx-border-radius: 12px; "
                + "-fx-background-radius: 12px; "
                + "-fx-padding: 13px 15px; "
                + "-fx-pref-width: 300px; "
                + "-fx-max-width: 320px; "
                + "-fx-effect: dropshadow(gaussian, rgba(30, 28, 72, 0.20), 16, 0, 0, 4);"
        );

        card.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.stop();
            }
        });

        card.setOnMouseExited(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.playFromStart();
            }
        });

        // Header row: icon + title + type pill
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        // Icon badge (13x13 SVG on a 24x24 tinted background)
        StackPane iconBadge = new StackPane();
        iconBadge.setStyle(
                "-fx-background-color: " + lightBg + "; "
                + "-fx-background-radius: 6px; "
                + "-fx-min-width: 24px; "
                + "-fx-min-height: 24px; "
                + "-fx-max-width: 24px; "
                + "-fx-max-height: 24px;"
        );
        String popupIconPath = "M6.47268 1.63612V0.551758H12.1447V1.63612H6.47268ZM8.76652 13.6892H9.85088V8.0172H8.76652V13.6892ZM9.3087 21.6969C8.11033 21.6969 6.98531 21.4706 5.93362 21.0181C4.88193 20.5656 3.96195 19.9452 3.17369 19.1569C2.38545 18.3687 1.76507 17.4487 1.31255 16.397C0.860041 15.3453 0.633789 14.2203 0.633789 13.0219C0.633789 11.8236 0.860041 10.6985 1.31255 9.64686C1.76507 8.59517 2.38545 7.6752 3.17369 6.88694C3.96195 6.0987 4.88193 5.47831 5.93362 5.02579C6.98531 4.57329 8.11033 4.34703 9.3087 4.34703C10.3597 4.34703 11.3759 4.53471 12.3574 4.91006C13.3389 5.28541 14.2398 5.81647 15.06 6.50324L16.2445 5.31878L17.0119 6.08619L15.8274 7.27064C16.5142 8.09087 17.0452 8.99172 17.4206 9.9732C17.7959 10.9547 17.9836 11.9709 17.9836 13.0219C17.9836 14.2203 17.7574 15.3453 17.3049 16.397C16.8523 17.4487 16.2319 18.3687 15.4437 19.1569C14.6554 19.9452 13.7355 20.5656 12.6838 21.0181C11.6321 21.4706 10.5071 21.6969 9.3087 21.6969ZM9.3087 20.6125C11.4051 20.6125 13.1943 19.8715 14.6763 18.3895C16.1583 16.9076 16.8992 15.1184 16.8992 13.0219C16.8992 10.9255 16.1583 9.13631 14.6763 7.65434C13.1943 6.17238 11.4051 5.4314 9.3087 5.4314C7.21226 5.4314 5.42306 6.17238 3.9411 7.65434C2.45913 9.13631 1.71815 10.9255 1.71815 13.0219C1.71815 15.1184 2.45913 16.9076 3.9411 18.3895C5.42306 19.8715 7.21226 20.6125 9.3087 20.6125Z";
        try {
            Image iconImage = new SvgCreator(popupIconPath, Color.valueOf(themeColor), Color.TRANSPARENT, 13, 13, FillRule.NON_ZERO).getImage();
            ImageView ivBadge = new ImageView(iconImage);
            ivBadge.setFitWidth(13);
            ivBadge.setFitHeight(13);
            iconBadge.getChildren().add(ivBadge);
        } catch (Exception e) {
            // The badge stays empty if the icon cannot be created
        }

        String titleText = entry.taskName != null && !entry.taskName.trim().isEmpty() ? entry.taskName.trim()
                : (type.equalsIgnoreCase("B") ? "Break" : (projectId.equals("0") ? "Course" : "Task"));
        Label lbTitle = new Label(titleText);
        lbTitle.setWrapText(true);
        lbTitle.setStyle("-fx-font-family: 'Poppins SemiBold', 'Poppins', sans-serif; -fx-font-weight: 600; -fx-font-size: 13px; -fx-text-fill: #1b1a3d;");
        HBox.setHgrow(lbTitle, Priority.ALWAYS);

        // Type tag pill
        Label lbTagPill = new Label(tagText);
        lbTagPill.setStyle(
                "-fx-background-color: " + tagBg + "; "
                + "-fx-text-fill: " + tagColor + "; "
                + "-fx-background-radius: 5px; "
                + "-fx-padding: 2 6 2 6; "
                + "-fx-font-family: 'Poppins', 'Segoe UI', sans-serif; "
                + "-fx-font-size: 9.5px; "
                + "-fx-font-weight: 700;"
        );

        header.getChildren().addAll(iconBadge, lbTitle, lbTagPill);

        // Separator
        Region divider = new Region();
        divider.setStyle("-fx-background-color: #f0f1f6; -fx-min-height: 1px; -fx-pref-height: 1px; -fx-max-height: 1px;");

        // Detail rows
        VBox detailsBox = new VBox(5);

        String project = entry.projectTitle;
        if (project == null || project.trim().isEmpty()) {
            project = resolveProjectTitle(entry.projectId);
        }

        if (project != null && !project.trim().isEmpty() && !type.equalsIgnoreCase("B") && !projectId.equals("0")) {
            detailsBox.getChildren().add(createDetailRow(
                    Localization.getValue("Project") != null ? Localization.getValue("Project") : "Project",
                    project
            ));
        }

        // Time range
        String timeRange = TIME_FORMATTER_SHORT.format(entry.startDateTime) + " – " + TIME_FORMATTER_SHORT.format(entry.endDateTime);
        detailsBox.getChildren().add(createDetailRow(
                Localization.getValue("Time") != null ? Localization.getValue("Time") : "Time",
                timeRange
        ));

        // Duration
        long totalSeconds = entry.duration != null ? entry.duration.getSeconds() : 0;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String durText = "";
        if (hours > 0) {
            durText += hours + (Localization.getValue("h") != null ? Localization.getValue("h") : "h") + " ";
        }
        if (minutes > 0 || hours > 0) {
            durText += minutes + (Localization.getValue("m") != null ? Localization.getValue("m") : "m");
        } else {
            durText += seconds + (Localization.getValue("s") != null ? Localization.getValue("s") : "s");
        }
        detailsBox.getChildren().add(createDetailRow(
                Localization.getValue("Duration") != null ? Localization.getValue("Duration") : "Duration",
                durText
        ));

        // Notes / Description
        if (entry.description != null && !entry.description.trim().isEmpty()) {
            detailsBox.getChildren().add(createDetailRow(
                    Localization.getValue("Notes") != null ? Localization.getValue("Notes") : "Notes",
                    entry.description.trim()
            ));
        }

        card.getChildren().addAll(header, divider, detailsBox);
        customInfoPopup.getContent().add(card);

        // Estimated popup size, used to keep the popup inside the visible window
        double cardWidth = 300.0;
        double cardHeight = 120.0;

        try {
            Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            if (bounds == null) {
                return;
            }

            double targetX = bounds.getMinX();
            double targetY = bounds.getMaxY() + 6.0;

            if (anchor.getScene() != null && anchor.getScene().getWindow() != null) {
                javafx.stage.Window window = anchor.getScene().getWindow();
                javafx.scene.Parent sceneRoot = anchor.getScene().getRoot();
                double pad = com.valleRen.metaData.AppFunctions.getShadowPadding(sceneRoot);

                double visibleMinX = window.getX() + pad + 12;
                double visibleMaxX = window.getX() + window.getWidth() - pad - cardWidth - 12;

                // Shift left to stay within right border
                if (targetX > visibleMaxX) {
                    targetX = visibleMaxX;
                }
                // Prevent going left of the left edge
                if (targetX < visibleMinX) {
                    targetX = visibleMinX;
                }

                double visibleMaxY = window.getY() + window.getHeight() - pad - cardHeight - 12;
                if (targetY > visibleMaxY) {
                    // Flip top if no room below
                    targetY = bounds.getMinY() - cardHeight - 6;
                }
            }

            customInfoPopup.show(anchor, targetX, targetY);

        } catch (Exception e) {
            LGR.error("Error showing timesheet entry popup: " + e.getMessage());
        }
    }

    private javafx.scene.layout.HBox createDetailRow(String labelText, String valueText) {
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(6);
        row.setAlignment(Pos.TOP_LEFT);

        Label lbLabel = new Label(labelText + ":");
        lbLabel.setMinWidth(62);
        lbLabel.setPrefWidth(62);
        lbLabel.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 11.5px; -fx-text-fill: #8c8da6; -fx-font-weight: 600;");

        Label lbValue = new Label(valueText);
        lbValue.setWrapText(true);
        lbValue.setMaxWidth(215);
        lbValue.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12px; -fx-text-fill: #2e2f48; -fx-font-weight: 600;");
        javafx.scene.layout.HBox.setHgrow(lbValue, Priority.ALWAYS);

        row.getChildren().addAll(lbLabel, lbValue);
        return row;
    }

}
