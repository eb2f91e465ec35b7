/*
 * Renders one PushNotificationModel as a row in a JavaFX ListView, using markup loaded once per
 * cell with this object as the controller. updateItem fills the injected nodes: a badge chosen by
 * event code, a date label, a relative-time label, read or unread styling, and a message whose {n}
 * placeholders become accent-coloured entries taken from the description's JSON "urls" array. The
 * row and the mark-as-read icon both persist the read state, update the model, and then refresh
 * the notification controller, the bell count and the list. Cells are reused, so every updateItem
 * call resets styles, children and handlers for the item it receives.
 */
package com.valleRen.models;

import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.TextStyle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextFlow;

import org.apache.log4j.Logger;

/**
 * Notification list item UI backed by new_notificationCell.fxml.
 * Message is built by splitting the title on {0},{1},… placeholders, which are
 * replaced by link entries from the description's "urls" array.
 */
public class NotificationCell extends ListCell<PushNotificationModel> {

    private final Logger LGR = Logger.getLogger(NotificationCell.class);

    @FXML private AnchorPane pane;
    @FXML private HBox       hboxRow;
    @FXML private StackPane  paneIconBadge;
    @FXML private ImageView  ivNotificationIcon;

    @FXML private VBox       vboxBody;
    @FXML private TextFlow   tfMessage;

    @FXML private ImageView  icCalander;
    @FXML private Label      lbDate;

    @FXML private StackPane  paneMarkRead;
    @FXML private ImageView  ivIsSeen;
    @FXML private HBox       hboxAgo;
    @FXML private Circle     circleUnreadDot;
    @FXML private Label      lbNow;

    private FXMLLoader fxmlLoader;
    /**
     * Set by the mark-as-read icon handler; the row handler reads it, ignores that one click and
     * clears it.
     */
    private boolean isIconSeenClicked;

