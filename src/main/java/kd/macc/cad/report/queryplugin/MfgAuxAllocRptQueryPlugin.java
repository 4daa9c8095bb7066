/*
 * Builds the auxiliary production allocation report from allocation bills whose entity name comes
 * from the custom parameter entitytype. query gathers the base conditions from getQueryFilter,
 * then adds a plan-scheme condition and an allocation-status condition. getQueryDataSet chooses
 * one of two entry paths by carry method, queries the bills and splits sub-entry quantities and
 * amounts into in and out columns. The shared queryFilterList is mutable, and getQueryDataSet
 * appends to it before querying. The result then passes through
 * MfgAuxAllocRptAlogxService.auxRptDataDeal, a final projection and an added currency column, and
 * the query is recorded through the log service.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.mfgfee.report.MfgAuxAllocRptAlogxService;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang.StringUtils;

public class MfgAuxAllocRptQueryPlugin extends AbstractReportListDataPlugin {

	private final Log logger = LogFactory.getLog(MfgAuxAllocRptQueryPlugin.class);
	/**
	 * The log service is obtained once per plugin instance and is used only for the closing
	 * operation log entry.
	 */
	private ILogService iLogService = ServiceFactory.getService(ILogService.class);

	protected String getAlgoKey(String methodName) {
		return this.getClass().getName() + "." + methodName;
	}

	@Override
	public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
		/* algox报表处理方式 */
		MfgAuxAllocRptAlogxService service = new MfgAuxAllocRptAlogxService();
		// 根据传给查询插件参数处理数据
		Map<String, Object> param = queryParam.getCustomParam();
		// entitytype must be present in the custom parameters, or toString throws. It names the
		// entity that is queried and also selects the plan-scheme and group-cost rules.
		String entitytype = param.get("entitytype").toString();

		FilterInfo filter = queryParam.getFilter();
		// 状态不等于未分配的分配单
		QFilter statusFilter = new QFilter("allocstatus", "!=", "0");

		// 获取报表查询条件数据
		List<QFilter> queryFilterList = getQueryFilter(filter, entitytype);

		// Only cad_planauxprodalloc is limited to the selected plan scheme, so for that entity the
		// filter must contain planscheme.
		if (entitytype.equals("cad_planauxprodalloc")) {
			// 方案限制在当前方案
			long solutionId = filter.getDynamicObject("planscheme").getLong("id");
			queryFilterList.add(new QFilter("planscheme", "=", solutionId));
		}

		queryFilterList.add(statusFilter);

		// 结转方式
		String carrymtd = (String) CalcRptHelper.getFilterItemValue(filter, "carrymtd");

		// 区间合并
		Boolean periodmerge = (Boolean) CalcRptHelper.getFilterItemValue(filter, "periodmerge");

		// 币别
		Long currency = (Long) CalcRptHelper.getFilterItemValue(filter, "currency");
		// 受益职责
		List<Long> benefcsdutys = (List<Long>) CalcRptHelper.getFilterItemValue(filter, "benefcsorgduty");

		// 获取辅助生产成本中心
		List<Long> subCostcenterId = getMoreSelectValue(filter, "subcostcenterf");

		long start = System.currentTimeMillis();
		DataSet resultDs = getQueryDataSet(queryFilterList, carrymtd, benefcsdutys, subCostcenterId, entitytype);

		logger.info("辅助生产分配报表获取结果集耗时：{}ms", (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		// The third argument is true only when carrymtd is exactly "A"; StringUtils.equals returns
		// false for null rather than throwing.
		resultDs = service.auxRptDataDeal(resultDs, periodmerge, StringUtils.equals(carrymtd, "A"));
		String total = ResManager.loadKDString("合计", "MfgAuxAllocRptQueryPlugin_5", "macc-cad-report", //合计
				new Object[0]);

		// expenseitemnumber is blanked when the expense item contains the localized total label or
		// is blank or null, so such rows show no number. subcostcenternumber is filled only when
		// subcostcenter is greater than 0.
		resultDs = resultDs.select("period,manuorg,allocmethod,costcenter,"
				+ "publicaux,expenseitem,costdriver,allocamount,baseunit,costdriverqty,"
				+ "actualrate,allocsum,subcostcenter,subexpenseitem,subcostdriver,"
				+ "subbaseunit,subinqty,subinamt,suboutqty,suboutamt,costcenternumber,"
				+ "case when expenseitem like('%" + total
				+ "%')  or expenseitem=' ' or expenseitem='' or expenseitem is null then ' ' else expenseitemnumber end expenseitemnumber,"
				+ "case when subcostcenter>0 then subcostcenternumber else '' end subcostcenternumber,periodorder,seq,manuorgnumber");

		// 币别补一个空格后返回
		resultDs = resultDs.addField(currency + " ", "hcurrency");
		logger.info("辅助生产分配报表algox处理结果集耗时：{}ms", (System.currentTimeMillis() - start));
		// The operation name and description are localized strings, written below under
		// cad_mfgauxallocrpt with the filter's appnum.
		String operate = ResManager.loadResFormat(
				ResManager.loadKDString("查询", "MfgAuxAllocRptQueryPlugin_8", "macc-cad-report", new Object[0]),
				"MfgAuxAllocRptQueryPlugin_0", "macc-cad-report", new Object[0]);
		String description = ResManager.loadResFormat(
				ResManager.loadKDString("查询成功", "MfgAuxAllocRptQueryPlugin_9", "macc-cad-report", new Object[0]),
				"MfgAuxAllocRptQueryPlugin_1", "macc-cad-report", new Object[0]);
		WriteLogUtils.writeLog(iLogService, RequestContext.get(), operate, description, "cad_mfgauxallocrpt",
				filter.getString("appnum"));
		return resultDs;
	}

	/**
	 * 按结转方式查询分配单数据并拆分转入、转出数量金额
	 * 
	 * @return DataSet
	 */
	private DataSet getQueryDataSet(List<QFilter> queryFilterList, String carrymtd, List<Long> benefcsdutys,
			List<Long> subCostcenterId, String entitytype) {
		// 查询字段
		String select = null;
		// 排序字段
		String order = null;
		// Both paths return the same aliases, such as sid, eid, subcostcenter and suboutamt, so
		// all steps after the query are shared.
		if ("A".equals(carrymtd)) {
			// 按受益职责
			if (benefcsdutys != null && benefcsdutys.size() > 0) {
				// On the comentity path, beneficiary duties also limit the database query by the
				// sub cost centre's orgduty.
				queryFilterList.add(new QFilter("comentity.comsubentity.subcostcenter.orgduty", "in", benefcsdutys));
			}

			if (subCostcenterId != null && subCostcenterId.size() > 0) {
				queryFilterList.add(new QFilter("comentity.comsubentity.subcostcenter", "in", subCostcenterId));
			}

			// For mutual allocation with publicaux '0', actualrate is read from actualoutrate
			// instead of actualrate.
			select = "id,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocmethod,"
					+ "costcenter,costcenter.number costcenternumber,publicaux,comentity.id as sid,comentity.expenseitem.number as expenseitemnumber,"
					+ "comentity.expenseitem.name as expenseitem,comentity.costdriver as costdriver,comentity.allocamount as allocamount,"
					+ "comentity.baseunit as baseunit,comentity.costdriverqty as costdriverqty,"
					+ "case when allocmethod ='mutual' and publicaux='0' then comentity.actualoutrate else comentity.actualrate end actualrate,comentity.allocsum as allocsum,"
					+ "comentity.comsubentity.id as eid,comentity.comsubentity.subcostcenter as subcostcenter,"
					+ "comentity.comsubentity.subcostcenter.number as subcostcenternumber,"
					+ "comentity.comsubentity.subcostcenter.orgduty as orgduty,comentity.comsubentity.subexpenseitem as subexpenseitem,"
					+ "comentity.comsubentity.subcostdriver as subcostdriver,comentity.comsubentity.subbaseunit as subbaseunit,"
					+ "comentity.comsubentity.subqty as subqty,comentity.comsubentity.subamt as subamt,"
					+ "comentity.comsubentity.subinqty as subinqty,comentity.comsubentity.subinamt as subinamt,"
					+ "comentity.comsubentity.suboutqty as suboutqty,comentity.comsubentity.suboutamt as suboutamt";

		} else {
			if (subCostcenterId != null && subCostcenterId.size() > 0) {
				// On the parallel path, rows whose sub cost centre is null are kept alongside the
				// selected centres.
				queryFilterList
						.add(new QFilter("parallelentity.parallelsubentity.parsubcostcenter", "in", subCostcenterId)
								.or(new QFilter("parallelentity.parallelsubentity.parsubcostcenter", "is null", "")));
			}

			select = "id,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocmethod,"
					+ "costcenter,costcenter.number costcenternumber,publicaux,parallelentity.id as sid,parallelentity.parexpenseitem.number as expenseitemnumber,"
					+ "parallelentity.parexpenseitem.name as expenseitem,parallelentity.parcostdriver as costdriver,parallelentity.parallocamount as allocamount,"
					+ "parallelentity.parbaseunit as baseunit,parallelentity.parcostdriverqty as costdriverqty,"
					+ "case when allocmethod ='mutual' and publicaux='0' then parallelentity.paractualoutrate else parallelentity.paractualrate end actualrate,parallelentity.parallocsum as allocsum,"
					+ "parallelentity.parallelsubentity.id as eid,parallelentity.parallelsubentity.parsubcostcenter as subcostcenter,"
					+ "parallelentity.parallelsubentity.parsubcostcenter.number as subcostcenternumber,"
					+ "parallelentity.parallelsubentity.parsubcostcenter.orgduty as orgduty,parallelentity.parallelsubentity.parsubexpenseitem as subexpenseitem,"
					+ "parallelentity.parallelsubentity.parsubcostdriver as subcostdriver,parallelentity.parallelsubentity.parsubbaseunit as subbaseunit,"
					+ "parallelentity.parallelsubentity.parsubqty as subqty,parallelentity.parallelsubentity.parsubamt as subamt,"
					+ "parallelentity.parallelsubentity.parsubinqty as subinqty,parallelentity.parallelsubentity.parsubinamt as subinamt,"
					+ "parallelentity.parallelsubentity.parsuboutqty as suboutqty,parallelentity.parallelsubentity.parsuboutamt as suboutamt";
		}
		// 构造元数据实体数据集
		DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("query"), entitytype, select,
				queryFilterList.toArray(new QFilter[0]), order);

		// On both paths, rows with no duty (null or 0) are kept along with the listed ones: duties
		// [3, 5] give "orgduty is null or orgduty = 0L or orgduty in (3,5)". This filter must run
		// before the select below, which renames orgduty.
		if (benefcsdutys != null && benefcsdutys.size() > 0) {
			ds = ds.filter("orgduty is null or orgduty = 0L or orgduty in ("
					+ StringUtils.join(benefcsdutys, ",") + ")");
		}
		// Mutual or algebra rows with publicaux false keep their stored in and out values.
		// Otherwise a row with orgduty 5 counts subqty and subamt as inflow, and any other row
		// counts them as outflow. For example, an orgduty 5 row with subqty 10 gives subinqty 10
		// and suboutqty 0.
		DataSet resultDs = ds.select("id,period,periodorder,manuorg,manuorgnumber,allocmethod,costcenter,"
				+ "costcenternumber,publicaux,sid,expenseitem,expenseitemnumber,"
				+ "costdriver,allocamount,baseunit,costdriverqty,"
				+ "actualrate,allocsum,eid,subcostcenter,"
				+ "subcostcenternumber,orgduty subcostcenterorgduty,subexpenseitem,subcostdriver,subbaseunit,"
				+ "case when allocmethod ='mutual' and publicaux=false then subinqty when allocmethod ='algebra' and publicaux=false then subinqty when orgduty=5 then subqty else 0 end subinqty,"
				+ "case when allocmethod ='mutual' and publicaux=false then suboutqty when allocmethod ='algebra' and publicaux=false then suboutqty when orgduty=5 then 0 else subqty end suboutqty,"
				+ "case when allocmethod ='mutual' and publicaux=false then subinamt when allocmethod ='algebra' and publicaux=false then subinamt when orgduty=5 then subamt else 0 end subinamt,"
				+ "case when allocmethod ='mutual' and publicaux=false then suboutamt when allocmethod ='algebra' and publicaux=false then suboutamt when orgduty=5 then 0 else subamt end suboutamt");
		return resultDs;
	}

	/**
	 * 根据条件过滤数据
	 */
	private List<QFilter> getQueryFilter(FilterInfo filter, String entitytype) {
		// The app number is used both for the production-org permission lookup and for the final
		// appnum condition.
		String appId = filter.getString("appnum");
		ArrayList<QFilter> qFilters = new ArrayList<>();

		// 核算组织
		DynamicObject accountorg = filter.getDynamicObject("accountorg");

		DynamicObject costaccount = filter.getDynamicObject("costaccount");
		// 成本核算类型是否参与集团推价、消除
		boolean isEliminPrice = GroupCostHelper.isEliminPrice(costaccount.getLong("id"));
		if (isEliminPrice && !entitytype.contains("plan")) {
			QFilter groupCostFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(accountorg.getLong("id"),
					costaccount.getLong("id"), "");
			qFilters.add(groupCostFilter);
		} else {
			qFilters.add(new QFilter("org", "=", accountorg.getPkValue()));
			qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
		}
		// 增加币别过滤
		DynamicObject currency = filter.getDynamicObject("currency");
		// currency is required; if it is null, getPkValue throws.
		qFilters.add(new QFilter("currency", "=", currency.getPkValue()));

		// 开始会计期间
		DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
		// 结束会计期间
		DynamicObject endperiod = filter.getDynamicObject("endperiod");

		// 获取查询区间内所有的期间id
		List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginperiod, endperiod);
		qFilters.add(new QFilter("period", "in", start2EndAllPeriodIds));

		// 生产组织
		DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("manuorgf");
		// An explicit production org selection takes priority. Without one, a multi-factory
		// accounting org is limited to the production orgs the helper returns for this org, entity
		// and app. Otherwise no production org condition is added.
		if (manuorg != null) {
			List<Object> collect = manuorg.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			qFilters.add(new QFilter("manuorg", "in", collect));
		} else if (accountorg != null && OrgHelper.isOrgEnableMultiFactory(accountorg.getLong("id"))) {
			String entityId = filter.getString("entityId");
			long orgId = accountorg.getLong("id");
			qFilters.add(new QFilter("manuorg", "in",
					ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId)));
		}

		// 成本中心
		List<Long> costcenterId = getMoreSelectValue(filter, "costcenterf");
		// The cost centre condition is added only when at least one cost centre is selected.
		if (!CollectionUtils.isEmpty(costcenterId)) {
			qFilters.add(new QFilter("costcenter", "in", costcenterId));
		}

		qFilters.add(new QFilter("appnum", "=", appId));

		return qFilters;
	}

	/**
	 * 获取多选基础资料id集合
	 */
	private List<Long> getMoreSelectValue(FilterInfo filter, String fileName) {
		// Returns null, not an empty list, when the field is missing; otherwise it returns the id
		// of each selected row in order.
		DynamicObjectCollection dyns = filter.getDynamicObjectCollection(fileName);
		if (dyns == null) {
			return null;
		}
		return dyns.stream().map(o -> (o.getLong("id"))).collect(Collectors.toList());
	}

}
