/*
 * Holds every setting a standard cost level report query needs so it can be serialized and passed
 * to the query and transform code. That covers cost type, currency and precisions, material and
 * sub-material id sets, query date or period, tracking, project, WBS and lot filters, simulation
 * data, and display switches. Object fields start null and the two int precisions start at 0;
 * setters store values as given. StdCostLevelRptResultRow reads it during doTransform and unboxes
 * several Boolean switches, so those must be set before that call.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StdCostLevelRptParam implements Serializable {
    /**
     * Fixed explicitly so Java does not derive a version from the class shape; deserialization
     * compares this value with the one stored in the stream.
     */
    private static final long serialVersionUID = 9149754060415607535L;

    //核算体系ID
    private Long costTypeId;
    //结算币别
    private Long currencyId;
    //单价精度
    private int currencyPricePrecision;
    //金额精度
    private int currencyAmtPrecision;

    //物料Id
    private Set<Long> mulMaterialIds;

    /**
     * Compared in StdCostLevelRptResultRow with the value of CostTypePtyEnum.SIMULATED; a match
     * selects the simulated sort keys, and any other value, including null, selects the
     * non-simulated ones.
     */
    private String queryType;

    //查询日期
    private Date queryDate;

    //查询期间
    private Long queryPeriodId;

    /**
     * Kept beside queryPeriodId; neither period date takes part in equals or hashCode.
     */
    private Date queryPeriodBeginDate;

    private Date queryPeriodendDate;

    //是否明细
    private Boolean isDateial;

    //子物料Id
    private Set<Long> mulSubMaterialIds;

    //显示合计行
    private Boolean showsum;

    //显示子组件
    private Boolean showgroup;

    /**
     * A filter expression StdCostLevelRptResultRow applies to every result row except those whose
     * orderby is '0'; a null or empty value skips filtering.
     */
    private String commonFilter;

    private DynamicObject materialGrpStd;

    private DynamicObjectCollection mulMaterialGroups;

    private String calcRecordName;

    private List<Long> configuredCodeIds;

    private List<Long> trackNumberIds;

    private List<Long> projectNumberIds;

    private List<Long> wbsIds;

    private String lots;

    private Boolean isSimulated;

    private Set<Long> trackIds;

    private Set<Long> srcTrackIds;

    private String appNum;

    private Long simCosttypeId;

    private Set<Long> matCostInfoIds;

    /**
     * When this set is non-empty, StdCostLevelRptResultRow loads these cad_matcostinfo records and
     * uses them to refill the tracking columns of rows whose srctype is 'S'.
     */
    private Set<Long> srcMatCostInfoIds;

    private Set<String> trackKeyCols;

    private Set<String> srcTrackKeyCols;

    /**
     * Read and unboxed only for a simulated single-level report, where true adds element desc,
     * submatnum and suplierorder to the sort; null there throws.
     */
    private Boolean showSuppier;

    private Boolean showWorkCenter;
    /**
     * Unboxed by the transform on every run, so it must be set; true adds processseq and
     * operationno to the sort and runs the regrouping job.
     */
    private Boolean showProcessInfo; //显示关键信息
    /**
     * Together with showgroup it decides single-level mode in the transform: showgroup false and
     * showDetail true. Both values are unboxed, so null throws NullPointerException.
     */
    private Boolean showDetail; //仅显示一级

    public String getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(String commonFilter) {
        this.commonFilter = commonFilter;
    }

    public Boolean getShowDetail() {
        return showDetail;
    }

    public void setShowDetail(Boolean showDetail) {
        this.showDetail = showDetail;
    }

    public Boolean getShowSuppier() {
        return showSuppier;
    }

    public void setShowSuppier(Boolean showSuppier) {
        this.showSuppier = showSuppier;
    }

    public Boolean getShowWorkCenter() {
        return showWorkCenter;
    }

    public void setShowWorkCenter(Boolean showWorkCenter) {
        this.showWorkCenter = showWorkCenter;
    }

    public Boolean getShowProcessInfo() {
        return showProcessInfo;
    }

    public void setShowProcessInfo(Boolean showProcessInfo) {
        this.showProcessInfo = showProcessInfo;
    }

    public Set<Long> getMatCostInfoIds() {
        return matCostInfoIds;
    }

    public void setMatCostInfoIds(Set<Long> matCostInfoIds) {
        this.matCostInfoIds = matCostInfoIds;
    }

    public Set<Long> getSrcMatCostInfoIds() {
        return srcMatCostInfoIds;
    }

    public void setSrcMatCostInfoIds(Set<Long> srcMatCostInfoIds) {
        this.srcMatCostInfoIds = srcMatCostInfoIds;
    }

    public Set<String> getTrackKeyCols() {
        return trackKeyCols;
    }

    public void setTrackKeyCols(Set<String> trackKeyCols) {
        this.trackKeyCols = trackKeyCols;
    }

    public Set<String> getSrcTrackKeyCols() {
        return srcTrackKeyCols;
    }

    public void setSrcTrackKeyCols(Set<String> srcTrackKeyCols) {
        this.srcTrackKeyCols = srcTrackKeyCols;
    }

    public Long getSimCosttypeId() {
        return simCosttypeId;
    }

    public void setSimCosttypeId(Long simCosttypeId) {
        this.simCosttypeId = simCosttypeId;
    }

    public Set<Long> getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(Set<Long> trackIds) {
        this.trackIds = trackIds;
    }

    public Set<Long> getSrcTrackIds() {
        return srcTrackIds;
    }

    public void setSrcTrackIds(Set<Long> srcTrackIds) {
        this.srcTrackIds = srcTrackIds;
    }

    /**
     * Reads and writes the same field as getDateial/setDateial further down, so either naming
     * works for bean-style access.
     */
    public Boolean getIsDateial() {
        return isDateial;
    }

    public void setIsDateial(Boolean isDateial) {
        this.isDateial = isDateial;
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

    public Boolean getIsSimulated() {
        return isSimulated;
    }

    public void setIsSimulated(Boolean isSimulated) {
        this.isSimulated = isSimulated;
    }

    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public DynamicObjectCollection getMulMaterialGroups() {
        return mulMaterialGroups;
    }

    public void setMulMaterialGroups(DynamicObjectCollection mulMaterialGroups) {
        this.mulMaterialGroups = mulMaterialGroups;
    }

    public String getCalcRecordName() {
        return calcRecordName;
    }

    public void setCalcRecordName(String calcRecordName) {
        this.calcRecordName = calcRecordName;
    }

    /**
     * Equality requires the same class and matching values in nine fields compared with
     * Objects.equals. Two params that differ only in tracking, simulation, filter, precision or
     * the other display fields therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;
        StdCostLevelRptParam that = (StdCostLevelRptParam) o;

        return Objects.equals(costTypeId, that.costTypeId)
                && Objects.equals(currencyId, that.currencyId) && Objects.equals(mulMaterialIds, that.mulMaterialIds)
                && Objects.equals(queryDate, that.queryDate) && Objects.equals(queryPeriodId, that.queryPeriodId)
                && Objects.equals(isDateial, that.isDateial) && Objects.equals(mulSubMaterialIds, that.mulSubMaterialIds)
                && Objects.equals(showsum, that.showsum) && Objects.equals(showgroup, that.showgroup);
    }

    /**
     * Hashes exactly the nine fields equals compares, so equal params produce equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(costTypeId, currencyId, mulMaterialIds, queryDate, queryPeriodId, isDateial,
                mulSubMaterialIds, showsum, showgroup);
    }




    /**
     * A stored 0, the int default when the setter was never called, is reported as 10. For
     * example, an unset price precision yields 10 while a set value of 4 yields 4; the amount
     * precision getter below has no such fallback.
     */
    public int getCurrencyPricePrecision() {
        if (currencyPricePrecision == 0) {
            return 10;
        }
        return currencyPricePrecision;
    }

    public void setCurrencyPricePrecision(int currencyPricePrecision) {
        this.currencyPricePrecision = currencyPricePrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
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

    public Set<Long> getMulMaterialIds() {
        return mulMaterialIds;
    }

    /**
     * Stores the caller's set itself, so later changes to that set also change this param's equals
     * and hashCode results.
     */
    public void setMulMaterialIds(Set<Long> mulMaterialIds) {
        this.mulMaterialIds = mulMaterialIds;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }

    public Boolean getDateial() {
        return isDateial;
    }

    public void setDateial(Boolean dateial) {
        isDateial = dateial;
    }

    public Set<Long> getMulSubMaterialIds() {
        return mulSubMaterialIds;
    }

    public void setMulSubMaterialIds(Set<Long> mulSubMaterialIds) {
        this.mulSubMaterialIds = mulSubMaterialIds;
    }

    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    /**
     * Unboxed by the transform without a null check.
     */
    public Boolean getShowgroup() {
        return showgroup;
    }

    public void setShowgroup(Boolean showgroup) {
        this.showgroup = showgroup;
    }

    public Date getQueryPeriodBeginDate() {
        return queryPeriodBeginDate;
    }

    public void setQueryPeriodBeginDate(Date queryPeriodBeginDate) {
        this.queryPeriodBeginDate = queryPeriodBeginDate;
    }

    public Date getQueryPeriodendDate() {
        return queryPeriodendDate;
    }

    public void setQueryPeriodendDate(Date queryPeriodendDate) {
        this.queryPeriodendDate = queryPeriodendDate;
    }

    /**
     * Stored as given and left out of equals and hashCode.
     */
    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
