/*
 * Drives the query panel of a cost-center allocation report: it narrows each lookup (F7) field by
 * the fields chosen before it, fills dependent defaults when a field changes, validates the panel
 * before a query, and hides result columns that the chosen options make irrelevant. Selections
 * flow in a chain: the account org picks a cost account, and changeCostaccout then sets plan
 * scheme, currency and periods from it. The custom parameter isplandata switches plan mode
 * throughout, making the plan scheme visible and required and drawing periods from it. When
 * mergesame is checked, processRowData passes each row batch to a shared clearing utility.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 成本中心分配表
 */
public class MfgCostcenterAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Row fields handed to ReportUtils.clearFileNameValue in processRowData whenever the mergesame
	 * option is checked; a column key must be listed here to be included.
	 */
	private static final String[] clearFileName = new String[] {"org", "account", "costdriver", "period", "manuorg", "costcenter", "costcentername", "expenseitem", "expenseitemnumber"};

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// The app id of the opening form goes to the query as an appnum filter item, so results
		// follow whichever app (such as eca, sca or aca, checked elsewhere here) launched the
		// report.
		FilterInfo filterInfo = queryParam.getFilter();
		String appId = this.getView().getFormShowParameter().getAppId();
		// 增加过滤条件 appnum=appid
		filterInfo.addFilterItem("appnum", appId, "=");
		queryParam.setFilter(filterInfo);

		// isplandata is normalized to the string "true" or "false" in the query's custom params. A
		// missing map, a missing key or any value whose text is not exactly "true" all become
		// "false", so the query side always finds one of the two values.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Map<String, Object> customParamMap = queryParam.getCustomParam();
		if (customParams != null && customParams.get("isplandata") != null) {
			Object isphysical = customParams.get("isplandata");
			if ("true".equals(isphysical.toString())) {
				customParamMap.put("isplandata", "true");
			} else {
				customParamMap.put("isplandata", "false");
			}
		} else {
			customParamMap.put("isplandata", "false");
		}
	}

	@Override
	public void setExcelName(List<String> list) {
		super.setExcelName(list);
		// The plan-titled export name is appended after whatever super adds, whether or not the
		// report was opened in plan mode.
		String newName = ResManager.loadKDString("成本中心分配表（计划）", "MfgCostcenterAllocRptPlugin_15", "macc-cad-report", new Object[0]);
		list.add(newName);
	}

	/**
	 * Uses the model's entity type name; the permission lookups and the entityId filter item in
	 * verifyQuery rely on this value.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Each lookup field routed to beforeF7Select must be registered here; a field not listed
		// gets no extra filtering even if beforeF7Select has a case for it.
		BasedataEdit accountOrgBase = this.getControl("accountorg");
		accountOrgBase.addBeforeF7SelectListener(this);
		BasedataEdit costaccount = this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);

		// 生产组织
		BasedataEdit manuorg = this.getControl("pmanuorg");
		manuorg.addBeforeF7SelectListener(this);
		// 开始/结束期间
		BasedataEdit beginperiod = this.getControl("beginperiod");
		beginperiod.addBeforeF7SelectListener(this);
		BasedataEdit endperiod = this.getControl("endperiod");
		endperiod.addBeforeF7SelectListener(this);
		// 成本中心
		BasedataEdit costCenter = this.getControl("pcostcenter");
		costCenter.addBeforeF7SelectListener(this);
		// 受益成本中心
		BasedataEdit syCostCenter = this.getControl("sycostcenter");
		syCostCenter.addBeforeF7SelectListener(this);

		// 计划方案
		BasedataEdit planscheme = this.getControl("planscheme");
		planscheme.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Dispatches on the field key to a helper that appends QFilters to the lookup's own filter
		// list. When a required upstream field is empty, the helper shows a tip and cancels the
		// event, so the lookup does not open.
		String name = evt.getProperty().getName();
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		switch (name) {
			case "accountorg":
				// 过滤用户核算组织
				beforeF7SelectAccountOrg(qFilters);
				break;
			case "costaccount":
				beforeF7SelectCostAccount(evt, qFilters);
				break;
			case "pmanuorg":
				// 过滤生产组织
				beforeF7SelectManuOrg(evt, qFilters);
				break;
			case "beginperiod":
			case "endperiod":
				// 过滤会计期间
				beforeF7SelectPeriod(evt, qFilters);
				break;
			case "pcostcenter":
				// 过滤成本中心
				beforeF7SelectCostCenter(evt, qFilters);
				break;
			case "sycostcenter":
				// 过滤受益成本中心
				beforeF7SelectSyCostCenter(evt, qFilters);
				break;
			case "planscheme":
				beforeF7SelectPlanScheme(evt, qFilters);
				break;
		}
	}

	/**
	 * 过滤用户核算组织
	 */
	private void beforeF7SelectAccountOrg(List<QFilter> qFilters) {
		// 调公共服务检查当前用户的核算组织
		List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		// The lookup offers only the account orgs that OrgHelper returns for this report entity
		// and app.
		QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
		qFilters.add(orgIdsFilter);
	}

	/**
	 * 过滤成本账簿
	 */
	private void beforeF7SelectCostAccount(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		// Without an account org the lookup is cancelled with a tip, because the enabled-account
		// filter below is keyed on that org.
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
		if (accountorg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// Only cost accounts that StartCostHelper reports as enabled for the chosen account org in
		// this app are offered.
		QFilter filter = StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null, this.getView().getFormShowParameter().getAppId());
		qFilters.add(filter);
	}

	/**
	 * 过滤生产组织
	 */
	private void beforeF7SelectManuOrg(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
		if (accountorg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// Candidate production orgs are gathered from two OrgUnitServiceHelper calls keyed on the
		// account org: filterOrgDuty on the org itself and getAllToOrg for orgs reached from it.
		// An empty result from either call is simply skipped.
		ArrayList<Long> orgIdList = new ArrayList<>();
		// 获取核算组织下生产组织
		List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) accountorg.getPkValue()),
				"04");
		if (!CollectionUtils.isEmpty(useProOrg)) {
			orgIdList.addAll(useProOrg);
		}
		// 获取生产组织范围内所有下级组织
		List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long) accountorg.getPkValue(), false);
		if (!CollectionUtils.isEmpty(productOrgs)) {
			orgIdList.addAll(productOrgs);
		}
		qFilters.add(new QFilter("id", "in", orgIdList));

		// A second in-filter adds the production orgs that ImportServiceHelper returns as
		// permitted for the user under this account org, on top of the candidate list above.
		qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
	}

	/**
	 * 过滤会计期间
	 */
	private void beforeF7SelectPeriod(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		// Both account org and cost account are required before a period can be picked. The checks
		// run in that order, so only the first missing field is reported.
		DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
		if (CadEmptyUtils.isEmpty(accountOrg)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (CadEmptyUtils.isEmpty(costAccount)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		QFilter usePeriodFilter;
		// In plan mode a plan scheme is also required, and the period list comes from that
		// scheme's start periods. Otherwise, including when isplandata is absent or not "true",
		// StartCostHelper builds the filter from the org and the cost account.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null && customParams.get("isplandata") != null) {
			Object isphysical = customParams.get("isplandata");
			if ("true".equals(isphysical.toString())) {
				DynamicObject planScheme = this.getModel().getDataEntity().getDynamicObject("planscheme");
				if (planScheme == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择计划方案。", "MfgCostcenterAllocRptPlugin_14", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				List<Long> ids = PlanFeeAllocHelper.getPlanStartAllPeriods(planScheme.getLong("id"));
				usePeriodFilter = new QFilter("id", "in", ids);
			} else {
				usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
			}
		} else {
			usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
		}
		qFilters.add(usePeriodFilter);
	}

	/**
	 * 过滤成本中心
	 */
	private void beforeF7SelectCostCenter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		// Requires, in order, account org, cost account and allocation type. allocmold is checked
		// for emptiness because getCostCenterFilter below strips its first and last characters,
		// which needs at least two characters.
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (accountorg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		if (costAccount == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		String allocMold = this.getModel().getDataEntity().getString("allocmold");
		if (CadEmptyUtils.isEmpty(allocMold)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择分配类型。", "MfgCostcenterAllocRptPlugin_10", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// Selected production orgs, read from the multi-select's fbasedataid entries, are passed
		// to CostCenterHelper; an empty selection passes an empty list.
		DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("pmanuorg");
		List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id"))
				.collect(Collectors.toList());
		Long orgId = accountorg.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		// 成本中心
		QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(orgId, manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
		// 集团成本账簿且消除价差时，追加集团下各组织的成本中心
		if (GroupCostHelper.isGroupCostAccount(costAccountId) && GroupCostHelper.isEliminPrice(costAccountId)) {
			List<Long> orgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
			// For each group org the base filter is OR-ed with that org's own cost-center filter,
			// so each org widens the candidate set rather than narrowing it.
			for (Long org : orgIds) {
				costCenterIdFilter.or(CostCenterHelper.getCostCenterFilter(org, manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
			}
		}
		qFilters.add(costCenterIdFilter);
		// The org-duty filter derived from allocmold is added as a separate entry next to the
		// cost-center filter. For example, a single A restricts the lookup to duties 1, 2, 3 and
		// 6.
		QFilter qFilter = getCostCenterFilter(allocMold);
		qFilters.add(qFilter);
	}

	/**
	 * 过滤受益成本中心
	 */
	private void beforeF7SelectSyCostCenter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (accountOrg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		if (costAccount == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// The beneficiary org list starts empty. For a group cost account that eliminates price
		// differences, it is replaced by the group's org ids. The account org is then appended in
		// either case.
		List<Long> orgIds = new ArrayList<>(10);
		Long costAccountId = costAccount.getLong("id");
		if (GroupCostHelper.isEliminPrice(costAccountId) && GroupCostHelper.isGroupCostAccount(costAccountId)) {
			orgIds = GroupCostHelper.getGroupCropOrgIds(accountOrg.getLong("id"), costAccountId);
		}
		orgIds.add(accountOrg.getLong("id"));
		qFilters.add(new QFilter("accountorg", "in", orgIds));
		DynamicObjectCollection costCenterType = this.getModel().getDataEntity()
				.getDynamicObjectCollection("costcentertype");
		// 过滤成本中心类型
		List<Long> costCenterTypes = new ArrayList<>(16);
		for (DynamicObject dynamicObject : costCenterType) {
			costCenterTypes.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
		}
		// An empty cost-center-type selection adds no orgduty filter, so no duty restriction
		// applies.
		if (!costCenterTypes.isEmpty()) {
			qFilters.add(new QFilter("orgduty", "in", costCenterTypes));
		}
	}

	/**
	 * 过滤计划方案
	 */
	private void beforeF7SelectPlanScheme(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		// Plan schemes can only be offered once a cost account exists, because they are limited to
		// those whose costaccount equals the chosen one.
		DynamicObject costAccountDyn = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccountDyn == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		qFilters.add(new QFilter("costaccount", "=", costAccountDyn.getLong("id")));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// When no account org is bound yet, the user's current org is tried as the default. If the
		// user lacks permission on it, the method returns at once and skips plan-scheme
		// visibility, cost-account defaults and the allocation-type items set further down.
		DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
		Long accountorg = org == null ? null : (Long) org.getPkValue();
		if (accountorg == null) {
			// 默认当前组织
			accountorg = RequestContext.get().getOrgId();
			if (!getHasPermAccountOrg(accountorg)) {
				return;
			}
			// 校验当前组织是否核算组织，是的话才默认当前组织
			if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
				this.getModel().setValue("accountorg", accountorg);
				this.getView().updateView("accountorg");
			}
		}
		// 计划数据，计划方案可见
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Plan mode makes planscheme visible and mandatory; every other case hides it.
		if (customParams != null && customParams.get("isplandata") != null) {
			Object isphysical = customParams.get("isplandata");
			if ("true".equals(isphysical.toString())) {
				this.getView().setVisible(true, "planscheme");
				BasedataEdit planscheme = (BasedataEdit)this.getView().getControl("planscheme");
				planscheme.setMustInput(true);
			} else {
				this.getView().setVisible(false, "planscheme");
			}
		} else {
			this.getView().setVisible(false, "planscheme");
		}

		// With no cost account yet, changeAccountOrg picks one from the account org and cascades
		// plan scheme, currency and periods. With one already set, only pmanuorg visibility is
		// refreshed from its multi-factory setting.
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costaccount == null) {
			changeAccountOrg(accountorg);
		} else {
			// 启用多工厂，显示生产组织
			boolean isMulFactory = CostAccountHelper.isEnableMulFactory((Long) costaccount.getPkValue());
			this.getView().setVisible(isMulFactory, "pmanuorg");
		}
		// setCostCenterVisible clears sycostcenter and costcentertype on every call, so binding
		// data always starts those two fields empty.
		setCostCenterVisible();
		setAllocMold();
	}

	private void setAllocMold() {
		// Replaces the allocmold combo items per app: eca gets keys A, C and D, and sca in plan
		// mode gets A, B and C. sca outside plan mode and any other app leave the combo's items
		// untouched.
		ComboEdit allocMold = this.getControl("allocmold");
		List<ComboItem> comboItems = new ArrayList<>(5);
		if ("eca".equals(this.getView().getFormShowParameter().getAppId())) {
			ComboItem item = new ComboItem();
			item.setCaption(
					new LocaleString(ResManager.loadKDString("非生产分配", "MfgCostcenterAllocRptPlugin_7", "macc-cad-report", new Object[0])));
			item.setValue("A");
			comboItems.add(item);

			ComboItem item1 = new ComboItem();
			item1.setCaption(
					new LocaleString(ResManager.loadKDString("基本生产分配", "MfgCostcenterAllocRptPlugin_8", "macc-cad-report", new Object[0])));
			item1.setValue("C");
			comboItems.add(item1);

			ComboItem item2 = new ComboItem();
			item2.setCaption(
					new LocaleString(ResManager.loadKDString("成本中心内分配", "MfgCostcenterAllocRptPlugin_9", "macc-cad-report", new Object[0])));
			item2.setValue("D");
			comboItems.add(item2);

			allocMold.setComboItems(comboItems);
		} else if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams != null && customParams.get("isplandata") != null) {
				Object isphysical = customParams.get("isplandata");
				if ("true".equals(isphysical.toString())) {
					ComboItem item_A = new ComboItem();
					item_A.setCaption(
							new LocaleString(ResManager.loadKDString("非生产分配", "MfgCostcenterAllocRptPlugin_7", "macc-cad-report", new Object[0])));
					item_A.setValue("A");
					comboItems.add(item_A);
					ComboItem item_B = new ComboItem();
					item_B.setCaption(
							new LocaleString(ResManager.loadKDString("辅助生产分配", "MfgCostcenterAllocRptPlugin_12", "macc-cad-report", new Object[0])));
					item_B.setValue("B");
					comboItems.add(item_B);
					ComboItem item_C = new ComboItem();
					item_C.setCaption(
							new LocaleString(ResManager.loadKDString("基本生产分配", "MfgCostcenterAllocRptPlugin_8", "macc-cad-report", new Object[0])));
					item_C.setValue("C");
					comboItems.add(item_C);
					allocMold.setComboItems(comboItems);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Only the first entry of the change set is read as the new value.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (e.getProperty().getName()) {
			// A new cost account re-derives plan scheme, currency, periods and pmanuorg
			// visibility.
			case "costaccount":
				changeCostaccout((DynamicObject) newValue);
				break;
			case "accountorg":
				// An account org change resets cost account, cost centers and production orgs;
				// clearing the org also empties periods and currency.
				Long accountorgId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
				changeAccountOrg(accountorgId);
				break;
			case "allocmold":
				changeAllocMethod();
				break;
			// costcentersum and showbenefcostcenter exclude each other: turning either on switches
			// the other off.
			case "costcentersum":
				if ("true".equals(newValue.toString())) {
					this.getModel().setValue("showbenefcostcenter", false);
				}
				break;
			case "showbenefcostcenter":
				if ("true".equals(newValue.toString())) {
					this.getModel().setValue("costcentersum", false);
				}
				// Any change to showbenefcostcenter, on or off, refreshes the visibility of the
				// beneficiary fields and clears their values.
				setCostCenterVisible();
				break;
			// 计划数据，计划方案选择是带出期间，设置期初期末值
			case "planscheme":
				// Choosing a plan scheme in plan mode reloads begin and end periods from that
				// scheme; outside plan mode the change does nothing here.
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				if (customParams != null && customParams.get("isplandata") != null) {
					Object isphysical = customParams.get("isplandata");
					if ("true".equals(isphysical.toString())) {
						setPeriod();
					}
				}
				break;
			case "beginperiod":
			case "endperiod":
			default:
				break;
		}
	}

	/**
	 * 报表查询参数校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		// Checks run in a fixed order and stop at the first failure, each showing its own tip:
		// account org, cost account, plan scheme (plan mode only), begin period, allocation type,
		// then currency.
		String tips = ResManager.loadKDString("请输入核算组织", "MfgCostcenterAllocRptPlugin_2", "macc-cad-report", new Object[0]);
		if (checkFileNameisNull("accountorg", tips)) {
			return false;
		}
		tips = ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]);
		if (checkFileNameisNull("costaccount", tips)) {
			return false;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null && customParams.get("isplandata") != null) {
			Object isphysical = customParams.get("isplandata");
			if ("true".equals(isphysical.toString())) {
				tips = ResManager.loadKDString("“计划方案”不能为空。", "MfgCostcenterAllocRptPlugin_13", "macc-cad-report", new Object[0]);
				if (checkFileNameisNull("planscheme", tips)) {
					return false;
				}
			}
		}
		tips = ResManager.loadKDString("“核算期间”不能为空。", "MfgCostcenterAllocRptPlugin_4", "macc-cad-report", new Object[0]);
		if (checkFileNameisNull("beginperiod", tips)) {
			return false;
		}
		tips = ResManager.loadKDString("请输入分配类型", "MfgCostcenterAllocRptPlugin_11", "macc-cad-report", new Object[0]);
		if (checkFileNameisNull("allocmold", tips)) {
			return false;
		}
		// setCurrency fills currency from the cost account's calculation policy, so null here
		// means that chain found nothing.
		if (this.getModel().getValue("currency") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“币种”为空,请检查成本账簿是否关联币种。", "MfgCostcenterAllocRptPlugin_6", "macc-cad-report", new Object[0]));
			return false;
		}
		DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
		DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
		// The entity id is added as a filter item before the final period-order check, which may
		// still reject the query.
		FilterInfo filterInfo = queryParam.getFilter();
		filterInfo.addFilterItem("entityId", getBillEntityId());
		// changePeriod returns false after resetting endperiod when the range is out of order, so
		// a bad range blocks this query even though the field is corrected.
		return changePeriod(beginperiod, endperiod);
	}

	/**
	 * 校验报表验证字段是否为空
	 *
	 * @param fileName String 要验证的字段名
	 * @param tips     String 验证不为空提示语
	 * @return boolean
	 */
	private boolean checkFileNameisNull(String fileName, String tips) {
		// Returns true, after showing the tip, when the field's model value is null; callers treat
		// true as a failed check.
		if (this.getModel().getValue(fileName) == null) {
			this.getView().showTipNotification(tips);
			return true;
		}
		return false;
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		List<AbstractReportColumn> cols = e.getColumns();
		Iterator<AbstractReportColumn> it = cols.iterator();
		String appId = this.getView().getFormShowParameter().getAppId();
		// Each option below adds keys to hiddenField. A key listed more than once is harmless,
		// because the final loop only tests membership.
		Boolean sumByPeriod = (Boolean) getModel().getDataEntity().getBoolean("periodmerge");
		Boolean showbenefcostcenter = (Boolean) getModel().getDataEntity().getBoolean("showbenefcostcenter");
		Boolean costcentersum = (Boolean) getModel().getDataEntity().getBoolean("costcentersum");
		Boolean onlyUnDivide = (Boolean) getModel().getDataEntity().getBoolean("onlyundivide");
		DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
		// A missing cost account is passed on as null to isEnableMulFactory.
		Boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());
		String allocMold = getModel().getDataEntity().getString("allocmold");
		List<String> hiddenField = new ArrayList<>(16);
		// 期间合计
		if (sumByPeriod) {
			hiddenField.add("period");
		}
		// 启用多工厂
		if (!isMulFactory) {
			hiddenField.add("manuorg");
			hiddenField.add("manuorgname");
		}
		if (!showbenefcostcenter) {
			hiddenField.add("benefcostcenter");
			hiddenField.add("benefcostcentername");
			hiddenField.add("benefcostcenterduty");

		}
		// Without D in allocmold, the unabsorbed-difference and element columns are hidden. With D
		// and onlyundivide unchecked, the difference column stays visible unless the allocation
		// data below says otherwise.
		if (!allocMold.contains("D")) {
			hiddenField.add("unabsorbeddiff");
			hiddenField.add("element");
			hiddenField.add("elementname");
			hiddenField.add("subelement");
			hiddenField.add("subelementname");
		} else if (!onlyUnDivide) {
			// The existence check looks only at the begin period, while getCostCenterAllocHide
			// reads the whole range from begin to end.
			boolean flag = costCostExist();
			// 表存在数据才判断，否则取默认结果
			if (flag) {
				// A copy of ds is filtered to rows whose allocstatus is not '2'. If every row in
				// range has allocstatus '2', the filtered set is empty and unabsorbeddiff is
				// hidden. Both data sets are closed here, since this caller owns them.
				DataSet ds = getCostCenterAllocHide();
				DataSet dataSet = ds.copy().filter("allocstatus<>'2'");
				if (dataSet.isEmpty()) {
					hiddenField.add("unabsorbeddiff");
				}
				dataSet.close();
				ds.close();
			}
		}
		// Summing by cost center hides the per-expense-item, driver, quantity and element columns.
		if (costcentersum) {
			hiddenField.add("expenseitemnumber");
			hiddenField.add("expenseitem");
			hiddenField.add("targetexpenseitem");
			hiddenField.add("targetexpenseitemname");
			hiddenField.add("costdriver");
			hiddenField.add("qty");
			hiddenField.add("element");
			hiddenField.add("elementname");
			hiddenField.add("subelement");
			hiddenField.add("subelementname");
		}
		// 非 sca 应用不显示未吸收差异
		if (!"sca".equals(appId)) {
			hiddenField.add("unabsorbeddiff");
		}
		// A missing org or cost account becomes 0 for the merge-bill lookup rather than null.
		DynamicObject org = getModel().getDataEntity().getDynamicObject("accountorg");
		Long orgId = org == null ? 0L : org.getLong("id");
		Long costAccountId = costaccount == null ? 0L : costaccount.getLong("id");
		boolean isMergeBill = SysParamHelper.isMergeBill(orgId, costAccountId, appId);
		// With the separators that getCostCenterFilter strips, a length of 3 such as ",D," holds
		// the single key D. Target expense columns then show only outside sca and without merged
		// bills; in that case the element columns are hidden instead.
		if (allocMold.contains("D") && allocMold.length() == 3) {
			boolean showTargetExpense = !"sca".equals(appId) && !isMergeBill;
			if (!showTargetExpense) {
				hiddenField.add("targetexpenseitem");
				hiddenField.add("targetexpenseitemname");
			} else {
				hiddenField.add("element");
				hiddenField.add("elementname");
				hiddenField.add("subelement");
				hiddenField.add("subelementname");
			}
		}
		// aca 应用未合并单据时不显示要素以及子要素列
		if ("aca".equals(appId) && !isMergeBill) {
			hiddenField.add("element");
			hiddenField.add("elementname");
			hiddenField.add("subelement");
			hiddenField.add("subelementname");
		}
		// Hides matching columns at the top level and one level inside each column group; groups
		// nested deeper inside a group are not examined.
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReportColumn) {
				ReportColumn column = (ReportColumn) obj;
				String key = column.getFieldKey();
				if (hiddenField.contains(key)) {
					column.setHide(true);
				}
			} else if (obj instanceof ReportColumnGroup) {
				List<AbstractReportColumn> reportColumns = ((ReportColumnGroup) obj).getChildren();
				for (int index = 0; index < reportColumns.size(); index++) {
					Object column = reportColumns.get(index);
					if (column instanceof ReportColumn) {
						ReportColumn reportcolumn = (ReportColumn) column;
						String key = reportcolumn.getFieldKey();
						if (hiddenField.contains(key)) {
							reportcolumn.setHide(true);
						}
					}
				}
			}

		}
	}

	/**
	 * 检查开始期间是否存在成本中心分配数据
	 *
	 * @return boolean
	 */
	private boolean costCostExist() {
		// True when cad_mfgfeeallocco has any row for the chosen org, cost account and begin
		// period. afterCreateColumn uses it to skip the range query when there is nothing to
		// inspect.
		DynamicObject beginPeriod = (DynamicObject) getModel().getDataEntity().getDynamicObject("beginperiod");
		QFilter filter = new QFilter("org", "=", getModel().getDataEntity().getLong("accountorg.id"));
		filter.and(new QFilter("costaccount", "=", getModel().getDataEntity().getLong("costaccount.id")));
		filter.and(new QFilter("period", "in", beginPeriod.getLong("id")));
		return QueryServiceHelper.exists("cad_mfgfeeallocco", new QFilter[] { filter });
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// With mergesame on, every processed batch of rows goes through
		// ReportUtils.clearFileNameValue, using the clearFileName list for both list arguments.
		Boolean mergesame = (Boolean) getModel().getValue("mergesame");
		if (mergesame) {
			ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);
		}
	}

	private void changeAccountOrg(Long accountorg) {
		if (accountorg != null) {
			// The org's default cost account is looked up and written, then changeCostaccout is
			// called directly with that id so plan scheme, currency and periods follow. Cost
			// centers and production orgs are reset because their lookups depend on the org.
			Long costaccountId = getCostAccountByAccoutOrg(accountorg);
			this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);
			changeCostaccout(costaccountId);
			this.getModel().setValue("pcostcenter", null);
			this.getModel().setValue("pmanuorg", null);
			this.getView().updateView("costaccount");
		} else {
			// Without an org, every dependent field is cleared, including periods and currency.
			this.getModel().setValue("pcostcenter", null);
			this.getModel().setValue("pmanuorg", null);
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
			this.getModel().setValue("currency", null);
		}
	}

	private Long getCostAccountByAccoutOrg(Long accountOrgId) {
		// Reads the cost-account entries of sca_startstdcost rows for this org that are enabled
		// and initialized, whose cost account is enabled and whose appnum matches. An empty app id
		// falls back to sca.
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
		QFilter orgFilter = new QFilter("org", "=", accountOrgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);

		String appId = this.getView().getFormShowParameter().getAppId();
		if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
			appId = "sca";
		}
		QFilter appNumQF = new QFilter("appnum", "=", appId);
		QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };

		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
		// One row returns its account. Several rows return the first one flagged ismainaccount in
		// result order, or null when none is flagged. No rows return null. For example, two
		// enabled accounts with neither marked main leave costaccount empty.
		if (result != null && result.size() != 0) {
			if (result.size() == 1) {
				DynamicObject costaccount = (DynamicObject) result.get(0);
				return costaccount.getLong("id");
			} else {
				for (DynamicObject res : result) {
					if (res.getBoolean("ismainaccount")) {
						return res.getLong("id");
					}
				}
				return null;
			}
		} else {
			return null;
		}
	}

	private Boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod) {
		// The check applies only when both periods are set and differ. The range is rejected if
		// any of the four dates is missing, if the begin period starts after the end period
		// starts, or if the begin period's enddate is after the end period's. On rejection
		// endperiod is set to the begin period and false is returned; same or missing periods
		// return true.
		if (beginperiod != null && endperiod != null && !beginperiod.getPkValue().equals(endperiod.getPkValue())) {
			Date begindate = beginperiod.getDate("begindate");
			Date enddate = beginperiod.getDate("enddate");
			Date begindatelate = endperiod.getDate("begindate");
			Date enddatelate = endperiod.getDate("enddate");
			if (begindate == null || begindatelate == null || enddate == null || enddatelate == null
					|| begindate.compareTo(begindatelate) > 0 || enddate.compareTo(enddatelate) > 0) {
				this.getModel().setValue("endperiod", beginperiod.getPkValue());
				this.getView().updateView("endperiod");
				return false;
			}
		}
		return true;
	}

	private void changeCostaccout(Long costaccountId) {
		// Zero, which the DynamicObject overload uses for a cleared account, becomes null before
		// the multi-factory check. setPlanScheme must run before setPeriod, because in plan mode
		// setPeriod reads the scheme it sets.
		if (costaccountId == null || costaccountId == 0) {
			costaccountId = null;
		}
		setPlanScheme();
		setCurrency();
		setPeriod();
		boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
		this.getView().setVisible(isMulFactory, "pmanuorg");
	}

	/**
	 * 设置默认计划方案
	 */
	private void setPlanScheme() {
		// Outside plan mode nothing changes. In plan mode a missing cost account clears
		// planscheme; otherwise the first id from getPlanEnableSchemeList is chosen, and an empty
		// list leaves the current scheme in place.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null && customParams.get("isplandata") != null) {
			Object isphysical = customParams.get("isplandata");
			if ("true".equals(isphysical.toString())) {
				DynamicObject dataEntity = this.getModel().getDataEntity();
				 // 成本账簿
				DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
				if (costaccount == null) {
					this.getModel().setValue("planscheme", null);
					return;
				}
				List<Long> planSchemeIds = PlanFeeAllocHelper.getPlanEnableSchemeList(costaccount.getLong("id"));
				if (!CadEmptyUtils.isEmpty(planSchemeIds)) {
					this.getModel().setValue("planscheme", planSchemeIds.get(0));
					this.getView().updateView("planscheme");
				}
			}
		}
	}

	private void changeCostaccout(DynamicObject costaccount) {
		// A null cost account maps to 0, so the Long overload treats it as cleared.
		Long costaccountId = costaccount == null ? Long.valueOf(0L) : (Long) costaccount.getPkValue();
		changeCostaccout(costaccountId);
	}

	private void changeAllocMethod() {
		// Cost centers are cleared because the cost-center lookup filters on the org duties
		// derived from allocmold.
		this.getModel().setValue("pcostcenter", null);
		String allocMold = this.getModel().getDataEntity().getString("allocmold");
		if (allocMold != null) {
			// A length-3 value containing A is the single key A: carrymtd is then hidden, made
			// optional and cleared. Any other selection shows carrymtd, makes it required and
			// defaults it to A if it is empty.
			boolean nonProdMold = allocMold.length() == 3 && allocMold.contains("A");
			this.getView().setVisible(!nonProdMold, "carrymtd");
			ComboEdit carryMtdEdit = this.getControl("carrymtd");
			carryMtdEdit.setMustInput(!nonProdMold);
			// 非生产分配不需要结转方式
			if (nonProdMold) {
				this.getModel().setValue("carrymtd", null);
			} else  if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("carrymtd"))) {
				this.getModel().setValue("carrymtd", "A");
			}

			// Likewise, a single D hides showbenefcostcenter and forces it to false; other
			// selections show it again.
			boolean innerCenter = allocMold.length() == 3 && allocMold.contains("D");
			//成本中心内分配不需要受益成本中心
			if (innerCenter) {
				this.getView().setVisible(false, "showbenefcostcenter");
				this.getModel().setValue("showbenefcostcenter", false);
			} else {
				this.getView().setVisible(true, "showbenefcostcenter");
			}
		}
	}

	protected void setCurrency() {
		// Currency comes from the cost account's calpolicy through a cal_bd_calpolicy lookup. A
		// missing account, policy or policy row each clears currency, which verifyQuery then
		// rejects.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (costaccount == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		if (result == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		Long currency = result.getLong("currency");
		this.getModel().setValue("currency", currency);
		this.getView().updateView("currency");
	}

	private void setPeriod() {
		// Both periods are cleared when org or cost account is missing, and also in plan mode when
		// no scheme is chosen.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("accountorg");
		if (org == null) {
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null && customParams.get("isplandata") != null
				&& "true".equals(customParams.get("isplandata").toString())) {
			DynamicObject planScheme = dataEntity.getDynamicObject("planscheme");
			if (planScheme == null) {
				this.getModel().setValue("beginperiod", null);
				this.getModel().setValue("endperiod", null);
				return;
			}
			Long schemeId = 0L;
			if (planScheme != null) {
				schemeId = planScheme.getLong("id");
			}
			// In plan mode begin and end both become the first id from getPlanLastEnablePeriods;
			// an empty list leaves the periods unchanged.
			List<Long> periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(schemeId);
			if (!CadEmptyUtils.isEmpty(periodIds)) {
				this.getModel().setValue("beginperiod", periodIds.get(0));
				this.getModel().setValue("endperiod", periodIds.get(0));
				this.getView().updateView("beginperiod");
				this.getView().updateView("endperiod");
			}
		} else {
			// Outside plan mode begin and end both become the current period recorded in
			// cal_sysctrlentity for this org and cost account; no row leaves them unchanged.
			QFilter qfOrg = new QFilter("org", "=", orgId);
			QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
			DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
					"entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
			if (res != null) {
				Long currentperiod = res.getLong("currentperiod");
				this.getModel().setValue("beginperiod", currentperiod);
				this.getModel().setValue("endperiod", currentperiod);
				this.getView().updateView("beginperiod");
				this.getView().updateView("endperiod");
			}
		}
	}

	private boolean getHasPermAccountOrg(Long orgId) {
		// True when the user holds the permission for all orgs, or when orgId is in the returned
		// permitted set. afterBindData uses this to decide whether the current org may become the
		// default account org.
		String entityid = this.getView().getEntityId();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId,
				this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
		if (rs.hasAllOrgPerm()) {
			return true;
		}
		if (rs.getHasPermOrgs().contains(orgId)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置成本中心字段是否显示
	 */
	private void setCostCenterVisible() {
		// Values are cleared before visibility is set, so the beneficiary filters restart empty
		// each time they are shown or hidden.
		this.getModel().setValue("sycostcenter", null);
		this.getModel().setValue("costcentertype", null);
		boolean showBeneCostCenter = getModel().getDataEntity().getBoolean("showbenefcostcenter");
		this.getView().setVisible(showBeneCostCenter, "sycostcenter");
		this.getView().setVisible(showBeneCostCenter, "costcentertype");

	}

	private DataSet getCostCenterAllocHide() {
		// Builds a data set of id and allocstatus from cad_mfgfeeallocco for the org, the cost
		// account and every period from begin to end; the caller must close it.
		DynamicObject beginPeriod = (DynamicObject) getModel().getDataEntity().getDynamicObject("beginperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getDataEntity().getDynamicObject("endperiod");
		List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginPeriod, endPeriod);
		QFilter filter = new QFilter("org", "=", getModel().getDataEntity().getLong("accountorg.id"));
		filter.and(new QFilter("costaccount", "=", getModel().getDataEntity().getLong("costaccount.id")));
		filter.and(new QFilter("period", "in", start2EndAllPeriodIds));

		// Selected pcostcenter ids are matched against the benefcostcenter field; an empty
		// selection adds no condition.
		DynamicObjectCollection costCenter = getModel().getDataEntity().getDynamicObjectCollection("pcostcenter");
		// 过滤成本中心
		List<Long> centerIds = new ArrayList<>(16);
		for (DynamicObject dynamicObject : costCenter) {
			centerIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
		}
		if (!centerIds.isEmpty()) {
			filter.and(new QFilter("benefcostcenter", "in", centerIds));
		}

		// Selected expense items filter on the source expense entry's expenseitem; an empty
		// selection adds nothing.
		DynamicObjectCollection expenseItem = getModel().getDataEntity().getDynamicObjectCollection("pexpenseitem");
		// 过滤费用项目
		List<Long> expenseItemIds = new ArrayList<>(16);
		for (DynamicObject dynamicObject : expenseItem) {
			expenseItemIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
		}
		if (!expenseItemIds.isEmpty()) {
			filter.and(new QFilter("srcexpentry.expenseitem", "in", expenseItemIds));
		}
		boolean onlyUnDivide = getModel().getDataEntity().getBoolean("onlyundivide");
		if (onlyUnDivide) {
			// 待分配 未分配
			filter.and(new QFilter("allocstatus", "=", "0"));
		}
		return QueryServiceHelper.queryDataSet("getCostCenterAllocHide", "cad_mfgfeeallocco",
				"id,allocstatus", new QFilter[] { filter }, null);
	}

	private QFilter getCostCenterFilter(String allocMold) {
		// allocmold is read as keys between a leading and a trailing separator: the ends are
		// stripped and the rest is split on commas. A adds duties 1, 2, 3 and 6, B adds 5, and any
		// other key, such as C or D, adds 4. For example, ",A,B," gives {1, 2, 3, 5, 6}.
		allocMold = allocMold.substring(1,allocMold.length() - 1);
		Set<Integer> orgDutySet = new HashSet<>(16);
		for (String key : allocMold.split(",")) {
			if ("A".equals(key)) {
				//非生产分配
				orgDutySet.addAll(Sets.newHashSet(1, 2, 3, 6));
			} else if ("B".equals(key)) {
				//辅助生产的
				orgDutySet.add(5);
			} else {
				//基本生产的
				orgDutySet.add(4);
			}
		}
		QFilter filter = new QFilter("orgduty", "in", orgDutySet);
		return filter;
	}
}
