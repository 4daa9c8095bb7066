/*
 * Builds the planned-output collection reconciliation report. query calls init, which loads the
 * org, production orgs, app number, date range and cost centres into the shared logarithmParam.
 * queryData then turns those values into a QFilter over planned output bills and passes it to
 * LogarithmHelper.getPlannedOutputLogarithm. When a sourcebill filter item exists, the result is
 * narrowed in memory by source bill type and transaction type. init must run before queryData.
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
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量归集
 *
 */
public class PlannedOutputLogarithmQueryPlugin extends AbstractReportListDataPlugin
{
	private static final Log logger = LogFactory.getLog(PlannedOutputLogarithmQueryPlugin.class);
	/**
	 * This field is reused across calls, and init overwrites its values before each queryData.
	 */
	private LogarithmParam logarithmParam = new LogarithmParam();
    /**
     * Returns the class name plus "." plus the method name, for example
     * "...PlannedOutputLogarithmQueryPlugin.queryData", which the helper receives as its algo key.
     */
    protected String getAlgoKey(String methodName)
    {
        return this.getClass().getName() + "." + methodName;
    }
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable{
    	logger.info("计划产量归集对数报表查询开始！");
        FilterInfo filter = reportQueryParam.getFilter();
        this.init(filter);
        DataSet dsRet = this.queryData();

        //是否有源单类型
		FilterItemInfo filterItem = filter.getFilterItem("sourcebill");
		// Narrowing happens only when the filter defines a sourcebill item; otherwise the helper's
		// data set is returned as is.
		if(filterItem != null)
		{
			String sourcebill = filter.getString("sourcebill");
			Long transactiontypeid = filter.getLong("transactiontypeid");

			Map<String, Object> filterParams = new HashMap<>(1);
			filterParams.put("sourcebillValue", sourcebill);
			// The bill type is bound through the parameter name sourcebillValue, while the
			// transaction type id is written into the expression text, so id 7 gives
			// "transactiontype = 7".
			String sourcebillSql = "sourcebilltype = sourcebillValue";
			String transactiontypeSql = "transactiontype = "+ transactiontypeid +"";

			if (CadEmptyUtils.isEmpty(sourcebill)) {
				sourcebillSql = "sourcebilltype = null";
			}
			// With no transaction type, rows whose value is null or 0 both match.
			if (CadEmptyUtils.isEmpty(transactiontypeid)) {
				transactiontypeSql = "(transactiontype = null or transactiontype = 0)";
			}
			return dsRet.filter(sourcebillSql + " and " + transactiontypeSql, filterParams);
		}

        logger.info("计划产量归集对数报表查询结束！");
        return dsRet;
    }
    private void init(FilterInfo filter){
        //核算组织
    	DynamicObject org = filter.getDynamicObject("org");
    	// The org filter item must be present, or getLong throws before any query runs.
    	logarithmParam.setOrgId(org.getLong("id"));
        //生产组织
    	DynamicObjectCollection bizorgs = filter.getDynamicObjectCollection("mulbizorg");
    	List<Long> bizorgIds = logarithmParam.getBizorgIds();
        // A list already held by the param is cleared before new ids are added, so ids from an
        // earlier call do not remain.
        if (bizorgIds == null) {
        	bizorgIds = new ArrayList<Long>(10);
		} else if (bizorgIds.size() > 0) {
			bizorgIds.clear();
		}
        for(DynamicObject o: bizorgs){
        	bizorgIds.add(o.getLong("id"));
        }
        // The app number defaults to an empty string, so the appnum condition always compares
        // against a string.
        String appnum = "";
        if (StringUtils.isNotEmpty(filter.getString("appnum"))) {
        	appnum = filter.getString("appnum");
		}
        logarithmParam.setAppnum(appnum);
        //设置日期范围
        Map<String, Date> dateMap = LogarithmHelper.getQueryTime(filter);
        logarithmParam.setStartDate(dateMap.get("startDate"));
        logarithmParam.setEndDate(dateMap.get("endDate"));
        // The cost centres for this org with type argument 4L reach the helper only through
        // logarithmParam.
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] {4L});
        logarithmParam.setCostCenterIds(costCenterIds);
    }
    private DataSet queryData(){
    	//构建缓存表查询过滤条件
    	QFilter filter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
    	// bizdate runs from startDate inclusive to endDate exclusive.
    	filter.and(new QFilter("bizdate", ">=", logarithmParam.getStartDate()));
		filter.and(new QFilter("bizdate", "<", logarithmParam.getEndDate()));
		filter.and(new QFilter("appnum", "=", logarithmParam.getAppnum()));
		filter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
		filter.and(new QFilter("billstatus", "=", "C"));
		// The inner systems are looked up for the fixed entity cad_plannedoutputbill under this
		// org and app number, then passed to the helper with the filter.
		Set<String> innerSystems = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), "cad_plannedoutputbill", logarithmParam.getAppnum());
    	DataSet dsRet = LogarithmHelper.getPlannedOutputLogarithm(logarithmParam, filter, getAlgoKey("queryData"), innerSystems);
    	return dsRet;
    }
}
