/*
 * Records attachment uploads in uploading_attachments so an interrupted upload can be resumed. A
 * row is inserted per file. While the file uploads, its byte count, upload id and stored parts are
 * rewritten. Status updates mark its stage, and the row is deleted by id when done. Every method
 * opens its connection and statement in try-with-resources and only logs exceptions. As a result,
 * writers give callers no sign of failure, and readers fall back to an empty list or 0.
 */
package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;
import com.valleRen.models.UploadingAttachmentModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DAO for uploading_attachments — offline-resumable task attachment uploads.
 */
public class UploadingAttachmentsDAO {
	private static final Logger LGR = Logger.getLogger(UploadingAttachmentsDAO.class);

	/**
	 * id and created_at are not bound here, so their values come from the table.
	 * mapResultSetToModel reads both, and getPendingUploads sorts on created_at.
	 */
	public void insert(UploadingAttachmentModel model) {
		String sql = "INSERT INTO uploading_attachments " +
				"(user_id, company_id, task_id, server_path, local_path, " +
				"file_name, checksum, uploaded_bytes, notes, status, upload_id, stored_parts) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, model.getUserId());
			ps.setInt(2, model.getCompanyId());
			ps.setInt(3, model.getTaskId());
			ps.setString(4, model.getServerPath());
			ps.setString(5, model.getLocalPath());
			ps.setString(6, model.getFileName());
			ps.setString(7, model.getChecksum());
			ps.setLong(8, model.getUploadedBytes());
			ps.setString(9, model.getNotes());
			ps.setString(10, model.getStatus());
			ps.setString(11, model.getUploadId());
			ps.setString(12, model.getStoredParts());
			ps.executeUpdate();
		} catch (Exception e) {
			LGR.error("Error inserting uploading attachment: " + e.getMessage(), e);
		}
	}

	/**
	 * Fetch all attachment records that are still pending (not yet completed)
	 * for a specific user and company.
	 */
	public List<UploadingAttachmentModel> getPendingUploads(int userId, int companyId) {
		List<UploadingAttachmentModel> list = new ArrayList<>();
		// Only the exact string 'completed' excludes a row. A row whose status is NULL is also
		// left out, because NULL <> 'completed' is not true in SQL.
		String sql = "SELECT * FROM uploading_attachments " +
				"WHERE user_id = ? AND company_id = ? AND status <> 'completed' " +
				"ORDER BY created_at ASC";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, userId);
			ps.setInt(2, companyId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(mapResultSetToModel(rs));
				}
			}
		} catch (Exception e) {
			LGR.error("Error fetching pending uploads: " + e.getMessage(), e);
		}
		return list;
	}

	public void updateProgressAndMetadata(int id, long bytes, String uploadId, String storedParts) {
		// bytes is stored as an absolute total, not added, so passing 5242880 leaves exactly
		// 5242880. Each call also forces status to 'UPLOADING', overwriting any status set earlier
		// through updateStatus.
		String sql = "UPDATE uploading_attachments SET uploaded_bytes = ?, upload_id = ?, stored_parts = ?, status = 'UPLOADING' WHERE id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, bytes);
			ps.setString(2, uploadId);
			ps.setString(3, storedParts);
			ps.setInt(4, id);
			ps.executeUpdate();
		} catch (Exception e) {
			LGR.error("Error updating upload progress and metadata: " + e.getMessage(), e);
		}
	}

	public void updateStatus(int id, String status) {
		String sql = "UPDATE uploading_attachments SET status = ? WHERE id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, status);
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (Exception e) {
			LGR.error("Error updating upload status: " + e.getMessage(), e);
		}
	}

	/**
	 * Deleting an id that does not exist affects no row and reports nothing.
	 */
	public void delete(int id) {
		String sql = "DELETE FROM uploading_attachments WHERE id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, id);
			ps.executeUpdate();
		} catch (Exception e) {
			LGR.error("Error deleting uploaded attachment: " + e.getMessage(), e);
		}
	}

	/**
	 * Counts every row of the user, with no status or company filter, so rows marked completed and
	 * still present are included. Returns 0 when there are no rows or on error.
	 */
	public int getPendingCount(int userId) {
		String sql = "SELECT COUNT(*) FROM uploading_attachments WHERE user_id = ?";
		try (Connection conn = DBCache.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (Exception e) {
			LGR.error("Error counting pending uploads: " + e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Columns are read by name from a SELECT * row, and the caller advances the cursor before each
	 * call.
	 */
	private UploadingAttachmentModel mapResultSetToModel(ResultSet rs) throws SQLException {
		UploadingAttachmentModel m = new UploadingAttachmentModel();
		m.setId(rs.getInt("id"));
		m.setUserId(rs.getInt("user_id"));
		m.setCompanyId(rs.getInt("company_id"));
		m.setTaskId(rs.getInt("task_id"));
		m.setServerPath(rs.getString("server_path"));
		m.setLocalPath(rs.getString("local_path"));
		m.setFileName(rs.getString("file_name"));
		m.setChecksum(rs.getString("checksum"));
		m.setUploadedBytes(rs.getLong("uploaded_bytes"));
		m.setNotes(rs.getString("notes"));
		m.setUploadId(rs.getString("upload_id"));
		m.setStoredParts(rs.getString("stored_parts"));
		m.setStatus(rs.getString("status"));
		m.setCreatedAt(rs.getTimestamp("created_at"));
		return m;
	}
}
