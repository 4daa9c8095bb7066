/*
 * Carries the product information report's filter panel values in one object that can be
 * serialised and passed between components. No field has an initializer: every list and id is null
 * until set, the precision is 0 and the difference flag is false. Setters store the caller's lists
 * themselves rather than copies, so changing such a list later also changes this parameter. The
 * period range is kept as two separate period ids; nothing here checks that the start comes before
 * the end.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/** Parameters of the product information analysis report, built from its filter panel (JSON-serialisable). */
public class ProductInfoRptParam implements Serializable {
    /**
     * Fixed at 1, so Java serialisation accepts an old stream even after fields are added or
     * removed; missing fields then take their defaults.
     */
    private static final long serialVersionUID = 1L;
    private Long orgId;
    private Long costAccountId;
    /**
     * Null means not set. The class makes no distinction between null and an empty list; callers
     * decide what each means.
     */
    private List<Long> manuOrgIds;
    private List<Long> costCenterIds;
    private Long currencyId;
    /**
     * A primitive, so an unset precision reads as 0 rather than null.
     */
    private int amtPrecision;
    private Long startPeriodId;
    private Long endPeriodId;
    private Date bookDate;
    private List<Long> updateBillIds;
    private String bizStatus;
    private List<Long> costObjectIds;
    /**
     * Set through setConfiguredCodes; this class has no getter for this list or for trackNumbers.
     */
    private List<Long> configuredCodes;
    private List<Long> trackNumbers;
    private List<Long> elementIds;
    private List<Long> subElementIds;
    /**
     * The accessor is named getIsShowDiff and not isShowDiff, so bean-based tools see the property
     * under that getter's name.
     */
    private boolean isShowDiff;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public List<Long> getUpdateBillIds() {
        return updateBillIds;
    }

    public void setUpdateBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public void setConfiguredCodes(List<Long> configuredCodes) {
        this.configuredCodes = configuredCodes;
    }

    public void setTrackNumbers(List<Long> trackNumbers) {
        this.trackNumbers = trackNumbers;
    }

    public List<Long> getElementIds() {
        return elementIds;
    }

    public void setElementIds(List<Long> elementIds) {
        this.elementIds = elementIds;
    }

    public List<Long> getSubElementIds() {
        return subElementIds;
    }

    public void setSubElementIds(List<Long> subElementIds) {
        this.subElementIds = subElementIds;
    }

    /**
     * Returns false until setIsShowDiff(true) is called.
     */
    public boolean getIsShowDiff() {
        return isShowDiff;
    }

    public void setIsShowDiff(boolean isShowDiff) {
        this.isShowDiff = isShowDiff;
    }
}
