/*
 * Bundles the inputs of one process quantity calculation: app, org, cost account, current and
 * previous period, and date range. Every field is null until its setter runs, and the setters can
 * be called in any order. Some values, such as the cost mode, the previous period and the end
 * date, can be written here but have no getter in this class.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/** Parameters of a process (工序) quantity calculation: org, cost account, period and its previous period. */
public class ProcessInCalcParam {
    /**
     * Stored as a plain string; nothing here checks it against ProcessCostModeEnum's codes.
     */
    private String processCostMode;
    private String appNum;
    private Long orgId;
    private Long costaccountId;
    private Long periodId;
    /**
     * Kept apart from periodId; this class does not derive one period from the other.
     */
    private Long prePeriodId;
    private Date startDate;
    private Date endDate;

    public void setProcessCostMode(String processCostMode) {
        this.processCostMode = processCostMode;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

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

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
