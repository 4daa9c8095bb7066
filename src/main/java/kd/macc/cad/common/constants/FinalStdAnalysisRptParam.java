/*
 * Plain mutable holder of report settings: each private field has one getter and one setter, with
 * no logic, defaults or validation. Object fields start null and boolean fields start false until
 * a setter runs, so a getter can return null for anything that was never set.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Parameter of the final standard-cost analysis (cost type A against B), read from the query filter by FinalStdAnalysisRptHelper.getRptParam. */
public class FinalStdAnalysisRptParam {
    /**
     * The two cost types compared. Several fields below come in A and B pairs, one for each cost
     * type.
     */
    private DynamicObject costType_a;
    private DynamicObject costType_b;
    private DynamicObject material;
    /**
     * Read through isDateial, while showgroup, showsum and showProcess are read through
     * get-prefixed getters.
     */
    private boolean dateial;
    private boolean showgroup;
    private boolean showsum;
    private boolean showProcess;
    private DynamicObject materialgrpstd;
    private DynamicObjectCollection mulmaterialgroup;
    private DynamicObjectCollection mulgroupmaterial;
    /**
     * Display names of the calculation records for the A and B sides.
     */
    private String calcRecordAName;
    private String calcRecordBName;
    /**
     * Lists, sets and collections are stored exactly as passed and returned as the same instance,
     * so later changes a caller makes to them show through this parameter.
     */
    private List<Long> configuredCodeIds;
    private List<Long> trackNumberIds;
    private List<Long> projectNumberIds;
    private List<Long> wbsIds;
    private String lots;
    /**
     * The query date and period id are separate fields; nothing here keeps them consistent with
     * each other.
     */
    private Date queryDate;
    private Long queryPeriodId;
    /**
     * Boxed ids for the A and B sides; they may be null when never set.
     */
    private Long simCosttypeIdA;
    private Long simCosttypeIdB;
    /**
     * Per-side id sets and key-column sets; each setter replaces the whole set rather than merging
     * into the one held.
     */
    private Set<Long> matCostInfoIdsA;
    private Set<Long> matCostInfoIdsB;
    private Set<String> trackKeyColsA;
    private Set<String> trackKeyColsB;
    private Set<Long> subMatIds;

    /**
     * Each setter overwrites its field with the given reference, including null; no copy is made.
     */
    public DynamicObject getCostType_a() { return costType_a; }
    public void setCostType_a(DynamicObject costType) { this.costType_a = costType; }
    public DynamicObject getCostType_b() { return costType_b; }
    public void setCostType_b(DynamicObject costType) { this.costType_b = costType; }
    public DynamicObject getMaterial() { return material; }
    public void setMaterial(DynamicObject material) { this.material = material; }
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
    public String getCalcRecordAName() { return calcRecordAName; }
    public void setCalcRecordAName(String name) { this.calcRecordAName = name; }
    public String getCalcRecordBName() { return calcRecordBName; }
    public void setCalcRecordBName(String name) { this.calcRecordBName = name; }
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
    public Long getSimCosttypeIdA() { return simCosttypeIdA; }
    public void setSimCosttypeIdA(Long id) { this.simCosttypeIdA = id; }
    public Long getSimCosttypeIdB() { return simCosttypeIdB; }
    public void setSimCosttypeIdB(Long id) { this.simCosttypeIdB = id; }
    public Set<Long> getMatCostInfoIdsA() { return matCostInfoIdsA; }
    public void setMatCostInfoIdsA(Set<Long> ids) { this.matCostInfoIdsA = ids; }
    public Set<Long> getMatCostInfoIdsB() { return matCostInfoIdsB; }
    public void setMatCostInfoIdsB(Set<Long> ids) { this.matCostInfoIdsB = ids; }
    public Set<String> getTrackKeyColsA() { return trackKeyColsA; }
    public void setTrackKeyColsA(Set<String> keycols) { this.trackKeyColsA = keycols; }
    public Set<String> getTrackKeyColsB() { return trackKeyColsB; }
    public void setTrackKeyColsB(Set<String> keycols) { this.trackKeyColsB = keycols; }
    public Set<Long> getSubMatIds() { return subMatIds; }
    public void setSubMatIds(Set<Long> ids) { this.subMatIds = ids; }
}
