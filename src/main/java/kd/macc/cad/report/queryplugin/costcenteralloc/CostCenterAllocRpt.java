/*
 * Drives the filter panel of a cost-center allocation report. It limits each lookup field by the
 * organization and cost account already picked, fills defaults as fields change, and opens source
 * bills from hyperlink cells. Choices flow downward: an organization sets a cost account, which in
 * turn sets the currency and a begin/end period pair. The account, period and cost-center lookups
 * refuse to open until the fields they depend on are set. Before a query runs, verifyQuery checks
 * the four required filters and stores a CostCenterAllocRptParam built from the form model in the
 * query's custom parameters; afterQuery then writes an operation log entry.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * registerListener wires this instance as the F7 and hyperlink listener for its own controls, so
 * beforeF7Select and hyperLinkClick receive events from every field wired there.
 */
public class CostCenterAllocRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener{

	/**
	 * Report column whose cell holds an allocation bill number; hyperLinkClick opens
	 * cad_costcenteralloc for it.
	 */
	private static final String ALLOC_BILL = "costcenterallocbillno";
	/**
	 * Report column whose cell holds a collection bill number; hyperLinkClick opens
	 * aca_matusecollect for it.
	 */
	private static final String COL_BILLNO = "matcollectbillno";
	
	/**
	 * Entity id of the current view, passed to the helpers that build the organization and
	 * cost-center permission filters.
	 */
	protected String getBillEntityId() {
		return getView().getEntityId();
	}
	
	@Override
	public void registerListener(EventObject e) {
		// One listener instance handles all seven lookups below, and beforeF7Select tells them
		// apart by property name.
		super.registerListener(e);
		BasedataEdit orgInput = (BasedataEdit) this.getControl("org");
		orgInput.addBeforeF7SelectListener(this);
		// 增加成本账簿过滤
		BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
		costaccountInput.addBeforeF7SelectListener(this);
		// 增加开始、结束期间过滤
		BasedataEdit beginPeriodInput = (BasedataEdit) this.getControl("beginperiod");
		BasedataEdit endPeriodInput = (BasedataEdit) this.getControl("endperiod");
		beginPeriodInput.addBeforeF7SelectListener(this);
		endPeriodInput.addBeforeF7SelectListener(this);
		BasedataEdit costcenterInput = (BasedataEdit) this.getControl("mulcostcenter");
		costcenterInput.addBeforeF7SelectListener(this);
		BasedataEdit mulbenefcostcenter = (BasedataEdit) this.getControl("mulbenefcostcenter");
		mulbenefcostcenter.addBeforeF7SelectListener(this);
		BasedataEdit materialInput = (BasedataEdit) this.getControl("mulmaterial");
		materialInput.addBeforeF7SelectListener(this);
		// 监听链接点击
		ReportList control = (ReportList) this.getControl("reportlistap");
		// Hyperlink clicks in the result grid are routed to hyperLinkClick.
		control.addHyperClickListener(this);
	}
	
