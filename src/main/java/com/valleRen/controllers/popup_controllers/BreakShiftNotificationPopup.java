/*
 * Builds the body of a break or shift notification popup from the notification held in
 * AppData.selectedNotificationModel. The title text is split into word labels and inline
 * hyperlinks, using the "urls" array in the description JSON, and placed in a FlowPane. The header
 * is chosen from the description's break_event_type. Unless BreakHandler reports no break or a
 * flexible break, a row of break-time cells is inserted into the centre VBox. The row shows three
 * cells at a time, and arrow labels shift that window when there are more than three breaks.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.PushNotificationModel;

import java.net.URL;
import java.sql.Time;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.text.Font;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Controller for the popup's FXML; everything it shows comes from shared AppData and BreakHandler
 * state read once in initialize.
 */
public class BreakShiftNotificationPopup implements Initializable {

    /**
     * Receives the nodes from getTitleNodes, so separate word labels and links can wrap inline
     * like running text.
     */
    @FXML
    private FlowPane fpMessage;

    @FXML
    private Button btnOk;

    @FXML
    private HBox ivClose;

    @FXML
    private Label msgHeader;

    /**
     * The break slot row is inserted into this box at child position 1.
     */
    @FXML
    private VBox centerVBox;
    @FXML
    private ImageView ivIcon;

    //For Slot arrows
    private int cellStartIndex;
    /**
     * Both arrow labels stay null unless more than three user breaks exist, which is why later
     * code checks them for null.
     */
    private Label lbArrowRight;
    private Label lbArrowLeft;
    /**
     * Maps each break's position in BreakHandler.userBreaks to its cell, so the arrow handlers can
     * rebuild any window of cells by index.
     */
    private HashMap<Integer, HBox> mapCells;
    /**
     * Row holding the optional left arrow, the visible cells and the optional right arrow, in that
     * order.
     */
    HBox hBoxSlots;


