/*
 * Sorts the final rows by period, then by each shown cost object, profit center and cost center id
 * in descending order, and last by the orderby column.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class DealResultRow
  implements IDataTransform
{
  private ReportDataCtx ctx;
  
  public DealResultRow(ReportDataCtx ctx)
  {
    this.ctx = ctx;
  }
  
  public DataSet doTransform(DataSet srcData) {
    Set<String> showKeyCols = ctx.getShowKeyCols();
    List<String> orderByField = new ArrayList(10);
    orderByField.add("period");
    if (showKeyCols.contains("costobjectname")) {
      orderByField.add("costobject desc");
    }
    if (showKeyCols.contains("profitcentername")) {
      orderByField.add("profitcenter desc");
    }
    if (showKeyCols.contains("costcentername")) {
      orderByField.add("costcenter desc");
    }
    // orderby comes last, so rows that share the earlier keys are placed by it;
    // CostCenterTotalFunction's subtotal rows carry "2".
    orderByField.add("orderby");

    return srcData.orderBy((String[])orderByField.toArray(new String[0]));
  }
}