    @Override
    public void updateItem(PushNotificationModel n, boolean empty) {
        // The ListCell superclass must record the new item and empty state before the graphic is
        // rebuilt.
        super.updateItem(n, empty);
        // Empty or recycled placeholder rows are cleared so they never show a previous item's
        // content.
        if (empty || n == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        if (fxmlLoader == null) {
            fxmlLoader = new FXMLLoader(
                    getClass().getResource("/views/list_view_cells/new_notificationCell.fxml"),
                    Localization.getInstance().getSelectedResourceBundle());
            // Making this cell the controller is what fills the @FXML fields; if loading fails the
            // error is only logged and the method goes on.
            fxmlLoader.setController(this);
            try { fxmlLoader.load(); }
            catch (IOException e) { LGR.error("Error loading notification cell FXML", e); }
        }

        // Rough wrap width for the message flow
        if (tfMessage != null && getListView() != null && !tfMessage.prefWidthProperty().isBound()) {
            // The wrap width follows the list width minus 220 px, so a 620 px list wraps the
            // message at 400 px; the isBound check stops the binding being made again on later
            // updates.
            tfMessage.prefWidthProperty().bind(getListView().widthProperty().subtract(220));
        }

        setNotificationIconAndBadge(n.getEvent_code());

        if (n.getNotificationDateTime() != null) {
            // The timestamp becomes a java.sql.Date so that it yields a LocalDate for the weekday
            // name (full form, default locale) and can be passed to the company-time formatters,
            // giving text like "Monday, <date>  <time>".
            java.sql.Date sqlDate = new java.sql.Date(n.getNotificationDateTime().getTime());
            String day = sqlDate.toLocalDate().getDayOfWeek().getDisplayName(TextStyle.FULL, java.util.Locale.getDefault());
            String formattedDate = TimeZoneUtils.getInstance().formatCompanyDate(sqlDate);
            String formattedTime = TimeZoneUtils.getInstance().formatCompanyTimeWithOutSeconds(sqlDate);
            lbDate.setText(day + ", " + formattedDate + "  " + formattedTime);
        } else {
            lbDate.setText("");
        }
        if (icCalander != null) icCalander.setImage(SvgCreator.getNotificationIcon("calendar", false));

        String agoText = formatNotificationTime(n.getNotificationDateTime());
        lbNow.setText(agoText);

        // Falls back to a fixed blue when the theme has no third colour; the unread dot, the
        // unread time label and the link text all use this value.
        String accent = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()
                ? ThemeHandler.THIRD_COLOR : "#2892FD";

        // A null read flag counts as unread, because only Boolean.TRUE passes this check.
        boolean isRead = Boolean.TRUE.equals(n.getIs_read());
        if (isRead) {
            // setAll replaces the previous class instead of adding to it, because a reused cell
            // may have shown an unread item before.
            hboxRow.getStyleClass().setAll("nf_row_read");
            if (circleUnreadDot != null) { circleUnreadDot.setVisible(false); circleUnreadDot.setManaged(false); }
            lbNow.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 12px;" +
                           " -fx-font-weight: 600; -fx-text-fill: #5c5d76;");
            ivIsSeen.setImage(SvgCreator.getNotificationIcon("read", false));
            paneMarkRead.setCursor(Cursor.DEFAULT);
            Tooltip.install(paneMarkRead, new Tooltip(Localization.getValue("Read")));
        } else {
            hboxRow.getStyleClass().setAll("nf_row_unread");
            if (circleUnreadDot != null) {
                circleUnreadDot.setVisible(true); circleUnreadDot.setManaged(true);
                // Color.valueOf throws on a string it cannot parse; the dot then keeps its
                // previous fill.
                try { circleUnreadDot.setFill(javafx.scene.paint.Color.valueOf(accent)); } catch (Exception ignored) {}
            }
            lbNow.setStyle("-fx-font-family: 'Poppins SemiBold', 'Mulish', sans-serif; " +
                           "-fx-font-size: 12px; -fx-font-weight: 600; -fx-text-fill: " + accent + ";");
            ivIsSeen.setImage(SvgCreator.getNotificationIcon("unread", false));
            paneMarkRead.setCursor(Cursor.HAND);
            Tooltip.install(paneMarkRead, new Tooltip(Localization.getValue("Mark as read")));
        }

        // Hide bottom border on the last row
        boolean isLast = getIndex() >= 0
                && getListView() != null
                && getListView().getItems() != null
                && getIndex() == getListView().getItems().size() - 1;
        // Only the item at index size-1 loses its bottom border; the index >= 0 check leaves a
        // cell that holds no position with the normal border.
        hboxRow.setStyle(isLast ? "-fx-border-width: 0;" : "");

        // Build message with inline links from placeholders
        java.util.List<javafx.scene.Node> textNodes = getTitleTextNodes(n);
        // setAll drops the nodes built for whatever item this cell showed before.
        tfMessage.getChildren().setAll(textNodes);

        // Row click = mark as read
        pane.setOnMouseClicked(event -> {
            // The handlers are set again on every update and capture the current n, so a click
            // always acts on the item the cell is showing now.
            if (isIconSeenClicked) { isIconSeenClicked = false; return; }
            if (!Boolean.TRUE.equals(n.getIs_read())) {
                LGR.info("User clicked on notification row to mark as read. ID: " + n.getId());
                // Order matters: persist first, then update the model so the refreshes below see
                // it as read; the final list refresh runs updateItem again and restyles the row as
                // read.
                PushNotificationModel.markNotificationIsRead(true, n.getId());
                n.setIs_read(true);
                if (AppControllers.NotificationController != null) {
                    AppControllers.NotificationController.refreshFilter();
                    AppControllers.NotificationController.updateUnreadState();
                }
                if (AppControllers.MainScreenController != null)
                    AppControllers.MainScreenController.notificationBelliconCount();
                if (getListView() != null) getListView().refresh();
            }
            event.consume();
        });

        // Mark-as-read icon
        paneMarkRead.setOnMouseClicked(event -> {
            // Consuming the click keeps it from bubbling to handlers on enclosing nodes; the flag
            // is set as well so that a row click which still arrives is skipped once.
            event.consume();
            isIconSeenClicked = true;
            if (!Boolean.TRUE.equals(n.getIs_read())) {
                LGR.info("User clicked to mark notification as read, ID: " + n.getId());
                PushNotificationModel.markNotificationIsRead(true, n.getId());
                n.setIs_read(true);
                // The controller and list refreshes are queued on the FX thread to run after this
                // event handler returns.
                Platform.runLater(() -> {
                    if (AppControllers.NotificationController != null) {
                        AppControllers.NotificationController.refreshFilter();
                        AppControllers.NotificationController.updateUnreadState();
                    }
                    if (AppControllers.MainScreenController != null)
                        AppControllers.MainScreenController.notificationBelliconCount();
                    if (getListView() != null) getListView().refresh();
                });
            }
        });

        setText(null);
        setGraphic(pane);
    }

