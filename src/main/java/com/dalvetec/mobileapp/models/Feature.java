/*
 * Holds one feature-flag record built from a string-keyed map: an id, a name, an enabled flag and
 * five criteria strings, with plain getters and setters and no other logic.
 */
package com.dalvetec.mobileapp.models;

import java.util.Map;

public class Feature {

    private int id;
    private String featureName;
    private boolean enabled;
    private String userIdCriteria;
    private String emailCriteria;
    private String planCriteria;
    private String teamsCriteria;
    private String countryCriteria;

    // Constructor
    public Feature(Map<String, Object> featureMap) {
        // getOrDefault covers only absent keys. A key present with a null value makes the int and
        // boolean casts throw NullPointerException, and a value of another boxed type, such as a
        // Long under "id", throws ClassCastException. Missing string fields default to an empty
        // string.
        this.id = (int) featureMap.getOrDefault("id", 0);
        this.featureName = (String) featureMap.getOrDefault("feature_name", "");
        this.enabled = (boolean) featureMap.getOrDefault("enabled", false);
        this.userIdCriteria = (String) featureMap.getOrDefault("userid_criteria", "");
        this.emailCriteria = (String) featureMap.getOrDefault("email_criteria", "");
        this.planCriteria = (String) featureMap.getOrDefault("plan_criteria", "");
        this.teamsCriteria = (String) featureMap.getOrDefault("teams_criteria", "");
        this.countryCriteria = (String) featureMap.getOrDefault("country_criteria", "");
    }

    // Getters
    public int getId() {
        return id;
    }

    public String getFeatureName() {
        return featureName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUserIdCriteria() {
        return userIdCriteria;
    }

    public String getEmailCriteria() {
        return emailCriteria;
    }

    public String getPlanCriteria() {
        return planCriteria;
    }

    public String getTeamsCriteria() {
        return teamsCriteria;
    }

    public String getCountryCriteria() {
        return countryCriteria;
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserIdCriteria(String userIdCriteria) {
        this.userIdCriteria = userIdCriteria;
    }

    public void setEmailCriteria(String emailCriteria) {
        this.emailCriteria = emailCriteria;
    }

    public void setPlanCriteria(String planCriteria) {
        this.planCriteria = planCriteria;
    }

    public void setTeamsCriteria(String teamsCriteria) {
        this.teamsCriteria = teamsCriteria;
    }

    public void setCountryCriteria(String countryCriteria) {
        this.countryCriteria = countryCriteria;
    }
}
