/*
 * Shows a LocalTime as text in a fixed-height row beside a clock icon. Clicking the row opens an
 * auto-hiding popup where the time can be edited with a digital readout, an AM/PM toggle and a
 * circular dial. The value property is the only source of truth: the AM/PM buttons, dial presses
 * and drags, and the Now button all write through setValue, and the value listener then redraws
 * both the row and the popup. A private mode field decides whether the dial edits hours or
 * minutes; it resets to hours each time the popup opens and moves to minutes after an hour is
 * released on the dial. The 24-hour flag changes only the row's text, while the popup always works
 * in 12-hour form with AM/PM.
 */
package com.valleRen.metaData;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.stage.Popup;

/**
 * Compact time picker showing the selected time next to a clock icon.
 * Clicking it opens a popup with a circular dial where users can switch
 * between Hour and Minute selection modes.
 */
public class ModernTimePicker extends HBox {
    /**
     * Defaults to the clock time at construction and may be set to null; the row then shows
     * "--:--" while the popup falls back to the current time.
     */
    private final ObjectProperty<LocalTime> value = new SimpleObjectProperty<>(LocalTime.now());
    /**
     * Read only by updateDisplay.
     */
    private final BooleanProperty is24HourView = new SimpleBooleanProperty(false);

    private final Label lblTimeDisplay = new Label();
    private final ImageView ivClockIcon = new ImageView();
    private final Popup popup = new Popup();

    private enum Mode {
        HOURS, MINUTES
    }

    /**
     * Shared by handleDialEvent and updateDialVisuals to decide whether a pointer sets the hour or
     * the minute and which strings the dial shows; setMode changes it and showPopup resets it.
     */
    private Mode currentMode = Mode.HOURS;

    // Popup Layout Components
    private final javafx.scene.control.Button btnDigitalHours = new javafx.scene.control.Button("12");
    private final Label lblDigitalColon = new Label(":");
    private final javafx.scene.control.Button btnDigitalMinutes = new javafx.scene.control.Button("00");

    private final javafx.scene.control.Button btnAm = new javafx.scene.control.Button("AM");
    private final javafx.scene.control.Button btnPm = new javafx.scene.control.Button("PM");

    private final Pane dialPane = new Pane();
    private final Circle dialBg = new Circle();
    private final Line handLine = new Line();
    private final Circle centerPin = new Circle();
    private final Circle tipCircle = new Circle();
    /**
     * Filled once in initPopup and reused; updateDialVisuals rewrites their text, position and
     * style on every refresh instead of recreating them.
     */
    private final Label[] dialLabels = new Label[12];

    /**
     * CENTER works out to 105, the middle of the 210-pixel dial square; the hand tip and every
     * number label sit on the 75-pixel ring around it.
     */
    private static final double DIAL_SIZE = 210;
    private static final double CENTER = DIAL_SIZE / 2.0;
    private static final double RADIUS = 75.0;

