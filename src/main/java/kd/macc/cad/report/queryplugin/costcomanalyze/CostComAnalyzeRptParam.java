/*
 * Holds the query inputs for the cost composition analysis report as a serializable bean: cost
 * account, organization and cost type ids, the accounting and query periods with their dates,
 * currency and precisions, dimension filters such as materials, configured codes, track numbers,
 * projects and lots, display flags and common QFilter conditions. The accessors store and return
 * values as given, with no checks or derived values, so whatever fills the object decides what
 * each field holds. Id fields start at 0L, while dates, collections and the two display flags
 * start null. CostComAnalyzeRptResultRow reads the onlyShowGroup flag from this object to choose
 * its sort order.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * @Description 成本构成分析表-查询参数信息类
 */
public class CostComAnalyzeRptParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization treating older and newer builds of this
     * class as compatible as long as the value stays unchanged.
     */
    private static final long serialVersionUID = 9149754060415603839L;
    /** 成本核算体系ID */
    private Long costAccountId = 0L;
    /** 财务组织ID */
    private Long org = 0L;
    /** 核算组织ID */
    private Long manuOrg = 0L;
    /** 核算组织编码 */
    private String manuOrgNum = "";
    /** 期间ID */
    private Long periodId = 0L;
    /** 期间年份 */
    private int periodYear = 0;
    /** 期间期数 */
    private int periodNumber = 0;
    /** 成本类型ID */
    private Long costTypeId = 0L;
    /** 计算单据名称 */
    private String calcRecordName;
    /** 本位币 */
    private Long currencyId = 0L;
    /** 单价精度 */
    private int pricePrecision;
    /** 金额精度 */
    private int amtPrecision;
    /** 查询期间ID */
    private Long queryPeriodId = 0L;
    /** 查询日期 */
    private Date queryDate;
    /** 查询期间起始日期 */
    private Date queryPeriodBeginDate;
    /** 查询期间结束时间 */
    private Date queryPeriodEndDate;
    /** 查询物料ID集合 */
    private Set<Long> materialIds;
    /** 查询——配置属性ID集合 */
    private List<Long> configuredCodeIds;
    /** 查询——跟踪号ID集合 */
    private List<Long> trackNumberIds;
    /** 查询——项目ID ，wbs集合*/
    private List<Long> projectNumberIds;
    /** ——批号集合 */
    private String lots;
    /**查询——成本物料组标准ID */
    private Long materialGrpStd = 0L;
    /**显示合计 */
    private Boolean onlyShowSum;
    /**显示产品组 */
    private Boolean onlyShowGroup;
    /** 应用编码 */
    private String appNum;
    /** 需要根据期间更新 */
    private Boolean isUpdateByPeriod = Boolean.FALSE;
    /** 普通(非维度字段)过滤条件 */
    private List<QFilter> commonFilters;
    /**库存组织 */
    private Long invOrg;
    /** 用户设置的展示维度*/
    Set<String> originShowKeyCols;

    /**
     * invOrg has no initial value, so this returns null until set, unlike org and manuOrg, which
     * start at 0L.
     */
    public Long getInvOrg() {
        return invOrg;
    }

    public void setInvOrg(Long invOrg) {
        this.invOrg = invOrg;
    }

    /**
     * Returns the stored set itself, so changes a caller makes to it show up in this object.
     */
    public Set<String> getOriginShowKeyCols() {
        return originShowKeyCols;
    }

    public void setOriginShowKeyCols(Set<String> originShowKeyCols) {
        this.originShowKeyCols = originShowKeyCols;
    }

    /**
     * Static accessor for the serialization constant; it does not depend on any instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Starts at 0L rather than null, so an unset cost account reads as 0 and a caller testing for
     * "not chosen" must compare against 0.
     */
    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg) {
        this.manuOrg = manuOrg;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * An unset precision reads as the int default 0.
     */
    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    /**
     * Kept separate from periodId and also starting at 0L, so the query period and the accounting
     * period can differ.
     */
    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }

    /**
     * The query period dates start null and are only as consistent with queryPeriodId as whatever
     * sets them.
     */
    public Date getQueryPeriodBeginDate() {
        return queryPeriodBeginDate;
    }

    public void setQueryPeriodBeginDate(Date queryPeriodBeginDate) {
        this.queryPeriodBeginDate = queryPeriodBeginDate;
    }

    public Date getQueryPeriodEndDate() {
        return queryPeriodEndDate;
    }

    public void setQueryPeriodEndDate(Date queryPeriodEndDate) {
        this.queryPeriodEndDate = queryPeriodEndDate;
    }

    /**
     * Materials are held as a Set, so duplicate ids collapse, while the other dimension filters
     * are Lists that keep duplicates and order.
     */
    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    public List<Long> getProjectNumberIds() {
        return projectNumberIds;
    }

    public void setProjectNumberIds(List<Long> projectNumberIds) {
        this.projectNumberIds = projectNumberIds;
    }

    /**
     * Lots are held as one String, not a collection like the other dimension filters.
     */
    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public Long getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(Long materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    /**
     * Returns the Boolean wrapper, which is null until set.
     */
    public Boolean isOnlyShowSum() {
        return onlyShowSum;
    }

    public void setOnlyShowSum(Boolean onlyShowSum) {
        this.onlyShowSum = onlyShowSum;
    }

    /**
     * Null until set; CostComAnalyzeRptResultRow.doTransform unboxes this value in an if
     * condition, so it must be set before the transform runs.
     */
    public Boolean isOnlyShowGroup() {
        return onlyShowGroup;
    }

    public void setOnlyShowGroup(Boolean onlyShowGroup) {
        this.onlyShowGroup = onlyShowGroup;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    /**
     * Unlike the two display flags, this one starts at Boolean.FALSE, so it is never null unless
     * null is passed to the setter.
     */
    public Boolean isUpdateByPeriod() {
        return isUpdateByPeriod;
    }

    /**
     * The parameter name differs from the field name, so the assignment reaches the field without
     * needing this.
     */
    public void setUpdateByPeriod(Boolean updateByPeriod) {
        isUpdateByPeriod = updateByPeriod;
    }

    /**
     * Year and number are plain ints that start at 0 and are stored independently of periodId.
     */
    public int getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(int periodYear) {
        this.periodYear = periodYear;
    }

    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    /**
     * Starts as an empty string rather than null.
     */
    public String getManuOrgNum() {
        return manuOrgNum;
    }

    public void setManuOrgNum(String manuOrgNum) {
        this.manuOrgNum = manuOrgNum;
    }

    /**
     * Starts null, since no initial value is given.
     */
    public String getCalcRecordName() {
        return calcRecordName;
    }

    public void setCalcRecordName(String calcRecordName) {
        this.calcRecordName = calcRecordName;
    }
}
