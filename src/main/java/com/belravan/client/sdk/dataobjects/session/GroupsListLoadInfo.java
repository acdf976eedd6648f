/*
 * Carries the settings for one groups-list load as a plain mutable holder with no checks. Every
 * field starts at its Java default (null trigger, false flags, zero counts) until a setter runs.
 * The copy constructor lets a caller take a snapshot and change it without affecting the original.
 */
package com.belravan.client.sdk.dataobjects.session;

import com.belravan.client.sdk.ISdkProxy;

/**
 * How to load the list of groups: what triggered it, how many pages to load after how many
 * groups to skip, whether this is a next page, and whether to show progress and load history.
 */
public class GroupsListLoadInfo {

    private ISdkProxy.OperationTriggerType triggerType;
    private boolean showsProgressIndicator;
    /**
     * Neither count is checked, so zero or a negative value is stored as given.
     */
    private int loadPagesNumber;
    private int skipGroupsNumber;
    private boolean isNextPageLoad;
    private boolean shouldLoadHistory;

    public GroupsListLoadInfo() {
    }

    /**
     * Copies all six fields. The trigger is an enum constant and the rest are primitives, so
     * setters called on the copy never change the original. A field added to the class must also
     * be copied here, or copies will silently lose it.
     */
    public GroupsListLoadInfo(GroupsListLoadInfo other) {
        this.triggerType = other.triggerType;
        this.showsProgressIndicator = other.showsProgressIndicator;
        this.loadPagesNumber = other.loadPagesNumber;
        this.skipGroupsNumber = other.skipGroupsNumber;
        this.isNextPageLoad = other.isNextPageLoad;
        this.shouldLoadHistory = other.shouldLoadHistory;
    }

    public ISdkProxy.OperationTriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(ISdkProxy.OperationTriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public boolean isShowsProgressIndicator() {
        return showsProgressIndicator;
    }

    public void setShowsProgressIndicator(boolean showsProgressIndicator) {
        this.showsProgressIndicator = showsProgressIndicator;
    }

    public int getLoadPagesNumber() {
        return loadPagesNumber;
    }

    public void setLoadPagesNumber(int loadPagesNumber) {
        this.loadPagesNumber = loadPagesNumber;
    }

    public int getSkipGroupsNumber() {
        return skipGroupsNumber;
    }

    public void setSkipGroupsNumber(int skipGroupsNumber) {
        this.skipGroupsNumber = skipGroupsNumber;
    }

    public boolean isNextPageLoad() {
        return isNextPageLoad;
    }

    public void setIsNextPageLoad(boolean isNextPageLoad) {
        this.isNextPageLoad = isNextPageLoad;
    }

    public boolean isShouldLoadHistory() {
        return shouldLoadHistory;
    }

    public void setShouldLoadHistory(boolean shouldLoadHistory) {
        this.shouldLoadHistory = shouldLoadHistory;
    }

    @Override
    public String toString() {
        // Prints every field so one logged load can be told apart from another. A trigger that was
        // never set prints as null through string concatenation.
        return "GroupsListLoadInfo{trigger=" + triggerType + ", pages=" + loadPagesNumber + ", skip=" + skipGroupsNumber
                + ", nextPage=" + isNextPageLoad + ", progress=" + showsProgressIndicator + ", history=" + shouldLoadHistory + "}";
    }
}