    /**
     * Index i sits i*30 degrees clockwise from the top, so index 0 ("12") is at the top and hour h
     * from 1 to 11 sits at index h.
     */
    private static final String[] HOUR_STRINGS = {"12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
    /**
     * Reuses the same twelve slots for minutes, where index i stands for i*5 minutes.
     */
    private static final String[] MINUTE_STRINGS = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

    /**
     * Order matters: the popup nodes must exist before bindEvents attaches listeners that refresh
     * them, and updateDisplay is called directly because the initial value was set before any
     * listener existed.
     */
    public ModernTimePicker() {
        super();
        initUI();
        initPopup();
        bindEvents();
        updateDisplay();
    }

    /**
     * Runs the no-arg constructor first so the listeners are already attached and setValue
     * refreshes the row; a null argument keeps the current-time default.
     */
    public ModernTimePicker(LocalTime initialTime) {
        this();
        if (initialTime != null) {
            setValue(initialTime);
        }
    }

    private void initUI() {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(8);
        setPadding(new Insets(0, 14, 0, 14));
        setMinHeight(46);
        setPrefHeight(46);
        setMaxHeight(46);
        setCursor(Cursor.HAND);

        // Input box look comes from the modern_time_picker style class
        getStyleClass().add("modern_time_picker");

        // Text label styling
        lblTimeDisplay.setStyle(
                "-fx-font-family: 'Poppins', system-ui; " +
                "-fx-font-size: 14px; " +
                "-fx-font-weight: 500; " +
                "-fx-text-fill: #141416;"
        );
        // Lets the label take the spare width so the icon stays pinned at the right edge.
        HBox.setHgrow(lblTimeDisplay, Priority.ALWAYS);
        lblTimeDisplay.setMaxWidth(Double.MAX_VALUE);

        // Clock icon drawn from an SVG path
        String clockSvg = "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm4.2 14.2L11 13V7h1.5v5.2l4.5 2.7-.8 1.3z";
        // Built by SvgCreator from the path data and the theme's secondary color, then shown at 18
        // by 18 pixels.
        javafx.scene.image.Image icon = new SvgCreator(clockSvg, Color.valueOf(ThemeHandler.SECONDARY_COLOR), Color.TRANSPARENT, 18, 18, javafx.scene.shape.FillRule.NON_ZERO).getImage();
        ivClockIcon.setImage(icon);
        ivClockIcon.setFitWidth(18);
        ivClockIcon.setFitHeight(18);

        getChildren().addAll(lblTimeDisplay, ivClockIcon);
    }

    /**
     * Builds the popup once and only fills it; showPopup displays it later. Header buttons switch
     * mode or AM/PM, the dial reacts to press, drag and release, and the footer sets the current
     * time or closes the popup.
     */
    private void initPopup() {
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);

        VBox popupRoot = new VBox(12);
        popupRoot.setAlignment(Pos.TOP_CENTER);
        popupRoot.setPadding(new Insets(16, 16, 14, 16));
        popupRoot.setPrefWidth(260);
        popupRoot.setMaxWidth(260);
        popupRoot.setStyle(
                "-fx-background-color: #ffffff;" +
                "-fx-background-radius: 14px;" +
                "-fx-border-radius: 14px;" +
                "-fx-border-color: #e4e4ef;" +
                "-fx-border-width: 1px;"
        );
        javafx.scene.effect.DropShadow shadow = new javafx.scene.effect.DropShadow();
        shadow.setColor(Color.rgb(20, 20, 40, 0.16));
        shadow.setRadius(22);
        shadow.setOffsetY(8);
        popupRoot.setEffect(shadow);

        // --- 1. Header Digital Readout & AM/PM ---
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        // Hours Button in Header
        btnDigitalHours.setPrefWidth(46);
        btnDigitalHours.setPrefHeight(36);
        btnDigitalHours.setCursor(Cursor.HAND);
        btnDigitalHours.setOnAction(e -> setMode(Mode.HOURS));

        lblDigitalColon.setStyle("-fx-font-family: 'Poppins SemiBold', 'Poppins', system-ui; -fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #73787e;");

        // Minutes Button in Header
        btnDigitalMinutes.setPrefWidth(46);
        btnDigitalMinutes.setPrefHeight(36);
        btnDigitalMinutes.setCursor(Cursor.HAND);
        btnDigitalMinutes.setOnAction(e -> setMode(Mode.MINUTES));

        HBox digitalBox = new HBox(3, btnDigitalHours, lblDigitalColon, btnDigitalMinutes);
        digitalBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(digitalBox, Priority.ALWAYS);

        // AM/PM switching panel
        HBox amPmBox = new HBox(0);
        amPmBox.setAlignment(Pos.CENTER);
        amPmBox.setStyle("-fx-background-color: #f5f6fc; -fx-background-radius: 8px; -fx-padding: 3px;");
        
        btnAm.setPrefWidth(40);
        btnAm.setPrefHeight(30);
        btnAm.setCursor(Cursor.HAND);
        btnAm.setOnAction(e -> setAmPm(true));

        btnPm.setPrefWidth(40);
        btnPm.setPrefHeight(30);
        btnPm.setCursor(Cursor.HAND);
        btnPm.setOnAction(e -> setAmPm(false));

        amPmBox.getChildren().addAll(btnAm, btnPm);

        header.getChildren().addAll(digitalBox, amPmBox);

        // --- 2. Geometrical Circular Dial Container ---
        dialPane.setPrefSize(DIAL_SIZE, DIAL_SIZE);
        dialPane.setMinSize(DIAL_SIZE, DIAL_SIZE);
        dialPane.setMaxSize(DIAL_SIZE, DIAL_SIZE);
        dialPane.setCursor(Cursor.HAND);

        dialBg.setCenterX(CENTER);
        dialBg.setCenterY(CENTER);
        // Radius 102, three pixels inside the 210 square, which keeps the one-pixel stroke from
        // being clipped.
        dialBg.setRadius((DIAL_SIZE / 2.0) - 3);
        dialBg.setFill(Color.valueOf("#f5f6fc"));
        dialBg.setStroke(Color.valueOf("#e4e4ef"));
        dialBg.setStrokeWidth(1);

        centerPin.setCenterX(CENTER);
        centerPin.setCenterY(CENTER);
        centerPin.setRadius(5);
        centerPin.setFill(Color.valueOf(ThemeHandler.SECONDARY_COLOR));

        handLine.setStartX(CENTER);
        handLine.setStartY(CENTER);
        handLine.setStroke(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        handLine.setStrokeWidth(2);

        tipCircle.setRadius(15);
        tipCircle.setFill(Color.valueOf(ThemeHandler.SECONDARY_COLOR));

        // Add order is drawing order: background, hand, tip, then the pin over the hand's start.
        // The labels are added afterwards so their numbers draw on top of the tip circle.
        dialPane.getChildren().addAll(dialBg, handLine, tipCircle, centerPin);

        // Add number labels
        for (int i = 0; i < 12; i++) {
            Label lbl = new Label(HOUR_STRINGS[i]);
            lbl.setAlignment(Pos.CENTER);
            lbl.setPrefSize(30, 30);
            lbl.setMinSize(30, 30);
            lbl.setMaxSize(30, 30);
            // Lets presses on a number fall through to the dial pane's handlers.
            lbl.setMouseTransparent(true);
            dialLabels[i] = lbl;
            dialPane.getChildren().add(lbl);
        }

        // Interactive Mouse Handlers on Dial Pane (allows user dragging and clicking)
        dialPane.setOnMousePressed(this::handleDialEvent);
        dialPane.setOnMouseDragged(this::handleDialEvent);
        // Release runs the same handler as press and drag, so the final pointer position is
        // applied before the mode switches; in minutes mode a release only sets the minute.
        dialPane.setOnMouseReleased((MouseEvent evt) -> {
            handleDialEvent(evt);
            // Auto transition to minutes after setting hour
            if (currentMode == Mode.HOURS) {
                setMode(Mode.MINUTES);
            }
        });

        // --- 3. Footer (Quick actions: Now & Done) ---
        HBox footer = new HBox(8);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(4, 0, 0, 0));

        javafx.scene.control.Button btnNow = new javafx.scene.control.Button("Now");
        btnNow.setPrefHeight(28);
        btnNow.setStyle(
                "-fx-font-family: 'Poppins', system-ui; " +
                "-fx-font-size: 12px; " +
                "-fx-background-color: #f5f6fc; " +
                "-fx-text-fill: #5c5d76; " +
                "-fx-background-radius: 7px; " +
                "-fx-cursor: hand; " +
                "-fx-padding: 4 12;"
        );
        // Replaces the whole value, including seconds and nanoseconds, and the value listener
        // refreshes the row and the dial.
        btnNow.setOnAction(e -> setValue(LocalTime.now()));

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        javafx.scene.control.Button btnDone = new javafx.scene.control.Button("Done");
        btnDone.setPrefHeight(28);
        btnDone.setStyle(
                "-fx-font-family: 'Poppins SemiBold', 'Poppins', system-ui; " +
                "-fx-font-size: 12px; " +
                "-fx-font-weight: bold; " +
                "-fx-background-color: " + ThemeHandler.SECONDARY_COLOR + "; " +
                "-fx-text-fill: #ffffff; " +
                "-fx-background-radius: 7px; " +
                "-fx-cursor: hand; " +
                "-fx-padding: 4 16;"
        );
        // Only closes the popup; every edit has already been written live to the value property.
        btnDone.setOnAction(e -> popup.hide());

        footer.getChildren().addAll(btnNow, spacer, btnDone);

        popupRoot.getChildren().addAll(header, dialPane, footer);
        popup.getContent().add(popupRoot);
    }

