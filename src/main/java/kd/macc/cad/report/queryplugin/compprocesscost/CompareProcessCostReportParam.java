/*
 * Holds the comparison report's settings and working data as plain fields with getters and
 * setters. CompProcessCostRptSourceCf reads inputs such as org, cost account, manufacturing orgs,
 * period, currency, cost objects and materials. It writes back derived values: the by-product set
 * and maps, the cost type, the calc-result filter and the recorded key columns. Getters return the
 * stored references, so a caller that fills a returned set or map changes this object's state
 * directly.
 */
package kd.macc.cad.report.queryplugin.compprocesscost;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class CompareProcessCostReportParam implements Serializable {
    private static final long serialVersionUID = 3670528798891433332L;
    // 核算组织
    private Long org;

    // 成本账户
    private Long costAccount;

    // 制造组织
    private Set<Long> manuOrgs;

    // 核算币别
    private Long currency;

    // 会计期间
    private Long period;

    // 成本对象
    private Set<Long> costObjects;

    // 副产品成本对象
    private Set<Long> sideCostObjects;

    // 副产品对应主产品
    private HashMap<String, String> side2MainCostObject;

    // 副产品对应主产品物料
    private HashMap<Long, Long> side2MainProduct;

    // 物料
    private Set<Long> materials;

    private Long materialGrpStd;

    private Long queryPeriod;

    private Boolean mergeSame;

    // 查询类型
    private String queryType;

    // 原始维度
    Set<String> originShowKeyCols;

    /**
     * Set only while handling the sca_calcresult block: the calc-result conditions ANDed with
     * business status B, no unallocated difference and process type 1.
     */
    private QFilter calcResultFilter;

    /**
     * Written by getCalcEffectiveResultFilter on each call, and left null when no cost type was
     * found.
     */
    private Long costType;

    private HashMap<Long, BigDecimal> factQtyMap;

    // 是否启用制造组织
    private Boolean enableManuOrg;

    /**
     * Returns the stored map itself; modifyBlocks passes it to getSideCostObject to be filled,
     * with by-product material ids as keys and main material ids as values.
     */
    public HashMap<Long, Long> getSide2MainProduct() {
        return side2MainProduct;
    }

    public void setSide2MainProduct(HashMap<Long, Long> side2MainProduct) {
        this.side2MainProduct = side2MainProduct;
    }

    public Set<Long> getSideCostObjects() {
        return sideCostObjects;
    }

    public void setSideCostObjects(Set<Long> sideCostObjects) {
        this.sideCostObjects = sideCostObjects;
    }

    /**
     * Keys are by-product cost object bill numbers and values are the bill numbers of their main
     * cost objects.
     */
    public HashMap<String, String> getSide2MainCostObject() {
        return side2MainCostObject;
    }

    public void setSide2MainCostObject(HashMap<String, String> side2MainCostObject) {
        this.side2MainCostObject = side2MainCostObject;
    }

    public Boolean getEnableManuOrg() {
        return enableManuOrg;
    }

    public void setEnableManuOrg(Boolean enableManuOrg) {
        this.enableManuOrg = enableManuOrg;
    }

    public HashMap<Long, BigDecimal> getFactQtyMap() {
        return factQtyMap;
    }

    public void setFactQtyMap(HashMap<Long, BigDecimal> factQtyMap) {
        this.factQtyMap = factQtyMap;
    }

    public Long getCostType() {
        return costType;
    }

    public void setCostType(Long costType) {
        this.costType = costType;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public QFilter getCalcResultFilter() {
        return calcResultFilter;
    }

    public void setCalcResultFilter(QFilter calcResultFilter) {
        this.calcResultFilter = calcResultFilter;
    }

    /**
     * Only the first non-empty id here sets the report's quantity scale.
     */
    public Set<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(Set<Long> materials) {
        this.materials = materials;
    }

    /**
     * Returns the stored set itself; buildShowColumn adds default and related columns to it in
     * place.
     */
    public Set<String> getOriginShowKeyCols() {
        return originShowKeyCols;
    }

    public void setOriginShowKeyCols(Set<String> originShowKeyCols) {
        this.originShowKeyCols = originShowKeyCols;
    }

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

    public Set<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(Set<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /**
     * A bd_period id, used for the effective-date window and for the period conditions on calc
     * results and output bills.
     */
    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    /**
     * modifyBlocks reads this with no null check, so it must be set before that hook runs.
     */
    public Set<Long> getCostObjects() {
        return costObjects;
    }

    public void setCostObjects(Set<Long> costObjects) {
        this.costObjects = costObjects;
    }

    public Long getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(Long materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public Long getQueryPeriod() {
        return queryPeriod;
    }

    public void setQueryPeriod(Long queryPeriod) {
        this.queryPeriod = queryPeriod;
    }

    public Boolean getMergeSame() {
        return mergeSame;
    }

    public void setMergeSame(Boolean mergeSame) {
        this.mergeSame = mergeSame;
    }
}
