package com.valleRen.metaData;

import com.valleRen.apis.TTHApi;
import com.valleRen.models.UserModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Hands an e-mail to the backend, which sends it (the program knows no mail server of its own).
 */
public class EmailSender {
    private static final Logger LGR = Logger.getLogger(EmailSender.class);

    /** An e-mail to the company's administrator (the server picks the recipient). */
    public static boolean send(String subject, String body, File attachment, String attachmentName) {
        return send(null, null, null, subject, body, attachment, attachmentName);
    }

    /**
     * An e-mail to the company's administrator with its own sender and copies, e.g. from a
     * JigglerEmailTemplateModel (from, cc, bcc); null fields are left to the server. Returns true when the server took it.
     */
    public static boolean send(String from, String cc, String bcc, String subject, String body) {
        return send(from, cc, bcc, subject, body, null, null);
    }

    private static boolean send(String from, String cc, String bcc, String subject, String body,
                                File attachment, String attachmentName) {
        try {
            JSONObject mail = new JSONObject();
            mail.put("user_id", UserModel.getInstance().getUserId());
            mail.put("company_id", UserModel.getInstance().getSelectedCompanyId());
            mail.put("from", from);
            mail.put("cc", cc);
            mail.put("bcc", bcc);
            mail.put("subject", subject);
            mail.put("body", body);
            if (attachment != null && attachment.isFile()) {
                mail.put("attachment_name", attachmentName != null ? attachmentName : attachment.getName());
                mail.put("attachment", Base64.getEncoder().encodeToString(Files.readAllBytes(attachment.toPath())));
            }
            boolean taken = TTHApi.getInstance().sendEmail(mail);
            LGR.info("E-mail \"" + subject + "\" " + (taken ? "handed to the server" : "refused by the server"));
            return taken;
        } catch (Exception e) {
            LGR.error("E-mail \"" + subject + "\" not sent: " + e.getMessage(), e);
            return false;
        }
    }
}
