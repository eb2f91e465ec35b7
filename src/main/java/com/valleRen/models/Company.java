package com.valleRen.models;

import org.json.simple.JSONObject;

// A company of the signed-in user, as listed on the company selection of the sign-in screen.
public class Company {
    private int id;
    private String title;
    private String logoPath;
    private String cacheImageLogo;
    private String designation;
    private String status;
    private boolean terminated;
    private JSONObject data;

    public Company() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getCacheImageLogo() {
        return cacheImageLogo;
    }

    public void setCacheImageLogo(String cacheImageLogo) {
        this.cacheImageLogo = cacheImageLogo;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isStatusActive() {
        return status != null && status.trim().equalsIgnoreCase("active");
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
