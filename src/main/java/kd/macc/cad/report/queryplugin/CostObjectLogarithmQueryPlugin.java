/*
 * Builds the cost-object collection check report. query has init fill the shared logarithmParam
 * field from the filter: organization, business orgs, app number, period and cost centers.
 * queryData then turns that field into a QFilter and asks LogarithmHelper.getCostObjectLogarithm
 * for rows, passing an algorithm key made by getAlgoKey. When the filter has a sourcebill item,
 * query narrows the rows to one source bill type and transaction type.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本对象归集对数
 */
public class CostObjectLogarithmQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(CostObjectLogarithmQueryPlugin.class);

    /**
     * Shared by init and queryData on the same instance; init must fill it before queryData reads
     * it.
     */
    private LogarithmParam logarithmParam = new LogarithmParam();

    /**
     * 获取算法查询标识
     */
    protected String getAlgoKey(String methodName) {
        // Uses the runtime class name, so queryData gets the key
        // "kd.macc.cad.report.queryplugin.CostObjectLogarithmQueryPlugin.queryData".
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * 查询成本对象归集对数
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        logger.info("成本对象归集对数报表查询开始！");

        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 初始化参数
        init(filterInfo);
        // 查询成本对象归集对数
        DataSet dataSet = queryData();

        FilterItemInfo filterItem = filterInfo.getFilterItem("sourcebill");
        // The narrowing applies only when the filter carries a sourcebill item at all.
        if (filterItem != null) {
            String sourcebilltype = filterInfo.getString("sourcebill");
            Long transactiontypeid = filterInfo.getLong("transactiontypeid");

            // With sourcebill "X" and transaction type 7, the condition reads "sourcebilltype =
            // 'X' and transactiontype = 7".
            String sourceBillFilter = "sourcebilltype = '" + sourcebilltype + "'";
            String transactionTypeFilter = "transactiontype = " + transactiontypeid + "";

            // An empty source bill matches rows whose source bill type is null.
            if (CadEmptyUtils.isEmpty(sourcebilltype)) {
                sourceBillFilter = "sourcebilltype = null";
            }
            // An empty transaction type matches rows holding null or 0, for example
            // "sourcebilltype = 'X' and (transactiontype = null or transactiontype = 0)".
            if (CadEmptyUtils.isEmpty(transactiontypeid)) {
                transactionTypeFilter = "(transactiontype = null or transactiontype = 0)";
            }

            // This early return skips the closing log line.
            return dataSet.filter(sourceBillFilter + " and " + transactionTypeFilter);
        }

        logger.info("成本对象归集对数报表查询结束！");

        return dataSet;
    }

    /**
     * 初始化参数
     */
    private void init(FilterInfo info) {
        DynamicObject org = info.getDynamicObject("org");
        // The org is read without a null check, so the filter must supply one.
        logarithmParam.setOrgId(org.getLong("id"));
        DynamicObjectCollection bizorgs = info.getDynamicObjectCollection("mulbizorg");
        List<Long> bizorgIds = logarithmParam.getBizorgIds();

        // Existing ids are cleared so that repeated queries on the same instance do not pile up
        // business orgs.
        if (bizorgIds == null) {
            bizorgIds = new ArrayList<>(10);
        } else if (bizorgIds.size() > 0) {
            bizorgIds.clear();
        }

        for (DynamicObject bizorg : bizorgs) {
            bizorgIds.add(bizorg.getLong("id"));
        }

        // appnum falls back to the empty string when the filter has none.
        String appnum = "";
        if (StringUtils.isNotEmpty(info.getString("appnum"))) {
            appnum = info.getString("appnum");
        }
        logarithmParam.setAppnum(appnum);

        Map<String, Date> dateMap = LogarithmHelper.getQueryTime(info);
        logarithmParam.setStartDate(dateMap.get("startDate"));
        logarithmParam.setEndDate(dateMap.get("endDate"));

        // 根据组织列出组织下成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[]{4L});
        logarithmParam.setCostCenterIds(costCenterIds);

    }

    /**
     * 查询成本对象归集明细数据
     */
    private DataSet queryData() {
        // Only bills with status "C" are included, limited to the chosen business orgs as manuorg.
        // bookdate is half-open: start is included and end is excluded.
        QFilter filter = new QFilter("org", "=", logarithmParam.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
        filter.and(new QFilter("bookdate", ">=", logarithmParam.getStartDate()));
        filter.and(new QFilter("bookdate", "<", logarithmParam.getEndDate()));

        return LogarithmHelper.getCostObjectLogarithm(logarithmParam, filter, getAlgoKey("queryData"));
    }
}
