/*
 * Keeps only the rows whose matcostid value is in the id set given at construction and drops every
 * other row.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.util.Set;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class MatCostInfoIdFilterFunction extends FilterFunction
{
  private Set<Long> matCostInfoIds;
  
  public MatCostInfoIdFilterFunction(Set<Long> matCostInfoIds)
  {
    this.matCostInfoIds = matCostInfoIds;
  }

  public boolean test(RowX rowX)
  {
	if(matCostInfoIds.contains(rowX.getLong(getSourceRowMeta().getFieldIndex("matcostid")))) {
		return true;
	}
    return false;
  }

}