	/**
	 * Maps the clicked column to a bill form, finds the bill by its number within the row's
	 * organization, and opens it read-only in a new main tab. Clicks on other columns, empty bill
	 * numbers, and numbers with no matching bill are ignored.
	 */
	public void hyperLinkClick(HyperLinkClickEvent e) {
		ReportList rptList = (ReportList) e.getSource();
		DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
		String fieldName = e.getFieldName();
		String formId = "";
		String billno = row.getString(fieldName);
		DynamicObject org = row.getDynamicObject("org");
		if (ALLOC_BILL.equals(fieldName)) {
			formId = "cad_costcenteralloc";
		} else if (COL_BILLNO.equals(fieldName)) {
			formId = "aca_matusecollect";
		} else {
			return;
		}
		if (CadEmptyUtils.isEmpty(billno)) {
			return;
		}
		// 构造查询过滤条件
		QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
		QFilter allocbillnoQF = new QFilter("billno", "=", billno);
		// 根据过滤条件查询对象
		DynamicObject allocbill = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{allocbillnoQF,orgQF});
		if (allocbill == null) {
			return;
		}
		Long billId = (Long) allocbill.getLong("id");
		BaseShowParameter bsp = new BaseShowParameter();
		bsp.setFormId(formId);
		bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		bsp.setPkId(billId);
		// Both the bill status and the operation status are set to view, and the viewOnly custom
		// parameter is also passed to the opened form.
		bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
		bsp.setStatus(OperationStatus.VIEW);
		bsp.setCustomParam("viewOnly","view");
		rptList.getView().showForm(bsp);
		
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		// Organization and cost account are read once from the current model, so every case below
		// tests the same values.
		DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costaccount");
		switch (name) {
		case "org":
			// Only organizations the user has permission for, for this entity and app, are
			// offered.
			List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
			QFilter qfId = new QFilter("id", "in", orgIds);
			qFilters.add(qfId);
			break;
		case "costaccount":
		{
			if(org == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","CostCenterAllocRpt_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Restricts the offered accounts to those enabled for the chosen organization under
			// the current app.
			QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"),null,this.getView().getFormShowParameter().getAppId());
			qFilters.add(enabledCostAccountIdsFilter);
			break;
		}
		case "beginperiod":
		{
			if(org == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","CostCenterAllocRpt_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if(costAccount == null)
			{
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。","CostCenterAllocRpt_1", "macc-cad-report", new Object[0]));
				return;
			}
			
			// The period type follows the organization and account pair, and adjustment periods
			// are excluded.
			qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),Long.valueOf(org.getLong("id")),Long.valueOf(costAccount.getLong("id"))));

			// 增加isadjustperiod = false过滤条件
			qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));   
			break; 
		}
		case "endperiod":
		{
			if(org == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","CostCenterAllocRpt_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if(costAccount == null)
			{
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。","CostCenterAllocRpt_1", "macc-cad-report", new Object[0]));
				return;
			}
					
			DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
			// When a begin period is set, end-period candidates are limited to ids not below it.
			// With no begin period, any period of the right type may be chosen.
			if(beginperiod != null) 
			{
				// 过滤结束期间不早于开始期间
				qFilters.add(new QFilter("id", ">=", beginperiod.getPkValue()));
			}
			qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),Long.valueOf(org.getLong("id")),Long.valueOf(costAccount.getLong("id"))));

			// 增加isadjustperiod = false过滤条件
			qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));  
			break; 
		}
		case "mulcostcenter":
		case "mulbenefcostcenter":
			{
			if(org == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","CostCenterAllocRpt_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if(costAccount == null)
			{
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。","CostCenterAllocRpt_1", "macc-cad-report", new Object[0]));
				return;
			}
			// Accounts for which isEliminPrice is true take their cost-center filter from
			// GroupCostHelper. Other accounts use CostCenterHelper with an empty manufacturing-org
			// list.
			if (GroupCostHelper.isEliminPrice((Long) costAccount.getLong("id"))) {
				QFilter grpFilter =  GroupCostHelper.getCostCenterFilter((Long) org.getLong("id"),(Long)costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
				qFilters.add(grpFilter);
			} else {
				List<Long> manuOrgList = new ArrayList<Long>();
				QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"),manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
				qFilters.add(costCenterIdFilter);
			}
			// Only the allocating cost-center lookup drops cost centers whose orgduty is 4 or 5;
			// the beneficiary lookup keeps them.
			if("mulcostcenter".equals(name)) {	
				qFilters.add(new QFilter("orgduty","not in",new long[] {4,5}));
			}
			}
			break;
		case "mulmaterial":
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","CostCenterAllocRpt_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The material lookup gets no organization filter here; the isShowAllNoOrg flag is
			// passed to the list form instead.
			listShowParameter.setCustomParam("isShowAllNoOrg", "true");
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 默认当前登录组织带出账簿
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		if (!isaccount) {
			return;
		}
		this.getModel().setValue("org", currentOrgId);
		Long costAccountId = getCostAccountByAccoutOrg(currentOrgId);
		// Zero is the not-found value from getCostAccountByAccoutOrg, so currency and periods are
		// left untouched in that case.
		if (costAccountId != 0) {
			this.getModel().setValue("costaccount", costAccountId);
			this.setCurrency();
			this.setPeriod();
		}
		this.getView().updateView("org");
		this.getView().updateView("costaccount");
	}
	
	/**
	 * Looks up the cost account for an organization from the enabled, initialised, enabled-account
	 * entries in sca_startstdcost under the current app number. One row gives its id. Several rows
	 * give the first one flagged as the main account. No rows, or several with no main account,
	 * give 0.
	 */
	private Long getCostAccountByAccoutOrg(Long accountOrgId) {
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
		QFilter orgFilter = new QFilter("org", "=", accountOrgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		// 查询过滤条件
		QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
		// 查询sql
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
		if (result == null || result.size() == 0) {
			return Long.valueOf(0L);
		}
		if (result.size() == 1) {
			DynamicObject costaccount = result.get(0);
			return costaccount.getLong("id");
		}
		// 多个账簿时取主账簿
		for (DynamicObject res : result) {
			if (res.getBoolean("ismainaccount")) {
				return res.getLong("id");
			}
		}
		return Long.valueOf(0L);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first change-set entry is read, and showColSet is the only case that uses it.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propertyName) {
		case "org":
			setCostaccount();
			break;
		case "costaccount":
			setCurrency();
			setPeriod();
			break;
        case "beginperiod":
        	setPeriodRange("begin");
            break;
        case "endperiod":
        	setPeriodRange("end");
            break;
        case "showkeycols":
			showColSet(newValue);
			break;
		default:
			break;
		}
	}

	/**
	 * Auxiliary property columns need the material column. If auxpty is chosen without material,
	 * material is added and the field is rewritten as a comma-joined string with a trailing comma,
	 * in HashSet order, e.g. "auxpty,material," or "material,auxpty,". If that write raises this
	 * event again, the set already contains material and nothing changes.
	 */
	private void showColSet(Object newValue) {
		String selectKey = (String) newValue;
		Set<String> selectSet = getSelectKeyHashSet(selectKey);
		if (!selectSet.contains("material") && selectSet.contains("auxpty")) {
			selectSet.add("material");
			StringBuilder sb = new StringBuilder();
			for (String field : selectSet) {
				sb.append(field).append(",");
			}
			this.getModel().setValue("showkeycols", sb.toString());
			this.getView().updateView("showkeycols");
		}
	}
	
	/**
	 * Splits the comma list into a set and drops the empty token that a leading or doubled comma
	 * produces; e.g. ",material,,auxpty" yields {material, auxpty}. Null or empty input gives an
	 * empty, writable set, so callers can add to it.
	 */
	private Set<String> getSelectKeyHashSet(String selectKey) {
		Set<String> selectSet = null;
		if (!StringUtils.isEmpty(selectKey)) {
			selectSet = new HashSet<String>(Arrays.asList(selectKey.split(",")));
			selectSet.remove("");
		} else {
			selectSet = new HashSet<String>(10);
		}
		return selectSet;
	}
	
	/**
	 * Clearing the organization clears the account. Otherwise the account comes from
	 * StartCostHelper, and an empty result is stored as null rather than as the raw id.
	 */
	private void setCostaccount() {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getModel().setValue("costaccount", null);
			return;
		}
		Long costAccountId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),this.getView().getFormShowParameter().getAppId());
		model.setValue("costaccount", CadEmptyUtils.isEmpty(costAccountId) ? null : costAccountId);
		this.getView().updateView("costaccount");
	}

	/**
	 * Currency comes from the account's calpolicy, looked up in cal_bd_calpolicy. A missing
	 * account, policy or policy row clears the currency.
	 */
	private void setCurrency() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = (DynamicObject) dataEntity.getDynamicObject("costaccount");
		if (costaccount == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject calpolicy = (DynamicObject) costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		// 查询币别
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		if (result == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		Long currency = (Long) result.getLong("currency");
		this.getModel().setValue("currency", currency);
		// The view is refreshed only on the success path, because the clearing branches return
		// before this line.
		this.getView().updateView("currency");
	}
	
	/**
	 * Sets both begin and end period to the current period that cal_sysctrlentity records for the
	 * organization and account, giving a one-period default range. With no record, both are
	 * cleared.
	 */
	private void setPeriod() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = (DynamicObject) dataEntity.getDynamicObject("org");
		DynamicObject costaccount = (DynamicObject) dataEntity.getDynamicObject("costaccount");
		if (org == null || costaccount == null) {
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		Long orgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
		Long costaccountId = this.getModel().getDataEntity().getDynamicObject("costaccount").getLong("id");
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
		
		DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", 
				"id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
		if (res != null && res.size() > 0) {
			// If several rows match, the current period of the first returned row is used.
			DynamicObject sysctrl = res.get(0);
			Long currentperiod = sysctrl.getLong("currentperiod");
			this.getModel().setValue("beginperiod", currentperiod);
			this.getModel().setValue("endperiod", currentperiod);
		} else {
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
		}
		this.getView().updateView("beginperiod");
		this.getView().updateView("endperiod");
	}
	
	/**
	 * Keeps the begin period not after the end period by comparing their begindate values, and the
	 * field just edited wins. If begin is moved past end, end is set to begin; if end is moved
	 * before begin, begin is set to end. For example, with begin March and end January after
	 * editing begin, end becomes March.
	 */
	private void setPeriodRange(String flag) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		DynamicObject beginperiod = (DynamicObject)dataEntity.getDynamicObject("beginperiod");
		DynamicObject endperiod = (DynamicObject)dataEntity.getDynamicObject("endperiod");
		if(beginperiod == null || endperiod == null) {
			return;
		}
		
		// Equal or already ordered start dates leave both fields as they are.
		if(beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
			return;
		}
		
		if("begin".equals(flag)) {
			this.getModel().setValue("endperiod", beginperiod );
		} else if ("end".equals(flag)) {
			this.getModel().setValue("beginperiod", endperiod );
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// 1. 请选择“核算组织”。
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("org");
		DynamicObject costaccount = (DynamicObject) filter.getDynamicObject("costaccount");
		if (org == null)
			throw new KDBizException(ResManager
					.loadKDString("请选择“核算组织”。", "CostCenterAllocRpt_0", "macc-cad-report",
							new Object[0]));
		// 2. 请选择“成本账簿”。
		if (costaccount == null)
			throw new KDBizException(ResManager
					.loadKDString("请选择“成本账簿”。", "CostCenterAllocRpt_1", "macc-cad-report",
							new Object[0]));
		// 3. 请选择“开始期间”。
		DynamicObject beginperiod = (DynamicObject) filter.getDynamicObject("beginperiod");
		if (beginperiod == null)
			throw new KDBizException(ResManager
					.loadKDString("请选择“开始期间”。", "CostCenterAllocRpt_3", "macc-cad-report",
							new Object[0]));
		// 4. 请选择“结束期间”。
		DynamicObject endperiod = (DynamicObject) filter.getDynamicObject("endperiod");
		if (endperiod == null)
			throw new KDBizException(ResManager
					.loadKDString("请选择“结束期间”。", "CostCenterAllocRpt_4", "macc-cad-report",
							new Object[0]));
		
		// The parameter is built from the form model rather than from the queryParam filter. It is
		// stored under the class name of CostCenterAllocRptParam for the query side to read back.
		CostCenterAllocRptParam param = buildParam(this.getModel().getDataEntity());
		this.getQueryParam().getCustomParam().put(CostCenterAllocRptParam.class.getName(), param);
		return super.verifyQuery(queryParam);
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// 打印查询日志
		ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
		String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "MatAllocRptPlugin_6", "macc-sca-form",
				new Object[0]), "MatAllocRptPlugin_5", "macc-sca-form", new Object[0]);
		String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功", "MatAllocRptPlugin_7", "macc-sca-form",
				new Object[0]), "MatAllocRptPlugin_6", "macc-sca-form", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "sca_matallocrpt",
				this.getView().getFormShowParameter().getAppId());
	}

	/**
	 * Copies ids from the panel into a CostCenterAllocRptParam. A null single field or an empty
	 * multi-select collection leaves the matching setter uncalled.
	 */
	private CostCenterAllocRptParam buildParam(DynamicObject dataEntity) {
		CostCenterAllocRptParam param = new CostCenterAllocRptParam();
		
		DynamicObject org = (DynamicObject)dataEntity.getDynamicObject("org");
		if (org != null) {
			param.setOrg(org.getLong("id"));
		}
		
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount != null) {
			param.setCostAccount(costAccount.getLong("id"));
		}
		
		DynamicObject beginperiod = (DynamicObject)dataEntity.getDynamicObject("beginperiod");
		if (beginperiod != null) {
			param.setBeginPeriod(beginperiod.getLong("id"));
		}
		
		DynamicObject endperiod = (DynamicObject)dataEntity.getDynamicObject("endperiod");
		if (endperiod != null) {
			param.setEndPeriod(endperiod.getLong("id"));
		}
		
		DynamicObjectCollection mulcostcenter = dataEntity.getDynamicObjectCollection("mulcostcenter");
		if(!CadEmptyUtils.isEmpty(mulcostcenter)) {
			// Each multi-select row holds the picked record under fbasedataid, and collecting to a
			// set drops duplicate ids.
			Set<Long> collect = mulcostcenter.stream().map((costObject) -> {
				return costObject.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toSet());
			param.setCostcenters(collect);
		}
		
		DynamicObjectCollection mulbenefcostcenter = dataEntity.getDynamicObjectCollection("mulbenefcostcenter");
		if(!CadEmptyUtils.isEmpty(mulbenefcostcenter)) {
			Set<Long> collect = mulbenefcostcenter.stream().map((costObject) -> {
				return costObject.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toSet());
			param.setBenefCostcenters(collect);
		}
		
		DynamicObjectCollection mulmaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
		if(!CadEmptyUtils.isEmpty(mulmaterial)) {
			Set<Long> collect = mulmaterial.stream().map((costObject) -> {
				return costObject.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toSet());
			param.setMaterials(collect);
		}
		
		return param;
	}

}