    private void bindEvents() {
        // Toggle popup on click
        setOnMouseClicked(event -> {
            togglePopup();
        });

        // Bind properties changes
        value.addListener((obs, oldVal, newVal) -> {
            updateDisplay();
            updateDialVisuals();
        });
        // The dial and header stay in 12-hour form, so only the row text needs redoing.
        is24HourView.addListener((obs, oldVal, newVal) -> updateDisplay());
    }

    public void togglePopup() {
        if (popup.isShowing()) {
            popup.hide();
        } else {
            showPopup();
        }
    }

    public void showPopup() {
        // Returns without showing anything while the control is not in a window, since the popup
        // needs an owner window.
        javafx.stage.Window window = getScene() != null ? getScene().getWindow() : null;
        if (window == null) return;

        // Anchors the popup's top-left corner 4 pixels below the control's bottom-left corner, in
        // screen coordinates.
        Point2D screenCoords = this.localToScreen(0, getHeight() + 4);
        if (screenCoords != null) {
            // Default screen view is Hours
            currentMode = Mode.HOURS;
            updateDialVisuals();
            popup.show(window, screenCoords.getX(), screenCoords.getY());
        }
    }

    private void setMode(Mode mode) {
        this.currentMode = mode;
        updateDialVisuals();
    }

    /**
     * Moves the hour into the requested half of the day and keeps its position on the clock: 14:30
     * with AM gives 02:30, 09:00 with PM gives 21:00, and an hour already in that half keeps its
     * value. Rebuilding with LocalTime.of keeps seconds but drops nanoseconds.
     */
    private void setAmPm(boolean isAm) {
        LocalTime curr = getValue();
        if (curr == null) curr = LocalTime.now();

        int hour = curr.getHour(); // 0 to 23
        if (isAm) {
            if (hour >= 12) hour -= 12;
        } else {
            if (hour < 12) hour += 12;
        }
        setValue(LocalTime.of(hour, curr.getMinute(), curr.getSecond()));
    }