    /** Sets the badge style class and icon based on the event code. */
    private void setNotificationIconAndBadge(String event_code) {
        // A switch on a null String throws NullPointerException, so null is mapped to "" and
        // reaches the default badge.
        if (event_code == null) event_code = "";
        switch (event_code) {
            case "add_member_in_project":
            case "remove_member_in_project":
            case "delete_project":
            case "edit_project":
                paneIconBadge.getStyleClass().setAll("nf_ic_project");
                ivNotificationIcon.setImage(SvgCreator.getNotificationIcon("project", false));
                break;
            case "add_task_in_project":
            case "add_task_series_in_project":
            case "delete_task_in_project":
            case "delete_task_series_in_project":
            case "edit_task_in_project":
            case "edit_task_series_in_project":
                paneIconBadge.getStyleClass().setAll("nf_ic_task");
                ivNotificationIcon.setImage(SvgCreator.getNotificationIcon("task", false));
                break;
            case "add_assignees_in_courses":
            case "remove_assignees_in_courses":
            case "edit_course":
                paneIconBadge.getStyleClass().setAll("nf_ic_course");
                ivNotificationIcon.setImage(SvgCreator.getNotificationIcon("course", false));
                break;
            case "suspicious_activity":
            case "suspicious_pattern":
            case "suspicious":
            case "alert":
                paneIconBadge.getStyleClass().setAll("nf_ic_suspicious");
                ivNotificationIcon.setImage(SvgCreator.getNotificationIcon("suspicious", false));
                break;
            default:
                // Any code not listed above, including an empty one, gets the settings badge and
                // icon.
                paneIconBadge.getStyleClass().setAll("nf_ic_setting");
                ivNotificationIcon.setImage(SvgCreator.getNotificationIcon("setting", false));
                break;
        }
    }

