/*
 * Holds the user's latest status in a shared static map and pushes it to a live-dashboard
 * endpoint. updateUserCurrentStatus records a new status and wakes the main screen's data-pushing
 * thread. The map carries status, task_id, is_course and an is_uploaded flag that starts at 0 and
 * becomes 1 only when the push reply contains responseCode 00. prvsStatus and isStatusChanged let
 * callers detect when the status differs from the last one compared.
 */
package com.valleRen.apis;

import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class LiveDashboardHandler {

	private static final Logger LGR=Logger.getLogger(LiveDashboardHandler.class);

	/**
	 * Status codes stored under the map's status key.
	 */
	public static int PRESENT = 1;
	public static int ABSENT  = 2;
	public static int ACTIVE_STATUS = 3;
	public static int IDLE_STATUS   = 4;
	public static int BREAK_STATUS = 5; 

	// a hash map for storing the last updated data
	public static HashMap<String,Integer> lastStatusMap ;
	/**
	 * The value -1 means no status has been compared yet.
	 */
	public static int prvsStatus = -1;
	/**
	 * While false, setLastUpdatedStatus ignores new statuses and the map keeps its last value.
	 */
	public static boolean isStatusUpdateOn = true;
	/* Method for updating the current status of the system
	 * 
	 */



	public static void setLastUpdatedStatus(int currentStatus, long taskId, boolean isCourse)  {

		if (!isStatusUpdateOn)
			return;

		if (lastStatusMap != null)
			prvsStatus = lastStatusMap.get("status");

		// A new map replaces the old one rather than being mutated, so a push already in progress
		// keeps its own snapshot.
		lastStatusMap = new HashMap<>();
		lastStatusMap.put("status",currentStatus);
		// The int cast keeps only the low 32 bits, so a task id of 4294967301 is stored as 5.
		lastStatusMap.put("task_id",(int)taskId);
		lastStatusMap.put("is_course",isCourse?1:0);
		lastStatusMap.put("is_uploaded",0);


	}

	public static HashMap<String, Integer> getLastStatusMap() {
		return lastStatusMap;
	}


	public static boolean isStatusUploadedToServer() {

		// With no status recorded yet, nothing is pending, so this counts as uploaded.
		if (lastStatusMap==null)
			return true;

		return lastStatusMap.get("is_uploaded")==1;
	}
	public static void setUploadedStatus( boolean isUploaded ) {
		// The map must already exist; calling this before any status is set throws
		// NullPointerException.
		LGR.debug("Before Live Dashboard Status: "+isUploaded+"   "+lastStatusMap.get("is_uploaded"));
		lastStatusMap.put("is_uploaded", isUploaded?1:0);
		LGR.debug("After Live Dashboard Status: "+lastStatusMap.get("is_uploaded"));
	}


	public static void pushLiveDashboardLastStatus() {
		// A local reference means the flag is written onto the map that was actually sent, even if
		// a newer status replaces lastStatusMap meanwhile.
		HashMap<String,Integer> sentMap = lastStatusMap;
		if (sentMap == null || UserModel.getInstance() == null)
			return;
		JSONObject status = new JSONObject(sentMap);
		status.put("user_id", UserModel.getInstance().getUserId());
		status.put("company_id", UserModel.getInstance().getSelectedCompanyId());
		try {
			String response = HttpClient.httpPostClientForLiveDashboard(AppPropertiesModel.getInstance().BASE_URL + "/api/live-dashboard/status", status.toJSONString());
			// An error string or an empty body leaves is_uploaded at 0, so the status is still
			// reported as not uploaded.
			sentMap.put("is_uploaded", response.contains("\"responseCode\":\"00\"")?1:0);
		} catch (Exception e) {
			LGR.error("Live dashboard status not sent: " + e.getMessage());
		}
	}



	public static void updateUserCurrentStatus(int currentStatus, long taskId, boolean isCourse) {
		setLastUpdatedStatus(currentStatus, taskId, isCourse);
		if (AppData.isLogin) {
			LGR.debug("awakeDataPushingThread call from LiveDashboardHandler.java 73");
		}
		if(AppControllers.MainScreenController != null) {
			AppControllers.MainScreenController.awakeDataPushingThread();
		}	
	}


	public static boolean isChangedStatusDuration10Mints() {
		return false;

	}



	/**
	 * The first comparison, with prvsStatus at -1, stores the current status and returns true.
	 * Later calls return true only when the status differs, and then record it. Example:
	 * prvsStatus 3 and status 4 gives true and prvsStatus 4; an immediate second call gives false.
	 */
	public static synchronized  boolean isStatusChanged() {
		if( lastStatusMap==null) {
			LGR.debug("Live Dashboard Prvs Status:"+prvsStatus);
			return true;
		}

		LGR.debug("prvsStatus: "+prvsStatus+"    |  "+ "status: "+lastStatusMap.getOrDefault("status", 0));

		if (prvsStatus==-1) {
			LGR.debug("Live Dashboard Prvs Status:"+prvsStatus);
			prvsStatus = lastStatusMap.get("status");
			return true;
		}

		// The stored Integer is unboxed, so this compares values, not references.
		boolean isChanged =  prvsStatus != lastStatusMap.get("status");
		LGR.debug("Live Dashboard Return Value: "+isChanged);

		if( isChanged == true ) {
			prvsStatus = lastStatusMap.get("status");
		}
		return isChanged ; 

	}




}
