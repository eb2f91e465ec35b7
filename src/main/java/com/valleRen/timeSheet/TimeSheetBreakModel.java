package com.valleRen.timeSheet;

import java.time.LocalTime;

// A row of the time sheet's break list: an enforced break slot (slot start/end) or a flexible break,
// with the time taken (from/to) and the saved values it had before editing.
public class TimeSheetBreakModel {
    private final LocalTime slotStartTime;
    private final LocalTime slotEndTime;
    private LocalTime fromTime;
    private LocalTime toTime;
    private LocalTime originalFromTime;
    private LocalTime originalToTime;
    private final boolean flexibleBreak;
    private boolean editable;
    private String description;
    private String userTimeLogId;
    private long breakId;

    // sNo: the row number the time sheet passes; nothing reads it
    public TimeSheetBreakModel(int sNo, LocalTime slotStartTime, LocalTime slotEndTime, LocalTime fromTime, LocalTime toTime, boolean flexibleBreak) {
        this.slotStartTime = slotStartTime;
        this.slotEndTime = slotEndTime;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.flexibleBreak = flexibleBreak;
    }

    public LocalTime getSlotStartTime() {
        return slotStartTime;
    }

    public LocalTime getSlotEndTime() {
        return slotEndTime;
    }

    public LocalTime getFromTime() {
        return fromTime;
    }

    public void setFromTime(LocalTime fromTime) {
        this.fromTime = fromTime;
    }

    public LocalTime getToTime() {
        return toTime;
    }

    public void setToTime(LocalTime toTime) {
        this.toTime = toTime;
    }

    public LocalTime getOriginalFromTime() {
        return originalFromTime;
    }

    public void setOriginalFromTime(LocalTime originalFromTime) {
        this.originalFromTime = originalFromTime;
    }

    public LocalTime getOriginalToTime() {
        return originalToTime;
    }

    public void setOriginalToTime(LocalTime originalToTime) {
        this.originalToTime = originalToTime;
    }

    public boolean isFlaxibleBreak() {
        return flexibleBreak;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUserTimeLogId(String userTimeLogId) {
        this.userTimeLogId = userTimeLogId;
    }

    public long getBreakId() {
        return breakId;
    }

    public void setBreakId(long breakId) {
        this.breakId = breakId;
    }
}
