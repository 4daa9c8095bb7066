/*
 * Builds the dataset for a report that compares collected resource-use quantities. query first
 * calls init, which fills the shared LogarithmParam from the report filter: org, business orgs,
 * app number, date range, cost centers and the warehouse flag. queryData then reads that state to
 * build the bill filter and passes it to LogarithmHelper. When the filter carries a source-bill
 * item, query narrows the result by source bill type and transaction type. init must run before
 * queryData, because queryData reads every value from logarithmParam.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ResourceUseLogarithmQueryPlugin extends AbstractReportListDataPlugin {


    private static final Log logger = LogFactory.getLog(ResourceUseLogarithmQueryPlugin.class);

    /**
     * Holds the query conditions for this plugin instance; init overwrites them on each query
     * before queryData reads them.
     */
    private LogarithmParam logarithmParam = new LogarithmParam();

    private Boolean isWareHousePoint;

    @Override
    protected String getAlgoKey(String methodName) {
        // Gives each dataset operation a key of class name plus method, for example the class name
        // followed by ".queryData".
        return this.getClass().getName() + "." + methodName;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        logger.info("资源耗用量归集差异表查询开始！");

        FilterInfo filterInfo = reportQueryParam.getFilter();

        this.init(filterInfo);
        //此处是保存的查询的结果数据集
        DataSet dataSet = this.queryData();

        FilterItemInfo sourceBillItem = filterInfo.getFilterItem("sourcebill");
        if (sourceBillItem != null) {
            // An empty bill type matches rows whose type is null, and an empty transaction type
            // matches rows whose type is null or 0. For example, bill type "x" with transaction
            // type 5 gives "sourcebilltype = sourcebilltypevalue and transactiontype = 5".
            String sourcebilltype = filterInfo.getString("sourcebill");
            Long transactiontypeid = filterInfo.getLong("transactiontypeid");
            Map<String, Object> filterParams = new HashMap<>(2);
            filterParams.put("sourcebilltypevalue", sourcebilltype);
            // The bill type is bound through filterParams under the name sourcebilltypevalue,
            // while the transaction type id is joined into the expression text.
            String sourceBillCond = "sourcebilltype = sourcebilltypevalue";
            String transTypeCond = "transactiontype = " + transactiontypeid + "";
            if (CadEmptyUtils.isEmpty(sourcebilltype)) {
                sourceBillCond = "sourcebilltype = null";
            }
            if (CadEmptyUtils.isEmpty(transactiontypeid)) {
                transTypeCond = "(transactiontype = null or transactiontype = 0)";
            }
            return dataSet.filter(sourceBillCond + " and " + transTypeCond, filterParams);
        }
        logger.info("资源耗用量归集差异表查询结束！");
        return dataSet;

    }



    /**
     * 初始化部分字段参数信息
     */
    private void init(FilterInfo info) {
        DynamicObject org = info.getDynamicObject("org");
        logarithmParam.setOrgId(org.getLong("id"));
        DynamicObjectCollection bizorgs = info.getDynamicObjectCollection("mulbizorg");
        // The same list is cleared here so that ids from an earlier query on this instance do not
        // carry over.
        List<Long> bizorgIds = logarithmParam.getBizorgIds();
        if (bizorgIds == null) {
            bizorgIds = new ArrayList<>(10);
        } else if (bizorgIds.size() > 0) {
            bizorgIds.clear();
        }

        for (DynamicObject bizorg : bizorgs) {
            bizorgIds.add(bizorg.getLong("id"));
        }

        // A missing app number becomes an empty string, so the later appnum filters compare
        // against "" rather than null.
        String appnum = "";
        if (StringUtils.isNotEmpty(info.getString("appnum"))) {
            appnum = info.getString("appnum");
        }
        logarithmParam.setAppnum(appnum);
        //查询时间区间的开始时间和结束时间，
        Map<String, Date> dateMap = LogarithmHelper.getQueryTime(info);
        // queryData uses startDate as an inclusive lower bound and endDate as an exclusive upper
        // bound on bookdate.
        logarithmParam.setStartDate(dateMap.get("startDate"));
        logarithmParam.setEndDate(dateMap.get("endDate"));
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(),new Long[]{4L});
        logarithmParam.setCostCenterIds(costCenterIds);
        // Reads the org id and app number, so it must run after both have been set above.
        logarithmParam.setIsWareHousePoint(this.getWareHousePoint());
    }


    /**
     * 当前核算组织和应用下是否存在勾选了仓库维度的系统参数
     */
    private Boolean getWareHousePoint() {
        QFilter acctOrgFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
        QFilter whFilter = new QFilter("warehousepoint", "=", true);
        QFilter appNumFilter = new QFilter("appnum", "=", logarithmParam.getAppnum());
        // Returns true when at least one cad_sysparam record for this accounting org and app
        // number has warehousepoint set.
        if (QueryServiceHelper.exists("cad_sysparam", new QFilter[]{acctOrgFilter, whFilter, appNumFilter})) {
            return true;
        }
        return false;
    }


    /**
     * 查询资源耗用量归集差异表的数据
     */
    private DataSet queryData() {

        // Selects bills of the org with status "C" whose manuorg is one of the chosen business
        // orgs, booked within the date range, for the same app number, and with source OBJECTRULE
        // or CONFIG.
        QFilter filter = new QFilter("org", QCP.equals, logarithmParam.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        filter.and(new QFilter("manuorg", QCP.in, logarithmParam.getBizorgIds()));
        filter.and(new QFilter("bookdate", QCP.large_equals, logarithmParam.getStartDate()));
        filter.and(new QFilter("bookdate", QCP.less_than, logarithmParam.getEndDate()));
        filter.and(new QFilter("appnum", QCP.equals, logarithmParam.getAppnum()));
        filter.and(new QFilter("source", QCP.in, new String[]{"OBJECTRULE", "CONFIG"}));

        //获取配置的外围系统
        Set<String> ranges = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), "sca_resourceuse", logarithmParam.getAppnum());
        return LogarithmHelper
                .getResourceUseLogarithm(logarithmParam, filter,getAlgoKey("queryData"),
                        "sca_resourceuse",ranges);
    }

}
