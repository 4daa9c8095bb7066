/*
 * Holds the filter values of the reconciliation reports in one mutable object. Scalar settings are
 * set and read through plain accessors, and none of them is checked here. Four id lists start out
 * empty. One of them, the cost center list, can be swapped out whole through its setter. The other
 * three are fixed for the object's life and can only be filled through the list that their getter
 * returns. Every getter hands out the stored list itself, so a caller that adds to it changes this
 * parameter.
 */
package kd.macc.cad.common.constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parameters of the collection reconciliation (对数) reports: filled by the query plugins, read by the helpers.
 */
public class LogarithmParam {
    private Long orgId;
    private Long costaccountId;
    private Long projectId;
    private String appnum;
    private Date startDate;
    private Date endDate;
    /**
     * Boxed, so it stays null until a caller sets it, unlike the two primitive flags below, which
     * start as false.
     */
    private Boolean isWareHousePoint;
    private boolean showdiffonly;
    private boolean showBizOrg;
    private String entryIdSearchType;
    /**
     * Starts as an empty list, but setCostCenterIds replaces the reference, so after a setter call
     * it holds whatever list, or null, the caller passed.
     */
    private List<Long> costCenterIds = new ArrayList<>();
    /**
     * These three lists are final and never null: there is no setter, and the same list instance
     * lives as long as this object.
     */
    private final List<Long> bizorgIds = new ArrayList<>();
    private final List<Long> entryIds = new ArrayList<>();
    private final List<String> billTypes = new ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** Exclusive: the day after the last day of the range. */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getIsWareHousePoint() {
        return isWareHousePoint;
    }

    public void setIsWareHousePoint(Boolean isWareHousePoint) {
        this.isWareHousePoint = isWareHousePoint;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public boolean isShowBizOrg() {
        return showBizOrg;
    }

    public void setShowBizOrg(boolean showBizOrg) {
        this.showBizOrg = showBizOrg;
    }

    public String getEntryIdSearchType() {
        return entryIdSearchType;
    }

    public void setEntryIdSearchType(String entryIdSearchType) {
        this.entryIdSearchType = entryIdSearchType;
    }

    /**
     * Returns the stored list, not a copy, so adding to the result adds to this parameter.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /** Manufacturing (biz) org ids, filled by the callers through add(). */
    public List<Long> getBizorgIds() {
        return bizorgIds;
    }

    /**
     * Callers fill the list through this getter; this class never reads or clears it.
     */
    public List<Long> getEntryIds() {
        return entryIds;
    }

    /**
     * The same live list each call; callers add bill type strings to it directly.
     */
    public List<String> getBillTypes() {
        return billTypes;
    }
}
