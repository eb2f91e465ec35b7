/*
 * Renders one ActivityModel as a row in a JavaFX ListView. The row layout is loaded from FXML once
 * per cell instance and reused; each updateItem call rewires labels, handlers, tooltips, the
 * status tag and the start/stop or timesheet button for whatever item the cell now shows. Clicking
 * the row or the info button runs toggleTaskInfoPopup, which fills the details pane through
 * populateDetails and populateAttachments. Starting and stopping go through startTracker and
 * stopTracker, which read and change the shared tracker state in AppData and AppControllers.
 * Attachment chips download on a background thread into a local cache and then open with the
 * operating system's file handler.
 */
package com.valleRen.listViewCell;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.DataModel;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.linux.LinuxScreenshotPermissions;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;
import com.valleRen.nativeLibs.MacPermissionLib;
import com.valleRen.os_level_utils.OS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * ListView reuses cell instances for different items, so every field below belongs to the cell,
 * not to a task, and anything item-specific has to be rewritten on each updateItem call.
 */
public class TaskCell extends ListCell<ActivityModel> {

    private final Logger LGR = Logger.getLogger(TaskCell.class);

    @FXML private Button btnInfo, btnMarkComplete, btnStartStop;
    @FXML private Label lbDueDate, lbStatus, lbTaskName;
    @FXML private VBox rootVBox;
    @FXML private AnchorPane pane;
    @FXML private VBox detailsPane;

    // Stats FXML elements
    @FXML private Label lbDescription, lbAllocatedTime, lbTotalTime, lbTodayTime;
    @FXML private AnchorPane paneOptions;
    @FXML private HBox vBoxAttachments;
    @FXML private FlowPane flowPaneAttachments;
    @FXML private Label lbAttachmentCount;
    @FXML private HBox hboxAttachmentCount;
    @FXML private HBox hboxEnforceBadge;
    @FXML private Label lbEnforceBadge;

    @FXML private HBox paneStartTask;
    @FXML private VBox vBoxStartStopButton;
    @FXML private VBox paneoptionsmove;

    /**
     * Whether the current item's due date is before today; recomputed for each non-completed item
     * and read later by the start-click handler to keep the Overdue tag after a start.
     */
    boolean isDue=false;

    private boolean selfClicked=false;

