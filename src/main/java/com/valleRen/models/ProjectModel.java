/*
 * Represents one project row and builds JavaFX observable lists of them from the local DBCache.
 * Each row arrives as a JSON object and is mapped by the JSON constructor. getProjectsFromLocalDB
 * reads the user and selected company from the UserModel singleton, so both must be set before it
 * runs.
 */
package com.valleRen.models;

import com.valleRen.localDB.DBCache;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProjectModel {
    private String projectTitle;
    private int userId;
    private String projectId;
    private int companyId;
    private String id;

    public ProjectModel() {
    }

    public ProjectModel(String projectTitle, int userId, String projectId, int companyId, String id) {
        this.projectTitle = projectTitle;
        this.userId = userId;
        this.projectId = projectId;
        this.companyId = companyId;
        this.id = id;
    }

    /**
     * Every key must be present, or get returns null and toString throws NullPointerException.
     * user_id and company_id must parse as int, or NumberFormatException is thrown. Values go
     * through toString, so numeric or string JSON values both work.
     */
    public ProjectModel(JSONObject json) {
        this.projectTitle=json.get("project_title").toString();
        this.userId=Integer.parseInt(json.get("user_id").toString());
        this.projectId=json.get("project_id").toString();
        this.companyId=Integer.parseInt(json.get("company_id").toString());
        this.id=json.get("id").toString();
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static ObservableList<ProjectModel> getProjectsFromLocalDB(){
        JSONArray data=new JSONArray();
        // Projects of the current user in the selected company that still have activities not completed
        String sql="SELECT DISTINCT PROJECT_LOG.*\n" +
                " FROM PROJECT_LOG\n" +
                "         INNER JOIN ACTIVITY_LOG ON PROJECT_LOG.PROJECT_ID = ACTIVITY_LOG.PROJECT_ID\n" +
                "WHERE PROJECT_LOG.USER_ID = ?  and ACTIVITY_LOG.USER_ID = ?  \n" +
                "  AND PROJECT_LOG.COMPANY_ID = ? and activity_log.status != 'completed'";

        // The user id appears twice because the query has two user placeholders, one for the
        // project row and one for the activity row. The company id fills the third, and all values
        // are bound in order as strings.
        String[] parameters={String.valueOf(UserModel.getInstance().getUserId()),String.valueOf(UserModel.getInstance().getUserId()),String.valueOf(UserModel.getInstance().getSelectedCompanyId())};

        data = DBCache.getInstance().executeQuery(sql,parameters);
        return convertJsonArrayToObservableList(data);
    }

    /**
     * Every element must be a JSONObject, or the cast fails. An empty array gives an empty list.
     */
    private static ObservableList<ProjectModel> convertJsonArrayToObservableList(JSONArray jsonArray) {
        ObservableList<ProjectModel> observableList = FXCollections.observableArrayList();

        for (Object obj : jsonArray) {
            JSONObject jsonObj = (JSONObject) obj;
            observableList.add(new ProjectModel(jsonObj));
        }
        return observableList;
    }

    @Override
    public String toString() {
        // A null title yields an empty string, so the display text never reads "null".
        return projectTitle!=null?this.projectTitle:"";
    }
}
