package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Singleton DAO class to track and restrict the number of notification emails
 * sent for web app forceful closures. Limits notification emails to max 4 per
 * user.
 */
public class WebAppEmailTrackerDAO {
	private static final Logger LGR = Logger.getLogger(WebAppEmailTrackerDAO.class);

	/**
	 * Created lazily in getInstance, which is synchronized so concurrent first calls still end up
	 * sharing one instance.
	 */
	private static WebAppEmailTrackerDAO instance;

	public static final int MAX_EMAIL_LIMIT = 4;
	public static final long FORCEFULLY_CLOSED_EMAIL_COOLDOWN_MINUTES = 30;

	private WebAppEmailTrackerDAO() {
		// private constructor
	}

	public static synchronized WebAppEmailTrackerDAO getInstance() {
		if (instance == null) {
			instance = new WebAppEmailTrackerDAO();
		}
		return instance;
	}

	/**
	 * Get the last email sent timestamp for a given user.
	 * 
	 * @param userId The user ID
	 * @return Timestamp of last email sent, or null if no record exists
	 */
	public Timestamp getLastSentAt(int userId) {
		String sql = "SELECT last_sent_at FROM web_app_email_tracker WHERE user_id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getTimestamp("last_sent_at");
				}
			}
		} catch (Exception e) {
			LGR.error("Error fetching last_sent_at for user " + userId + ": " + e.getMessage(), e);
		}
		// null is also returned when the query fails, so callers cannot tell a missing record from
		// an error.
		return null;
	}

	/**
	 * Check if the last email was sent within a specific number of minutes.
	 * 
	 * @param userId  The user ID
	 * @param minutes The cooldown threshold in minutes
	 * @return true if the last email was sent within the given minutes, false
	 *         otherwise
	 */
	public boolean isLastEmailSentWithinMinutes(int userId, long minutes) {
		Timestamp lastSent = getLastSentAt(userId);
		if (lastSent == null) {
			return false;
		}
		// A last_sent_at later than now gives a negative difference and counts as outside the
		// window. For example, minutes = 30 gives 1,800,000 ms; a send 10 minutes ago (600,000 ms)
		// is inside it.
		long diffMillis = System.currentTimeMillis() - lastSent.getTime();
		long thresholdMillis = minutes * 60L * 1000L;
		return diffMillis >= 0 && diffMillis < thresholdMillis;
	}

	/**
	 * Get the current email count for a given user.
	 * 
	 * @param userId The user ID
	 * @return The email count (0 if no record exists)
	 */
	public int getEmailCount(int userId) {
		String sql = "SELECT email_count FROM web_app_email_tracker WHERE user_id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getInt("email_count");
				}
			}
		} catch (Exception e) {
			LGR.error("Error fetching email count for user " + userId + ": " + e.getMessage(), e);
		}
		// 0 is returned both for no record and for a failed query, so a query error lets
		// canSendEmail return true.
		return 0;
	}

	/**
	 * Check if an email can be sent to the user based on the max limit.
	 * 
	 * @param userId The user ID
	 * @return true if the count is less than MAX_EMAIL_LIMIT, false otherwise
	 */
	public boolean canSendEmail(int userId) {
		// With a limit of 4, counts 0 to 3 allow sending. The fourth recorded email makes the
		// count 4 and blocks further sends until a reset.
		int count = getEmailCount(userId);
		return count < MAX_EMAIL_LIMIT;
	}

	/**
	 * Increment the email count for a user, inserting a record if it doesn't exist.
	 * 
	 * @param userId    The user ID
	 * @param userEmail The user's email address
	 */
	public synchronized void recordEmailSent(int userId, String userEmail) {
		// The method is synchronized on the singleton, so two calls in this process cannot both
		// see no row and both insert.
		String checkSql = "SELECT email_count FROM web_app_email_tracker WHERE user_id = ?";
		// A new row starts at count 1 and stores MAX_EMAIL_LIMIT in max_limit. canSendEmail
		// compares against the constant, not this column.
		String insertSql = "INSERT INTO web_app_email_tracker (user_id, user_email, email_count, max_limit, last_sent_at, created_at, updated_at) "
				+ "VALUES (?, ?, 1, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
		// Each send also overwrites user_email with the address passed in this time.
		String updateSql = "UPDATE web_app_email_tracker SET email_count = email_count + 1, user_email = ?, last_sent_at = CURRENT_TIMESTAMP, updated_at = CURRENT_TIMESTAMP "
				+ "WHERE user_id = ?";

		try (Connection conn = DBCache.getConnection()) {
			// Check if record exists
			boolean exists = false;
			try (PreparedStatement checkPs = conn.prepareStatement(checkSql)) {
				checkPs.setInt(1, userId);
				try (ResultSet rs = checkPs.executeQuery()) {
					exists = rs.next();
				}
			}

			if (exists) {
				// Update existing record
				try (PreparedStatement updatePs = conn.prepareStatement(updateSql)) {
					updatePs.setString(1, userEmail);
					updatePs.setInt(2, userId);
					updatePs.executeUpdate();
					LGR.info("Incremented email count for user " + userId + " (" + userEmail + ")");
				}
			} else {
				// Insert new record
				try (PreparedStatement insertPs = conn.prepareStatement(insertSql)) {
					insertPs.setInt(1, userId);
					insertPs.setString(2, userEmail);
					insertPs.setInt(3, MAX_EMAIL_LIMIT);
					insertPs.executeUpdate();
					LGR.info("Created new email tracking record with count 1 for user " + userId + " (" + userEmail + ")");
				}
			}
		} catch (Exception e) {
			LGR.error("Error recording email sent for user " + userId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reset the email count for a specific user to 0.
	 * 
	 * @param userId The user ID
	 */
	public void resetEmailCount(int userId) {
		// Changes nothing if the user has no record. last_sent_at is kept, so a cooldown check
		// still sees the last send.
		String sql = "UPDATE web_app_email_tracker SET email_count = 0, updated_at = CURRENT_TIMESTAMP WHERE user_id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, userId);
			int rows = ps.executeUpdate();
			LGR.info("Reset email count to 0 for user " + userId + " (rows affected: " + rows + ")");
		} catch (Exception e) {
			LGR.error("Error resetting email count for user " + userId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reset all user email counts to 0.
	 */
	public void resetAllEmailCounts() {
		// Covers every row in the table. As with the single-user reset, last_sent_at is left
		// unchanged.
		String sql = "UPDATE web_app_email_tracker SET email_count = 0, updated_at = CURRENT_TIMESTAMP";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			int rows = ps.executeUpdate();
			LGR.info("Reset email count to 0 for all users (rows affected: " + rows + ")");
		} catch (Exception e) {
			LGR.error("Error resetting all email counts: " + e.getMessage(), e);
		}
	}
}
