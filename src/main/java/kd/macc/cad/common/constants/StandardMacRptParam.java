/*
 * Gathers the standard-cost query's filter choices: the cost type, material and group selections,
 * tracking dimensions, the query date or period, and simulation settings. The cost type is kept as
 * a whole DynamicObject, and its id is only derived on request through getCostTypeId. Every field
 * starts empty: null for objects, false for the primitive flags. Each setter keeps the reference
 * it is given, so a caller that changes the set or list later also changes this parameter.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Parameter of the product standard-cost query, read from the query filter by MacRptHelper.getRptParam. */
public class StandardMacRptParam {
    /**
     * The whole cost type record is kept, so callers can read its other fields as well as its id.
     */
    private DynamicObject costType;
    private Set<Long> products;
    private Set<Long> calcMatIds;
    /**
     * The odd name is part of the accessor pair isDateial/setDateial; keep them matched when
     * renaming.
     */
    private boolean dateial;
    private boolean showgroup;
    private boolean showsum;
    private boolean showProcess;
    private DynamicObject materialgrpstd;
    private DynamicObjectCollection mulmaterialgroup;
    private DynamicObjectCollection mulgroupmaterial;
    private String calcRecordName;
    private List<Long> configuredCodeIds;
    private List<Long> trackNumberIds;
    private List<Long> projectNumberIds;
    private List<Long> wbsIds;
    private String lots;
    /**
     * The date and the period are stored independently; this class does not decide which one wins
     * when both are set.
     */
    private Date queryDate;
    private Long queryPeriodId;
    /**
     * Boxed, so it has three states: true, false, and null for not set. isAnalogCost returns it as
     * is.
     */
    private Boolean analogCost;
    private Long simCosttypeId;
    private Set<Long> matCostInfoIds;
    /**
     * Strings naming key columns, unlike the id sets around it.
     */
    private Set<String> trackKeyCols;
    private Set<Long> subMatIds;

    public DynamicObject getCostType() { return costType; }
    public void setCostType(DynamicObject costType) { this.costType = costType; }
    /**
     * Reads "id" from the stored record on each call, so it follows setCostType; it returns null
     * while no cost type is set.
     */
    public Long getCostTypeId() { return costType == null ? null : costType.getLong("id"); }
    public Set<Long> getProducts() { return products; }
    public void setProducts(Set<Long> products) { this.products = products; }
    public Set<Long> getCalcMatIds() { return calcMatIds; }
    public void setCalcMatIds(Set<Long> calcMatIds) { this.calcMatIds = calcMatIds; }
    public boolean isDateial() { return dateial; }
    public void setDateial(boolean dateial) { this.dateial = dateial; }
    public boolean getShowgroup() { return showgroup; }
    public void setShowgroup(boolean showgroup) { this.showgroup = showgroup; }
    public boolean getShowsum() { return showsum; }
    public void setShowsum(boolean showsum) { this.showsum = showsum; }
    public boolean getShowProcess() { return showProcess; }
    public void setShowProcess(boolean showProcess) { this.showProcess = showProcess; }
    public DynamicObject getMaterialgrpstd() { return materialgrpstd; }
    public void setMaterialgrpstd(DynamicObject materialgrpstd) { this.materialgrpstd = materialgrpstd; }
    public DynamicObjectCollection getMulmaterialgroup() { return mulmaterialgroup; }
    public void setMulmaterialgroup(DynamicObjectCollection groups) { this.mulmaterialgroup = groups; }
    public DynamicObjectCollection getMulgroupmaterial() { return mulgroupmaterial; }
    public void setMulgroupmaterial(DynamicObjectCollection materials) { this.mulgroupmaterial = materials; }
    public String getCalcRecordName() { return calcRecordName; }
    public void setCalcRecordName(String calcRecordName) { this.calcRecordName = calcRecordName; }
    public List<Long> getConfiguredCodeIds() { return configuredCodeIds; }
    public void setConfiguredCodeIds(List<Long> ids) { this.configuredCodeIds = ids; }
    public List<Long> getTrackNumberIds() { return trackNumberIds; }
    public void setTrackNumberIds(List<Long> ids) { this.trackNumberIds = ids; }
    public List<Long> getProjectNumberIds() { return projectNumberIds; }
    public void setProjectNumberIds(List<Long> ids) { this.projectNumberIds = ids; }
    public List<Long> getWbsIds() { return wbsIds; }
    public void setWbsIds(List<Long> ids) { this.wbsIds = ids; }
    public String getLots() { return lots; }
    public void setLots(String lots) { this.lots = lots; }
    public Date getQueryDate() { return queryDate; }
    public void setQueryDate(Date queryDate) { this.queryDate = queryDate; }
    public Long getQueryPeriodId() { return queryPeriodId; }
    public void setQueryPeriodId(Long queryPeriodId) { this.queryPeriodId = queryPeriodId; }
    /**
     * Returns the Boolean itself, so a caller that unboxes it gets an exception while it is still
     * null.
     */
    public Boolean isAnalogCost() { return analogCost; }
    public void setAnalogCost(Boolean analogCost) { this.analogCost = analogCost; }
    public Long getSimCosttypeId() { return simCosttypeId; }
    public void setSimCosttypeId(Long id) { this.simCosttypeId = id; }
    public Set<Long> getMatCostInfoIds() { return matCostInfoIds; }
    public void setMatCostInfoIds(Set<Long> ids) { this.matCostInfoIds = ids; }
    public Set<String> getTrackKeyCols() { return trackKeyCols; }
    public void setTrackKeyCols(Set<String> keycols) { this.trackKeyCols = keycols; }
    public Set<Long> getSubMatIds() { return subMatIds; }
    public void setSubMatIds(Set<Long> ids) { this.subMatIds = ids; }
}
