/*
 * Parses a recording's file name into user, company, folder, capture time, speed and duration
 * fields, and derives the ten-minute slot the capture time falls in. The one-argument constructor
 * runs the regex parse and sets isDataExtract to report whether the name matched. The
 * four-argument constructor sets only the identity fields and the time. The slot getters compute
 * both bounds lazily from dateTime on the first request and cache them. dateTime is kept as
 * "yyyy-MM-dd HH-mm-ss" for the slot parser, while formatDatetime renders values with colons.
 */
package com.valleRen.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoMetadata {

    private String userId;
    private String companyId;
    private String folderName;
    private String dateTime;
    /**
     * Set true only after a file name fully matches the pattern. It stays false for a null name
     * and for the four-argument constructor.
     */
    boolean isDataExtract = false;


    private String speed;
    private String originalDuration;
    private String speedWithDuration;


    /**
     * Both stay null until getSlot parses dateTime, and remain null if dateTime is missing or
     * unparsable.
     */
    private LocalDateTime slotStartDateTime = null;
    private LocalDateTime slotEndDateTime = null;

    // Constructor with file name
    public VideoMetadata(String videoFileName) {
        // A null name skips parsing and leaves every field null.
        if (videoFileName != null) {
            extractVideoMetadata(videoFileName);
        } else {
            System.out.println("Video file name is null");
            isDataExtract = false;
        }
    }

    // Constructor with all parameters
    public VideoMetadata(String userId, String companyId, String folderName, String dateTime) {
        // Speed and both durations stay null and isDataExtract stays false. Slots work only if
        // dateTime uses "yyyy-MM-dd HH-mm-ss".
        this.userId = userId;
        this.companyId = companyId;
        this.folderName = folderName;
        this.dateTime = dateTime;
    }

    // Getters
    public String getUserId() {
        return userId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public boolean isDataExtract() {
        return isDataExtract;
    }

    // Setters
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Slots already computed are cached and are not recomputed after this is called.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    private void setSpeed(String speed) {
        this.speed = speed;
    }

    private void setOriginalDuration(String originalDuration) {
        this.originalDuration = originalDuration;
    }

    private void setWithSpeedDuration(String speedWithDuration) {
        this.speedWithDuration = speedWithDuration;
    }


    public String getSpeed() {
        return speed;
    }

    public String getOriginalDuration() {
        return originalDuration;
    }

    public String getSpeedWithDuration() {
        return speedWithDuration;
    }

    @Override
    public String toString() {
        return "User ID: " + userId + ", Company ID: " + companyId + ", Folder Name: " + folderName + ", Date Time: " + dateTime;
    }


    // Method to extract metadata from the video file name
    private void extractVideoMetadata(String filename) {
        // matches() requires the whole name to fit. The folder group allows no hyphens, so hyphens
        // separate the fields. Speed is digits followed by "x", such as "2x". The od and wsd
        // values are digits and dots, such as "600" or "300.5".
        String pattern = "(\\d+)@@(\\d+)-([a-zA-Z0-9_]+)-(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})-(\\d+x)-od([\\d.]+)-wsd([\\d.]+)-compressed\\.enc";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(filename);

        if (matcher.matches()) {
            setUserId(matcher.group(1));
            setCompanyId(matcher.group(2));
            setFolderName(matcher.group(3));
            // Replacing the underscore gives "yyyy-MM-dd HH-mm-ss", the format getSlot parses.
            setDateTime(matcher.group(4).replace("_", " "));
            setSpeed(matcher.group(5));
            setOriginalDuration(matcher.group(6));
            setWithSpeedDuration(matcher.group(7));
            isDataExtract = true;
        } else {
            isDataExtract = false;
            System.out.println("Invalid Video File: " + filename);
        }
    }

    // Method to get the start date and time slot
    public LocalDateTime getSlotStartDateTime() {
        // While parsing keeps failing, each call retries getSlot and returns null.
        if (slotStartDateTime == null) {
            getSlot();
        }
        return slotStartDateTime;
    }

    // Method to get the end date and time slot
    public LocalDateTime getSlotEndDateTime() {
        if (slotEndDateTime == null) {
            getSlot();
        }
        return slotEndDateTime;
    }

    // Convert a LocalDateTime into the "yyyy-MM-dd HH:mm:ss" format
    public String formatDatetime(LocalDateTime dateTime1) {
        // Define the output format
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // A slot start is shown with the time part as 14:30:00, using colons rather than the
        // hyphens stored in dateTime.
        return dateTime1.format(inputFormatter);
    }

    // Method to calculate the slot start and end date time
    private void getSlot() {
        if (dateTime == null) {
            System.out.println("DateTime is null");
            return;
        }

        try {
            // Define the formatter for the input
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss");

            // Parse the input dateTime
            LocalDateTime dt = LocalDateTime.parse(dateTime, inputFormatter);

            // Calculate the slot start minute
            int minute = dt.getMinute();
            // Integer division floors to the ten-minute mark. For 14-37-09, minute 37 becomes 30,
            // giving a slot of 14:30:00 to 14:40:00. Minute 55 becomes 50, and plusMinutes rolls
            // the end over to the next hour at 00.
            int flooredMinute = (minute / 10) * 10;

            // Set the slot start date time
            LocalDateTime startSlot = dt.withMinute(flooredMinute).withSecond(0);

            // Calculate the slot end date time
            LocalDateTime endSlot = startSlot.plusMinutes(10);

            // Set the slot start and end date times
            slotStartDateTime = startSlot;
            slotEndDateTime = endSlot;

        } catch (Exception e) {
            // On a parse failure both slot fields stay null.
            System.out.println("Error parsing dateTime: " + dateTime);
            e.printStackTrace();
        }
    }
}
