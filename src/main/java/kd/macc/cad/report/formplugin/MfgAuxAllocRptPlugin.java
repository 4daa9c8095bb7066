/*
 * Drives the filter panel of an auxiliary production cost allocation report, which runs in either
 * an actual mode or a plan mode chosen by the form's "isplandata" custom parameter. Choosing an
 * accounting org picks a cost account. The cost account then fills the plan scheme, currency and
 * period range, and shows or hides the manufacturing org field. Each F7 lookup narrows its list by
 * those same model values, so a lookup refuses to open until the fields it depends on are set.
 * Before a query runs, verifyQuery checks the required fields and the period order, and
 * beforeQuery passes the app number and the source entity type. The result columns and rows are
 * then adjusted by the period-merge, multi-factory and merge-same options.
 */
package kd.macc.cad.report.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

/**
 * <p>Title:制造业辅助生产费用分配表报表插件</p>
 */
public class MfgAuxAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    //合并相同项时需清空重复值的列
    private static final String[] clearFileName = {"period", "manuorg", "costcenter"};

    /**
     * Adds the form's app number as an equality filter item and chooses which entity the report
     * reads. It uses cad_planauxprodalloc when the form was opened in plan mode and
     * cad_auxprodalloc otherwise. The entity type is written into the query parameter's own custom
     * map, so it travels with the query rather than with the form.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String appId = getView().getFormShowParameter().getAppId();

        // The raw app id is used here, even when empty; getCostAccountByAccoutOrg is the only
        // place that substitutes a default app.
        filterInfo.addFilterItem("appnum", appId, "=");
        queryParam.setFilter(filterInfo);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> customParamMap = queryParam.getCustomParam();
        // The flag is compared as text, so both a Boolean true and the string "true" select plan
        // mode. A missing map, a missing key or any other value selects actual mode. The same test
        // is repeated wherever plan mode matters in this class.
        if (customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())) {
            customParamMap.put("entitytype", "cad_planauxprodalloc");
        } else {
            customParamMap.put("entitytype", "cad_auxprodalloc");
        }
    }

    /**
     * Returns the name of the form's own data entity. The F7 filters use it as the entity key for
     * permission lookups, and verifyQuery adds it to the query filter as entityId.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Registers this plugin as the F7 listener on each lookup whose list must be narrowed;
     * beforeF7Select then dispatches on the field key. A lookup added here also needs a case in
     * that switch, or its list opens with no extra filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountOrgBase = (BasedataEdit) this.getControl("accountorg");
        accountOrgBase.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = (BasedataEdit) this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorgf");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit beginperiod = (BasedataEdit) this.getControl("beginperiod");
        beginperiod.addBeforeF7SelectListener(this);
        BasedataEdit endperiod = (BasedataEdit) this.getControl("endperiod");
        endperiod.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = (BasedataEdit) this.getControl("costcenterf");
        costcenter.addBeforeF7SelectListener(this);
        MulBasedataEdit subCostcenter = (MulBasedataEdit) this.getControl("subcostcenterf");
        subCostcenter.addBeforeF7SelectListener(this);
        BasedataEdit planscheme = (BasedataEdit) this.getControl("planscheme");
        planscheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();

        switch (key) {
            // 核算组织
            case "accountorg":
                this.beforeF7SelectAccountorg(evt);
                break;
            // 成本账簿
            case "costaccount":
                this.beforeF7SelectCostaccount(evt);
                break;
            case "manuorgf":
                this.beforeF7SelectManuorg(evt);
                break;
            // Both period fields share one filter method, so the begin and end lookups offer the
            // same list of periods.
            case "beginperiod":
                // 开始期间
            case "endperiod":
                // 结束期间
                this.beforeF7SelectPeriod(evt);
                break;
            case "costcenterf":
                // 成本中心
                this.beforeF7SelectCostcenter(evt);
                break;
            case "subcostcenterf":
                // 受益成本中心
                this.beforeF7SelectSubCostcenter(evt);
                break;
            case "planscheme": // 计划方案
                this.beforeF7SelectPlanscheme(evt);
            default:
        }
    }

    /**
     * Limits the accounting org list to the orgs the user has permission on for this form entity
     * and app. It has no prerequisite field, because it is the first field in the chain.
     */
    private void beforeF7SelectAccountorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = filterParameter.getQFilters();
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
        QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);

        filters.add(orgIdsFilter);
    }

    private void beforeF7SelectCostaccount(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = filterParameter.getQFilters();
        // The cost account list depends on the chosen accounting org. Without an org the lookup is
        // cancelled and a tip is shown, instead of opening a list that has not been narrowed.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");

        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。",
                    "MfgAuxAllocRptPlugin_0", "macc-cad-report"));
            evt.setCancel(true);
        } else {
            // The enable filter comes from the cost-start helper for this org and app, with null
            // passed as the second argument.
            filters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null,
                    this.getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Offers only the production orgs under the chosen accounting org that the user has permission
     * on for this entity and app. A missing accounting org cancels the lookup.
     */
    private void beforeF7SelectManuorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // 核算组织
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");

        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。",
                    "MfgAuxAllocRptPlugin_0", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }

        qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")),
                this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
    }

    /**
     * Checks its prerequisites in order: accounting org, then cost account, then (in plan mode)
     * plan scheme. The first one missing cancels the lookup with its own tip. In plan mode the
     * allowed periods are the ids that the plan helper returns for the scheme. In actual mode the
     * filter comes from the cost-start helper for the org and cost account.
     */
    private void beforeF7SelectPeriod(BeforeF7SelectEvent evt) {

        DynamicObject accountOrg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("accountorg");
        if (CadEmptyUtils.isEmpty(accountOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "MfgAuxAllocRptPlugin_7", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgAuxAllocRptPlugin_3", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        QFilter usePeriodFilter = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())) {
            DynamicObject planScheme = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("planscheme");
            if (planScheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。",
                        "MfgAuxAllocRptPlugin_9", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            Long schemeId = planScheme.getLong("id");
            List<Long> ids = PlanFeeAllocHelper.getPlanStartAllPeriods(schemeId);
            usePeriodFilter = new QFilter("id", "in", ids);
        } else {
            usePeriodFilter =
                    StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
        }

        qFilters.add(usePeriodFilter);
    }

    /**
     * Requires both accounting org and cost account. It then builds a cost center filter for the
     * accounting org and the manufacturing orgs chosen in manuorgf. For a group cost account with
     * elimination price, it also ORs in the same kind of filter for each org that the group helper
     * returns. The orgduty equality is added as a separate filter, so it applies to every branch
     * of that OR.
     */
    private void beforeF7SelectCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // 核算组织
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");

        // 成本账簿
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。",
                    "MfgAuxAllocRptPlugin_0", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }

        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgAuxAllocRptPlugin_3", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }

        // manuorgf is a multi-value field whose entries hold the referenced org under fbasedataid.
        // The list therefore holds the selected org ids, and it is empty when none are chosen.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorgf");
        List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());

        Long orgId = accountorg.getLong("id");
        Long costAccountId = costAccount.getLong("id");

        // 过滤当前核算组织的成本中心
        QFilter costCenterIdFilter =
                CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(),
                        this.getBillEntityId());
        // The extra orgs are added only when the cost account is a group cost account and also has
        // elimination price set; otherwise only the accounting org's centers are offered.
        if (GroupCostHelper.isGroupCostAccount(costAccountId)) {
            if (GroupCostHelper.isEliminPrice(costAccountId)) {
                List<Long> orgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
                for (Long org : orgIds) {
                    costCenterIdFilter.or(CostCenterHelper.getCostCenterFilter(org, manuOrgList, this.getView().getFormShowParameter().getAppId(),
                            this.getBillEntityId()));
                }
            }
        }
        qFilters.add(costCenterIdFilter);

        qFilters.add(new QFilter("orgduty", "=", 5L));
    }

    /**
     * Lists beneficiary cost centers whose accounting org is either the chosen org or one of the
     * orgs that the group helper returns for a group cost account with elimination price. The set
     * drops the chosen org if the helper also returns it. When benefcsorgduty has entries, their
     * ids further restrict orgduty; a null or empty field adds no duty restriction.
     */
    private void beforeF7SelectSubCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // 核算组织
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        // 成本账簿
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。",
                    "MfgAuxAllocRptPlugin_0", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }

        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgAuxAllocRptPlugin_3", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }
        Long orgId = accountorg.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        Set<Long> orgIds = new HashSet<>(10);
        orgIds.add(orgId);
        if (GroupCostHelper.isGroupCostAccount(costAccountId)) {
            if (GroupCostHelper.isEliminPrice(costAccountId)) {
                List<Long> ids = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
                orgIds.addAll(ids);
            }
        }

        QFilter calorgsFilter = new QFilter("accountorg", "in", orgIds);
        qFilters.add(calorgsFilter);

        // This restriction is why propertyChanged clears subcostcenterf whenever benefcsorgduty
        // changes.
        DynamicObjectCollection benefcsOrgDuty = (DynamicObjectCollection) this.getModel().getValue("benefcsorgduty");
        if (benefcsOrgDuty != null && benefcsOrgDuty.size() > 0) {
            List<Long> orgdutys = benefcsOrgDuty.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
            QFilter showOrgDutyFilter = new QFilter("orgduty", "in", orgdutys);
            qFilters.add(showOrgDutyFilter);
        }
    }

    /**
     * Offers only the plan schemes that belong to the chosen cost account; without a cost account
     * the lookup is cancelled.
     */
    private void beforeF7SelectPlanscheme(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        DynamicObject costAccountDyn = (DynamicObject) this.getModel().getValue("costaccount");

        if (costAccountDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgAuxAllocRptPlugin_3", "macc-cad-report"));
            evt.setCancel(true);
            return;
        } else {
            qFilters.add(new QFilter("costaccount", "=", costAccountDyn.getLong("id")));
        }
    }

    /**
     * When no accounting org is bound, this falls back to the org of the current request context.
     * That applies only if the user holds permission on the org, and the org is written only when
     * checkOrgFunction accepts it for "10". When permission is lacking, the early return also
     * skips the plan scheme visibility and the cost account setup below.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        // The primary key is cast to Long, so this relies on the org entity keeping Long keys.
        Long accountorg = org == null ? null : (Long) org.getPkValue();
        if (accountorg == null) {

            accountorg = RequestContext.get().getOrgId();
            if (!this.getHasPermAccountOrg(accountorg)) {
                return;
            }
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }

        }
        // In plan mode the plan scheme field is shown and made mandatory; otherwise it is hidden.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"planscheme"});
            BasedataEdit planscheme = (BasedataEdit) this.getView().getControl("planscheme");
            planscheme.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"planscheme"});
        }

        // Without a cost account, changeAccountOrg picks one for the org and fills the dependent
        // fields, or clears them all when the org is null. When a cost account is already bound,
        // only the visibility of manuorgf is refreshed, from the multi-factory setting of that
        // cost account.
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costaccount == null) {
            this.changeAccountOrg(accountorg);
        } else {
            boolean isMulFactory = CostAccountHelper.isEnableMulFactory((Long) costaccount.getPkValue());

            this.getView().setVisible(isMulFactory, new String[]{"manuorgf"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, which covers a single header field being
        // changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            // 成本账簿
            case "costaccount":
                this.changeCostaccout((DynamicObject) newValue);
                break;
            case "accountorg":
                // A cleared org is passed on as null, and changeAccountOrg then clears every
                // dependent field.
                Long accountorgId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
                this.changeAccountOrg(accountorgId);
                break;
            // Each bound is checked against the other one. A reversed range resets the end period
            // to the begin period through changePeriod.
            case "beginperiod": // 开始期间
                DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
                DynamicObject beginperiod = (DynamicObject) newValue;
                this.changePeriod(beginperiod, endperiod);
                break;
            case "endperiod": // 结束期间
                DynamicObject beginperiodlate = (DynamicObject) this.getModel().getValue("beginperiod");
                DynamicObject endperiodlate = (DynamicObject) newValue;
                this.changePeriod(beginperiodlate, endperiodlate);
                break;
            // Clearing the chosen beneficiary cost centers keeps them within the duty filter that
            // beforeF7SelectSubCostcenter applies.
            case "benefcsorgduty":
                this.getModel().setValue("subcostcenterf", null);
                break;
            // In plan mode a new scheme refills the period range from that scheme's periods; in
            // actual mode a scheme change has no effect.
            case "planscheme":
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())) {
                    this.setPeriod();
                }
                break;
        }
    }

    /**
     * Checks the required fields in this order: accounting org, cost account, plan scheme (plan
     * mode only), begin period, end period, then currency. The first empty one shows its tip and
     * refuses the query. Last, it adds the entity id to the filter and returns the result of
     * changePeriod. A reversed range is therefore refused, and by then the end period has already
     * been reset to the begin period.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        String tips = ResManager.loadKDString("请填写“核算组织”。",
                "MfgAuxAllocRptPlugin_0", "macc-cad-report");
        //核算组织
        if (checkFileNameisNull("accountorg", tips)) {
            return false;
        }
        tips = ResManager.loadKDString("请填写“成本账簿”。",
                "MfgAuxAllocRptPlugin_3", "macc-cad-report");
        //成本账簿
        if (checkFileNameisNull("costaccount", tips)) {
            return false;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.get("isplandata") != null
                && "true".equals(customParams.get("isplandata").toString())) {
            tips = ResManager.loadKDString("“计划方案”不能为空。",
                    "MfgAuxAllocRptPlugin_10", "macc-cad-report");
            //计划方案
            if (checkFileNameisNull("planscheme", tips)) {
                return false;
            }
        }
        tips = ResManager.loadKDString("请输入开始期间。",
                "MfgAuxAllocRptPlugin_4", "macc-cad-report");
        //开始期间
        if (checkFileNameisNull("beginperiod", tips)) {
            return false;
        }
        tips = ResManager.loadKDString("请输入结束期间。",
                "MfgAuxAllocRptPlugin_5", "macc-cad-report");
        //结束期间
        if (checkFileNameisNull("endperiod", tips)) {
            return false;
        }
        // The currency is not entered by the user; setCurrency fills it from the cost account's
        // calculation policy. A null currency therefore means the cost account setup has no
        // currency, and the tip says so.
        if (this.getModel().getValue("currency") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("币种为空，请检查成本账簿是否关联币种。",
                    "MfgAuxAllocRptPlugin_6", "macc-cad-report"));
            return false;
        }

        DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
        DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("entityId", getBillEntityId());
        return this.changePeriod(beginperiod, endperiod);
    }

    /**
     * Returns true when the named model field is empty, after showing the given tip. Callers stop
     * the query on true.
     */
    private boolean checkFileNameisNull(String fileName, String tips) {
        if (this.getModel().getValue(fileName) == null) {
            this.getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    /**
     * Hides the period column when period merge is set. It hides both manufacturing org columns,
     * manuorg and manuorgnumber, when the cost account is not multi-factory. With no cost account,
     * null is passed to the multi-factory check.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        Boolean sumByPeriod = this.getModel().getDataEntity().getBoolean("periodmerge");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");

        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());

        while (it.hasNext()) {
            Object obj = it.next();
            // Only entries that are ReportColumn instances are examined; any other column kind is
            // left as is.
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (sumByPeriod && "period".equals(key)) {
                    reportColumn.setHide(true);
                } else if (!isMulFactory && "manuorg".equals(key)) {
                    reportColumn.setHide(true);
                } else if (!isMulFactory && "manuorgnumber".equals(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }

    /**
     * 合并相同项目分录
     *
     * @param gridPK
     * @param rowData
     * @param queryParam
     */

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // When merge-same is set, ReportUtils receives this page of rows together with the
        // class-level column list, which is passed in both argument positions. When it is unset,
        // the rows pass through unchanged.
        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        if (mergesame) {
            ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);
        }
    }

    /**
     * For a non-null org, this picks a cost account, runs changeCostaccout so that the plan
     * scheme, currency, periods and manuorgf visibility follow it, and then clears the cost
     * center, beneficiary cost center and manufacturing org selections left from the previous org.
     * For a null org, every dependent field is cleared, including cost account, periods and
     * currency.
     */
    private void changeAccountOrg(Long accountorg) {
        if (accountorg != null) {
            Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
            // The cost account has to be on the model before changeCostaccout runs, because
            // setPlanScheme, setCurrency and setPeriod read it back from the data entity rather
            // than from the id argument.
            this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);

            this.changeCostaccout(costaccountId);

            this.getModel().setValue("costcenterf", null);
            this.getModel().setValue("subcostcenterf", null);
            this.getModel().setValue("manuorgf", null);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("costcenterf", null);
            this.getModel().setValue("subcostcenterf", null);
            this.getModel().setValue("manuorgf", null);
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("currency", null);
        }
    }

    /**
     * Queries the org's sca_startstdcost entries that are enabled and initialized, whose cost
     * account is enabled, and that belong to the form's app, or to "sca" when the app id is empty.
     * A single row returns its cost account. Several rows return the first row flagged as main
     * account. No rows, or several rows with none flagged, return null. Example: rows A (main
     * false) and B (main true) give B's id.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        String fields =
                "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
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

    /**
     * Accepts the range when either bound is null or both bounds are the same period. Otherwise it
     * rejects the range when any of the four dates is missing, or when the begin period starts or
     * ends later than the end period. On rejection the end period is set to the begin period and
     * false is returned. Example: a begin period starting on day 10 and an end period starting on
     * day 1 gives a begin-date comparison above 0, so the end period becomes the begin period.
     */
    private Boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod) {
        if (beginperiod != null && endperiod != null
                && !beginperiod.getPkValue().equals(endperiod.getPkValue())) {
            Date begindate = beginperiod.getDate("begindate");
            Date enddate = beginperiod.getDate("enddate");
            Date begindatelate = endperiod.getDate("begindate");
            Date enddatelate = endperiod.getDate("enddate");
            if (begindate == null || begindatelate == null || enddate == null || enddatelate == null || begindate.compareTo(begindatelate) > 0
                    || enddate.compareTo(enddatelate) > 0) {
                this.getModel().setValue("endperiod", beginperiod.getPkValue());
                this.getView().updateView("endperiod");
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Zero, which the DynamicObject overload passes for a cleared field, is turned into null
     * before the multi-factory check. The order of the calls matters. The plan scheme is set first
     * because setPeriod reads it in plan mode. Currency and periods then follow from the cost
     * account stored on the model.
     */
    private void changeCostaccout(Long costaccountId) {

        if (costaccountId == null || costaccountId == 0L) {
            costaccountId = null;
        }

        this.setPlanScheme();

        this.setCurrency();

        this.setPeriod();

        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);

        this.getView().setVisible(isMulFactory, new String[]{"manuorgf"});
    }
    /**
     * Runs in plan mode only. Without a cost account it clears the scheme. Otherwise it selects
     * the first id from getPlanEnableSchemeList for the cost account. An empty list leaves the
     * current scheme in place.
     */
    private void setPlanScheme() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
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
    /**
     * A cleared cost account arrives as null and is mapped to 0, which the Long overload then
     * treats as null.
     */
    private void changeCostaccout(DynamicObject costaccount) {
        Long costaccountId = costaccount == null ? Long.valueOf(0L) : (Long) costaccount.getPkValue();
        this.changeCostaccout(costaccountId);
    }

    /**
     * Reads the currency from the cost account's calculation policy with a separate query on
     * cal_bd_calpolicy. A missing cost account, a missing policy or a missing policy record each
     * clear the currency. Only a found currency refreshes the view.
     */
    protected void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");

        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject calpolicy = (DynamicObject) costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result =
                QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * Needs both accounting org and cost account; otherwise both periods are cleared. In plan mode
     * with no scheme, the periods are also cleared. With a scheme, begin takes the first and end
     * takes the last id from getPlanLastEnablePeriods; for example, ids [11, 12, 13] give a range
     * from 11 to 13. In actual mode both bounds are set to the current period in cal_sysctrlentity
     * for the org and cost account. An empty id list, or no control record, leaves the periods as
     * they were.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = (DynamicObject) dataEntity.getDynamicObject("accountorg");
        if (org != null) {
            DynamicObject costAccount = (DynamicObject) dataEntity.getDynamicObject("costaccount");
            if (costAccount != null) {
                Long orgId = org.getLong("id");
                Long costAccountId = costAccount.getLong("id");
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())) {
                    DynamicObject planScheme = (DynamicObject) dataEntity.getDynamicObject("planscheme");
                    if (planScheme == null) {
                        this.getModel().setValue("beginperiod", null);
                        this.getModel().setValue("endperiod", null);
                        return;
                    }
                    Long schemeId = 0L;
                    if (planScheme != null) {
                        schemeId = planScheme.getLong("id");
                    }
                    List<Long> periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(schemeId);
                    if (!CadEmptyUtils.isEmpty(periodIds)) {
                        this.getModel().setValue("beginperiod", periodIds.get(0));
                        this.getModel().setValue("endperiod", periodIds.get(periodIds.size() - 1));
                        this.getView().updateView("beginperiod");
                        this.getView().updateView("endperiod");
                    }
                } else {
                    QFilter qfOrg = new QFilter("org", "=", orgId);
                    QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
                    DynamicObject res =
                        QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                            new QFilter[] {qfOrg, qfCostAccount});

                    if (res != null) {
                        Long currentperiod = res.getLong("currentperiod");
                        this.getModel().setValue("beginperiod", currentperiod);
                        this.getModel().setValue("endperiod", currentperiod);

                        this.getView().updateView("beginperiod");
                        this.getView().updateView("endperiod");
                    }
                }
            } else {
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        } else {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }


    /**
     * Appends the plan-labelled export name after the names the base class adds, and does so in
     * both modes.
     */
    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        String newName = ResManager.loadKDString("辅助生产分配表（计划）",
                "MfgAuxAllocRptPlugin_11", "macc-cad-report");
        list.add(newName);
    }

    /**
     * Asks the permission service which orgs the current user may use for this form's entity and
     * app under the given permission item. Full org permission grants access outright; otherwise
     * the org id must be in the returned set.
     */
    private boolean getHasPermAccountOrg(Long orgId) {
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs =
                PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        }
        if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        }
        return false;
    }
}
