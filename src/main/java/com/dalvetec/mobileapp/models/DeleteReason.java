/*
 * Plain holder for a delete reason: one main reason and a list of more specific reasons.
 */
package com.dalvetec.mobileapp.models;

import java.util.List;

public class DeleteReason {
    private String mainReason;
    private List<String> specificReason;

    /**
     * Both fields start null, and the list is stored and returned as it is given, without copying.
     */
    public DeleteReason() {
    }

    public String getMainReason() {
        return mainReason;
    }

    public void setMainReason(String mainReason) {
        this.mainReason = mainReason;
    }

    public List<String> getSpecificReason() {
        return specificReason;
    }

    public void setSpecificReason(List<String> specificReason) {
        this.specificReason = specificReason;
    }
}
