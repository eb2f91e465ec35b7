/*
 * Keeps detection records in the local jiggler_log table until they have been sent on. A caller
 * inserts a record, later fetches the unpushed rows for one user and company in detection order,
 * and flags each sent row as pushed by its id. Each method opens its own connection from DBCache
 * and closes it in a finally block. No method throws: failures are logged and reported as false or
 * as an empty or partial list. The logger is the only state the methods share.
 */
package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;
import com.valleRen.models.JigglerLogModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JigglerLogDAO {
	private static final Logger LGR = Logger.getLogger(JigglerLogDAO.class);

	/**
	 * Returns true only when the INSERT reports at least one affected row. A null record returns
	 * false before any connection is opened. The id column is bound from the model, so the caller
	 * must supply a unique id.
	 */
	public static boolean insertJigglerLog(JigglerLogModel log) {
		if (log == null) 
			return false;
		
		boolean isInserted = false;
		Connection connection = null;
		try {
			connection = DBCache.getConnection();
			String query = "INSERT INTO jiggler_log (id, user_id, company_id, project_id, user_activity_id, detection_type, "
					+ "pattern_name, risk_score, confidence_score, consecutive_count, window_interval_minutes, "
					+ "total_duration_minutes, device_name, ip_address, mac_address, details, recipient_emails, "
					+ "status, detected_at, is_pushed) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			PreparedStatement ps = connection.prepareStatement(query);
			ps.setString(1, log.getId());
			ps.setInt(2, log.getUserId());
			ps.setInt(3, log.getCompanyId());
			ps.setInt(4, log.getProjectId());
			ps.setInt(5, log.getUserActivityId());
			ps.setString(6, log.getDetectionType());
			ps.setString(7, log.getPatternName());
			ps.setInt(8, log.getRiskScore());
			ps.setInt(9, log.getConfidenceScore());
			ps.setInt(10, log.getConsecutiveCount());
			
			// Window and duration are nullable Integers, and setInt would unbox a null and throw
			// NullPointerException. SQL NULL is bound instead, and getUnpushedLogs reverses this
			// with wasNull.
			if (log.getWindowIntervalMinutes() != null)
				ps.setInt(11, log.getWindowIntervalMinutes());
			else
				ps.setNull(11, java.sql.Types.INTEGER);
				
			if (log.getTotalDurationMinutes() != null)
				ps.setInt(12, log.getTotalDurationMinutes());
			else
				ps.setNull(12, java.sql.Types.INTEGER);

			ps.setString(13, log.getDeviceName());
			ps.setString(14, log.getIpAddress());
			ps.setString(15, log.getMacAddress());
			ps.setString(16, log.getDetails());
			ps.setString(17, log.getRecipientEmails());
			ps.setString(18, log.getStatus());
			// A record with no detection time gets the current time, so the ORDER BY detected_at
			// in getUnpushedLogs always has a value to sort on.
			ps.setTimestamp(19, log.getDetectedAt() != null ? log.getDetectedAt() : new Timestamp(System.currentTimeMillis()));
			ps.setBoolean(20, log.isPushed());

			int rowsAffected = ps.executeUpdate();
			if (rowsAffected > 0) {
				isInserted = true;
				LGR.info("JigglerLog recorded locally with ID: " + log.getId() + " [" + log.getDetectionType() + "]");
			}
			ps.close();
		} catch (Exception ex) {
			LGR.error("Error inserting JigglerLog into local DB: " + ex.getMessage(), ex);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
					LGR.error("Error closing connection in JigglerLogDAO: " + ex.getMessage(), ex);
				}
			}
		}
		return isInserted;
	}

	/**
	 * Returns true when at least one row matched the id. An unknown id returns false, and so does
	 * a null id, because id = NULL matches no row in SQL.
	 */
	public static boolean markAsPushed(String id) {
		boolean isUpdated = false;
		Connection connection = null;
		try {
			connection = DBCache.getConnection();
			String query = "UPDATE jiggler_log SET is_pushed = true WHERE id = ?";
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setString(1, id);
			int rowsAffected = ps.executeUpdate();
			if (rowsAffected > 0) {
				isUpdated = true;
			}
			ps.close();
		} catch (Exception ex) {
			LGR.error("Error marking JigglerLog as pushed: " + ex.getMessage(), ex);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
					LGR.error("Error closing connection in JigglerLogDAO: " + ex.getMessage(), ex);
				}
			}
		}
		return isUpdated;
	}

	/**
	 * Only rows with is_pushed false for this exact user and company are returned, oldest first.
	 * If an exception occurs part-way through the loop, the rows mapped so far are still returned.
	 */
	public static List<JigglerLogModel> getUnpushedLogs(int userId, int companyId) {
		List<JigglerLogModel> list = new ArrayList<>();
		Connection connection = null;
		try {
			connection = DBCache.getConnection();
			String query = "SELECT * FROM jiggler_log WHERE is_pushed = false AND user_id = ? AND company_id = ? ORDER BY detected_at ASC";
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setInt(1, userId);
			ps.setInt(2, companyId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				JigglerLogModel log = new JigglerLogModel();
				log.setId(rs.getString("id"));
				log.setUserId(rs.getInt("user_id"));
				log.setCompanyId(rs.getInt("company_id"));
				log.setProjectId(rs.getInt("project_id"));
				log.setUserActivityId(rs.getInt("user_activity_id"));
				log.setDetectionType(rs.getString("detection_type"));
				log.setPatternName(rs.getString("pattern_name"));
				log.setRiskScore(rs.getInt("risk_score"));
				log.setConfidenceScore(rs.getInt("confidence_score"));
				log.setConsecutiveCount(rs.getInt("consecutive_count"));
				
				// getInt yields 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a
				// missing value. For NULL the setter is skipped and the model keeps its own
				// default.
				int win = rs.getInt("window_interval_minutes");
				if (!rs.wasNull())
					log.setWindowIntervalMinutes(win);
					
				int dur = rs.getInt("total_duration_minutes");
				if (!rs.wasNull())
					log.setTotalDurationMinutes(dur);
					
				log.setDeviceName(rs.getString("device_name"));
				log.setIpAddress(rs.getString("ip_address"));
				log.setMacAddress(rs.getString("mac_address"));
				log.setDetails(rs.getString("details"));
				log.setRecipientEmails(rs.getString("recipient_emails"));
				log.setStatus(rs.getString("status"));
				log.setDetectedAt(rs.getTimestamp("detected_at"));
				log.setPushed(rs.getBoolean("is_pushed"));
				
				list.add(log);
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			LGR.error("Error fetching unpushed JigglerLogs: " + ex.getMessage(), ex);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ex) {
					LGR.error("Error closing connection in JigglerLogDAO: " + ex.getMessage(), ex);
				}
			}
		}
		return list;
	}
}