    /**
     * Splits {@code title} on {0}, {1}, … tokens; each token is replaced by the
     * matching urls[] entry from the description, rendered as accent-colored Text
     * that is clickable when it has a URL.
     */
    private java.util.List<javafx.scene.Node> getTitleTextNodes(PushNotificationModel n) {
        java.util.List<javafx.scene.Node> nodes = new java.util.ArrayList<>();
        String title = n.getTitle();
        // A blank title yields a single empty Text, so the TextFlow is cleared instead of keeping
        // old content.
        if (title == null || title.isBlank()) {
            javafx.scene.text.Text emptyText = new javafx.scene.text.Text("");
            nodes.add(emptyText);
            return nodes;
        }

        String desc = n.getDescription();
        // A missing, blank or "[]" description means no link data, so the whole title is shown as
        // plain text.
        if (desc == null || desc.trim().isEmpty() || desc.isBlank() || desc.equals("[]")) {
            javafx.scene.text.Text regularText = new javafx.scene.text.Text(title);
            regularText.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 13.5px; -fx-fill: #3a3b55;");
            nodes.add(regularText);
            return nodes;
        }

        org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
        org.json.simple.JSONObject jsonObject = null;
        try {
            // If the description is not valid JSON, the parse exception is caught and the plain
            // title is shown.
            jsonObject = (org.json.simple.JSONObject) parser.parse(desc);
        } catch (org.json.simple.parser.ParseException e) {
            javafx.scene.text.Text regularText = new javafx.scene.text.Text(title);
            regularText.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 13.5px; -fx-fill: #3a3b55;");
            nodes.add(regularText);
            return nodes;
        }

        // Without a "urls" key there is nothing to substitute, so {n} tokens stay in the plain
        // title text.
        if (jsonObject == null || jsonObject.isEmpty() || !jsonObject.containsKey("urls")) {
            javafx.scene.text.Text regularText = new javafx.scene.text.Text(title);
            regularText.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 13.5px; -fx-fill: #3a3b55;");
            nodes.add(regularText);
            return nodes;
        }

        org.json.simple.JSONArray urls = (org.json.simple.JSONArray) jsonObject.get("urls");
        if (urls == null || urls.isEmpty()) {
            javafx.scene.text.Text regularText = new javafx.scene.text.Text(title);
            regularText.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 13.5px; -fx-fill: #3a3b55;");
            nodes.add(regularText);
            return nodes;
        }

        // Build map: index -> [title, url]
        java.util.Map<Integer, String[]> urlsMap = new java.util.HashMap<>();
        // The array position gives both the map key and the name of the title field, so the second
        // entry's label is read from its "{1}" field. For example,
        // [{"{0}":"Alpha","url":"x"},{"{1}":"Beta"}] maps 0 to [Alpha, x] and 1 to [Beta, ""].
        int index = 0;
        for (Object obj : urls) {
            try {
                org.json.simple.JSONObject urlObj = (org.json.simple.JSONObject) obj;
                String key = "{" + index + "}";
                Object titleVal = urlObj.get(key);
                Object urlVal = urlObj.get("url");
                String titleStr = titleVal != null ? titleVal.toString() : "Link";
                String urlStr = urlVal != null ? urlVal.toString() : "";
                urlsMap.put(index, new String[]{titleStr, urlStr});
                index++;
            } catch (Exception e) {
                // An entry that cannot be read as an object becomes a "Link" label with no URL,
                // and the index still advances so later placeholders keep their positions.
                urlsMap.put(index, new String[]{"Link", ""});
                index++;
            }
        }

        // Parse title and reconstruct with clickable links (Text nodes for inline TextFlow compatibility)
        java.util.regex.Pattern hyperlinkPattern = java.util.regex.Pattern.compile("\\{\\d+\\}");
        // Trace: the title "Added to {0} by {1}" with the map above gives the nodes "Added to ",
        // Alpha, " by ", Beta, each a separate Text inside the TextFlow.
        java.util.regex.Matcher hyperlinkMatcher = hyperlinkPattern.matcher(title);
        int lastIndex = 0;

        while (hyperlinkMatcher.find()) {
            // Regular text before hyperlink
            String regularSegment = title.substring(lastIndex, hyperlinkMatcher.start());
            // Two adjacent tokens such as "{0}{1}" leave an empty segment between them, which is
            // skipped.
            if (!regularSegment.isEmpty()) {
                javafx.scene.text.Text txt = new javafx.scene.text.Text(regularSegment);
                txt.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 13.5px; -fx-fill: #3a3b55;");
                nodes.add(txt);
            }

            // Hyperlink entity (link-styled Text, clickable when it has a URL)
            int hyperlinkIndex = Integer.parseInt(hyperlinkMatcher.group().substring(1, hyperlinkMatcher.group().length() - 1));
            // The digits inside the braces pick the map entry, so "{12}" looks up 12; a token with
            // no entry, such as {5} when urls has two items, adds no node and disappears from the
            // message.
            String[] urlData = urlsMap.get(hyperlinkIndex);
            if (urlData != null) {
                String accent = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()
                        ? ThemeHandler.THIRD_COLOR : "#2892FD";
                javafx.scene.text.Text boldEntity = new javafx.scene.text.Text(urlData[0]);
                boldEntity.setStyle("-fx-font-family: 'Poppins SemiBold', 'Poppins', sans-serif; " +
                                    "-fx-font-size: 13.5px; -fx-font-weight: 600; -fx-fill: " + accent + ";");

                String targetUrl = urlData[1];
                // Only a non-blank URL that does not start with "@app:" gets a hand cursor, an
                // underline and a click handler; other entries stay as accent-coloured text that
                // does nothing when clicked.
                if (targetUrl != null && !targetUrl.trim().isEmpty() && !targetUrl.startsWith("@app:")) {
                    boldEntity.setCursor(Cursor.HAND);
                    boldEntity.setUnderline(true);
                    boldEntity.setOnMouseClicked(ev -> {
                        // Consuming the click keeps it from reaching handlers on enclosing nodes
                        // while the URL is opened in a browser.
                        ev.consume();
                        AppFunctions.openBrowser(targetUrl);
                    });
                }
                nodes.add(boldEntity);
            }

            // lastIndex moves past the token, so the next plain segment starts right after it.
            lastIndex = hyperlinkMatcher.end();
        }

        // Regular text after last hyperlink
        String remainingSegment = title.substring(lastIndex);
        // Text after the last token, or the whole title when it has no tokens, is added here.
        if (!remainingSegment.isEmpty()) {
            javafx.scene.text.Text txt = new javafx.scene.text.Text(remainingSegment);
            txt.setStyle("-fx-font-family: 'Mulish', 'Poppins', sans-serif; -fx-font-size: 13.5px; -fx-fill: #3a3b55;");
            nodes.add(txt);
        }

        return nodes;
    }

