/*
 * Serializable holder of the cost detail report's query settings. CostDetailRptSourceCf reads it
 * from the report context and uses it to filter the source blocks. CostCenterTotalFunction uses it
 * to stamp the currency on subtotal rows.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.io.Serializable;
import java.util.Set;

public class CostDetailRptParam implements Serializable
{


  private static final long serialVersionUID = 9149754060415603839L;
  
  /**
   * The id fields start at 0 rather than null. The sets, appNum and the profit-center flag start
   * as null until a setter fills them.
   */
  private Long costAccountId = Long.valueOf(0L);
  
  private Long org = Long.valueOf(0L);
  
  private Long startPeriodId = Long.valueOf(0L);
  
  private Long endPeriodId = Long.valueOf(0L);
  
  /**
   * Period ids used for the "period in" filter on blocks that have no filter of their own.
   */
  private Set<Long> periodIdSet;
  
  private Long currencyId = Long.valueOf(0L);
  
  private Set<Long> materialIds;
  
  private Set<Long> profitCenterIds;
  
  private Set<Long> costCenterIds;
  
  /**
   * Decides which allocation block survives: "sca" keeps sca_matalloc and drops aca_matalloc, and
   * any other value does the reverse.
   */
  private String appNum;
  
  /**
   * Boxed flag that modifyBlocks unboxes with booleanValue(), so it must be set before blocks for
   * the matalloc or fee-allocation entities are processed.
   */
  private Boolean isProfitCenterCostAccount;

  public Long getCostAccountId() {
    return this.costAccountId;
  }
  
  public void setCostAccountId(Long costAccountId) {
    this.costAccountId = costAccountId;
  }
  
  public Long getOrg() {
    return this.org;
  }
  
  public void setOrg(Long org) {
    this.org = org;
  }
  
  public Set<Long> getPeriodIdSet() {
    return this.periodIdSet;
  }
  
  public void setPeriodIdSet(Set<Long> periodIdSet) {
    this.periodIdSet = periodIdSet;
  }
  
  public Long getCurrencyId() {
    return this.currencyId;
  }
  
  public void setCurrencyId(Long currencyId) {
    this.currencyId = currencyId;
  }
  
  public Set<Long> getMaterialIds() {
    return this.materialIds;
  }
  
  public void setMaterialIds(Set<Long> materialIds) {
    this.materialIds = materialIds;
  }
  
  public Set<Long> getCostCenterIds() {
    return this.costCenterIds;
  }
  
  public void setCostCenterIds(Set<Long> costCenterIds) {
    this.costCenterIds = costCenterIds;
  }
  
  public Set<Long> getProfitCenterIds() {
    return this.profitCenterIds;
  }
  
  public void setProfitCenterIds(Set<Long> profitCenterIds) {
    this.profitCenterIds = profitCenterIds;
  }
  
  public String getAppNum() {
    return this.appNum;
  }
  
  public void setAppNum(String appNum) {
    this.appNum = appNum;
  }

  public Boolean isProfitCenterCostAccount() {
    return this.isProfitCenterCostAccount;
  }

  public void setProfitCenterCostAccount(Boolean isProfitCenterCostAccount) {
    this.isProfitCenterCostAccount = isProfitCenterCostAccount;
  }
}
