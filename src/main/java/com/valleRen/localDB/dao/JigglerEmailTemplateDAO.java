package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;
import com.valleRen.models.JigglerEmailTemplateModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class JigglerEmailTemplateDAO {
    private static final Logger LGR = Logger.getLogger(JigglerEmailTemplateDAO.class);

    public static boolean insertOrUpdate(JSONObject json) {
        if (json == null) return false;

        try {
            long id = 0;
            if (json.get("id") != null) {
                try {
                    id = Long.parseLong(json.get("id").toString().trim());
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            String templateName = json.get("template_name") != null ? json.get("template_name").toString().trim() : "";
            if (templateName.isEmpty()) return false;

            String subject = json.get("subject") != null ? json.get("subject").toString() : "";
            String body = json.get("body") != null ? json.get("body").toString() : "";
            String fromEmail = json.get("from_email") != null ? json.get("from_email").toString() : null;
            String cc = json.get("cc") != null ? json.get("cc").toString() : null;
            String bcc = json.get("bcc") != null ? json.get("bcc").toString() : null;

            JigglerEmailTemplateModel model = new JigglerEmailTemplateModel(
                id,
                templateName,
                subject,
                body,
                fromEmail,
                cc,
                bcc,
                new Timestamp(System.currentTimeMillis())
            );

            return insertOrUpdate(model);
        } catch (Exception e) {
            LGR.error("Error parsing and saving JigglerEmailTemplate JSON: " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean insertOrUpdate(JigglerEmailTemplateModel model) {
        if (model == null || model.getTemplateName() == null || model.getTemplateName().trim().isEmpty()) {
            return false;
        }

        Connection conn = null;
        try {
            conn = DBCache.getConnection();
            
            String checkQuery = "SELECT template_name FROM jiggler_email_templates WHERE template_name = ?";
            PreparedStatement psCheck = conn.prepareStatement(checkQuery);
            psCheck.setString(1, model.getTemplateName().trim());
            ResultSet rs = psCheck.executeQuery();
            boolean exists = rs.next();
            rs.close();
            psCheck.close();

            if (exists) {
                String updateQuery = "UPDATE jiggler_email_templates SET id = ?, subject = ?, body = ?, from_email = ?, cc = ?, bcc = ?, updated_at = ? WHERE template_name = ?";
                PreparedStatement psUpdate = conn.prepareStatement(updateQuery);
                psUpdate.setLong(1, model.getId());
                psUpdate.setString(2, model.getSubject());
                psUpdate.setString(3, model.getBody());
                psUpdate.setString(4, model.getFromEmail());
                psUpdate.setString(5, model.getCc());
                psUpdate.setString(6, model.getBcc());
                psUpdate.setTimestamp(7, model.getUpdatedAt() != null ? model.getUpdatedAt() : new Timestamp(System.currentTimeMillis()));
                psUpdate.setString(8, model.getTemplateName().trim());
                int rows = psUpdate.executeUpdate();
                psUpdate.close();
                LGR.info("Updated jiggler email template in local DB: " + model.getTemplateName());
                return rows > 0;
            } else {
                String insertQuery = "INSERT INTO jiggler_email_templates (id, template_name, subject, body, from_email, cc, bcc, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                PreparedStatement psInsert = conn.prepareStatement(insertQuery);
                psInsert.setLong(1, model.getId());
                psInsert.setString(2, model.getTemplateName().trim());
                psInsert.setString(3, model.getSubject());
                psInsert.setString(4, model.getBody());
                psInsert.setString(5, model.getFromEmail());
                psInsert.setString(6, model.getCc());
                psInsert.setString(7, model.getBcc());
                psInsert.setTimestamp(8, model.getUpdatedAt() != null ? model.getUpdatedAt() : new Timestamp(System.currentTimeMillis()));
                int rows = psInsert.executeUpdate();
                psInsert.close();
                LGR.info("Inserted new jiggler email template in local DB: " + model.getTemplateName());
                return rows > 0;
            }
        } catch (Exception e) {
            LGR.error("Error inserting/updating jiggler_email_templates in local DB: " + e.getMessage(), e);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public static JigglerEmailTemplateModel getTemplateByName(String templateName) {
        if (templateName == null || templateName.trim().isEmpty()) return null;

        Connection conn = null;
        try {
            conn = DBCache.getConnection();
            String query = "SELECT id, template_name, subject, body, from_email, cc, bcc, updated_at FROM jiggler_email_templates WHERE template_name = ?";
            PreparedStatement ps = conn.prepareStatement(query);
            ps.setString(1, templateName.trim());
            ResultSet rs = ps.executeQuery();
            JigglerEmailTemplateModel model = null;
            if (rs.next()) {
                model = new JigglerEmailTemplateModel(
                    rs.getLong("id"),
                    rs.getString("template_name"),
                    rs.getString("subject"),
                    rs.getString("body"),
                    rs.getString("from_email"),
                    rs.getString("cc"),
                    rs.getString("bcc"),
                    rs.getTimestamp("updated_at")
                );
            }
            rs.close();
            ps.close();
            return model;
        } catch (Exception e) {
            LGR.error("Error retrieving jiggler email template from local DB (" + templateName + "): " + e.getMessage(), e);
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public static List<JigglerEmailTemplateModel> getAllTemplates() {
        List<JigglerEmailTemplateModel> list = new ArrayList<>();
        Connection conn = null;
        try {
            conn = DBCache.getConnection();
            String query = "SELECT id, template_name, subject, body, from_email, cc, bcc, updated_at FROM jiggler_email_templates";
            PreparedStatement ps = conn.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new JigglerEmailTemplateModel(
                    rs.getLong("id"),
                    rs.getString("template_name"),
                    rs.getString("subject"),
                    rs.getString("body"),
                    rs.getString("from_email"),
                    rs.getString("cc"),
                    rs.getString("bcc"),
                    rs.getTimestamp("updated_at")
                ));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            LGR.error("Error retrieving all jiggler email templates from local DB: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return list;
    }
}
