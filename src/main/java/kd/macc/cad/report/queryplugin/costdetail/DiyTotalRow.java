/*
 * Adds subtotal and total rows to the cost detail report data. It first forces the pending
 * pipeline to run by committing the job and reading its output back. It then groups those rows by
 * period and, depending on which key columns the report shows, by profit center, cost center and
 * cost object, reducing each group to one summary row. The summary rows are unioned onto the
 * detail rows, so the caller receives detail and totals in one data set.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 自定义合计行
 * 含一级小计
 * 含二级小计
 * 含期间合计
 */
public class DiyTotalRow implements IDataXTransform{

    private CostDetailRptParam costDetailRptParam;

    private ReportDataCtx ctx;

    /**
     * Cost center grouping key used when neither cost object nor profit center columns are shown.
     */
    private static final String [] costCenterFields = {"period","costcenter"};

    /**
     * Cost center grouping key used when cost object is shown but profit center is not.
     */
    private static final String [] costCenterAndObjectFields = {"period","costobject","costcenter"};

    /**
     * 构造方法
     *
     * @param costDetailRptParam
     */
    public DiyTotalRow(CostDetailRptParam costDetailRptParam,ReportDataCtx ctx) {
        this.costDetailRptParam = costDetailRptParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        JobSession currentJob = ctx.getCurrentJob();

        // 为了计算合计值|小计值, 这里需要强制产生一个 data commit,迫使逻辑模型立即生效,以便下面继
        // srcData 的数据
        DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
        // The output id is captured before the commit so the materialized result can be read back
        // from the job afterwards.
        String resultId = dataSetOutput.getId();
        srcData.output(dataSetOutput);

        try {
            // Blocks for up to 60 minutes; either timeout exception is rethrown unchanged, which
            // aborts the transform.
            currentJob.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        DataSet resultDs = currentJob.readDataSet(resultId); // 获取运行时间结果数据
        Input resultDsInput = new DataSetInput(resultDs);
        // From here on srcData is a new source over the committed rows, and every groupBy below
        // reads from it.
        srcData = currentJob.fromInput(resultDsInput);

        Set<String> showKeyCols = ctx.getShowKeyCols();

        DataSetX profitCenterTotalDataSetX = null;
        DataSetX costCenterTotalDataSetX = null;
        DataSetX costObjectTotalDataSetX = null;

        //处理利润中心汇总
        if (showKeyCols.contains("profitcentername")) {
            if (showKeyCols.contains("costobjectname")) {
                // With cost object shown, profit center subtotals are split per cost object, so
                // one subtotal never spans two cost objects.
                profitCenterTotalDataSetX = srcData.groupBy(new String[]{"period","costobject","profitcenter"}).reduceGroup(new ProfitCenterTotalFunction(costDetailRptParam,ctx));
            }else{
                profitCenterTotalDataSetX = srcData.groupBy(new String[]{"period","profitcenter"}).reduceGroup(new ProfitCenterTotalFunction(costDetailRptParam,ctx));
            }
        }
        //处理成本中心汇总
        if (showKeyCols.contains("costcentername")) {
            // Cost center groups nest inside profit center and cost object when those are shown.
            // For example, with both shown the key is period, costobject, profitcenter,
            // costcenter, giving one subtotal per such combination.
            if (showKeyCols.contains("costobjectname") && showKeyCols.contains("profitcentername")) {
                costCenterTotalDataSetX = srcData.groupBy(new String[]{"period","costobject","profitcenter","costcenter"}).reduceGroup(new CostCenterTotalFunction(costDetailRptParam,ctx));
            } else if (showKeyCols.contains("costobjectname")) {
                costCenterTotalDataSetX = srcData.groupBy(costCenterAndObjectFields).reduceGroup(new CostCenterTotalFunction(costDetailRptParam,ctx));
            } else if (showKeyCols.contains("profitcentername")){
                costCenterTotalDataSetX = srcData.groupBy(new String[]{"period","profitcenter","costcenter"}).reduceGroup(new CostCenterTotalFunction(costDetailRptParam, ctx));
            } else {
                costCenterTotalDataSetX = srcData.groupBy(costCenterFields).reduceGroup(new CostCenterTotalFunction(costDetailRptParam,ctx));
            }
        }
        //处理成本对象汇总
        if (showKeyCols.contains("costobjectname")) {
            costObjectTotalDataSetX = srcData.groupBy(new String[]{"period","costobject"}).reduceGroup(new CostObjectTotalFunction(costDetailRptParam));
        }
        //处理期间汇总
        DataSetX periodTotalDataSetX = srcData.groupBy(new String[]{"period"}).reduceGroup(new PeriodTotalFunction(costDetailRptParam));
        srcData = srcData.union(periodTotalDataSetX);
        if (showKeyCols.contains("costcentername")) {
            // costCenterTotalDataSetX is non-null here because the same condition created it
            // above.
            srcData = srcData.union(costCenterTotalDataSetX);
        }
        if(profitCenterTotalDataSetX !=null){
            srcData = srcData.union(profitCenterTotalDataSetX);
        }
        if (showKeyCols.contains("costobjectname")) {
            // Non-null for the same reason: it was built under this identical condition.
            srcData = srcData.union(costObjectTotalDataSetX);
        }
        return srcData;
    }
}
