/*
 * Carries the filter values of the cost center expense allocation report: accounting org, cost
 * book, currency, a begin and end period, and three optional ID sets. CostCenterAllocRptSourceCf
 * reads it from the report context under this class's full name and turns the fields into query
 * filters, so it must be placed there before setupCtx runs.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import java.io.Serializable;
import java.util.Set;

/**
 * 成本中心费用分配统计报表查询参数
 */
public class CostCenterAllocRptParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 核算组织
     */
    private Long org;
    /**
     * 成本账簿
     */
    private Long costAccount;
    /**
     * 计量货币
     */
    private Long currency;
    /**
     * 开始会计期间
     */
    private Long beginPeriod;
    /**
     * 结束会计期间
     */
    private Long endPeriod;
    /**
     * 成本中心
     */
    private Set<Long> costcenters;
    /**
     * 物料
     */
    private Set<Long> materials;
    /**
     * 受益成本中心
     */
    private Set<Long> benefCostcenters;

    /**
     * A null org, cost book or period is not skipped: getFixedFilter then compares against 0
     * instead of dropping the condition.
     */
    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(Long beginPeriod) {
        this.beginPeriod = beginPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
    }

    public Set<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(Set<Long> materials) {
        this.materials = materials;
    }

    /**
     * A null or empty ID set adds no filter, so all values are included; the currency is carried
     * here but not turned into a filter.
     */
    public Set<Long> getCostcenters() {
        return costcenters;
    }

    public void setCostcenters(Set<Long> costcenters) {
        this.costcenters = costcenters;
    }

    public Set<Long> getBenefCostcenters() {
        return benefCostcenters;
    }

    public void setBenefCostcenters(Set<Long> benefCostcenters) {
        this.benefCostcenters = benefCostcenters;
    }
}
