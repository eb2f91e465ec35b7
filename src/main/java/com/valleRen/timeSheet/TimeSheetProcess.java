package com.valleRen.timeSheet;

import com.valleRen.apis.TTHApi;
import com.valleRen.models.TimeSheetModel;
import com.valleRen.models.UserModel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TimeSheetProcess {
    private static final Logger LGR = Logger.getLogger(TimeSheetProcess.class);

    /**
     * Replaces the day's uploaded TIMESHEET_LOG rows with the time logs the server holds for that company date;
     * entries not yet pushed stay. Throws (and changes nothing) when the server can't be reached.
     */
    public static void fetchFromServer(LocalDate date) throws Exception {
        JSONArray logs = TTHApi.getInstance().getTimeSheetLogs(String.valueOf(UserModel.getInstance().getUserId()),
                String.valueOf(UserModel.getInstance().getSelectedCompanyId()), date);
        List<JSONObject> entries = new ArrayList<>();
        for (Object log : logs) {
            entries.add((JSONObject) log);
        }
        TimeSheetModel.deleteTimeSheetModel(date, true);
        TimeSheetModel.insertBatchTimeSheetEntries(date, entries);
        LGR.info("Timesheet of " + date + " refreshed from the server: " + entries.size() + " entries");
    }
}
