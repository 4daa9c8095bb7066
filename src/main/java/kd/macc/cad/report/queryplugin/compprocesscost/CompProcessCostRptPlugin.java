/*
 * Drives the filter form of a process-level cost comparison report. It fills default header values
 * (org, cost account, period, currency, key columns), narrows each lookup's choices to what the
 * current header allows, and on query checks the form and packs it into a
 * CompareProcessCostReportParam placed in the query's custom parameters. On an org change the cost
 * account is reset; on a cost account change period and currency are recomputed and cost objects
 * cleared. Later lookups therefore refuse to open until earlier fields are filled. A finished
 * query writes an operation log entry.
 */
package kd.macc.cad.report.queryplugin.compprocesscost;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 对比成本核算结果（工序版）
 *
 */
public class CompProcessCostRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	
	/**
	 * Used only by afterQuery to record each completed query.
	 */
	private final ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
	private static final Log logger = LogFactory.getLog(CompProcessCostRptPlugin.class);
	
	/**
	 * Header field keys, used both as model property names and as control keys in getControl,
	 * getValue and setEnable.
	 */
	private static final String ORG = "org";
	private static final String COST_ACCOUNT = "costaccount";
	private static final String PERIOD = "period";
	private static final String CURRENCY = "currency";
	private static final String MANU_ORG = "manuorg";
	private static final String COST_OBJECT = "costobject";
	private static final String MATERIAL_GROUP_STANDARD = "materialgrpstd";
	private static final String MERGE_SAME = "mergesame";
	private static final String COST_TYPE = "costtype";
	private static final String SHOW_KEY_COLS = "showkeycols";

	private static final String ALL_KEY_COLS = ",periodname,periodnumber,productname,costobjectname,manftech,processseq,elementname,subelementname,materialgroupname,materialname,";
	/**
	 * Default key-column selection written by afterCreateNewData on a new form; it already holds
	 * all three must-select columns.
	 */
	private static final Set<String> INIT_KEY_COLS = Sets.newHashSet("periodname", "costobjectname", "productname", "elementname", "subelementname");
	/**
	 * setShowKeyCols adds these back into any selection, so period, cost object and product
	 * columns can never be unticked.
	 */
	private static final Set<String> MUST_SELECT_KEY_COLS = Sets.newHashSet("periodname", "costobjectname", "productname");
	
	@Override
	public void beforeBindData(EventObject args) {
		super.beforeBindData(args);
		// The material group standard starts disabled and is enabled only when both
		// materialgroupname and materialname are among the selected key columns.
		getView().setEnable(false, MATERIAL_GROUP_STANDARD);
	}
	
	@Override
	public void afterBindData(EventObject args) {
		super.afterBindData(args);
		// When the form already carries an org, manufacturing org visibility is synced to it; with
		// no org the field keeps its form default.
		if (!CadEmptyUtils.isEmpty(getModel().getDataEntity().getDynamicObject(ORG))) {
			setManuOrgVisible(getModel().getDataEntity().getDynamicObject(ORG));
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Registering this plugin on the six lookups routes each of their openings through
		// beforeF7Select.
		super.registerListener(e);
		((BasedataEdit) getControl(ORG)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(COST_ACCOUNT)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(MANU_ORG)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(PERIOD)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(COST_OBJECT)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(MATERIAL_GROUP_STANDARD)).addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		// Each case adds a QFilter to the lookup list; cases that depend on upstream fields
		// instead show a tip and cancel, which enforces the order org, then cost account, then
		// period.
		String propertyName = args.getProperty().getName();
		ListFilterParameter filterParameter = ((ListShowParameter) args.getFormShowParameter()).getListFilterParameter();
		DynamicObject org = (DynamicObject) getModel().getDataEntity().getDynamicObject(ORG);
		DynamicObject costAccount = (DynamicObject) getModel().getValue(COST_ACCOUNT);
		DynamicObject period = (DynamicObject) getModel().getValue(PERIOD);
		switch (propertyName) {
			case ORG:
				// Org choices are limited to the ids OrgHelper returns for this form's entity and
				// app.
				List<Long> orgIds = OrgHelper.getCurrStartCalcAccountOrg(getView().getModel().getDataEntityType().getName(), getView().getFormShowParameter().getAppId());
				QFilter qfId = new QFilter("id", "in", orgIds);
				filterParameter.getQFilters().add(qfId);
				break;
			case COST_ACCOUNT:
				if (org == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CompProcessCostRptPlugin_0", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				Long acctOrgId = org.getLong("id");
				filterParameter.getQFilters().add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, getView().getFormShowParameter().getAppId()));
				break;
			case MANU_ORG:
				if (org == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CompProcessCostRptPlugin_0", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				// Manufacturing org choices are the ids getUserHasPermProOrgsByAccOrg returns for
				// the chosen accounting org.
				filterParameter.getQFilters().add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getView().getModel().getDataEntityType().getName(), getView().getFormShowParameter().getAppId())));
				break;
			case PERIOD:
				if (org == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CompProcessCostRptPlugin_0", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				if (costAccount == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CompProcessCostRptPlugin_1", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				// Both org and cost account are required because the period filter is built from
				// both ids.
				filterParameter.getQFilters().add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), org.getLong("id"), costAccount.getLong("id")));
				break;
			case COST_OBJECT:
				if (org == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CompProcessCostRptPlugin_0", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				if (costAccount == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CompProcessCostRptPlugin_1", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				if (period == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择核算期间。", "CompProcessCostRptPlugin_2", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				// Cost object choices are the cost objects that have sca_calcresult rows for the
				// chosen org, account and period.
				QFilter calcResultFilter = null;
				List<QFilter> qFilters = filterParameter.getQFilters();
				// When isEliminPrice holds for the account, GroupCostHelper builds the org and
				// account part; otherwise rows must belong to the org with the chosen account or
				// account 0, so rows stored under account 0 also count.
				if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
					calcResultFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costAccount.getLong("id"), "sca_calcresult");
				} else {
					calcResultFilter = new QFilter("org", "=", org.getLong("id"));
					calcResultFilter.and(new QFilter("costaccount", "in", new long[]{costAccount.getLong("id"), 0L}));
				}
				// These status, isunallocdiff and period conditions apply in both branches, with
				// bizstatus B and isunallocdiff 0.
				calcResultFilter.and("bizstatus", "=", "B");
				calcResultFilter.and("isunallocdiff", "=", "0");
				calcResultFilter.and("period", "=", period.getPkValue());
				DynamicObjectCollection calcResultCollection = QueryServiceHelper.query("sca_calcresult", "costobject.id", calcResultFilter.toArray());
				// Collecting into a set removes repeats, e.g. three result rows for cost object 7
				// give the single id 7.
				Set<Long> costObjectId = calcResultCollection.stream().map(calcResult -> calcResult.getLong("costobject.id")).collect(Collectors.toSet());
				qFilters.add(new QFilter("id", "in", costObjectId));
				break;
			case MATERIAL_GROUP_STANDARD:
				if (org == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CompProcessCostRptPlugin_0", "macc-cad-report", new Object[0]));
					args.setCancel(true);
					return ;
				}
				// The group standard service takes a list of creator orgs; only the accounting org
				// is passed, and the returned id set becomes the lookup filter.
				List<Long> createOrgIds = new ArrayList<>(1);
				createOrgIds.add(org.getLong("id"));
				Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[] { "bd_material", createOrgIds, Boolean.TRUE });
				filterParameter.getQFilters().add(new QFilter("id", "in", ids));
				break;
			default:
				break;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Org is defaulted first because the default cost account reads it, and period and
		// currency read both org and account.
		setDefaultOrg();
		DynamicObject costAccount = (DynamicObject) getModel().getValue(COST_ACCOUNT);
		// Account, period, currency and key-column defaults apply only when no cost account is
		// preset on the new form.
		if (costAccount == null) {
			setDefaultCostAccount();
			setPeriodAndCurrency();
			setShowKeyCols(INIT_KEY_COLS);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propertyName = args.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = args.getChangeSet()[0].getNewValue();
		switch (propertyName) {
			case ORG:
				// The cost account is reset to the org's main account, and the manufacturing org
				// selection is cleared and its visibility follows the new org.
				setDefaultCostAccount();
				// Clearing manuorg drops any manufacturing orgs picked under the previous org.
				getModel().setValue(MANU_ORG, null);
				setManuOrgVisible((DynamicObject) newValue);
				break;
			case COST_ACCOUNT:
				// Period and currency follow the new account, and cost objects are cleared because
				// their lookup depends on account and period.
				setPeriodAndCurrency();
				getModel().setValue(COST_OBJECT, null);
				break;
			case SHOW_KEY_COLS:
				// The comma-joined string is parsed, topped up with must-select columns and
				// written back, then the group standard's enabled state is updated.
				Set<String> selectKeySet = getSelectKeySet((String) newValue);
				setShowKeyCols(selectKeySet);
				setMaterialGroupStandardEnable(selectKeySet);
				break;
			case PERIOD:
				// Cost objects are cleared because their lookup list is built for one period.
				getModel().setValue(COST_OBJECT, null);
				break;
			default:
				break;
		}
	}
	
	private void setMaterialGroupStandardEnable(Set<String> selectKeySet) {
		boolean enable = selectKeySet.contains("materialgroupname") && selectKeySet.contains("materialname");
		getView().setEnable(enable, MATERIAL_GROUP_STANDARD);
	}
	
	private void setManuOrgVisible(DynamicObject newValue) {
		// With no org the manufacturing org field is hidden; otherwise it is visible only when
		// isOrgEnableMulFactory returns true for the org.
		if (CadEmptyUtils.isEmpty(newValue)) {
			getView().setVisible(false, MANU_ORG);
			return;
		}
		boolean visible = CostAccountHelper.isOrgEnableMulFactory((Long) newValue.getPkValue(), getView().getFormShowParameter().getAppId());
		getView().setVisible(visible, MANU_ORG);
	}
	
	private Set<String> getSelectKeySet(String selectKey) {
		Set<String> selectSet = null;
		if (!StringUtils.isEmpty(selectKey)) {
			// Java's split keeps a leading empty token, so ",periodname,productname," gives "",
			// periodname and productname, and removing "" leaves the two names; null or empty
			// input yields an empty mutable set.
			selectSet = new HashSet<String>(Arrays.asList(selectKey.split(",")));
			selectSet.remove("");
		} else {
			selectSet = new HashSet<String>(10);
		}
		return selectSet;
	}
	
	private void setShowKeyCols(Set<String> selectKeyCols) {
		// Adds any missing must-select column, e.g. {elementname} becomes elementname plus
		// periodname, costobjectname and productname.
		for (String mustSelectKeyCol : MUST_SELECT_KEY_COLS) {
			if (selectKeyCols.contains(mustSelectKeyCol)) {
				continue;
			}
			selectKeyCols.add(mustSelectKeyCol);
		}
		// Joins the columns each followed by a comma, in HashSet iteration order, e.g.
		// "elementname,periodname,costobjectname,productname,".
		StringBuilder s = new StringBuilder();
		for (String field : selectKeyCols) {
			s.append(field).append(",");
		}
		getModel().setValue(SHOW_KEY_COLS, s.toString());
		getView().updateView(SHOW_KEY_COLS);
	}

	private void setDefaultOrg() {
		// An org already on the form is kept.
		if (getModel().getValue(ORG) != null) {
			return;
		}
		// The request's current org becomes the default only when checkOrgFunction accepts it and
		// it is among the orgs getCurrAccountOrg returns for this form.
		Long orgId = RequestContext.get().getOrgId();
		boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
		if (!isAccounting) {
			return;
		}
		List<Long> orgIds = OrgHelper.getCurrAccountOrg(getView().getModel().getDataEntityType().getName(),
				getView().getFormShowParameter().getAppId());
		if (orgIds.contains(orgId)) {
			getModel().setValue(ORG, orgId);
			getView().updateView(ORG);
		}
	}
	
	private void setDefaultCostAccount() {
		Object org = getModel().getValue(ORG);
		if (org == null) {
			return;
		}
		Long mainAccountId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
				getView().getFormShowParameter().getAppId());
		// A returned id of 0 clears the field instead of setting it.
		if (mainAccountId.longValue() != 0L) {
			getModel().setValue(COST_ACCOUNT, mainAccountId);
		} else {
			getModel().setValue(COST_ACCOUNT, null);
		}
		getView().updateView(COST_ACCOUNT);
	}
	
	private void setPeriodAndCurrency() {
		DynamicObject org = (DynamicObject) getModel().getValue(ORG);
		DynamicObject costAccount = (DynamicObject) getModel().getValue(COST_ACCOUNT);
		// Period and currency are cleared first, so a missing org, account or current period
		// leaves both empty rather than holding values from an earlier account.
		getModel().setValue(PERIOD, null);
		getModel().setValue(CURRENCY, null);
		if ((CadEmptyUtils.isEmpty(org)) || (CadEmptyUtils.isEmpty(costAccount))) {
			return;
		}
		Long.valueOf(org.getLong("id"));
		Long costAccountId = Long.valueOf(costAccount.getLong("id"));

		// The current period comes from the account alone, and currency is set only when such a
		// period exists.
		DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if (CadEmptyUtils.isEmpty(curPeriod)) {
			return;
		}
		long currentPeriodId = curPeriod.getLong("id");
		getModel().setValue(PERIOD, currentPeriodId);
		getModel().setValue(CURRENCY, CurrencyHelper.getCurrency(costAccount));
	}
	
	// query param
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject dataEntity = getModel().getDataEntity();
		// A non-null message from checkParam blocks the query with a tip.
		String errorMessage = checkParam(dataEntity);
		if (!CadEmptyUtils.isEmpty(errorMessage)) {
			getView().showTipNotification(errorMessage);
			return false;
		}
		CompareProcessCostReportParam param = buildParam(dataEntity);
		// buildParam returns null when org or cost account is empty, which also blocks the query.
		if (param == null) {
			getView().showTipNotification(ResManager.loadKDString("构建查询参数失败。", "CompProcessCostRptPlugin_3", "macc-cad-report", new Object[0]));
			return false;
		}
		// Stored under the fully qualified class name, so whatever reads it must use that same
		// key.
		getQueryParam().getCustomParam().put(CompareProcessCostReportParam.class.getName(), param);
		return super.verifyQuery(queryParam);
	}
	
	private String checkParam(DynamicObject dataEntity) {
		DynamicObjectCollection costObjectCollection = dataEntity.getDynamicObjectCollection(COST_OBJECT);
		if (CadEmptyUtils.isEmpty(costObjectCollection)) {
			return ResManager.loadKDString("成本核算对象为必录。", "CompProcessCostRptPlugin_4", "macc-cad-report", new Object[0]);
		}
		// The limit comes from the background parameter compareProcessCostObjectMaxQty, 1000 when
		// unset; with that default, 1001 selected cost objects fail.
		int maxCostObjectQty = CadBgParamUtils.getCadParamForInt("compareProcessCostObjectMaxQty", 1000);
		if (costObjectCollection.size() > maxCostObjectQty) {
			return ResManager.loadKDString("所选成本核算对象数量超过限制。", "CompProcessCostRptPlugin_5", "macc-cad-report", new Object[0]);
		}
		return null;
	}
	
	private CompareProcessCostReportParam buildParam(DynamicObject dataEntity) {
		CompareProcessCostReportParam param = new CompareProcessCostReportParam();
		DynamicObject org = dataEntity.getDynamicObject(ORG);
		if (CadEmptyUtils.isEmpty(org)) {
			return null;
		}
		// Multi-factory use is recomputed from the org at query time, not taken from the field's
		// visibility.
		param.setEnableManuOrg(CostAccountHelper.isOrgEnableMulFactory((Long) org.getPkValue(), getView().getFormShowParameter().getAppId()));
		param.setOrg(org.getLong("id"));
		DynamicObject costAccount = dataEntity.getDynamicObject(COST_ACCOUNT);
		if (CadEmptyUtils.isEmpty(costAccount)) {
			return null;
		}
		param.setCostAccount(costAccount.getLong("id"));
		// Multi-select values are rows whose fbasedataid holds the chosen record; manufacturing
		// orgs stay unset when none are picked.
		DynamicObjectCollection manuOrgs = dataEntity.getDynamicObjectCollection(MANU_ORG);
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			Set<Long> manuOrgIds = manuOrgs.stream().map(manuOrg -> manuOrg.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
			param.setManuOrgs(manuOrgIds);
		}
		DynamicObject currency = dataEntity.getDynamicObject(CURRENCY);
		if (!CadEmptyUtils.isEmpty(currency)) {
			param.setCurrency(currency.getLong("id"));
		}
		DynamicObject periods = dataEntity.getDynamicObject(PERIOD);
		if (!CadEmptyUtils.isEmpty(periods)) {
			param.setPeriod(periods.getLong("id"));
		}
		DynamicObjectCollection costObjects = dataEntity.getDynamicObjectCollection(COST_OBJECT);
		if (!CadEmptyUtils.isEmpty(costObjects)) {
			Set<Long> costObjectIds = costObjects.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toSet());
			// Material ids come from each cost object's material, so two cost objects for the same
			// material give one material id.
			Set<Long> materialIds = costObjects.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("material.id"))
					.collect(Collectors.toSet());
			param.setCostObjects(costObjectIds);
			param.setMaterials(materialIds);
		}
		DynamicObject materialGrpStd = dataEntity.getDynamicObject(MATERIAL_GROUP_STANDARD);
		if (!CadEmptyUtils.isEmpty(materialGrpStd)) {
			param.setMaterialGrpStd(materialGrpStd.getLong("id"));
		}
		// The merge flag is copied as a plain boolean, whether or not other fields were set.
		param.setMergeSame(dataEntity.getBoolean(MERGE_SAME));
		return param;
	}
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Only delegates to the base class.
		super.beforeQuery(queryParam);
	}
	
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// After each query an entry is written with the localized labels for query and query
		// succeeded, tagged with this form's entity name and current app number.
		String opType = ResManager.loadKDString("查询", "", "macc-cad-report", new Object[0]);
		String checkType = ResManager.loadKDString("查询成功", "", "macc-cad-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNum(getView()));
	}
	
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// Only delegates; columns are left as the base class builds them.
		super.afterCreateColumn(event);
	}
}
