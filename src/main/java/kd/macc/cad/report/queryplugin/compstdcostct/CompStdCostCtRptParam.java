/*
 * Holds the query settings of the standard-cost comparison report. These cover organisation,
 * period and currency; the two sides A and B with their cost types, simulated cost types,
 * calculation record names and tracking columns; product and material filters; and display
 * switches. The class only stores values. CostTypeFilterFunction reads the A/B cost-type fields
 * and record names to split rows by side, and DealResultRow reads originShowKeyCols to pick its
 * sort keys. Numeric ids start at 0L; the Boolean switches other than isUpdateByPeriod start at
 * null until a setter runs.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CompStdCostCtRptParam implements Serializable {
    private static final long serialVersionUID = 9149754060415603839L;

    /**
     * Ids default to 0L rather than null, so equals comparisons on them work before any setter
     * runs. One such comparison is costTypeIdA.equals(costTypeIdB) in CostTypeFilterFunction. If
     * both ids are left at 0L, the two sides count as the same cost type there.
     */
    private Long costAccountId = 0L;
    private Long org = 0L;
    private Long manuOrg = 0L;
    private String manuOrgNum;
    private Long periodId = 0L;
    /**
     * Plain ints that read as 0 until set; they are stored independently of periodId.
     */
    private int periodYear = 0;
    private int periodNumber = 0;

    /**
     * Side A settings. Each has a B twin below, and CostTypeFilterFunction checks a row against
     * the set matching the side letter it was built with.
     */
    private Long costTypeIdA = 0L;
    /**
     * Rows whose srctype is "S" are kept for side A only when their costtype equals this id, never
     * costTypeIdA.
     */
    private Long simCosttypeIdA = 0L;// 用于获取模拟计划成本数据
    private Set<Long> matCostInfoIdsA;
    private Set<String> trackKeyColsA;
    private String simA;
    private Long costTypeIdB = 0L;
    private Long simCosttypeIdB = 0L;
    private Set<Long> matCostInfoIdsB;
    private Set<String> trackKeyColsB;
    private String simB;

    /**
     * CostTypeFilterFunction compares this against a row's calcrecord only when costTypeIdA equals
     * costTypeIdB. The name is the receiver of equals there, so it must be set in that case. A row
     * with a null calcrecord matches only an empty name.
     */
    private String calcRecordNameA;
    private String calcRecordNameB;

    private Long currencyId = 0L;

    /**
     * Primitive, so an unset precision reads as 0 rather than null; the same holds for
     * amtPrecision.
     */
    private int pricePrecision;

    private int amtPrecision;

    /**
     * Defaults to 0L like the other ids, while the three dates below start as null.
     */
    private Long queryPeriodId = 0L;
    // 起始日期
    private Date queryDate;
    // 期间起始日期
    private Date queryPeriodBeginDate;
    // 期间结束日期
    private Date queryPeriodEndDate;

    /**
     * These id lists, lots, and the product and material sets have no default and stay null until
     * set.
     */
    private List<Long> configuredCodeIds;

    private List<Long> trackNumberIds;

    private List<Long> projectNumberIds;

    private List<Long> wbsIds;

    private String lots;

    private Long productGrpStdId = 0L;
    private Set<Long> productGroupIds;
    private Set<Long> productIds;

    private Long materialGrpStdId = 0L;
    private Set<Long> materialGroupIds;
    /**
     * The DynamicObjectCollection selections are stored beside the plain id sets. Each has its own
     * setter, and nothing in this class keeps a collection and its id set in step.
     */
    private DynamicObjectCollection mulmaterialGrp;
    private Set<Long> materialIds;
    private DynamicObjectCollection mulmaterial;

    /**
     * Boolean wrappers with no default, so their getters return null until a setter runs. Unboxing
     * such a result in a condition would throw NullPointerException.
     */
    private Boolean onlyShowSum;// 仅显示汇总
    private Boolean onlyShowGroup;// 仅显示分组合计行
    private Boolean showSubMaterial;// 显示替代料
    private Boolean showProcessInfo;// 显示内加工信息
    private String appNum;

    /**
     * Package-private and null by default. DealResultRow calls contains on it, so it must be set
     * before that transform runs.
     */
    Set<String> originShowKeyCols;

    /**
     * Static accessor for the serialization id; it reads no instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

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

    public Long getCostTypeIdA() {
        return costTypeIdA;
    }

    public void setCostTypeIdA(Long costTypeIdA) {
        this.costTypeIdA = costTypeIdA;
    }

    public Long getCostTypeIdB() {
        return costTypeIdB;
    }

    public void setCostTypeIdB(Long costTypeIdB) {
        this.costTypeIdB = costTypeIdB;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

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

    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }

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

    public List<Long> getWbsIds() {
        return wbsIds;
    }

    public void setWbsIds(List<Long> wbsIds) {
        this.wbsIds = wbsIds;
    }

    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public void setOnlyShowSum(Boolean onlyShowSum) {
        this.onlyShowSum = onlyShowSum;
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
     * The only Boolean switch with a non-null default, so isUpdateByPeriod() returns FALSE until
     * set.
     */
    private Boolean isUpdateByPeriod=Boolean.FALSE;

    public Boolean isUpdateByPeriod() {
        return isUpdateByPeriod;
    }

    /**
     * A null argument is stored as is, replacing the FALSE default.
     */
    public void setUpdateByPeriod(Boolean updateByPeriod) {
        isUpdateByPeriod = updateByPeriod;
    }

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

    public String getCalcRecordNameA() {
        return calcRecordNameA;
    }

    public void setCalcRecordNameA(String calcRecordNameA) {
        this.calcRecordNameA = calcRecordNameA;
    }

    public String getCalcRecordNameB() {
        return calcRecordNameB;
    }

    public void setCalcRecordNameB(String calcRecordNameB) {
        this.calcRecordNameB = calcRecordNameB;
    }

    public Long getProductGrpStdId() {
        return productGrpStdId;
    }

    public void setProductGrpStdId(Long productGrpStdId) {
        this.productGrpStdId = productGrpStdId;
    }

    public Set<Long> getProductGroupIds() {
        return productGroupIds;
    }

    public void setProductGroupIds(Set<Long> productGroupIds) {
        this.productGroupIds = productGroupIds;
    }

    public Set<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(Set<Long> productIds) {
        this.productIds = productIds;
    }

    public Long getMaterialGrpStdId() {
        return materialGrpStdId;
    }

    public void setMaterialGrpStdId(Long materialGrpStdId) {
        this.materialGrpStdId = materialGrpStdId;
    }

    public Set<Long> getMaterialGroupIds() {
        return materialGroupIds;
    }

    public void setMaterialGroupIds(Set<Long> materialGroupIds) {
        this.materialGroupIds = materialGroupIds;
    }

    public Boolean getOnlyShowSum(){
        return onlyShowSum;
    }

    public Boolean getOnlyShowGroup(){
        return onlyShowGroup;
    }

    public Boolean getShowSubMaterial() {
        return showSubMaterial;
    }

    public void setShowSubMaterial(Boolean showSubMaterial) {
        this.showSubMaterial = showSubMaterial;
    }

    public Boolean getShowProcessInfo() {
        return showProcessInfo;
    }

    public void setShowProcessInfo(Boolean showProcessInfo) {
        this.showProcessInfo = showProcessInfo;
    }

    public String getSimA() {
        return simA;
    }

    public void setSimA(String simA) {
        this.simA = simA;
    }

    public String getSimB() {
        return simB;
    }

    public void setSimB(String simB) {
        this.simB = simB;
    }

    public Long getSimCosttypeIdA() {
        return simCosttypeIdA;
    }

    public void setSimCosttypeIdA(Long simCosttypeIdA) {
        this.simCosttypeIdA = simCosttypeIdA;
    }

    public Long getSimCosttypeIdB() {
        return simCosttypeIdB;
    }

    public void setSimCosttypeIdB(Long simCosttypeIdB) {
        this.simCosttypeIdB = simCosttypeIdB;
    }

    public Set<Long> getMatCostInfoIdsA() {
        return matCostInfoIdsA;
    }

    public void setMatCostInfoIdsA(Set<Long> matCostInfoIdsA) {
        this.matCostInfoIdsA = matCostInfoIdsA;
    }

    public Set<String> getTrackKeyColsA() {
        return trackKeyColsA;
    }

    public void setTrackKeyColsA(Set<String> trackKeyColsA) {
        this.trackKeyColsA = trackKeyColsA;
    }

    public Set<Long> getMatCostInfoIdsB() {
        return matCostInfoIdsB;
    }

    public void setMatCostInfoIdsB(Set<Long> matCostInfoIdsB) {
        this.matCostInfoIdsB = matCostInfoIdsB;
    }

    public Set<String> getTrackKeyColsB() {
        return trackKeyColsB;
    }

    public void setTrackKeyColsB(Set<String> trackKeyColsB) {
        this.trackKeyColsB = trackKeyColsB;
    }

    public DynamicObjectCollection getMulmaterial() {
        return mulmaterial;
    }

    public void setMulmaterial(DynamicObjectCollection mulmaterial) {
        this.mulmaterial = mulmaterial;
    }

    /**
     * Returns the stored set itself, not a copy held by this class, so changes made through it are
     * seen by every later reader.
     */
    public Set<String> getOriginShowKeyCols() {
        return originShowKeyCols;
    }

    public void setOriginShowKeyCols(Set<String> originShowKeyCols) {
        this.originShowKeyCols = originShowKeyCols;
    }

    public DynamicObjectCollection getMulmaterialGrp() {
        return mulmaterialGrp;
    }

    public void setMulmaterialGrp(DynamicObjectCollection mulmaterialGrp) {
        this.mulmaterialGrp = mulmaterialGrp;
    }
}
