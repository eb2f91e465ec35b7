package com.valleRen.metaData;

import com.valleRen.controllers.main_controllers.AttendanceController;
import com.valleRen.controllers.main_controllers.BreakScreenController;
import com.valleRen.controllers.main_controllers.BreakTopScreenController;
import com.valleRen.controllers.main_controllers.LoginController;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.controllers.main_controllers.NotificationMainScreenController;
import com.valleRen.controllers.main_controllers.ProjectMainScreenController;
import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.controllers.main_controllers.ScreenShotAndActivityScreenController;
import com.valleRen.controllers.main_controllers.SummaryMainScreenController;
import com.valleRen.controllers.main_controllers.TimeSheetMainScreenController;
import com.valleRen.controllers.popup_controllers.AppUpdateDialogController;
import com.valleRen.controllers.popup_controllers.IdleTimePopupController;

import javafx.scene.Node;

/**
 * The controllers of the screens that are loaded, and the roots of the running tracker and break panes.
 */
public class AppControllers {
    public static MainScreenController MainScreenController;
    public static ProjectMainScreenController ProjectMainScreenController;
    public static SummaryMainScreenController summaryMainScreenController;
    public static AttendanceController AttendanceController;
    public static TimeSheetMainScreenController TimeSheetMainScreenController;
    public static NotificationMainScreenController NotificationController;
    public static LoginController LoginController;
    public static AppUpdateDialogController AppUpdateDialogController;
    public static IdleTimePopupController IdleTimePopupController;
    public static RunningTrackerModuleController RunningTrackerModuleController;
    public static ScreenShotAndActivityScreenController ScreeShotScreenController;
    public static BreakScreenController BREAK_CONTROLLER;
    public static BreakTopScreenController BREAK_TOP_SCREEN_CONTROLLER;

    public static Node RunningTrackerModuleScreen;
    public static Node ScreeShotScreen;
    public static Node BreakTopModuleScreen;
    public static Node RunningBottomBreakModuleScreen;
}