    /**
     * Turns a pointer position in dial-pane coordinates into a new hour or minute on the current
     * value.
     */
    private void handleDialEvent(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        double dx = mouseX - CENTER;
        double dy = mouseY - CENTER;

        // Compute angle with respect to 12 o'clock (top)
        // atan2(dy, dx) gives 0 degrees pointing right (+x), shifting by +90 makes 0 point up
        double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;
        // atan2 returns -180 to 180, so after the shift the up-left quadrant gives -90 to 0;
        // adding 360 maps it to 270 to 360. For example dx=-50, dy=-50 gives -135+90=-45, which
        // becomes 315.
        if (angle < 0) {
            angle += 360.0;
        }

        LocalTime curr = getValue();
        if (curr == null) curr = LocalTime.now();

        if (currentMode == Mode.HOURS) {
            // 12 positions, step = 30 degrees
            int hour12 = (int) Math.round(angle / 30.0) % 12;
            if (hour12 == 0) hour12 = 12;

            // Keeps the AM/PM half of the current value: with 14:20, pointing at 3 gives 15:20;
            // pointing at 12 gives hour 12 in PM and hour 0 in AM.
            boolean isPm = curr.getHour() >= 12;
            int newHour24;
            if (hour12 == 12) {
                newHour24 = isPm ? 12 : 0;
            } else {
                newHour24 = isPm ? hour12 + 12 : hour12;
            }
            setValue(LocalTime.of(newHour24, curr.getMinute(), curr.getSecond()));
        } else {
            // 60 minutes over 360 degrees (step = 6 degrees per minute tick)
            int minute = (int) Math.round(angle / 6.0) % 60;
            setValue(LocalTime.of(curr.getHour(), minute, curr.getSecond()));
        }
    }