    public String formatNotificationTime(Timestamp notificationDateTimeTimeStamp) {
        // A missing timestamp is shown with the same "Now" text as a zero difference.
        if (notificationDateTimeTimeStamp == null) return Localization.getValue("Now");

        LocalDateTime notificationDateTime = notificationDateTimeTimeStamp.toLocalDateTime();
        // The stored timestamp is compared with the current time in the company time zone, so both
        // sides use the same clock.
        LocalDateTime currentDateTime = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();

        Duration duration = Duration.between(notificationDateTime, currentDateTime);
        if (duration.isZero()) return Localization.getValue("Now");

        // Math.abs makes a future timestamp read as "ago" too. getSeconds truncates, so a gap
        // under one second that is not zero gives "0 seconds ago".
        long seconds = Math.abs(duration.getSeconds());

        // Each unit is whole and rounded down: 59 s gives "59 seconds ago", 3600 s gives "1 hour
        // ago", 90000 s gives "1 day ago", and the singular text is used only when the count is
        // exactly 1.
        if (seconds < 60) {
            return seconds + " " + (seconds == 1 ? Localization.getValue("second ago") : Localization.getValue("seconds ago"));
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            return minutes + " " + (minutes == 1 ? Localization.getValue("minute ago") : Localization.getValue("minutes ago"));
        } else if (seconds < 86400) {
            long hours = seconds / 3600;
            return hours + " " + (hours == 1 ? Localization.getValue("hour ago") : Localization.getValue("hours ago"));
        } else if (seconds < 31536000) {
            long days = seconds / 86400;
            return days + " " + (days == 1 ? Localization.getValue("day ago") : Localization.getValue("days ago"));
        } else {
            // A year is taken as a fixed 365 days (31536000 s), so 400 days gives "1 year ago".
            long years = seconds / 31536000;
            return years + " " + (years == 1 ? Localization.getValue("year ago") : Localization.getValue("years ago"));
        }
    }
}
