/*
 * Collapses the rows to one row per combination of the context's shown key columns and sums each
 * quantity, price and amount column for the current, previous, previous-year and whole-year
 * figures. Each group is then passed to DealQtyPriceFunction together with the report parameters.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class HandleFinalRow implements IDataXTransform
{
  private ReportDataCtx ctx;
  private CostComAnalyzeRptParam costComAnalyzeRptParam;
  
  public HandleFinalRow(CostComAnalyzeRptParam costComAnalyzeRptParam, ReportDataCtx ctx)
  {
    this.ctx = ctx;
    this.costComAnalyzeRptParam = costComAnalyzeRptParam;
  }
  
  public DataSetX doTransform(DataSetX srcData)
  {
    // The grouping keys are read from the context at call time, so a key column added to the shown
    // set earlier also splits the groups. Price columns are summed like quantities, so two rows
    // priced 5 and 7 give 12.
    srcData = srcData.groupBy((String[])ctx.getShowKeyCols().toArray(new String[0]))
      .sum("qty")
      .sum("price")
      .sum("stdprice")
      .sum("curqty")
      .sum("cursumqty")
      .sum("curprice")
      .sum("curamt")
      .sum("cursumamt")
      .sum("preqty")
      .sum("presumqty")
      .sum("preprice")
      .sum("preamt")
      .sum("presumamt")
      .sum("preyearqty")
      .sum("preyearsumqty")
      .sum("preyearprice")
      .sum("preyearamt")
      .sum("preyearsumamt")
      .sum("curyearallqty")
      .sum("curyearallsumqty")
      .sum("curyearallprice")
      .sum("curyearallamt")
      .sum("curyearallsumamt")
      .sum("preyearallqty")
      .sum("preyearallsumqty")
      .sum("preyearallprice")
      .sum("preyearallamt")
      .sum("preyearallsumamt");
    
    // The row meta comes from the grouped data set, so the reduce function sees the summed layout.
    srcData = srcData.reduceGroup(new DealQtyPriceFunction(srcData.getRowMeta(), costComAnalyzeRptParam));
    return srcData;
  }
  
}
