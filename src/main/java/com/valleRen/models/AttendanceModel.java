package com.valleRen.models;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

public class AttendanceModel {
    private UUID id;
    private String userId;
    private String companyId;
    private LocalDate attendanceDate;
    private LocalDateTime clockIn;
    private LocalDateTime clockOut;
    private LocalDateTime userEnteredAt;
    private String type;
    private String breakTime;
    private String totalLoggedTime;
    private boolean pushed;
    private boolean updatedFromServer;
    private String serverUpdatedData;

    public AttendanceModel() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public LocalDate getAttendanceDate() {
        return attendanceDate;
    }

    public void setAttendanceDate(LocalDate attendanceDate) {
        this.attendanceDate = attendanceDate;
    }

    public LocalDateTime getClockIn() {
        return clockIn;
    }

    public void setClockIn(LocalDateTime clockIn) {
        this.clockIn = clockIn;
    }

    public LocalDateTime getClockOut() {
        return clockOut;
    }

    public void setClockOut(LocalDateTime clockOut) {
        this.clockOut = clockOut;
    }

    public LocalDateTime getUserEnteredAt() {
        return userEnteredAt;
    }

    public void setUserEnteredAt(LocalDateTime userEnteredAt) {
        this.userEnteredAt = userEnteredAt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBreakTime() {
        return breakTime;
    }

    public void setBreakTime(String breakTime) {
        this.breakTime = breakTime;
    }

    public String getTotalLoggedTime() {
        return totalLoggedTime;
    }

    public void setTotalLoggedTime(String totalLoggedTime) {
        this.totalLoggedTime = totalLoggedTime;
    }

    public boolean isPushed() {
        return pushed;
    }

    public void setPushed(boolean pushed) {
        this.pushed = pushed;
    }

    public boolean isUpdatedFromServer() {
        return updatedFromServer;
    }

    public void setUpdatedFromServer(boolean updatedFromServer) {
        this.updatedFromServer = updatedFromServer;
    }

    public String getServerUpdatedData() {
        return serverUpdatedData;
    }

    public void setServerUpdatedData(String serverUpdatedData) {
        this.serverUpdatedData = serverUpdatedData;
    }
}
