package com.valleRen.models;

import java.sql.Timestamp;

public class JigglerEmailTemplateModel {
    private final long id;
    private final String templateName;
    private final String subject;
    private final String body;
    private final String fromEmail;
    private final String cc;
    private final String bcc;
    private final Timestamp updatedAt;

    public JigglerEmailTemplateModel(long id, String templateName, String subject, String body, String fromEmail, String cc, String bcc, Timestamp updatedAt) {
        this.id = id;
        this.templateName = templateName;
        this.subject = subject;
        this.body = body;
        this.fromEmail = fromEmail;
        this.cc = cc;
        this.bcc = bcc;
        this.updatedAt = updatedAt;
    }

    public long getId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public Timestamp getUpdatedAt() {
        return updatedAt;
    }
}