    @Override
   public void updateItem(ActivityModel activityModel, boolean empty) {
        // The superclass call updates the cell's item and empty properties; the rest of the method
        // relies on getIndex and getListView reflecting the new binding.
        super.updateItem(activityModel, empty);

        // Clearing the graphic keeps a recycled cell from still showing the previous row when it
        // scrolls past the end of the list.
        if (empty || activityModel == null) {
            setText(null);
            setGraphic(null);
        } else {
            // rootVBox doubles as the "already loaded" flag: it is null only before the first FXML
            // load, so each cell parses the FXML once and later calls skip this block.
            if (rootVBox == null) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/list_view_cells/task_cell.fxml"), Localization.getInstance().getSelectedResourceBundle());
                // Setting this cell as controller is what injects the @FXML fields; FXMLLoader
                // rejects a file that also declares its own fx:controller once a controller is
                // set.
                fxmlLoader.setController(this);
                try {
                    fxmlLoader.load();
                } catch (IOException e) {
                    // A missing or broken layout file is not recoverable here, so the IOException
                    // escapes updateItem as an unchecked exception.
                    throw new RuntimeException(e);
                }

                // Keeps the mark-complete button laid out left to right even when the rest of the
                // UI is mirrored.
                btnMarkComplete.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

                if (Localization.getOrientation() == NodeOrientation.RIGHT_TO_LEFT) {
                    // Under a right-to-left locale the start/stop button is turned half a circle
                    // so its graphic is mirrored to match the reading direction.
                    btnStartStop.setRotate(180);
                }

                // Initialize managed property
                if(paneOptions != null && paneoptionsmove != null) {
                    // Binding managed to visible makes the options pane give up its layout space
                    // while hidden; paneoptionsmove follows paneOptions' visibility rather than
                    // its own.
                    paneOptions.managedProperty().bind(paneOptions.visibleProperty());
                    paneoptionsmove.managedProperty().bind(paneOptions.visibleProperty());
                }
            }

            // Bind width to ListView
            if (rootVBox != null && getListView() != null && !rootVBox.prefWidthProperty().isBound()) {
                // The row follows the ListView width minus a 12px margin, so a 400px list gives a
                // 388px row; the isBound check stops a reused cell from binding a second time.
                rootVBox.prefWidthProperty().bind(getListView().widthProperty().subtract(12));
                rootVBox.setMaxWidth(Double.MAX_VALUE);
            }

            lbTaskName.setText(activityModel.getTitle());
            lbDueDate.setText(TimeZoneUtils.getInstance().formatCompanyDate(activityModel.getDueDateLocalDate()));

            // The hand cursor marks the clickable row surface, while the details area and button
            // panes get the default cursor because clicks there do not toggle the row.
            rootVBox.setCursor(Cursor.HAND);
            detailsPane.setCursor(Cursor.DEFAULT);
            pane.setCursor(Cursor.HAND);
            vBoxStartStopButton.setCursor(Cursor.DEFAULT);
            paneoptionsmove.setCursor(Cursor.DEFAULT);
            paneOptions.setCursor(Cursor.DEFAULT);
            paneStartTask.setCursor(Cursor.DEFAULT);

            // Set Actions
            btnInfo.setOnAction(actionEvent -> {
                // Selecting the row first keeps the list selection on the task whose details are
                // being toggled.
                getListView().getSelectionModel().select(getIndex());
                toggleTaskInfoPopup(activityModel);
            });

            // Bind hover tooltips to buttons (separate from SVG icons)
            attachWindowBoundedTooltip(btnInfo, Localization.getValue("View Task Details"));
            attachWindowBoundedTooltip(btnMarkComplete, Localization.getValue("Mark Complete"));

            pane.setOnMouseClicked(event -> {
                // Only a single primary-button click toggles details; double clicks and right
                // clicks fall through.
                if (event.getClickCount() == 1 && event.getButton()== MouseButton.PRIMARY
                ) {
                    // Walks up from the clicked node to the pane; if any ancestor is a Button the
                    // click belongs to that button and is ignored here. A click on an icon inside
                    // btnInfo, for example, reaches btnInfo and returns, so btnInfo's own handler
                    // is the only one that toggles.
                    Node n=(Node)event.getTarget();while(n!=pane&&n!=null){if(n instanceof Button)return;n=n.getParent();}
                    getListView().getSelectionModel().select(getIndex());
                    toggleTaskInfoPopup(activityModel);
                }
            });

            // Set task title tooltip with proper window bounds
            attachTaskTitleTooltip(lbTaskName, activityModel.getTitle());
            // Every branch below installs the interactive handlers; completed tasks go to the else
            // branch further down. getStatus() is expected to be non-null here.
            if (!activityModel.getStatus().equalsIgnoreCase("completed")) {
                btnMarkComplete.setOnAction(event -> {
                    // Consuming the action keeps the press from also reaching the row's click
                    // handler.
                    event.consume();
                    // Course tasks need only a confirmation; other tasks open a completion dialog
                    // that can take notes and files.
                    if (activityModel.isCourse()) {
                        ValleRenPop.conformationPopUp(Localization.getValue("Mark Complete"), Localization.getValue("Are you sure you want to mark this task as completed?"), null).thenAccept(pop -> {
                            if (pop != null) {
                                pop.btnYes.setOnAction(event1 -> {
                                    // On confirmation the model is marked completed and the change
                                    // is logged locally before the popup closes; the refresh then
                                    // re-runs updateItem, which takes the completed branch and
                                    // strips the handlers.
                                    activityModel.setStatus("completed");
                                    DBCache.getInstance().addActivityStatusLog(activityModel);
                                    AppData.activePopUp.hide();
                                    getListView().refresh();
                                    checkIsAllTaskCompleted();
                                    // Wakes the background sync so the new status is sent without
                                    // waiting for its next cycle.
                                    AppControllers.MainScreenController.awakeDataPushingThread();
                                });
                            }
                        });
                    } else {
                        // A null controller from the completion popup means nothing is changed: no
                        // status, no files, no refresh.
                        ValleRenPop.taskCompletePopUp(activityModel).thenAccept(controller -> {
                            if (controller != null) {
                                List<File> files = controller.getSelectedFiles();
                                // Each chosen file becomes a PENDING upload record with zero bytes
                                // sent plus a file log entry; the actual transfer is left to
                                // AttachmentUploadService.
                                if (files != null && !files.isEmpty()) {
                                    com.valleRen.localDB.dao.UploadingAttachmentsDAO uploadDao = new com.valleRen.localDB.dao.UploadingAttachmentsDAO();
                                    int userId = UserModel.getInstance().getUserId();
                                    int companyId = UserModel.getInstance().getSelectedCompanyId();
                                    String companyInitial = UserModel.getInstance().getCompanyInitil();

                                    for (File file : files) {
                                        com.valleRen.models.UploadingAttachmentModel uploadModel = new com.valleRen.models.UploadingAttachmentModel();
                                        uploadModel.setUserId(userId);
                                        uploadModel.setCompanyId(companyId);
                                        uploadModel.setTaskId(activityModel.getActivityId());
                                        uploadModel.setLocalPath(file.getAbsolutePath());
                                        uploadModel.setFileName(file.getName());
                                        // The checksum is computed from the file on disk at the
                                        // time of completion and stored with the upload record.
                                        uploadModel.setChecksum(com.valleRen.tracking.AttachmentUploadService.calculateChecksum(file));
                                        uploadModel.setNotes(controller.getNotes());
                                        uploadModel.setStatus("PENDING");
                                        uploadModel.setUploadedBytes(0L);

                                        // A random UUID prefix keeps two uploads of the same file
                                        // name apart: "report.pdf" becomes "<uuid>_report.pdf"
                                        // under tth/<companyInitial>/gallery/all/.
                                        String uniqueName = java.util.UUID.randomUUID().toString() + "_" + file.getName();
                                        String serverPath = String.format("tth/%s/gallery/all/%s", companyInitial, uniqueName);
                                        uploadModel.setServerPath(serverPath);

                                        uploadDao.insert(uploadModel);

                                        // The extension keeps its dot; lastDot > 0 means
                                        // "a.tar.gz" gives ".gz" while a name that starts with its
                                        // only dot, such as ".env", gives an empty extension.
                                        String ext = "";
                                        int lastDot = file.getName().lastIndexOf('.');
                                        if (lastDot > 0) {
                                            ext = file.getName().substring(lastDot);
                                        }

                                        // The file log already carries the server path chosen
                                        // above, so local records point to where the upload will
                                        // land.
                                        com.valleRen.localDB.DBCache.getInstance().insertActivityFileLog(
                                                activityModel.getActivityId(),
                                                file.getName(),
                                                ext,
                                                String.valueOf(file.length()),
                                                serverPath,
                                                "completed",
                                                "attachment"
                                        );
                                    }
                                    // Upload is triggered once, after every file has been queued,
                                    // rather than once per file.
                                    com.valleRen.tracking.AttachmentUploadService.getInstance().triggerUpload();
                                }
                                // Status becomes completed whether or not files were attached;
                                // null notes are stored as an empty string.
                                activityModel.setStatus("completed");
                                activityModel.setNotes(controller.getNotes() == null ? "" : controller.getNotes());
                                DBCache.getInstance().addActivityStatusLog(activityModel);
                                // Refreshing before the completion check lets the list redraw the
                                // row as completed before the project list may be reloaded.
                                getListView().refresh();
                                checkIsAllTaskCompleted();
                                AppControllers.MainScreenController.awakeDataPushingThread();
                            }
                        });
                    }
                });

                // With time tracking enabled the button starts or stops the tracker; otherwise it
                // opens the timesheet for this task.
                if (CompanySettings.allowTimeTracking()) {
                    btnStartStop.setOnMouseClicked(event -> {
                        if (event.getClickCount() == 1) {
                            LGR.debug("clicked on start stop button ");
                            // "This task is running" means the tracker is on and both activity ID
                            // and project ID match the running model; the same activity under
                            // another project counts as a different task.
                            if (AppData.isTrackerOnRunning && AppData.runningActivityModel.getActivityId() == activityModel.getActivityId() && AppData.runningActivityModel.getProjectId() == activityModel.getProjectId()) {
                                LGR.debug("clicked on stop button ");
                                SvgCreator svgCreator = new SvgCreator();
                                // Builds the icon shown in the stop confirmation, filled with the
                                // theme's secondary color and no stroke.
                                svgCreator.setSvgPath("M6.43264 1.73085V0.646484H12.1047V1.73085H6.43264ZM8.72648 13.784H9.81084V8.11192H8.72648V13.784ZM9.26866 21.7916C8.07029 21.7916 6.94527 21.5653 5.89358 21.1128C4.84189 20.6603 3.92192 20.0399 3.13366 19.2517C2.34541 18.4634 1.72503 17.5434 1.27251 16.4918C0.820002 15.4401 0.59375 14.315 0.59375 13.1167C0.59375 11.9183 0.820002 10.7933 1.27251 9.74159C1.72503 8.6899 2.34541 7.76992 3.13366 6.98166C3.92192 6.19342 4.84189 5.57304 5.89358 5.12052C6.94527 4.66801 8.07029 4.44176 9.26866 4.44176C10.3197 4.44176 11.3359 4.62943 12.3174 5.00479C13.2989 5.38014 14.1997 5.9112 15.02 6.59796L16.2044 5.41351L16.9718 6.18092L15.7874 7.36537C16.4741 8.1856 17.0052 9.08645 17.3805 10.0679C17.7559 11.0494 17.9436 12.0657 17.9436 13.1167C17.9436 14.315 17.7173 15.4401 17.2648 16.4918C16.8123 17.5434 16.1919 18.4634 15.4037 19.2517C14.6154 20.0399 13.6954 20.6603 12.6437 21.1128C11.5921 21.5653 10.467 21.7916 9.26866 21.7916ZM9.26866 20.7072C11.3651 20.7072 13.1543 19.9662 14.6363 18.4843C16.1182 17.0023 16.8592 15.2131 16.8592 13.1167C16.8592 11.0202 16.1182 9.23103 14.6363 7.74907C13.1543 6.2671 11.3651 5.52612 9.26866 5.52612C7.17222 5.52612 5.38302 6.2671 3.90106 7.74907C2.4191 9.23103 1.67811 11.0202 1.67811 13.1167C1.67811 15.2131 2.4191 17.0023 3.90106 18.4843C5.38302 19.9662 7.17222 20.7072 9.26866 20.7072Z");
                                svgCreator.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
                                svgCreator.setStrokeColor(Color.TRANSPARENT);
                                svgCreator.setFillRule(FillRule.NON_ZERO);
                                List<SvgCreator> list = new ArrayList<>();
                                list.add(svgCreator);

                                ValleRenPop.conformationPopUp(Localization.getValue("Stop Timer!"), Localization.getValue("Do you want to stop the tracking?"), SvgCreator.createImageFromMultipleSVGs(list, 24, 24)).thenAccept(pop -> {
                                    if (pop != null) {
                                        pop.btnYes.setOnAction(event1 -> {
                                            // The popup is hidden on a later FX pulse while
                                            // stopTracker runs at once inside the Yes handler.
                                            Platform.runLater(pop::hide);
                                            stopTracker(activityModel);
                                        });
                                    }
                                });
                            } else {
                                LGR.debug("clicked on start  button ");
                                // startTracker returns false whenever one of its checks blocks the
                                // start, in which case status and tag stay untouched.
                                boolean started = startTracker(activityModel);
                                if (started) {
                                    // Starting a pending task moves it to "in progress"; the
                                    // status log entry is written for regular tasks but not for
                                    // courses.
                                    if(activityModel.getStatus().equalsIgnoreCase("pending")){
                                        activityModel.setStatus("in progress");

                                        DataModel.getInstance().updateActivityStatus(activityModel);
                                        if (!activityModel.isCourse()) {
                                            DBCache.getInstance().addActivityStatusLog(activityModel);
                                        }
                                    }
                                    // Overdue overrides the ordinary status tag, the same rule
                                    // applied when the row is first drawn.
                                    if (isDue) {
                                        lbStatus.setStyle(null);
                                        lbStatus.getStyleClass().setAll("tk_tag_overdue");
                                        lbStatus.setText(Localization.getValue("Overdue"));
                                    } else {
                                        setStatusStyle(activityModel.getStatus());
                                    }
                                }
                            }
                        }
                        // Consumed so the row's pane handler does not toggle details after the
                        // button click.
                        event.consume();
                    });
                } else {
                    LGR.debug("Time Tracking is off, showing Timesheet + button");
                    btnStartStop.setOnMouseClicked(event -> {
                        if (event.getClickCount() == 1) {
                            // The task is handed to the timesheet screen through shared AppData
                            // before that screen is loaded.
                            AppData.timeSheetPendingActivity = activityModel;
                            AppControllers.MainScreenController.onClickedTimeSheetLoad();
                        }
                    });
                }

                if (CompanySettings.allowTimeTracking()) {
                    // Sets the initial icon for this item: a running task shows the stop icon,
                    // keeps the button pane visible and blocks completion until tracking stops.
                    boolean isThisTaskRunning = AppData.isTrackerOnRunning && AppData.runningActivityModel != null && AppData.runningActivityModel.getActivityId() == activityModel.getActivityId() && AppData.runningActivityModel.getProjectId() == activityModel.getProjectId();
                    if (isThisTaskRunning) {
                        AppFunctions.setStopStartIcon(btnStartStop, false); // stop icon
                        updateStartStopTooltip(false);
                        vBoxStartStopButton.setVisible(true);
                        btnMarkComplete.setDisable(true);
                    } else {
                        vBoxStartStopButton.setVisible(false);
                        btnMarkComplete.setDisable(false);
                        AppFunctions.setStopStartIcon(btnStartStop, true); // play icon
                        updateStartStopTooltip(true);
                    }
                } else {
                    // Without time tracking the button pane starts hidden and is revealed by
                    // hover, like a non-running task.
                    vBoxStartStopButton.setVisible(false);
                    btnMarkComplete.setDisable(false);

                    // Replace play/stop SVG with a Timesheet log icon drawn in
                    // ThemeHandler.THIRD_COLOR and reset the button to the plain row style.
                    btnStartStop.getStyleClass().remove("tk_row_btn_stop");
                    // The stop styling is removed and the plain row class added once, so a
                    // recycled cell that last showed a running task does not keep the stop look.
                    if (!btnStartStop.getStyleClass().contains("tk_row_btn")) {
                        btnStartStop.getStyleClass().add("tk_row_btn");
                    }
                    btnStartStop.setStyle(null);
                    String logSvgPath = "M3.5 4.5h17v16H3.5z M3.5 9h17 M8 2.5v4 M16 2.5v4 M12 12v5 M9.5 14.5h5";
                    // Draws the timesheet icon as stroke only, in THIRD_COLOR, falling back to a
                    // fixed color when the theme value is null or empty.
                    javafx.scene.shape.SVGPath logNode = (javafx.scene.shape.SVGPath) new SvgCreator(
                        logSvgPath,
                        javafx.scene.paint.Color.TRANSPARENT,
                        javafx.scene.paint.Color.valueOf((ThemeHandler.THIRD_COLOR == null || ThemeHandler.THIRD_COLOR.isEmpty()) ? "#2e2a6b" : ThemeHandler.THIRD_COLOR),
                        14, 14, javafx.scene.shape.FillRule.NON_ZERO
                    ).getNode();
                    logNode.setStrokeWidth(1.8);
                    logNode.setStrokeLineCap(StrokeLineCap.ROUND);
                    logNode.setStrokeLineJoin(StrokeLineJoin.ROUND);
                    btnStartStop.setGraphic(logNode);
                    attachWindowBoundedTooltip(btnStartStop, Localization.getValue("Add Time to Timesheet"));
                }

                // Determine if task is due
                isDue = false;
                // A task is overdue when today is strictly after the due date: a task due
                // yesterday is overdue, one due today is not. The LocalDate form is used first,
                // the raw due date only when it is missing; with neither, isDue stays false.
                if (activityModel.getDueDateLocalDate() != null) {
                    isDue = TimeZoneUtils.getInstance().getCurrentLocalDateTime().toLocalDate().isAfter(activityModel.getDueDateLocalDate());
                } else if (activityModel.getDueDate() != null) {
                    isDue = TimeZoneUtils.getInstance().getCurrentLocalDateTime().toLocalDate().isAfter(TimeZoneUtils.getInstance().convertDateToLocalDateTime(activityModel.getDueDate()).toLocalDate());
                }

                if (isDue) {
                    lbStatus.setStyle(null);
                    lbStatus.getStyleClass().setAll("tk_tag_overdue");
                    lbStatus.setText(Localization.getValue("Overdue"));
                } else {
                    setStatusStyle(activityModel.getStatus());
                }

                // Initialize background style
                updateRowBackground(activityModel);

                // Hovering shows the row icons and the start/stop pane.
                setOnMouseEntered(mouseEvent -> {
                    setIcons(true, getStyle());
                    vBoxStartStopButton.setVisible(true);
                });
                setOnMouseExited(mouseEvent -> {
                    setIcons(false, getStyle());
                    // Recomputed at exit time, so a task started or stopped since the row was
                    // drawn is judged by the current tracker state.
                    boolean runningNow = CompanySettings.allowTimeTracking()
                            && AppData.isTrackerOnRunning
                            && AppData.runningActivityModel != null
                            && AppData.runningActivityModel.getActivityId() == activityModel.getActivityId()
                            && AppData.runningActivityModel.getProjectId() == activityModel.getProjectId();
                    // The start/stop pane stays visible while the task is running or the row is
                    // expanded, and hides otherwise.
                    if (!runningNow && !isExpanded) {
                        vBoxStartStopButton.setVisible(false);
                    } else {
                        vBoxStartStopButton.setVisible(true);
                    }
                });


            } else {
                // Completed rows drop the action handlers a recycled cell may still hold from a
                // pending task, show the status without the overdue check, and keep the button
                // pane visible on hover and exit.
                btnMarkComplete.setOnAction(null);
                btnStartStop.setOnMouseClicked(null);
                setStatusStyle(activityModel.getStatus());
                setOnMouseEntered(mouseEvent -> vBoxStartStopButton.setVisible(true));
                setOnMouseExited(mouseEvent -> vBoxStartStopButton.setVisible(true));
            }

            // Auto-start from course selection
            if (activityModel.getUserActivityId() == AppData.startCourseUserCourseId) {
                AppData.startCourseUserCourseId = -1;
                btnStartStop.fireEvent(new javafx.scene.input.MouseEvent(
                    javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, false, false,
                    false, false, false, false, null
                ));
            }

            // Initialize Expanded State
            isExpanded = activityModel.isExpanded();
            // The expanded state is read back from the model because the cell may have been
            // showing another item; an expanded row is filled and shown at full opacity without
            // animation.
            if (detailsPane != null) {
                if (isExpanded) {
                    populateDetails(activityModel);
                    detailsPane.setManaged(true);
                    detailsPane.setVisible(true);
                    detailsPane.setOpacity(1.0);
                    vBoxStartStopButton.setVisible(true);
                    setIcons(true, getStyle());
                } else {
                    detailsPane.setManaged(false);
                    detailsPane.setVisible(false);
                    detailsPane.setOpacity(0.0);
                }
            }

            // Second call, now using the isExpanded value that matches this item, so the open or
            // running highlight is correct.
            updateRowBackground(activityModel);
            setText(null);
            setGraphic(rootVBox);
        }
    }

    /**
     * After a completion in project mode, if every task in the list has status exactly
     * "completed", the project is removed from the project combo, the selection and
     * AppData.selectedProject are cleared, and the task list reloads. Today-tasks mode leaves the
     * lists alone.
     */
    private void checkIsAllTaskCompleted() {
        if (AppData.isTodayTasksSlected) {
            // Today tasks — no project list to refresh
        } else {
            // Project mode — check if all showing tasks are completed, then refresh project list
            boolean isOtherStatusExists = getListView().getItems().stream().map(ActivityModel::getStatus).anyMatch(status -> !status.equals("completed"));
            if (!isOtherStatusExists) {
                // Deferred to a later FX pulse so the list refresh already requested finishes
                // before the project list changes.
                Platform.runLater(() -> {
                    AppControllers.ProjectMainScreenController.cmbProjects.getItems().remove(AppControllers.ProjectMainScreenController.cmbProjects.getSelectionModel().getSelectedIndex());
                    AppControllers.ProjectMainScreenController.cmbProjects.getSelectionModel().clearSelection();
                    AppData.selectedProject = null;
                    AppControllers.ProjectMainScreenController.loadSelectedProjectTasks(true);
                });
            }
        }
    }

    /**
     * Attach a tooltip to the given button that stays within the button's window
     * and avoids being cut off at the window edges.
     */
    private void attachWindowBoundedTooltip(Button button, String text) {
        // A null button is ignored so callers can pass controls that were not injected.
        if (button == null) {
            return;
        }

        Tooltip tooltip = new Tooltip(text);
        tooltip.setShowDelay(javafx.util.Duration.millis(300));

        // Add listener to keep tooltip within window bounds when it's shown
        tooltip.setOnShown(e -> {
            try {
                // Get the button position in screen coordinates
                javafx.geometry.Bounds buttonBounds = button.localToScreen(button.getBoundsInLocal());
                // The tooltip width is known only after it is shown, so a zero width skips
                // repositioning and leaves the default placement.
                if (buttonBounds != null && tooltip.getWidth() > 0) {
                    // Position tooltip below the button, right-aligned to it
                    double tooltipX = buttonBounds.getMaxX() - tooltip.getWidth();
                    if (button.getScene() != null && button.getScene().getWindow() != null) {
                        javafx.stage.Window stage = button.getScene().getWindow();
                        double windowRight = stage.getX() + stage.getWidth() - 12;
                        double windowLeft = stage.getX() + 12;
                        if (tooltipX + tooltip.getWidth() > windowRight) {
                            tooltipX = windowRight - tooltip.getWidth();
                        }
                        // The left clamp runs after the right clamp, so a tooltip wider than the
                        // window sticks to the left margin.
                        if (tooltipX < windowLeft) {
                            tooltipX = windowLeft;
                        }
                    }
                    tooltip.setX(tooltipX);
                    // The tooltip sits 4px below the button.
                    tooltip.setY(buttonBounds.getMaxY() + 4);
                }
            } catch (Exception ignored) {
                // Tooltip positioning is best-effort; don't crash if it fails
            }
        });

        button.setTooltip(tooltip);
    }

    /**
     * Attach a tooltip to the task title label that shows full text and stays within window bounds.
     */
    private void attachTaskTitleTooltip(Label label, String fullText) {
        if (label == null) {
            return;
        }

        // A null or blank title removes any tooltip left over from the cell's previous item.
        if (fullText == null || fullText.trim().isEmpty()) {
            label.setTooltip(null);
            return;
        }

        Tooltip tooltip = new Tooltip(fullText);
        // Long titles wrap within 380px instead of producing one very wide tooltip.
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(380);
        tooltip.setShowDelay(javafx.util.Duration.millis(300));

        tooltip.setOnShown(e -> {
            try {
                if (label.getScene() != null && label.getScene().getWindow() != null) {
                    javafx.stage.Window stage = label.getScene().getWindow();
                    double windowRight = stage.getX() + stage.getWidth() - 12; // 12px padding
                    double windowLeft = stage.getX() + 12;

                    // Unlike the button tooltip, only the horizontal position is adjusted;
                    // JavaFX's own placement is kept and merely clamped into the window with 12px
                    // margins.
                    double tooltipX = tooltip.getX();
                    if (tooltipX + tooltip.getWidth() > windowRight) {
                        tooltip.setX(windowRight - tooltip.getWidth());
                    }
                    if (tooltip.getX() < windowLeft) {
                        tooltip.setX(windowLeft);
                    }
                }
            } catch (Exception ignored) {
                // Tooltip positioning is best-effort; don't crash if it fails
            }
        });

        label.setTooltip(tooltip);
    }

    /**
     * Update the start/stop tooltip to reflect the current state.
     */
    private void updateStartStopTooltip(boolean isPlay) {
        // Swaps the start/stop tooltip between start and stop text; does nothing before the FXML
        // has been loaded.
        if (btnStartStop != null) {
            String tooltipText = isPlay
                ? Localization.getValue("Start Tracking")
                : Localization.getValue("Stop Tracking");
            attachWindowBoundedTooltip(btnStartStop, tooltipText);
        }
    }

    /**
     * The button is switched back to the play icon before the tracker is stopped, then completion
     * is re-enabled and the row highlight recomputed.
     */
    private void stopTracker(ActivityModel activityModel) {
        AppFunctions.setStopStartIcon(btnStartStop, true);
        updateStartStopTooltip(true);
        RunningTrackerModuleController.buttonStopTracking(true);
        btnMarkComplete.setDisable(false);
        updateRowBackground(activityModel);
        if (getListView() != null) {
            // The refresh is posted for later so every cell, including one that may still show the
            // running highlight, is redrawn against the new tracker state.
            Platform.runLater(() -> getListView().refresh());
        }
    }

    /**
     * Returns true only when tracking is running for this task afterwards. The checks run in
     * order: enforced allocation, active break, operating-system permissions, storage limit. Any
     * failure returns false before the tracker is touched, except the break, which is ended rather
     * than blocking.
     */
    private boolean startTracker(ActivityModel activityModel) {
        // Block starting time tracking when allocated hours are "enforced" and the
        // task has already consumed its allocation.
        if (activityModel != null && !activityModel.isCourse() && activityModel.isEnforceHours()) {
            // Compare at seconds precision
            long consumed = Math.round(activityModel.getTotalTimeInSeconds());
            long allocated = Math.round(activityModel.getAllocatedHoursInSeconds());
            if (consumed >= allocated) {
                new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK,
                    Localization.getValue("Allocated Hours Exceeded"),
                    Localization.getValue("You have already consumed your allocated time for this task."), null);
                return false;
            }
        }

        // A running break is ended before task tracking begins; without a break controller only
        // the flag is cleared.
        if (BreakHandler.isBreakOnRunning) {
            if (AppControllers.BREAK_CONTROLLER != null) {
                AppControllers.BREAK_CONTROLLER.stopBreakTracker(false);
            } else {
                BreakHandler.isBreakOnRunning = false;
            }
        }

        // OS-specific permission checks
        if (OS.isLinux()) {

            // On Linux tracking cannot start without screenshot access; the popup shows the
            // instructions returned for the missing dependency.
            boolean isScreenshotAccessAllowed = LinuxScreenshotPermissions.isScreenshotAccessAllowed();
            if (!isScreenshotAccessAllowed) {
                String instructions = LinuxScreenshotPermissions.getMissingDependencyInstructions();
                LGR.error("Screenshot access denied.\n" + instructions);
                ValleRenPop.conformationPopUp(Localization.getValue("Screenshot Permission Required"),
                        Localization.getKey("This application requires screenshot permission to function properly.")+"\n"+instructions,
                        null).thenAccept(pop -> {
                    if (pop != null) {
                        pop.btnYes.setOnAction(event -> pop.close());
                    }
                });
                return false;
            } else {
                LGR.info("Screenshot access granted.");
            }
        }
        else if (OS.isMac()) {
            // On macOS the permission popup is built on a later FX pulse and stored in
            // AppData.activePopUp, while this method has already returned false.
            boolean hasAccess = checkPermissionsAccessForMac();
            if (!hasAccess) {
                Platform.runLater(()->{
                    FXMLLoader fxml = new FXMLLoader(getClass().getResource("/views/popups/mac_permissions_popup.fxml"));
                    Parent root = null;
                    try {
                        root = fxml.load();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    ValleRenPop pop = new ValleRenPop(root,false);
                    AppData.activePopUp = pop;
                    pop.show();
                });
                return false;
            }
        }

        // Common storage limit check
        if (isStorageLimitExceeded()) {
            return false;
        }

        // Start tracker
        // When already running on another task, switch in-place
        boolean started;
        // When another task is already being tracked, the tracker switches to this task instead of
        // starting fresh, and that path is counted as started.
        if (AppData.isTrackerOnRunning) {
            AppData.tracking.switchFromOneActivityToAnother(activityModel);
            started = true;
        } else {
            started = AppControllers.ProjectMainScreenController.startTracker(activityModel);
        }
        if (!started) {
            return false;
        }

        // Success – adjust buttons
        AppFunctions.setStopStartIcon(btnStartStop, false);
        updateStartStopTooltip(false);
        btnMarkComplete.setDisable(true);

        // Clear inactivity
        AppData.lastInactiveDateTime = null;

        // Refresh highlight
        updateRowBackground(activityModel);
        if (getListView() != null) {
            Platform.runLater(() -> getListView().refresh());
        }

        return true;
    }

    /**
     * Screen recording permission is checked only when the company allows screen capture;
     * accessibility is always checked. If the native library cannot be linked, the method returns
     * false and the start is refused.
     */
    private boolean checkPermissionsAccessForMac() {
        try {

            boolean isScreenRecordingEnableed=true;
            if(CompanySettings.allowScreenCapture()) {
                isScreenRecordingEnableed = MacPermissionLib.INSTANCE.isScreenRecordingEnabled();
            }
            boolean isAccessibilityEnabled = MacPermissionLib.INSTANCE.isAccessibilityEnabled();

            return isScreenRecordingEnableed && isAccessibilityEnabled;
        } catch (UnsatisfiedLinkError e) {
            LGR.error("Error checking permissions for Mac: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * AppFunctions.calculatePendingData reports whether pending data exceeds the limit; when it
     * does, the warning popup is posted to the FX thread and true is returned.
     */
    private boolean isStorageLimitExceeded() {
        boolean isStorageLimitExceeded = AppFunctions.calculatePendingData();
        if (isStorageLimitExceeded) {
            Platform.runLater(AppFunctions::showStorageLimitExceedPopUp);
        }
        return isStorageLimitExceeded;
    }

    private void setIcons(boolean isVisable, String style) {
        // Icons show while hovered or expanded; expanded rows keep them after the mouse leaves.
        // The info icon picks one of two paths depending on isExpanded.
        if (isVisable || isExpanded) {
            String path = isExpanded ? "M6 14.5L12 8.5L18 14.5" : "M6 9.5L12 15.5L18 9.5";
            javafx.scene.shape.SVGPath svgNode = (javafx.scene.shape.SVGPath) new SvgCreator(
                path,
                javafx.scene.paint.Color.TRANSPARENT,
                javafx.scene.paint.Color.valueOf((ThemeHandler.THIRD_COLOR == null || ThemeHandler.THIRD_COLOR.isEmpty()) ? "#2e2a6b" : ThemeHandler.THIRD_COLOR),
                12, 12, javafx.scene.shape.FillRule.NON_ZERO
            ).getNode();
            svgNode.setStrokeWidth(1.8);
            svgNode.setStrokeLineCap(StrokeLineCap.ROUND);
            svgNode.setStrokeLineJoin(StrokeLineJoin.ROUND);
            btnInfo.setGraphic(svgNode);
            String completeSvgPath = "M3.5 3.5H20.5V20.5H3.5Z M7.8 12.3L10.7 15.2L16.2 8.8";
            javafx.scene.shape.SVGPath completeSvgNode = (javafx.scene.shape.SVGPath) new SvgCreator(
                completeSvgPath,
                javafx.scene.paint.Color.TRANSPARENT,
                javafx.scene.paint.Color.valueOf((ThemeHandler.THIRD_COLOR == null || ThemeHandler.THIRD_COLOR.isEmpty()) ? "#2e2a6b" : ThemeHandler.THIRD_COLOR),
                13, 13, javafx.scene.shape.FillRule.NON_ZERO
            ).getNode();
            completeSvgNode.setStrokeWidth(1.8);
            completeSvgNode.setStrokeLineCap(StrokeLineCap.ROUND);
            completeSvgNode.setStrokeLineJoin(StrokeLineJoin.ROUND);
            btnMarkComplete.setGraphic(completeSvgNode);
            // Making the options pane visible also brings back its layout space through the
            // managed binding set up after loading.
            paneOptions.setVisible(true);
        } else {
            btnInfo.setGraphic(null);
            btnMarkComplete.setGraphic(null);
            paneOptions.setVisible(false);
        }
    }

    /**
     * Expanded state of the row currently bound to this cell; toggleTaskInfoPopup mirrors it into
     * the model so it survives recycling.
     */
    private boolean isExpanded = false;

    private boolean isHtml(String title) {
        // The (?s) flag lets the match span lines; a tag needs '<' followed by a letter, so
        // "<p>Hi</p>" counts as HTML while "a < b" and "x <3" do not.
        return title != null && title.matches("(?s).*<[a-zA-Z][^>]*>.*");
    }

    private void toggleTaskInfoPopup(ActivityModel activityModel) {
        // Expanding fills the details before showing them and fades opacity from its current value
        // to 1 over 300ms. Collapsing fades to 0 over 200ms and only then removes the pane from
        // layout. isExpanded flips at once, not when the animation ends.
        if (!isExpanded) {
            populateDetails(activityModel);
            detailsPane.setManaged(true);
            detailsPane.setVisible(true);
            javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                    javafx.util.Duration.millis(300),
                    new javafx.animation.KeyValue(detailsPane.opacityProperty(), 1.0)
                )
            );
            timeline.play();
            isExpanded = true;
            activityModel.setExpanded(true);
        } else {
            javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                    javafx.util.Duration.millis(200),
                    new javafx.animation.KeyValue(detailsPane.opacityProperty(), 0.0)
                )
            );
            timeline.setOnFinished(e -> {
                detailsPane.setManaged(false);
                detailsPane.setVisible(false);
                // The attachment count badge is hidden together with the pane so it does not
                // linger after collapse.
                hboxAttachmentCount.setVisible(false);
                hboxAttachmentCount.setManaged(false);
            });
            timeline.play();
            isExpanded = false;
            activityModel.setExpanded(false);
        }
        // Icons are redrawn so the info icon matches the new expanded state.
        setIcons(true, getStyle());
        updateRowBackground(activityModel);
    }

    /**
     * Running highlight wins over the open highlight; a row that is neither gets no extra class.
     */
    private void updateRowBackground(ActivityModel model) {
        if (model == null || pane == null) {
            return;
        }

        boolean isRunning = CompanySettings.allowTimeTracking()
                && AppData.isTrackerOnRunning
                && AppData.runningActivityModel != null
                && AppData.runningActivityModel.getActivityId() == model.getActivityId()
                && AppData.runningActivityModel.getProjectId() == model.getProjectId();

        // Both classes and any inline style are cleared first, so a recycled cell cannot keep a
        // highlight from its previous item.
        pane.setStyle(null);
        pane.getStyleClass().remove("tk_row_box_running");
        pane.getStyleClass().remove("tk_row_box_open");

        if (isRunning) {
            if (!pane.getStyleClass().contains("tk_row_box_running")) {
                pane.getStyleClass().add("tk_row_box_running");
            }
        } else if (isExpanded) {
            if (!pane.getStyleClass().contains("tk_row_box_open")) {
                pane.getStyleClass().add("tk_row_box_open");
            }
        }
    }
    /**
     * Fills the expanded area: description, allocated, total and today's time, the enforced-hours
     * badge and attachments.
     */
    private void populateDetails(ActivityModel model) {
        // Description: render HTML in WebView if the description contains HTML tags, else show as plain text
        String rawDesc = model != null ? model.getDescription() : "";
        LGR.info("Task arrow clicked -> Task: [" + (model != null ? model.getTitle() : "null") + "] | Description: " + rawDesc);
        // A literal "null" string is treated like a missing description.
        boolean noDesc = (rawDesc == null || rawDesc.isBlank() || rawDesc.equalsIgnoreCase("null"));
        String description = noDesc ? Localization.getValue("No description available.") : rawDesc;

        // The description label's parent is expected to be a VBox; a WebView for HTML descriptions
        // is added into that same box.
        javafx.scene.layout.VBox descVBox = (javafx.scene.layout.VBox) lbDescription.getParent();

        if (!noDesc && isHtml(description)) {
            // Hide the plain text label, show WebView
            lbDescription.setVisible(false);
            lbDescription.setManaged(false);

            // The description HTML is placed inside a page whose styles hide scrollbars and match
            // the row's background, so it blends into the details pane.
            String wrappedHtml = "<!DOCTYPE html><html><head><style>"
                    + "* { background-color: transparent !important; background: transparent !important; }"
                    + "::-webkit-scrollbar { width: 0px !important; height: 0px !important; display: none !important; background: transparent !important; }"
                    + "::-webkit-scrollbar-button { display: none !important; width: 0px !important; height: 0px !important; }"
                    + "::-webkit-scrollbar-thumb { display: none !important; }"
                    + "::-webkit-scrollbar-track { display: none !important; }"
                    + "::-webkit-scrollbar-corner { display: none !important; }"
                    + "html, body { font-family: 'Poppins', 'Mulish', 'Segoe UI', -apple-system, sans-serif; font-size: 12.5px; color: #3a3b55; margin: 0; padding: 0; background-color: #f8f9fe !important; background: #f8f9fe !important; line-height: 1.5; scrollbar-width: none !important; -ms-overflow-style: none !important; overflow-x: hidden !important; }"
                    + "p { margin: 0 0 6px 0; }"
                    + "ul, ol { margin: 0 0 6px 0; padding-left: 18px; }"
                    + "li { margin-bottom: 3px; }"
                    + "img { max-width: 100%; max-height: 140px; height: auto; object-fit: contain; border-radius: 8px; margin: 4px 0; }"
                    + "a { color: #5345dd; text-decoration: none; }"
                    + "a:hover { text-decoration: underline; }"
                    + "h1, h2, h3, h4, h5, h6 { margin: 6px 0 4px 0; color: #1b1a3d; font-family: 'Poppins', sans-serif; }"
                    + "</style></head><body style=\"background-color: #f8f9fe !important;\">" + description + "</body></html>";

            // Find existing WebView or create one
            WebView descWebView = null;
            // An existing WebView is reused so repeated expands do not stack several views in the
            // box.
            for (javafx.scene.Node child : descVBox.getChildren()) {
                if (child instanceof WebView) {
                    descWebView = (WebView) child;
                    break;
                }
            }

            if (descWebView == null) {
                descWebView = new WebView();
                descWebView.setMinWidth(0);
                descWebView.setPrefWidth(200);
                descWebView.setMaxWidth(Double.MAX_VALUE);
                descWebView.setPrefHeight(60);
                descWebView.setMaxHeight(160);
                descWebView.setContextMenuEnabled(false);
                descWebView.setPageFill(javafx.scene.paint.Color.web("#f8f9fe"));
                descWebView.setStyle("-fx-background-color: #f8f9fe;");
                javafx.scene.layout.VBox.setVgrow(descWebView, javafx.scene.layout.Priority.ALWAYS);
                descVBox.getChildren().add(descWebView);
            } else {
                descWebView.setContextMenuEnabled(false);
                descWebView.setPageFill(javafx.scene.paint.Color.web("#f8f9fe"));
                descWebView.setStyle("-fx-background-color: #f8f9fe;");
            }
            final WebView finalDescWebView = descWebView;
            finalDescWebView.getEngine().loadContent(wrappedHtml);

            // Dynamically adjust WebView height based on loaded content
            finalDescWebView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                if (newState == javafx.concurrent.Worker.State.SUCCEEDED) {
                    Object heightObj = finalDescWebView.getEngine().executeScript("document.body.scrollHeight");
                    if (heightObj instanceof Integer) {
                        double contentHeight = Math.min((Integer) heightObj + 10, 160);
                        finalDescWebView.setPrefHeight(contentHeight);
                    }
                }
            });
        } else {
            // Plain text: show the label, remove any WebView
            lbDescription.setVisible(true);
            lbDescription.setManaged(true);
            lbDescription.setText(description);
            // Going back to plain text removes any WebView left from an earlier HTML description.
            descVBox.getChildren().removeIf(node -> node instanceof WebView);
        }

        // Allocated Time
        if (model.isCourse()) {
            lbAllocatedTime.setText("N/A");
        } else if (model.getAllocatedHours() == null || model.getAllocatedHours().trim().isEmpty() || model.getAllocatedHours().equalsIgnoreCase("null")) {
            lbAllocatedTime.setText("00:00:00");
        } else {
            // Fractional seconds are truncated before formatting.
            long seconds = (long) model.getAllocatedHoursInSeconds();
            lbAllocatedTime.setText(TimeZoneUtils.getInstance().secondsToTime(seconds));
        }

        // Total and today's time
        lbTotalTime.setText(model.getDisplayTotalTime() != null ? model.getDisplayTotalTime() : "00:00:00");
        lbTodayTime.setText(model.getTimeSpentToday() != null ? model.getTimeSpentToday() : "00:00:00");

        // Enforced-hours badge: only visible for non-course tasks with enforceHours=true.
        if (hboxEnforceBadge != null) {
            // The enforced badge is shown only for non-course tasks with enforced hours, matching
            // the tasks that startTracker may block.
            if (model != null && !model.isCourse() && model.isEnforceHours()) {
                hboxEnforceBadge.setVisible(true);
                hboxEnforceBadge.setManaged(true);
                Tooltip t = new Tooltip(Localization.getValue("Enforced: Tracking stops when allocated hours are reached."));
                t.setShowDelay(Duration.millis(200));
                Tooltip.install(hboxEnforceBadge, t);
            } else {
                hboxEnforceBadge.setVisible(false);
                hboxEnforceBadge.setManaged(false);
            }
        }

        // Attachments
        org.json.simple.JSONArray attachments = com.valleRen.localDB.DBCache.getInstance().getTaskAttachments(model.getActivityId());
        // The attachments section is shown only when the local cache holds at least one attachment
        // for the task.
        if (attachments != null && !attachments.isEmpty()) {
            vBoxAttachments.setVisible(true);
            vBoxAttachments.setManaged(true);
            populateAttachments(model);
        } else {
            vBoxAttachments.setVisible(false);
            vBoxAttachments.setManaged(false);
            hboxAttachmentCount.setVisible(false);
            hboxAttachmentCount.setManaged(false);
        }
    }

    /**
     * Clicking the count scrolls the attachments into view and flashes their background. A string
     * style cannot be interpolated, so the highlight style holds for 600ms and then snaps back to
     * the original style.
     */
    private void onAttachmentCountClicked(javafx.scene.input.MouseEvent e) {
        e.consume();
        if (vBoxAttachments.isManaged() && vBoxAttachments.isVisible()) {
            scrollToAttachments();
            String originalStyle = vBoxAttachments.getStyle();
            javafx.animation.Timeline highlight = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                    new javafx.animation.KeyValue(vBoxAttachments.styleProperty(),
                        "-fx-background-color: #e3f2fd; -fx-background-radius: 12px; -fx-border-radius: 12px;")),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(600),
                    new javafx.animation.KeyValue(vBoxAttachments.styleProperty(), originalStyle))
            );
            highlight.play();
        }
    }

    /**
     * Waits 80ms so layout has settled, then finds the list's vertical scrollbar. The pixel
     * overshoot plus 12px is converted to scrollbar units in proportion to list height: 100px
     * below a 500px list on a 0..1 bar moves it by 112/500 = 0.224, capped at the bar's maximum.
     */
    private void scrollToAttachments() {
        ListView<ActivityModel> lv = getListView();
        if (lv == null) return;
        javafx.animation.Timeline animate = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.millis(80), e -> {
                javafx.scene.control.ScrollBar vBar = null;
                for (javafx.scene.Node n : lv.lookupAll(".scroll-bar")) {
                    if (n instanceof javafx.scene.control.ScrollBar sb
                            && sb.getOrientation() == javafx.geometry.Orientation.VERTICAL) {
                        vBar = sb; break;
                    }
                }
                if (vBar == null) return;
                javafx.geometry.Bounds attNode = vBoxAttachments.localToScene(vBoxAttachments.getBoundsInLocal());
                javafx.geometry.Bounds lvBounds = lv.localToScene(lv.getBoundsInLocal());
                double attachBottom = attNode.getMaxY();
                double lvBottom = lvBounds.getMaxY();
                if (attachBottom > lvBottom) {
                    double overshoot = (attachBottom - lvBottom) + 12;
                    double range = vBar.getMax() - vBar.getMin();
                    double newVal = Math.min(vBar.getMax(), vBar.getValue() + range * overshoot / lv.getHeight());
                    vBar.setValue(newVal);
                }
            })
        );
        animate.play();
    }

    /**
     * Rebuilds the chip list from the local cache; missing names fall back to "File" and missing
     * paths to an empty string.
     */
    private void populateAttachments(ActivityModel model) {
        flowPaneAttachments.getChildren().clear();
        org.json.simple.JSONArray attachments = com.valleRen.localDB.DBCache.getInstance().getTaskAttachments(model.getActivityId());
        if (attachments != null && !attachments.isEmpty()) {
            lbAttachmentCount.setOnMouseClicked(this::onAttachmentCountClicked);
            int count = attachments.size();
            // One attachment reads "1 Attachment", three read "3 Attachments".
            String labelText = count + (count == 1 ? " " + Localization.getValue("Attachment") : " " + Localization.getValue("Attachments"));
            lbAttachmentCount.setText(labelText);
            hboxAttachmentCount.setVisible(true);
            hboxAttachmentCount.setManaged(true);
            for (Object obj : attachments) {
                JSONObject attachment = (JSONObject) obj;
                String fileName = attachment.containsKey("name") ? (String) attachment.get("name") : "File";
                String relativePath = attachment.containsKey("path") ? (String) attachment.get("path") : "";

                String ext = "";
                // The extension comes from the record when present, else from the text after the
                // last dot of the name, without the dot.
                if (attachment.containsKey("extension") && attachment.get("extension") != null) {
                    ext = attachment.get("extension").toString();
                } else if (fileName.contains(".")) {
                    ext = fileName.substring(fileName.lastIndexOf('.') + 1);
                }

                // Build a compact chip  [📎 icon] filename
                HBox chip = new HBox(6);
                chip.getStyleClass().setAll("tk_attachment_chip");
                chip.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

                javafx.scene.Node fileIcon = getAttachmentIcon(ext);
                Label lbName = new Label(fileName);
                lbName.getStyleClass().setAll("tk_attachment_text");
                lbName.setMaxWidth(160);
                lbName.setEllipsisString("…");
                lbName.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);

                chip.getChildren().addAll(fileIcon, lbName);

                // Copies for the click handler, which downloads or opens the file and swaps the
                // chip to a progress view meanwhile.
                final String relPath = relativePath;
                final String finalFileName = fileName;
                chip.setOnMouseClicked(e -> {
                    e.consume();
                    downloadOrOpenAttachment(relPath, finalFileName, chip, fileIcon, lbName);
                });

                flowPaneAttachments.getChildren().add(chip);
            }
        } else {
            hboxAttachmentCount.setVisible(false);
            hboxAttachmentCount.setManaged(false);
            lbAttachmentCount.setOnMouseClicked(null);
        }
    }

    /**
     * Status is lowercased and trimmed, so "In Progress " maps to the in-progress tag; null counts
     * as pending. An unknown status keeps the pending look but shows its own raw text. setAll
     * replaces any tag class left by the previous item.
     */
    private void setStatusStyle(String status) {
        lbStatus.setStyle(null);

        String statusLower = status != null ? status.toLowerCase().trim() : "pending";
        switch (statusLower) {
            case "pending" -> {
                lbStatus.getStyleClass().setAll("tk_tag_pending");
                lbStatus.setText(Localization.getValue("Pending"));
            }
            case "in progress" -> {
                lbStatus.getStyleClass().setAll("tk_tag_inprogress");
                lbStatus.setText(Localization.getValue("In Progress"));
            }
            case "completed" -> {
                lbStatus.getStyleClass().setAll("tk_tag_completed");
                lbStatus.setText(Localization.getValue("Completed"));
            }
            case "overdue" -> {
                lbStatus.getStyleClass().setAll("tk_tag_overdue");
                lbStatus.setText(Localization.getValue("Overdue"));
            }
            default -> {
                lbStatus.getStyleClass().setAll("tk_tag_pending");
                lbStatus.setText(status);
            }
        }
    }

    /**
     * The extension argument is not used; every chip gets the same icon in THIRD_COLOR.
     */
    private javafx.scene.Node getAttachmentIcon(String ext) {
        // Paperclip icon — used for every attachment chip regardless of file type
        String path = "M15 7l-6.5 6.5a2.5 2.5 0 0 0 3.5 3.5L19 10a4 4 0 0 0-5.7-5.7L6 11.6a5.5 5.5 0 0 0 7.8 7.8l5.2-5.2";
        javafx.scene.shape.SVGPath svgNode = (javafx.scene.shape.SVGPath) new SvgCreator(
            path, Color.TRANSPARENT,
            Color.valueOf((ThemeHandler.THIRD_COLOR == null || ThemeHandler.THIRD_COLOR.isEmpty()) ? "#2e2a6b" : ThemeHandler.THIRD_COLOR),
            13, 13, javafx.scene.shape.FillRule.NON_ZERO
        ).getNode();
        svgNode.setStrokeWidth(1.8);
        svgNode.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        svgNode.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
        return svgNode;
    }

    private void downloadOrOpenAttachment(String relativePath, String fileName,
                                          HBox chip, javafx.scene.Node originalIcon, Label lbName) {
        // Stage : {WEB_BASE_URL}storage/app/{relativePath}
        // Live  : {BASE_URL}file/{relativePath}
        String dir;
        // Non-production builds whose client environment is not LIVE use WEB_BASE_URL with
        // "storage/app/"; the rest use BASE_URL with "file/". A missing trailing slash is added to
        // the base.
        if (!AppPropertiesModel.getInstance().isProductionEnvironment()
                && !"LIVE".equalsIgnoreCase(AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT)) {
            dir = AppPropertiesModel.getInstance().WEB_BASE_URL;
        } else {
            dir = AppPropertiesModel.getInstance().BASE_URL;
        }
        if (dir != null && !dir.endsWith("/")) dir = dir + "/";

        String subPath = (!AppPropertiesModel.getInstance().isProductionEnvironment()
                && !"LIVE".equalsIgnoreCase(AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT))
            ? "storage/app/" : "file/";

        // A leading slash is stripped, so a relative path "/docs/a.pdf" on production becomes
        // BASE_URL followed by "file/docs/a.pdf".
        String cleanPath = relativePath != null && relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        String url = dir + subPath + cleanPath;
        System.out.println("Downloading attachment from: " + url);

        String cacheFolder = AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME;
        String downloadDir = System.getProperty("user.home") + File.separator + cacheFolder
            + File.separator + "tasks_attachments";
        // The cached file is named after the last path segment: "docs/12/a.pdf" is stored as
        // tasks_attachments/a.pdf under the cache folder in the user's home directory.
        String originalFileName = relativePath.contains("/")
            ? relativePath.substring(relativePath.lastIndexOf('/') + 1) : fileName;
        final File localFile = new File(downloadDir + File.separator + originalFileName);
        final String finalUrl = url;
        final String finalDir = downloadDir;

        // Already on disk — open instantly
        if (localFile.exists()) {
            LGR.info("Attachment already cached, opening: " + localFile.getAbsolutePath());
            openLocalFile(localFile);
            return;
        }

        // ── Convert chip to progress indicator + percentage ───────────────
        ProgressIndicator pi = new ProgressIndicator(0);
        pi.setPrefSize(14, 14);
        pi.setMaxSize(14, 14);
        pi.setStyle("-fx-progress-color: #1976d2;");

        javafx.application.Platform.runLater(() -> {
            chip.getChildren().set(0, pi);
            lbName.setText("0%");
            // No hover effect while downloading
            chip.setOnMouseEntered(null);
            chip.setOnMouseExited(null);
        });

        // Network and disk work run on a separate thread; every chip change is posted back to the
        // FX thread.
        new Thread(() -> {
            try {
                File dirFile = new File(finalDir);
                if (!dirFile.exists()) dirFile.mkdirs();

                java.net.URL downloadUrl = new java.net.URL(finalUrl);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) downloadUrl.openConnection();
                // Connecting may take up to 15s and each read may wait up to 30s before failing
                // into the catch block.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.connect();

                // When the server sends no length, no progress is posted and the label stays at
                // "0%" until the download finishes.
                int total = conn.getContentLength(); // -1 if unknown
                try (java.io.BufferedInputStream in = new java.io.BufferedInputStream(conn.getInputStream());
                     java.io.FileOutputStream out = new java.io.FileOutputStream(localFile)) {
                    byte[] buf = new byte[8192];
                    long downloaded = 0;
                    int n;
                    int lastPct = -1;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        downloaded += n;
                        if (total > 0) {
                            // Percentage uses the long byte count, so large files do not overflow:
                            // 40960 of 102400 bytes gives 40. A UI update is posted only when the
                            // whole percentage changes, at most 101 times.
                            int pct = (int) (downloaded * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                final int finalPct = pct;
                                javafx.application.Platform.runLater(() -> {
                                    pi.setProgress(finalPct / 100.0);
                                    lbName.setText(finalPct + "%");
                                });
                            }
                        }
                    }
                }
                conn.disconnect();

                // Restore chip
                javafx.application.Platform.runLater(() -> {
                    // The original icon, name and hover styles are restored before the file is
                    // opened.
                    chip.getChildren().set(0, originalIcon);
                    lbName.setText(fileName);
                    chip.setOnMouseEntered(e -> chip.setStyle("-fx-background-color: #dce8f8; -fx-background-radius: 4; -fx-border-color: #b0c4de; -fx-border-radius: 4; -fx-padding: 3 7 3 5; -fx-cursor: hand;"));
                    chip.setOnMouseExited(e -> chip.setStyle("-fx-background-color: #f0f4fa; -fx-background-radius: 4; -fx-border-color: #d0d9e8; -fx-border-radius: 4; -fx-padding: 3 7 3 5; -fx-cursor: hand;"));
                });
                // openLocalFile starts its own thread, so this thread ends without waiting for the
                // viewer.
                openLocalFile(localFile);
                LGR.info("Attachment downloaded: " + localFile.getAbsolutePath());
            } catch (Exception ex) {
                LGR.error("Attachment download failed: " + finalUrl + " - " + ex.getMessage());
                // A partial file is deleted so the next click does not find it and open it as
                // cached.
                if (localFile.exists()) localFile.delete();
                javafx.application.Platform.runLater(() -> {
                    chip.getChildren().set(0, originalIcon);
                    lbName.setText(fileName);
                    chip.setOnMouseEntered(e -> chip.setStyle("-fx-background-color: #dce8f8; -fx-background-radius: 4; -fx-border-color: #b0c4de; -fx-border-radius: 4; -fx-padding: 3 7 3 5; -fx-cursor: hand;"));
                    chip.setOnMouseExited(e -> chip.setStyle("-fx-background-color: #f0f4fa; -fx-background-radius: 4; -fx-border-color: #d0d9e8; -fx-border-radius: 4; -fx-padding: 3 7 3 5; -fx-cursor: hand;"));
                    new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK,
                            Localization.getValue("Download Failed"),
                            Localization.getValue("The file may no longer be available."),
                            null);
                });
            }
        }, "AttachmentDownload-" + fileName).start();
    }

    /**
     * Opens the file with the platform's default application: xdg-open on Linux, open on macOS,
     * and elsewhere Desktop.open with cmd's start as fallback. The empty argument to start fills
     * its window-title slot so the path is taken as the file.
     */
    private void openLocalFile(File file) {
        // Launching runs on its own thread so a slow handler does not block the caller; failures
        // are only logged.
        new Thread(() -> {
            try {
                if (OS.isLinux()) {
                    new ProcessBuilder("xdg-open", file.getAbsolutePath())
                            .redirectErrorStream(true).start();
                } else if (OS.isMac()) {
                    new ProcessBuilder("open", file.getAbsolutePath())
                            .redirectErrorStream(true).start();
                } else {
                    if (java.awt.Desktop.isDesktopSupported()
                            && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
                        java.awt.Desktop.getDesktop().open(file);
                    } else {
                        new ProcessBuilder("cmd", "/c", "start", "", file.getAbsolutePath())
                                .redirectErrorStream(true).start();
                    }
                }
            } catch (Exception e) {
                LGR.error("Error opening local file: " + e.getMessage(), e);
            }
        }, "OpenAttachment-" + file.getName()).start();
    }
}