    /**
     * The 12-hour pattern gives text such as "03:15 PM" and the 24-hour pattern "15:15"; the
     * English locale keeps the AM/PM marker the same whatever the system locale is.
     */
    private void updateDisplay() {
        LocalTime curr = getValue();
        if (curr == null) {
            lblTimeDisplay.setText("--:--");
            return;
        }
        DateTimeFormatter formatter = is24HourView.get() ?
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH) :
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
        
        lblTimeDisplay.setText(curr.format(formatter));
    }

    /**
     * Redraws the whole popup from the current value and mode. It only sets nodes and never writes
     * the value, so calling it from the value listener cannot loop.
     */
    private void updateDialVisuals() {
        LocalTime curr = getValue();
        if (curr == null) curr = LocalTime.now();

        int hour24 = curr.getHour();
        int minute = curr.getMinute();
        boolean isPm = hour24 >= 12;
        // Hours 0 and 12 both map to 12, so 00:xx shows as 12 AM and 12:xx as 12 PM.
        int hour12 = hour24 % 12;
        if (hour12 == 0) hour12 = 12;

        String secColor = ThemeHandler.SECONDARY_COLOR;

        // 1. Update Header Digital text boxes and styling
        btnDigitalHours.setText(String.format(Locale.ENGLISH, "%02d", hour12));
        btnDigitalMinutes.setText(String.format(Locale.ENGLISH, "%02d", minute));

        if (currentMode == Mode.HOURS) {
            btnDigitalHours.setStyle(
                    "-fx-background-color: rgba(20, 72, 125, 0.12); " +
                    "-fx-text-fill: " + secColor + "; " +
                    "-fx-font-family: 'Poppins SemiBold', system-ui; " +
                    "-fx-font-size: 18px; -fx-font-weight: bold; " +
                    "-fx-background-radius: 8px;"
            );
            btnDigitalMinutes.setStyle(
                    "-fx-background-color: #f5f6fc; " +
                    "-fx-text-fill: #73787e; " +
                    "-fx-font-family: 'Poppins SemiBold', system-ui; " +
                    "-fx-font-size: 18px; -fx-font-weight: bold; " +
                    "-fx-background-radius: 8px;"
            );
        } else {
            btnDigitalHours.setStyle(
                    "-fx-background-color: #f5f6fc; " +
                    "-fx-text-fill: #73787e; " +
                    "-fx-font-family: 'Poppins SemiBold', system-ui; " +
                    "-fx-font-size: 18px; -fx-font-weight: bold; " +
                    "-fx-background-radius: 8px;"
            );
            btnDigitalMinutes.setStyle(
                    "-fx-background-color: rgba(20, 72, 125, 0.12); " +
                    "-fx-text-fill: " + secColor + "; " +
                    "-fx-font-family: 'Poppins SemiBold', system-ui; " +
                    "-fx-font-size: 18px; -fx-font-weight: bold; " +
                    "-fx-background-radius: 8px;"
            );
        }

        // 2. Update AM / PM button styling
        if (!isPm) {
            btnAm.setStyle("-fx-background-color: " + secColor + "; -fx-text-fill: #ffffff; -fx-font-family: 'Poppins SemiBold', system-ui; -fx-font-size: 11px; -fx-font-weight: bold; -fx-background-radius: 6px;");
            btnPm.setStyle("-fx-background-color: transparent; -fx-text-fill: #73787e; -fx-font-family: 'Poppins', system-ui; -fx-font-size: 11px; -fx-background-radius: 6px;");
        } else {
            btnAm.setStyle("-fx-background-color: transparent; -fx-text-fill: #73787e; -fx-font-family: 'Poppins', system-ui; -fx-font-size: 11px; -fx-background-radius: 6px;");
            btnPm.setStyle("-fx-background-color: " + secColor + "; -fx-text-fill: #ffffff; -fx-font-family: 'Poppins SemiBold', system-ui; -fx-font-size: 11px; -fx-font-weight: bold; -fx-background-radius: 6px;");
        }

        // 3. Compute target angle for the dial needle
        double targetAngleDeg;
        int activeIndex;

        if (currentMode == Mode.HOURS) {
            // 12 o'clock maps to index 0 on the dial
            targetAngleDeg = (hour12 % 12) * 30.0;
            activeIndex = hour12 % 12;
        } else {
            // Minute 37 gives 222 degrees; it matches no label, so an activeIndex of -1 leaves
            // every label in the normal style.
            targetAngleDeg = minute * 6.0;
            // Only multiples of 5 (00, 05, ..., 55) match one of the visible labels
            activeIndex = (minute % 5 == 0) ? (minute / 5) : -1;
        }

        // Subtracting 90 turns the top-based clock angle back into a math angle where 0 points
        // right and y grows downward. For 90 degrees the tip lands at (180, 105).
        double rad = Math.toRadians(targetAngleDeg - 90.0);
        double tipX = CENTER + RADIUS * Math.cos(rad);
        double tipY = CENTER + RADIUS * Math.sin(rad);

        handLine.setEndX(tipX);
        handLine.setEndY(tipY);
        tipCircle.setCenterX(tipX);
        tipCircle.setCenterY(tipY);

        // 4. Update dial number label text and positions
        for (int i = 0; i < 12; i++) {
            Label lbl = dialLabels[i];
            if (lbl != null) {
                String text = (currentMode == Mode.HOURS) ? HOUR_STRINGS[i] : MINUTE_STRINGS[i];
                lbl.setText(text);

                // Index 0 sits at 12 o'clock, each following label 30 degrees clockwise
                double angleDeg = i * 30.0;
                double labelRad = Math.toRadians(angleDeg - 90.0);
                // Layout positions are top-left corners, so half of the 30-pixel label size is
                // subtracted to center each number on the ring.
                double lx = CENTER + RADIUS * Math.cos(labelRad) - (lbl.getPrefWidth() / 2.0);
                double ly = CENTER + RADIUS * Math.sin(labelRad) - (lbl.getPrefHeight() / 2.0);

                lbl.setLayoutX(lx);
                lbl.setLayoutY(ly);

                // Active label sits on the tip circle, so it is drawn in white
                if (i == activeIndex) {
                    lbl.setStyle(
                            "-fx-font-family: 'Poppins SemiBold', 'Poppins', system-ui; " +
                            "-fx-font-size: 13px; " +
                            "-fx-font-weight: bold; " +
                            "-fx-text-fill: #ffffff;"
                    );
                } else {
                    lbl.setStyle(
                            "-fx-font-family: 'Poppins', system-ui; " +
                            "-fx-font-size: 13px; " +
                            "-fx-text-fill: #22252a;"
                    );
                }
            }
        }
    }

    /**
     * Exposes the live property for binding or listening; a change made through it refreshes the
     * control just as setValue does.
     */
    public ObjectProperty<LocalTime> valueProperty() {
        return value;
    }

    public LocalTime getValue() {
        return value.get();
    }

    /**
     * Accepts null, which the row shows as "--:--".
     */
    public void setValue(LocalTime time) {
        value.set(time);
    }

    public BooleanProperty is24HourViewProperty() {
        return is24HourView;
    }

    public boolean is24HourView() {
        return is24HourView.get();
    }

    public void setIs24HourView(boolean is24Hour) {
        is24HourView.set(is24Hour);
    }
}
