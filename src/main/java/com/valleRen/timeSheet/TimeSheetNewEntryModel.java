package com.valleRen.timeSheet;

import java.time.LocalDateTime;

// One span of a manual time sheet entry, sorted by start then end before it is submitted.
public class TimeSheetNewEntryModel {
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;

    public TimeSheetNewEntryModel(LocalDateTime startTime, LocalDateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }
}
