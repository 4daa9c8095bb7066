/*
 * Builds the material-consumption collection reconciliation report. query first calls init, which
 * copies the filter's org, production orgs, app number, date range and cost centres into the
 * shared logarithmParam. It then calls queryData, which reads those fields back to build a QFilter
 * and passes it to LogarithmHelper. When the filter defines a sourcebill item, the helper's
 * DataSet is narrowed in memory by source bill type and transaction type. init must run before
 * queryData, because queryData reads only what init stored.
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
 * 材料耗用归集对数表
 *
 */
public class MatUseCollectLogarithmQueryPlugin extends AbstractReportListDataPlugin
{
	private static final Log logger = LogFactory.getLog(MatUseCollectLogarithmQueryPlugin.class);
	/**
	 * This one instance field carries state between init and queryData; each init call overwrites
	 * its values.
	 */
	private LogarithmParam logarithmParam = new LogarithmParam();
    /**
     * Joins the fully qualified class name and the method name with a dot, for example
     * "...MatUseCollectLogarithmQueryPlugin.queryData", and passes the result to the helper as its
     * algo key.
     */
    protected String getAlgoKey(String methodName)
    {
        return this.getClass().getName() + "." + methodName;
    }
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable{
    	logger.info("材料耗用归集归集差异表查询开始！");
        FilterInfo filter = reportQueryParam.getFilter();
        this.init(filter);
        DataSet dsRet = this.queryData();

        //是否有源单类型
		FilterItemInfo filterItem = filter.getFilterItem("sourcebill");
		// The extra narrowing runs only when the filter defines a sourcebill item; otherwise the
		// helper's data set is returned unchanged.
		if(filterItem != null)
		{
			String sourcebill = filter.getString("sourcebill");
			Long transactiontypeid = filter.getLong("transactiontypeid");

			Map<String, Object> filterParams = new HashMap<>(1);
			filterParams.put("sourcebillValue", sourcebill);
			// The source bill value is bound by the parameter name sourcebillValue through
			// filterParams, while the transaction type id is written straight into the text: id
			// 123 gives "transactiontype = 123".
			String sourcebillSql = "sourcebilltype = sourcebillValue";
			String transactiontypeSql = "transactiontype = "+ transactiontypeid +"";

			if (CadEmptyUtils.isEmpty(sourcebill)) {
				sourcebillSql = "sourcebilltype = null";
			}
			// An empty transaction type matches rows whose value is null or 0, so both spellings
			// of "unset" pass.
			if (CadEmptyUtils.isEmpty(transactiontypeid)) {
				transactiontypeSql = "(transactiontype = null or transactiontype = 0)";
			}
			// With a bill chosen but no transaction type, the expression reads "sourcebilltype =
			// sourcebillValue and (transactiontype = null or transactiontype = 0)".
			return dsRet.filter(sourcebillSql + " and " + transactiontypeSql, filterParams);
		}

        logger.info("材料耗用归集归集差异表查询结束！");
        return dsRet;
    }
    private void init(FilterInfo filter){
        //核算组织
    	DynamicObject org = filter.getDynamicObject("org");
    	// The org filter item must be set; if it is null, getLong throws before any query runs.
    	logarithmParam.setOrgId(org.getLong("id"));
        //生产组织
    	DynamicObjectCollection bizorgs = filter.getDynamicObjectCollection("mulbizorg");
    	List<Long> bizorgIds = logarithmParam.getBizorgIds();
        // A list already held by the param is cleared first, so production org ids from an earlier
        // call do not mix with the new ones.
        if (bizorgIds == null) {
        	bizorgIds = new ArrayList<Long>(10);
		} else if (bizorgIds.size() > 0) {
			bizorgIds.clear();
		}
        for(DynamicObject o: bizorgs){
        	bizorgIds.add(o.getLong("id"));
        }
        // The app number defaults to an empty string, never null, so the later equality filter and
        // equalsIgnoreCase always receive a string.
        String appnum = "";
        if (StringUtils.isNotEmpty(filter.getString("appnum"))) {
        	appnum = filter.getString("appnum");
		}
        logarithmParam.setAppnum(appnum);
        //设置日期范围
        Map<String, Date> dateMap = LogarithmHelper.getQueryTime(filter);
        logarithmParam.setStartDate(dateMap.get("startDate"));
        logarithmParam.setEndDate(dateMap.get("endDate"));
        // The cost centres the helper returns for this org with the single type argument 4L are
        // stored on the param. queryData never reads them directly; they reach the helper inside
        // logarithmParam.
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] {4L});
        logarithmParam.setCostCenterIds(costCenterIds);
    }
    private DataSet queryData(){
    	//构建缓存表查询过滤条件
    	QFilter filter = new QFilter("org", "=", logarithmParam.getOrgId());
    	// Only bills whose billstatus is C, and only bills from the listed production orgs, are
    	// read.
    	filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
		filter.and(new QFilter("bookdate", ">=", logarithmParam.getStartDate()));
		// The date range is half-open: startDate is inclusive and endDate is exclusive.
		filter.and(new QFilter("bookdate", "<", logarithmParam.getEndDate()));
		filter.and(new QFilter("srcbilltype", "in", new String[] {"im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill"}));
		filter.and(new QFilter("appnum", "=", logarithmParam.getAppnum()));
		// The entity defaults to sca_matusecollect and switches to aca_matusecollect when the app
		// number equals ACA, ignoring case. The same name is passed to getInnerSys and to the
		// helper, so both look at one entity.
		String entityNumber = "sca_matusecollect";
		if ("ACA".equalsIgnoreCase(logarithmParam.getAppnum())) {
			entityNumber = "aca_matusecollect";
		}
		Set<String> innerSystems = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), entityNumber, logarithmParam.getAppnum());
    	DataSet dsRet = LogarithmHelper.getMatUseCollectLogarithm(logarithmParam, filter, getAlgoKey("queryData"),entityNumber, innerSystems);
    	return dsRet;
    }
}