    /**
     * Fills the message first, then the header, then the slot row; the slot row must come after
     * the FXML has populated centerVBox because it is inserted at index 1.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        List<Node> nodes = getTitleNodes(AppData.selectedNotificationModel);
        fpMessage.getChildren().clear();
        fpMessage.getChildren().addAll(nodes);

        // Both buttons close whatever stage AppData.activePopUp holds, so the opener must set it
        // before this popup is shown.
        btnOk.setOnAction(event -> {
            AppData.activePopUp.close();
        });

        ValleRenPop.setupCloseButton(ivClose, () -> {
            AppData.activePopUp.close();
        });


        setPopupTitle();
        //Set enforce break slots to hbox
        if (!BreakHandler.getInstance().isNoBreak() && !BreakHandler.getInstance().isFlexibleBreak()) {
            // Enforced breaks are the only kind shown as fixed time slots; no-break and
            // flexible-break modes skip the row entirely.
            setEnforceBreakSlotsToHBox();
        }

        //Set the info icon
        ivIcon.setImage(new SvgCreator("M7.01727 11.8375H8.20261V7.29356H7.01727V11.8375ZM7.60994 5.94102C7.79079 5.94102 7.94238 5.87986 8.06471 5.75753C8.18705 5.63519 8.24821 5.4836 8.24821 5.30275C8.24821 5.12192 8.18705 4.97033 8.06471 4.84798C7.94238 4.72565 7.79079 4.66448 7.60994 4.66448C7.42909 4.66448 7.2775 4.72565 7.15517 4.84798C7.03284 4.97033 6.97167 5.12192 6.97167 5.30275C6.97167 5.4836 7.03284 5.63519 7.15517 5.75753C7.2775 5.87986 7.42909 5.94102 7.60994 5.94102ZM7.61127 15.5912C6.57292 15.5912 5.59693 15.3942 4.68329 15.0001C3.76964 14.606 2.97489 14.0712 2.29905 13.3957C1.6232 12.7201 1.08815 11.9257 0.693907 11.0125C0.299662 10.0993 0.102539 9.12348 0.102539 8.08514C0.102539 7.0468 0.299576 6.07081 0.69365 5.15717C1.08772 4.24352 1.62253 3.44877 2.29807 2.77293C2.97361 2.09708 3.76801 1.56203 4.68126 1.16778C5.59449 0.773539 6.57028 0.576416 7.60862 0.576416C8.64696 0.576416 9.62295 0.773454 10.5366 1.16753C11.4502 1.5616 12.245 2.09641 12.9208 2.77194C13.5967 3.44749 14.1317 4.24189 14.526 5.15513C14.9202 6.06837 15.1173 7.04415 15.1173 8.0825C15.1173 9.12084 14.9203 10.0968 14.5262 11.0105C14.1322 11.9241 13.5974 12.7189 12.9218 13.3947C12.2463 14.0706 11.4519 14.6056 10.5386 14.9999C9.62539 15.3941 8.64961 15.5912 7.61127 15.5912ZM7.60994 14.4059C9.37484 14.4059 10.8697 13.7934 12.0946 12.5685C13.3195 11.3436 13.932 9.84872 13.932 8.08382C13.932 6.31892 13.3195 4.82402 12.0946 3.59912C10.8697 2.37423 9.37484 1.76178 7.60994 1.76178C5.84504 1.76178 4.35014 2.37423 3.12524 3.59912C1.90035 4.82402 1.2879 6.31892 1.2879 8.08382C1.2879 9.84872 1.90035 11.3436 3.12524 12.5685C4.35014 13.7934 5.84504 14.4059 7.60994 14.4059Z"
                , Color.valueOf(ThemeHandler.THIRD_COLOR),Color.TRANSPARENT , 24.0, 24.0, FillRule.NON_ZERO).getImage());
    }

    //set the popup title according to break event type
    private void setPopupTitle() {
        //parse description json
        JSONParser parser = new JSONParser();
        // Stays empty when the description is missing or is not a JSON object, so no switch case
        // matches and the header keeps its FXML text.
        String break_event_type = "";
        String description = AppData.selectedNotificationModel.getDescription();
        try {
            // A blank or null description is not parsed; a JSON array parses but fails the
            // instanceof test.
            Object parsed = (description == null || description.isBlank()) ? null : parser.parse(description);
            if (parsed instanceof JSONObject object) {
                // The object is expected to carry break_event_type; its string form picks the
                // header.
                break_event_type = object.get("break_event_type").toString();
            }
        } catch (ParseException e) {
            // A malformed description aborts initialize with an unchecked exception instead of
            // falling back to a default header.
            throw new RuntimeException(e);
        }

        // Only these three event types change the header; any other value leaves it unchanged.
        switch (break_event_type) {
            case "shift_assign": {
                msgHeader.setText(Localization.getValue("New Shift Assigned"));
                break;
            }
            case "shift_update": {
                msgHeader.setText(Localization.getValue("Shift Updated"));
                break;
            }
            case "break_update": {
                msgHeader.setText(Localization.getValue("Break Timing Updated!"));
                break;
            }
        }

    }
    //---------------------------------------------------//

    /**
     * Get all nodes of body data by parsing title and URLs
     * if title data contains Index for wrapping url. It return Hyperlink in JavaFX
     *
     * @param notification notification whose title and description are parsed
     * @return List of node (Hyperlink and Label)
     */
    private List<Node> getTitleNodes(PushNotificationModel notification) {
        // The list always gets at least one node, because every branch below adds a title label or
        // link nodes.
        List<Node> nodes = new ArrayList<>();
        // An empty, blank or "[]" description takes the plain-title path at the end of the method.
        if (notification.getDescription() != null && !notification.getDescription().trim().isEmpty() && !notification.getDescription().isBlank() && !notification.getDescription().equals("[]")) {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = null;
            try {
                // The cast assumes the description is a JSON object; ParseException is rethrown
                // unchecked.
                jsonObject = (JSONObject) parser.parse(notification.getDescription());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // An empty object, an object without "urls", or an empty "urls" array all show the
            // title as one wrapping label.
            if (jsonObject.size() < 1) {
                Label lbTitle = new Label(notification.getTitle());
                lbTitle.setFont(Font.font(12));
                lbTitle.setWrapText(true);
                lbTitle.setAlignment(Pos.CENTER_LEFT);
                lbTitle.setPrefHeight(19);
                nodes.add(lbTitle);
            } else if (!jsonObject.containsKey("urls")) {
                Label lbTitle = new Label(notification.getTitle());
                lbTitle.setFont(Font.font(12));
                lbTitle.setAlignment(Pos.CENTER_LEFT);
                lbTitle.setWrapText(true);
                lbTitle.setPrefHeight(19);
                nodes.add(lbTitle);
            } else {
                // Each array element is expected to be an object holding a "url" field and a field
                // named after its own position in braces.
                JSONArray urls = (JSONArray) jsonObject.get("urls");
                if (urls.size() < 1) {
                    Label lbTitle = new Label(notification.getTitle());
                    lbTitle.setFont(Font.font(12));
                    lbTitle.setAlignment(Pos.CENTER_LEFT);
                    lbTitle.setWrapText(true);
                    lbTitle.setPrefHeight(19);
                    nodes.add(lbTitle);
                } else {
                    // Maps a placeholder number to {link text, url}, taken from the element at
                    // that position in the array.
                    HashMap<Integer, String[]> urlsMap = new HashMap<>();

                    //Parse the URL data
                    int index = 0;
                    // Element 0 is read with key "{0}", element 1 with "{1}", and so on, so the
                    // key must match the array position.
                    for (Object obj : urls) {
                        String key = "{" + index + "}";
                        String title = ((JSONObject) obj).get(key).toString();
                        String url = ((JSONObject) obj).get("url").toString();
                        urlsMap.put(index, new String[]{title, url});
                        index++;
                    }
                    // Title string containing the placeholders
                    String input = notification.getTitle();
                    // Regex pattern to match placeholders in the format "{number}"
                    Pattern hyperlinkPattern = Pattern.compile("\\{\\d+\\}");
                    // Each "{n}" in the title is replaced by a hyperlink, and the text between
                    // matches becomes labels.
                    Matcher hyperlinkMatcher = hyperlinkPattern.matcher(input);
                    // Initialize a last index to keep track of where the previous match ended.
                    int lastIndex = 0;


                    // Loop through each match in the string
                    while (hyperlinkMatcher.find()) {
                        // Extract the non-hyperlink text before the current match
                        String labelText = input.substring(lastIndex, hyperlinkMatcher.start());
                        // Text is split on spaces into one label per word with a space added back,
                        // so the FlowPane can break lines between words. Example: title "Read {0}
                        // today" gives label "Read ", the link for {0}, then the trailing label "
                        // today".
                        if (!labelText.isEmpty()) {
                            String[] word = labelText.split(" ");
                            for (String s : word) {
                                Label lbTxt = new Label(s + " ");
                                lbTxt.setFont(Font.font(12));
                                lbTxt.setWrapText(true);
                                lbTxt.setPrefHeight(19);
                                nodes.add(lbTxt);
                            }

                        }
                        // Build the hyperlink for the current placeholder
                        int hyperlinkIndex = Integer.parseInt(hyperlinkMatcher.group().substring(1, hyperlinkMatcher.group().length() - 1));
                        // A placeholder with no matching array element still renders, using the
                        // raw "{n}" as its text and an empty url.
                        String[] urlData = urlsMap.get(hyperlinkIndex);
                        String titleText = (urlData != null && urlData[0] != null) ? urlData[0] : hyperlinkMatcher.group();
                        String urlText = (urlData != null && urlData[1] != null) ? urlData[1] : "";
                        Hyperlink hyperlink = new Hyperlink(titleText);
                        hyperlink.setFont(Font.font(12));
                        hyperlink.setUnderline(false);
                        hyperlink.setFocusTraversable(false);
                        hyperlink.setStyle("-fx-font-weight: 800; -fx-text-fill: " + ThemeHandler.THIRD_COLOR + "; -fx-border-color: transparent; -fx-background-color: transparent;");
                        // The url is kept in the hyperlink's accessible text, and the click
                        // handler reads it back from there.
                        hyperlink.setAccessibleText(urlText); // Store URL in Accessible text for later use
                        hyperlink.setPrefHeight(12);
                        // Negative horizontal padding pulls the link tight against the
                        // neighbouring word labels.
                        hyperlink.setPadding(new Insets(0, -1, 0, -1));
                        // A link with an empty url gets no click handler and does nothing when
                        // clicked.
                        if (hyperlink.getAccessibleText() == null || hyperlink.getAccessibleText().trim().isEmpty()) {

                        } else {
                            hyperlink.setOnMouseClicked(event -> {
                                // Urls starting with "@app:" are not opened in the browser; only
                                // other urls are passed to AppFunctions.openBrowser.
                                if (!hyperlink.getAccessibleText().startsWith("@app:")) {
                                    hyperlink.setCursor(Cursor.HAND);
                                    AppFunctions.openBrowser(hyperlink.getAccessibleText());
                                } else {
                                    hyperlink.setCursor(Cursor.DEFAULT);
                                }
                            });
                        }
                        // Nodes are appended in the order they occur in the title, so the FlowPane
                        // reproduces the sentence.
                        nodes.add(hyperlink);
                        // Update the last index to the end of the current match
                        lastIndex = hyperlinkMatcher.end();

                    }
                    // Extract any remaining non-hyperlink text after the last match
                    String labelText = input.substring(lastIndex);
                    // Text after the last placeholder is added as one label, not split into words,
                    // so it wraps only inside that label.
                    if (!labelText.isEmpty()) {
                        Label lbLast = new Label(labelText);
                        lbLast.setAlignment(Pos.CENTER_LEFT);
                        lbLast.setPrefHeight(19);
                        nodes.add(lbLast);

                    }

                }


            }
        } else {
            //Just Set Title Only to Message
            Label lbTitle = new Label(notification.getTitle());
            lbTitle.setWrapText(true);
            lbTitle.setFont(Font.font(12));
            lbTitle.setAlignment(Pos.CENTER_LEFT);
            lbTitle.setPrefHeight(19);
            // The red background marks the path where the description carries no JSON data.
            lbTitle.setStyle("-fx-background-color: red");
            nodes.add(lbTitle);
        }


        return nodes;
    }
    //---------------------------------------------------------//

    //Set All Enforce Breaks to Slots
    private void setEnforceBreakSlotsToHBox() {
        // Cells are built for every break up front; setActiveSlots then decides which of them are
        // placed in the row.
        hBoxSlots = new HBox();//Here add all ENFORCE breaks info
        boolean isSlotsGreaterThen3 = false;
        // Arrows are created only for four or more breaks, so exactly three breaks show all cells
        // without arrows.
        if (BreakHandler.getInstance().userBreaks.size() > 3) {
            createArrows();
            hBoxSlots.getChildren().add(lbArrowLeft);
            isSlotsGreaterThen3 = true;
        }
        mapCells = new HashMap<>();
        // Defaults to 0 when no break contains the current time. If several do, the last one found
        // wins.
        AtomicInteger activeIndex = new AtomicInteger();
        int index = 0;
        hBoxSlots.setSpacing(5);
        hBoxSlots.setPrefHeight(30);
        for (Object userBreak : BreakHandler.getInstance().userBreaks) {
            JSONObject ub = ((JSONObject) userBreak);

            // Time.valueOf expects "hh:mm:ss" strings and throws IllegalArgumentException on any
            // other format.
            Time startTime = Time.valueOf(ub.get("start_time").toString());
            Time endTime = Time.valueOf(ub.get("end_time").toString());


            ImageView icTimer = new ImageView("/images/icons/ic_timer.png");
            icTimer.setFitWidth(15);
            icTimer.setFitHeight(15);

            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setSpacing(3.0);
            hBox.setPrefHeight(18.0);
            hBox.setPrefWidth(98.0);
            hBox.setPadding(new Insets(0, 5, 0, 5));
            hBox.setStyle("-fx-border-color: #E0E4EC; -fx-background-color: #fff; ");
            hBox.getStyleClass().add("border_round");


            Label lb = new Label();
            lb.setStyle("-fx-font-size:8");
            lb.setGraphic(icTimer);


            // A company setting of "12" gives 12-hour text, e.g. "13:30:00" shows as 01:30PM; any
            // other value shows 13:30.
            String timeFormaterPattren = "";
            if (CompanySettings.timeFormat.equalsIgnoreCase("12")) {
                timeFormaterPattren = "hh:mma";
            } else {
                timeFormaterPattren = "HH:mm";
            }
            lb.setText(DateTimeFormatter.ofPattern(timeFormaterPattren).format(startTime.toLocalTime()) + "-" + DateTimeFormatter.ofPattern(timeFormaterPattren).format(endTime.toLocalTime()));

            hBox.getChildren().addAll(lb);


            hBox.setDisable(false);
            // A break counts as current only when now, in TimeZoneUtils.localZoneId, lies strictly
            // between its start and end times. That cell gets the thicker border and shadow.
            if (startTime.toLocalTime().isBefore(LocalTime.now(TimeZoneUtils.localZoneId)) && endTime.toLocalTime().isAfter(LocalTime.now(TimeZoneUtils.localZoneId))) {
                activeIndex.set(index);
                hBox.setDisable(false);
                hBox.setStyle(" -fx-border-width: 2; -fx-background-color: #fff; "
                        + " -fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.16), 6, 0.5, 0, 0);");
                hBox.getStyleClass().add("border_round");
            } else if (startTime.toLocalTime().isAfter(LocalTime.now(TimeZoneUtils.localZoneId))) {
                hBox.setDisable(false);
            }
            // Keys run from 0 upward in userBreaks order, matching the indices the arrow handlers
            // use.
            mapCells.put(index, hBox);
            index++;
        }

        // The returned value is the first visible cell index, which the arrow handlers later move.
        cellStartIndex = setActiveSlots(activeIndex);
        if (BreakHandler.getInstance().userBreaks.size() > 3) {
            hBoxSlots.getChildren().add(lbArrowRight);
        }

        // When the current break is the last one, the window already ends at the last cell, so
        // moving right is blocked.
        if (lbArrowRight != null && activeIndex.get() == mapCells.size() - 1) {
            lbArrowRight.setDisable(true);
        }
        // With the current break at position 0 or 1, the window starts at 0, so moving left is
        // blocked.
        if (lbArrowLeft != null && activeIndex.get() < 2) {
            lbArrowLeft.setDisable(true);
        }


        hBoxSlots.setAlignment(Pos.CENTER);
        VBox.setMargin(hBoxSlots, new Insets(5, 20, 5, 20));
        // Places the slot row just after the first child of centerVBox; this throws if the box is
        // empty.
        centerVBox.getChildren().add(1, hBoxSlots);
    }

    //create slots on the base of breaks size
    private int setActiveSlots(AtomicInteger activeIndex) {

        // Stays 0 unless the window is moved so that it ends at the current break.
        int startIndex = 0;

        // Fewer than three breaks: every cell is shown and no window applies.
        if (mapCells.size() < 3) {
            for (int i = 0; i <= mapCells.size() - 1; i++) {
                hBoxSlots.getChildren().add(mapCells.get(i));
            }
        } else if (activeIndex.get() > 1) {
            // The window ends on the current break and shows the two before it. Example: five
            // breaks with the current one at 3 gives start 1 and shows cells 1, 2, 3.
            startIndex = activeIndex.get() - 2;
            if (startIndex < 0) {
                startIndex = 0;
            }
            for (int i = startIndex; i <= activeIndex.get(); i++) {
                hBoxSlots.getChildren().add(mapCells.get(i));
            }
        } else {
            // With the current break at 0 or 1, the first three cells are shown.
            for (int i = 0; i <= 2; i++) {
                hBoxSlots.getChildren().add(mapCells.get(i));
            }
        }
        return startIndex;
    }

    //create arrows for slot hbox
    private void createArrows() {

        // The left arrow reuses this right-arrow image, mirrored through right-to-left node
        // orientation.
        ImageView icArrowRight = new ImageView("/images/icons/ic_arrow_right.png");
        lbArrowRight = new Label("");
        lbArrowRight.setGraphic(icArrowRight);
        lbArrowRight.getStyleClass().add("onHover");
        lbArrowRight.setCursor(Cursor.HAND);


        ImageView icArrowLeft = new ImageView("/images/icons/ic_arrow_right.png");
        lbArrowLeft = new Label("");
        icArrowLeft.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        lbArrowLeft.setGraphic(icArrowLeft);
        lbArrowLeft.getStyleClass().add("onHover");
        lbArrowLeft.setCursor(Cursor.HAND);


        lbArrowRight.setOnMouseClicked(event -> {
            // Computed before the increment, so it equals the new start plus 2, keeping the window
            // at three cells.
            int indexEnd = cellStartIndex + 3;
            // Moves only while the window's last cell is not the final break. Example: five breaks
            // with start 1 moves to start 2, shows cells 2, 3, 4, then disables the right arrow.
            if (cellStartIndex + 2 < mapCells.size() - 1) {
                cellStartIndex++;
                // The rebuild clears the row and re-adds the arrows around the cells, keeping left
                // arrow, cells, right arrow order.
                Platform.runLater(() -> {
                    hBoxSlots.getChildren().clear();
                    hBoxSlots.getChildren().add(lbArrowLeft);
                    for (int i = cellStartIndex; i <= indexEnd; i++) {
                        hBoxSlots.getChildren().add(mapCells.get(i));
                    }
                    hBoxSlots.getChildren().add(lbArrowRight);
                    // Reaching the final cell disables the right arrow; after any move right the
                    // left arrow is enabled.
                    if (cellStartIndex + 2 == mapCells.size() - 1) {
                        lbArrowRight.setDisable(true);
                        lbArrowLeft.setDisable(false);
                    } else {
                        lbArrowRight.setDisable(false);
                        lbArrowLeft.setDisable(false);
                    }
                });
            }
        });


        lbArrowLeft.setOnMouseClicked(event -> {
            // Captured before the decrement, so it equals the new start plus 2. Example: start 2
            // becomes 1 and cells 1, 2, 3 are shown.
            int indexEnd = cellStartIndex + 1;
            // Moving left stops at index 0.
            if (cellStartIndex > 0) {
                cellStartIndex--;
                Platform.runLater(() -> {
                    hBoxSlots.getChildren().clear();
                    hBoxSlots.getChildren().add(lbArrowLeft);
                    for (int i = cellStartIndex; i <= indexEnd; i++) {
                        hBoxSlots.getChildren().add(mapCells.get(i));
                    }
                    hBoxSlots.getChildren().add(lbArrowRight);
                    // Reaching the first cell disables the left arrow; after any move left the
                    // right arrow is enabled again.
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
