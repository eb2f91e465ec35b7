/*
 * Backs a popup for marking a task complete: it localizes its labels, draws icons from SVG path
 * data, and collects optional notes plus up to ten attached files. Files arrive either by
 * drag-and-drop onto the attachment box or from a multi-select file chooser opened by clicking it.
 * Both routes go through processFiles, which filters by count, extension and size and then
 * rebuilds the tag list. setCompletionConfig reads an activity's on_completion settings to decide
 * whether notes or attachments are required, and validate enforces those flags. The flags default
 * to false, so validate passes unless setCompletionConfig ran first.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public class TaskCompleteController implements Initializable {

    @FXML private ImageView ivHeaderIcon;
    @FXML private ImageView ivUploadIcon;
    @FXML private Label msgHeader;
    @FXML private TextArea taNotes;
    @FXML private VBox vboxAttachFile;
    @FXML private FlowPane flowFiles;
    @FXML private Label btnChooseFile;
    @FXML private Button btnNo;
    /**
     * Public, unlike the other controls; this class sets only its text, not its action.
     */
    @FXML public Button btnYes;
    @FXML private Label lblNotesHeader;
    @FXML private Label lblAttachmentHeader;
    @FXML private Label lblError;

    /**
     * Container handed to ValleRenPop.setupCloseButton as the close control.
     */
    @FXML private HBox ivClose;

    /**
     * Insertion-ordered, kept free of duplicates and capped at 10 entries by processFiles.
     * getSelectedFiles returns this same list, and tag removal edits it in place.
     */
    private List<File> selectedFiles = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Setup Icons from SvgCreator dynamically
        // Check Badge Icon
        ivHeaderIcon.setImage(new SvgCreator("M8.74113 14.2728L15.6749 7.33895L14.9078 6.57176L8.74113 12.7384L5.65155 9.64881L4.88436 10.416L8.74113 14.2728ZM10.3041 19.7931C8.95496 19.7931 7.68652 19.5371 6.4988 19.0251C5.31109 18.5131 4.27793 17.8182 3.39934 16.9404C2.52076 16.0626 1.82522 15.0305 1.31271 13.8439C0.800199 12.6572 0.543945 11.3894 0.543945 10.0402C0.543945 8.69104 0.799956 7.4226 1.31198 6.23489C1.82401 5.04717 2.51892 4.01401 3.39668 3.13542C4.27444 2.25684 5.30662 1.5613 6.49322 1.04879C7.67983 0.536284 8.94771 0.280029 10.2969 0.280029C11.646 0.280029 12.9145 0.536039 14.1022 1.04806C15.2899 1.5601 16.3231 2.255 17.2017 3.13276C18.0802 4.01053 18.7758 5.04271 19.2883 6.2293C19.8008 7.41592 20.057 8.6838 20.057 10.0329C20.057 11.3821 19.801 12.6506 19.289 13.8383C18.777 15.026 18.0821 16.0591 17.2043 16.9377C16.3265 17.8163 15.2944 18.5119 14.1078 19.0244C12.9212 19.5369 11.6533 19.7931 10.3041 19.7931ZM10.3005 18.7091C12.7216 18.7091 14.7722 17.8689 16.4525 16.1886C18.1328 14.5083 18.973 12.4576 18.973 10.0366C18.973 7.61551 18.1328 5.56483 16.4525 3.88453C14.7722 2.20424 12.7216 1.36409 10.3005 1.36409C7.87943 1.36409 5.82874 2.20424 4.14845 3.88453C2.46815 5.56483 1.62801 7.61551 1.62801 10.0366C1.62801 12.4576 2.46815 14.5083 4.14845 16.1886C5.82874 17.8689 7.87943 18.7091 10.3005 18.7091Z", Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT, 24, 24, FillRule.NON_ZERO).getImage());
        // Upload Cloud Icon
        ivUploadIcon.setImage(new SvgCreator("M19.35 10.04C18.67 6.59 15.64 4 12 4 9.11 4 6.6 5.64 5.35 8.04 2.34 8.36 0 10.91 0 14c0 3.31 2.69 6 6 6h13c2.76 0 5-2.24 5-5 0-2.64-2.05-4.78-4.65-4.96zM14 13v4h-4v-4H7l5-5 5 5h-3z", Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT, 42, 32, FillRule.NON_ZERO).getImage());

        msgHeader.setText(Localization.getValue("Mark Complete"));
        taNotes.setPromptText(Localization.getValue("Type notes data here..."));
        btnNo.setText(Localization.getValue("No, cancel"));
        btnYes.setText(Localization.getValue("Yes, confirm"));
        
        // Close icon setup
        ValleRenPop.setupCloseButton(ivClose, () -> {
            // The null check lets the close control do nothing, instead of throwing, when no popup
            // is registered.
            if (AppData.activePopUp != null) {
                AppData.activePopUp.hide();
            }
        });

        // Cancel Button Action
        btnNo.setOnAction(e -> {
            if (AppData.activePopUp != null) {
                AppData.activePopUp.hide();
            }
        });

        setupDragAndDrop();

        // Clicking the attachment area opens the file chooser
        vboxAttachFile.setOnMouseClicked(e -> openFileChooser());
    }

    /**
     * Lowercase entries, matched against a lowercased extension. The same list also builds the
     * file chooser filter and the invalid-type message, so all three stay in step.
     */
    private final List<String> ALLOWED_EXTENSIONS = Arrays.asList(
        "jpg", "jpeg", "png", "gif", "bmp", 
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", 
        "zip", "rar", "7z", "tar", "gz"
    );

    /**
     * A null list returns before re-rendering. The 10-file limit is checked before each file and
     * stops the loop, while a bad type or size only skips that file. Example: with 8 files already
     * chosen, dropping 4 valid files adds 2 and then shows the limit error.
     */
    private void processFiles(List<File> files) {
        if (files == null) return;
        for (File file : files) {
            // Check limit
            if (selectedFiles.size() >= 10) {
                showErrorMessage(Localization.getValue("Maximum 10 files allowed."));
                break; 
            }

            // Check extension
            String name = file.getName();
            int lastDot = name.lastIndexOf('.');
            // Only the text after the last dot counts: "Report.Final.PDF" gives "pdf" and
            // "backup.tar.gz" gives "gz". A name with no dot gives "" and is rejected.
            String extension = (lastDot == -1) ? "" : name.substring(lastDot + 1).toLowerCase();
            
            if (!ALLOWED_EXTENSIONS.contains(extension)) {
                String errorMsg = Localization.getValue("Invalid file type. Allowed types: {0}");
                showErrorMessage(MessageFormat.format(errorMsg, String.join(", ", ALLOWED_EXTENSIONS)));
                continue;
            }

            // Check size (10MB)
            if (file.length() > 10 * 1024 * 1024) {
                showErrorMessage(Localization.getValue("File size cannot exceed 10MB.") + " (" + file.getName() + ")");
                continue;
            }
            
            // File.equals compares paths, so picking the same file again is skipped without a
            // message and does not count toward the limit.
            if (!selectedFiles.contains(file)) {
                selectedFiles.add(file);
            }
        }
        // Runs even when nothing was added, which also refreshes the list after a removal
        // elsewhere.
        renderFileTags();
    }

    private void setupDragAndDrop() {
        vboxAttachFile.setOnDragOver(event -> {
            // Only file drags from outside the box are accepted, so the box cannot accept a drag
            // that starts from itself.
            if (event.getGestureSource() != vboxAttachFile && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                // Appending 26 as the alpha byte of an eight-digit hex colour gives a tint of
                // about 15% opacity (0x26 = 38 of 255).
                vboxAttachFile.setStyle("-fx-border-color: " + ThemeHandler.THIRD_COLOR + "; -fx-border-width: 2; -fx-border-style: dashed; -fx-border-radius: 8; -fx-background-color: " + ThemeHandler.THIRD_COLOR + "26; -fx-background-radius: 8;");
            }
            // Consuming the event keeps it from bubbling to parent nodes.
            event.consume();
        });

        vboxAttachFile.setOnDragEntered(event -> {
            if (event.getGestureSource() != vboxAttachFile && event.getDragboard().hasFiles()) {
                vboxAttachFile.setStyle("-fx-border-color: " + ThemeHandler.THIRD_COLOR + "; -fx-border-width: 2; -fx-border-style: dashed; -fx-border-radius: 8; -fx-background-color: " + ThemeHandler.THIRD_COLOR + "26; -fx-background-radius: 8;");
            }
            event.consume();
        });

        vboxAttachFile.setOnDragExited(event -> {
            // Clearing the inline style removes the drag highlight and restores whatever the
            // stylesheet defines.
            vboxAttachFile.setStyle("");
            event.consume();
        });

        vboxAttachFile.setOnDragDropped(event -> {
            boolean success = false;
            if (event.getDragboard().hasFiles()) {
                processFiles(event.getDragboard().getFiles());
                // Reports success whenever the dragboard held files, even if processFiles rejected
                // all of them.
                success = true;
            }
            vboxAttachFile.setStyle("");
            event.setDropCompleted(success);
            event.consume();
        });
    }

    private void openFileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Localization.getValue("Select File to Attach"));
        // Turns each allowed extension into a glob such as "*.pdf". processFiles still checks
        // every returned file.
        FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter(
            "Allowed Files", 
            ALLOWED_EXTENSIONS.stream().map(ext -> "*." + ext).toArray(String[]::new)
        );
        fileChooser.getExtensionFilters().add(allFilter);

        // Blocks until the dialog closes, with the primary stage as owner. It returns null on
        // cancel, so nothing is processed then.
        List<File> files = fileChooser.showOpenMultipleDialog(AppData.primaryStage);
        if (files != null) {
            processFiles(files);
        }
        
        // Return focus to the notes field
        taNotes.requestFocus();
    }

    /**
     * Each call starts its own 3-second timer, and earlier timers are not cancelled. A message
     * shown at t=2 is therefore hidden at t=3 by the first timer. When processFiles reports
     * several errors in one pass, only the last text stays visible.
     */
    private void showErrorMessage(String message) {
        lblError.setText(message);
        lblError.setVisible(true);
        // Managed true makes the label take layout space; setting it false on hide collapses that
        // space again.
        lblError.setManaged(true);

        // Hide after 3 seconds
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(3), ae -> {
            lblError.setVisible(false);
            lblError.setManaged(false);
        }));
        timeline.play();
    }

    /**
     * Rebuilds every tag from selectedFiles each time, so the view always matches the list after
     * an add or a removal.
     */
    private void renderFileTags() {
        flowFiles.getChildren().clear();
        for (File file : selectedFiles) {
            HBox tag = new HBox();
            tag.setSpacing(8);
            tag.setAlignment(Pos.CENTER_LEFT);
            tag.setPadding(new Insets(4, 8, 4, 8));
            String themeColor = ThemeHandler.THIRD_COLOR;
            // Convert hex to transparent version for background roughly (appending 1A)
            String lightThemeColor = themeColor.startsWith("#") ? themeColor + "1A" : themeColor;
            tag.setStyle(String.format("-fx-background-color: %s; -fx-background-radius: 4; -fx-border-color: %s; -fx-border-radius: 4;", lightThemeColor, themeColor));
            
            Label lblName = new Label(file.getName());
            lblName.setStyle("-fx-text-fill: " + themeColor + "; -fx-font-size: 11px; -fx-font-weight: bold;");
            
            ImageView ivRemove = new ImageView();
            ivRemove.setFitHeight(12);
            ivRemove.setFitWidth(12);
            ivRemove.setImage(new SvgCreator("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z", Color.valueOf(themeColor), Color.TRANSPARENT, 12, 12, FillRule.NON_ZERO).getImage());
            ivRemove.setCursor(Cursor.HAND);
            ivRemove.getStyleClass().add("addShadowOnHover");
            // The handler captures this tag's File, removes it by equality, and redraws all tags.
            ivRemove.setOnMouseClicked(e -> {
                selectedFiles.remove(file);
                renderFileTags();
            });

            tag.getChildren().addAll(lblName, ivRemove);
            flowFiles.getChildren().add(tag);
        }
    }
    
    /**
     * Changed only when the matching key is present, so a second call with another item keeps the
     * earlier values and stars.
     */
    private boolean isNotesMandatory = false;
    private boolean isAttachmentMandatory = false;

    /**
     * Looks for on_completion at the top level first, and only otherwise inside activity_json.
     * Both activity_json and on_completion may be a JSON string, which is parsed, or an
     * already-parsed object. Any parse or cast failure is caught and printed, leaving both flags
     * as they were at that point.
     */
    public void setCompletionConfig(ActivityModel item) {
        if (item != null) {
            org.json.simple.JSONObject activityJson = item.getActivityJson();
            System.out.println("DEBUG: setCompletionConfig called for " + item.getTitle() + ". activityJson: " + activityJson);
            
            if (activityJson != null) {
                Object onCompletionObj = null;
                if (activityJson.containsKey("on_completion")) {
                    onCompletionObj = activityJson.get("on_completion");
                } else if (activityJson.containsKey("activity_json")) {
                    try {
                        Object inner = activityJson.get("activity_json");
                        org.json.simple.JSONObject innerJson;
                        if (inner instanceof String) {
                            // A parse error, or a result that is not a JSON object, throws here
                            // and is caught below, leaving onCompletionObj null.
                            innerJson = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse((String) inner);
                        } else {
                            innerJson = (org.json.simple.JSONObject) inner;
                        }
                        if (innerJson != null && innerJson.containsKey("on_completion")) {
                            onCompletionObj = innerJson.get("on_completion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (onCompletionObj != null) {
                    try {
                        org.json.simple.JSONObject onCompletion = null;
                        if (onCompletionObj instanceof String) {
                            String jsonStr = ((String) onCompletionObj).trim();
                            // A blank string is treated as no settings at all, rather than parsed.
                            if (!jsonStr.isEmpty()) {
                                onCompletion = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(jsonStr);
                            }
                        } else {
                            onCompletion = (org.json.simple.JSONObject) onCompletionObj;
                        }
                        
                        if (onCompletion != null) {
                            if (onCompletion.containsKey("add_notes")) {
                                // The cast needs a Boolean value. A null value or another type
                                // throws, and the catch then also skips the add_attachment check
                                // below.
                                isNotesMandatory = (Boolean) onCompletion.get("add_notes");
                                if (isNotesMandatory) {
                                    // The red asterisk is added as the header label's graphic,
                                    // shown right of its text. It is added only when the flag is
                                    // true and never removed.
                                    Label star = new Label("*");
                                    star.setStyle("-fx-text-fill: #EF4444; -fx-font-weight: bold;");
                                    lblNotesHeader.setGraphic(star);
                                    lblNotesHeader.setContentDisplay(ContentDisplay.RIGHT);
                                }
                            }
                            if (onCompletion.containsKey("add_attachment")) {
                                isAttachmentMandatory = (Boolean) onCompletion.get("add_attachment");
                                if (isAttachmentMandatory) {
                                    Label star = new Label("*");
                                    star.setStyle("-fx-text-fill: #EF4444; -fx-font-weight: bold;");
                                    lblAttachmentHeader.setGraphic(star);
                                    lblAttachmentHeader.setContentDisplay(ContentDisplay.RIGHT);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("DEBUG: No on_completion found in activityJson keys.");
                }
            } else {
                System.out.println("DEBUG: activityJson is still null after lazy load attempt.");
            }
        }
    }

    public boolean validate() {
        // Whitespace-only notes count as empty. Notes are checked first, so when both requirements
        // fail only the notes error appears.
        if (isNotesMandatory && (taNotes.getText() == null || taNotes.getText().trim().isEmpty())) {
            showErrorMessage(Localization.getValue("Notes are required."));
            taNotes.requestFocus();
            return false;
        }
        // Only the count is checked; the files were already filtered when they were added.
        if (isAttachmentMandatory && selectedFiles.isEmpty()) {
            showErrorMessage(Localization.getValue("At least one attachment is required."));
            return false;
        }
        return true;
    }

    public String getNotes() {
        // Returns the raw text, untrimmed and possibly empty even after validate passes when notes
        // are optional.
        return taNotes.getText();
    }

    public List<File> getSelectedFiles() {
        return selectedFiles;
    }
}
