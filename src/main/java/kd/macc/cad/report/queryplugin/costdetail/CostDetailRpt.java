/*
 * Drives a cost detail report form: it narrows the lookup (F7) lists for organization, cost
 * account, periods, cost centers, materials and profit centers from what is already chosen, and
 * cascades defaults when fields change. Selecting an org fills its cost account, then currency and
 * current period, while selecting a cost account fills the org back from it. Before a query runs,
 * verifyQuery checks the required filters and builds a CostDetailRptParam from the form, storing
 * it in the query's custom parameters for the query side. The comma-separated show-column field is
 * kept consistent so auxiliary property columns bring their material name column with them, and
 * each successful query is written to the operation log.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * Registers itself as the before-F7 listener for its own lookup controls, so one beforeF7Select
 * handles all of them by property name.
 */
public class CostDetailRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service passed to WriteLogUtils in afterQuery.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        // A control left out of this list gets no extra filtering from beforeF7Select, because
        // only controls registered here call back into this plugin.
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);

        MulBasedataEdit mulMaterial = this.getControl("mulmaterial");
        mulMaterial.addBeforeF7SelectListener(this);

        BasedataEdit mulCostCenter = this.getControl("mulcostcenter");
        mulCostCenter.addBeforeF7SelectListener(this);

        BasedataEdit mulprofitcenter = this.getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Running showColSet after binding applies the dependent-column rule to the saved column
        // selection, not only to later edits.
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        showColSet(selectKeyVal);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are filled before binding so the first display already shows the org, cost
        // account, currency and periods chosen by init.
        init();
    }

    protected String getBillEntityId() {
        // The form's entity name serves as the key for permission lookups and for the operation
        // log.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters appended to qFilters are added to the lookup list's own filters; orgIds holds
        // the selected org id or stays empty when no org is chosen.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> createOrgIds = new ArrayList(10);
        List<Object> orgIds = new ArrayList(10);
        if (org != null) {
            createOrgIds.add(org.getLong("id"));
            orgIds.add(org.getLong("id"));
        }

        DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costaccount");
        switch(name){
            case "org":
                // 核算组织：只显示有权限的核算组织
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                // Limits the org lookup to accounting orgs the user has permission on for this
                // form and app.
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                qFilters.add(idFilter);
                break;
            case "costaccount":
                // 成本账簿
                if (CadEmptyUtils.isEmpty(orgIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostDetailRpt_2", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // A null app id falls back to "sca", and only cost accounts flagged enable = true
                // are listed.
                QFilter filter = StartCostHelper.getEnabledFilter(orgIds, this.getView().getFormShowParameter().getAppId() == null ? "sca" : this.getView().getFormShowParameter().getAppId());
                QFilter isEnabledFilter = new QFilter("enable", "=", Boolean.TRUE);
                qFilters.add(filter);
                qFilters.add(isEnabledFilter);
                break;
            case "startperiod":
                if(costAccount==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostDetailRpt_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // With no org selected no period filter is added, so the list keeps only its own
                // filters.
                if(org != null){
                    QFilter qFilter = this.getPeriodFilter(costAccount);
                    qFilters.add(qFilter);
                }

                break;
            case "endperiod":
                DynamicObject startPer =(DynamicObject) this.getModel().getValue("startperiod");
                if(startPer==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“开始期间”。", "CostDetailRpt_1", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // costAccount may be null here, in which case getPeriodFilter returns only
                // periodtype > 0; the added bound compares period ids, so a start period id of 100
                // lists only ids of 100 or more.
                QFilter periodFilter = this.getPeriodFilter(costAccount);

                if(periodFilter != null){
                    periodFilter.and(new QFilter("id",">=",startPer.get("id")));
                    qFilters.add(periodFilter);
                }

                break;
            case "mulcostcenter":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostDetailRpt_2", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // 成本中心
                QFilter[] costCenterFilter = getCostCenterFilter();
                qFilters.addAll(Arrays.asList(costCenterFilter));
                break;
            case "mulmaterial":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostDetailRpt_2", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Materials are limited to the base data visible to the selected org.
                QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulprofitcenter":
                if(org == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup");
                // Profit centers come from the selected org, narrowed to the chosen profit center
                // groups; when no group is chosen the group set passed is null.
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(org.getLong("id")), profitCenterGroup != null && !profitCenterGroup.isEmpty() ? (Set)profitCenterGroup.stream().map((r) -> {
                    return ((DynamicObject)r.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet()) : null);
                qFilters.add(new QFilter("id", "in", ids));
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam){
        // Any missing required filter throws KDBizException, which stops the query and shows the
        // message; checks run cost account, start period, end period, then currency.
        FilterInfo filter = queryParam.getFilter();
        filter.getDynamicObject("org");
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if(costaccount==null){
            throw new KDBizException(ResManager.loadKDString("请填写“成本账簿”。","CostDetailRpt_0","macc-cad-report",new Object[0]));
        }

        DynamicObject startPeriod = filter.getDynamicObject("startperiod");
        if(startPeriod==null){
            throw new KDBizException(ResManager.loadKDString("请选择起始期间。","CostDetailRpt_4","macc-cad-report",new Object[0]));
        }

        DynamicObject endPeriod = filter.getDynamicObject("endperiod");
        if(endPeriod==null){
            throw new KDBizException(ResManager.loadKDString("请选择截止期间。","CostDetailRpt_5","macc-cad-report",new Object[0]));
        }

        // Currency is filled by setCurrency from the cost account's calc policy, so an empty
        // currency here means that lookup found nothing.
        DynamicObject currency = filter.getDynamicObject("currency");
        if(currency==null){
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。","CostDetailRpt_6","macc-cad-report",new Object[0]));
        }

        // The parameter is built from the form model, not from queryParam, and is stored under the
        // class name so the query side can read it back by that key.
        CostDetailRptParam param = buildParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(CostDetailRptParam.class.getName(), param);
        return super.verifyQuery(queryParam);
    }

    /**
     * 构建报表参数
     * @param dataEntity 报表界面实体
     * @return CostDetailRptParam
     */
    private CostDetailRptParam buildParam(DynamicObject dataEntity){
        // Collects ids from the form into a CostDetailRptParam; fields whose source is empty are
        // left unset, except the cost center and material sets, which may be empty.
        CostDetailRptParam param = new CostDetailRptParam();
        // 应用标识
        String appId = this.getView().getFormShowParameter().getAppId();
        param.setAppNum(appId);
        // 核算组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        if(org != null){
            param.setOrg(org.getLong("id"));
        }
        // 成本账簿
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if(costAccount != null){
            param.setCostAccountId(costAccount.getLong("id"));

            // 货币
            DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
            // The currency id comes from the cal_bd_calpolicy record of the cost account's calc
            // policy; if that record is missing the currency id stays unset.
            if (!CadEmptyUtils.isEmpty(calpolicy)) {
                DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
                if (result != null) {
                    param.setCurrencyId(result.getLong("currency"));
                }
            }
        }

        // 利润中心成本域
        param.setProfitCenterCostAccount(costAccount != null && "C".equals(costAccount.getString("accountcosttype")));
        if(param.isProfitCenterCostAccount()){
            DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");
            List<Long> profitcenterIds = new ArrayList(10);
            // An explicit profit center selection wins; otherwise every profit center of the org
            // (0 when no org) in the chosen groups is used, with a null group set when none are
            // chosen.
            if(!CadEmptyUtils.isEmpty(mulprofitcenter)){
                profitcenterIds = mulprofitcenter.stream().map(r->r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            }else {
                DynamicObjectCollection profitCenterGroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
                profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(org == null ? 0L : org.getLong("id")), profitCenterGroup != null && !profitCenterGroup.isEmpty() ? (Set)profitCenterGroup.stream().map((r) -> {
                    return ((DynamicObject)r.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet()) : null);
            }
            param.setProfitCenterIds(new HashSet(profitcenterIds));
        }

        DynamicObjectCollection mulcostcenters = dataEntity.getDynamicObjectCollection("mulcostcenter");
        Set<Long> costCenterSet = new HashSet(16);
        // Stores each cost center's masterid rather than its id, so the set refers to master
        // records.
        for (DynamicObject material : mulcostcenters) {
            DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
            costCenterSet.add(matObj.getLong("masterid"));
        }
        param.setCostCenterIds(costCenterSet);

        DynamicObjectCollection mulmaterials = dataEntity.getDynamicObjectCollection("mulmaterial");
        Set<Long> materialSet = new HashSet(16);
        for (DynamicObject material : mulmaterials) {
            // As with cost centers, materials are collected by masterid.
            DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
            materialSet.add(matObj.getLong("masterid"));
        }
        param.setMaterialIds(materialSet);

        DynamicObject startPeriod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endPeriod = dataEntity.getDynamicObject("endperiod");
        // Period ids between start and end are read from bd_period in ascending order with no row
        // limit (-1); e.g. start 100 and end 102 under a matching non-adjusting period type give
        // {100, 101, 102}.
        QFilter periodFilter = this.getPeriodFilter(costAccount);
        if(periodFilter != null){
            periodFilter.and(new QFilter("id", ">=", startPeriod.get("id")));
            periodFilter.and(new QFilter("id", "<=", endPeriod.get("id")));
            List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilter.toArray(), "id asc", -1);
            // Primary keys come back as Object, so each is parsed to Long through its string form.
            Set<Long> periodIdSet = periodIds.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toSet());
            param.setPeriodIdSet(new HashSet(periodIdSet));
        }

        return param;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change set's new value is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(propertyname){
            case "org":
                // A new org resets the cost account and the fields that depend on it.
                this.setCostAccount(newValue);
                break;
            case "costaccount":
                // Order matters: the org is taken from the cost account first, then currency is
                // read from the account's calc policy, and setPeriod needs both org and account.
                setOrg();
                this.setCurrency();
                this.setPeriod();
                break;
            case "showkeycols":
                showColSet(newValue);
                break;
            case "mulprofitcentergroup":
                // Clearing the profit centers keeps them from lying outside the newly chosen
                // groups.
                this.getModel().setValue("mulprofitcenter",null);
                break;
        }

    }

    /**
     * showkeycols 发生变化
     *
     * @param newValue 新的显示列
     */
    private void showColSet(Object newValue) {
        // Rule: auxpty needs materialname and subauxpty needs submaterialname. For "auxpty,qty"
        // materialname is added and written back; if both pairs need fixing the second write
        // includes the first addition because the same set is reused.
        String selectKey = (String) newValue;
        Set<String> selectSet = getSelectKeyHashSet(selectKey);
        boolean isneedSelMaterial = false;
        if (!selectSet.contains("materialname")) {
            if (selectSet.contains("auxpty")) {
                isneedSelMaterial = true;
            }
        }
        if (isneedSelMaterial) {
            selectSet.add("materialname");
            setShowCol(selectSet);
        }
        boolean isNeedSelSubMaterial = false;
        if (!selectSet.contains("submaterialname")) {
            if (selectSet.contains("subauxpty")) {
                isNeedSelSubMaterial = true;
            }
        }
        if (isNeedSelSubMaterial) {
            selectSet.add("submaterialname");
            setShowCol(selectSet);
        }
    }

    /**
     * 设置要显示的列
     *
     * @param selectSet 要显示的列
     */
    private void setShowCol(Set<String> selectSet) {
        // Writes a trailing comma, e.g. {a, b} becomes "a,b,"; column order follows HashSet
        // iteration, not the user's order.
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
        this.getView().updateView("showkeycols");
    }

    /**
     * 将逗号分隔的显示列转为集合
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            // String.split already drops trailing empties; removing "" also drops empties from a
            // leading or doubled comma.
            selectSet = new HashSet(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet(10);
        }
        return selectSet;
    }

    @Override
    public void afterQuery(ReportQueryParam qParam) {
        super.afterQuery(qParam);
        // Records a "query succeeded" entry under this form's entity and the current app number,
        // defaulting to sca.
        String opType = ResManager.loadKDString("查询","CostDetailRpt_7","macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功","CostDetailRpt_8","macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

    private void init(){
        // An org that is already set is kept and nothing else is defaulted.
        DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
        if(!CadEmptyUtils.isEmpty(org)){
            return;
        }
        // 当前组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();

        // 是否财务组织
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        // The current org is used only when it passes the org function check with code "10" and is
        // among the user's permitted accounting orgs.
        if(isaccount && permAccountOrgIds.contains(currentOrgId)){
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        // The org is read again because setValue may have filled it; setCostAccount also runs with
        // a null org so dependent fields are cleared.
        org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
        setCostAccount(org);
    }

    /**
     * 赋值-成本账簿
     */
    private void setCostAccount(Object org){
        // Cost centers depend on the org, so they are cleared on every call.
        this.getModel().setValue("mulcostcenter",null);
        if(org == null){
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);

            this.getModel().setValue("currency", null);
            return;
        }
        // A result of 0 means no cost account was found; in that case the account and both periods
        // are cleared.
        Long mainBookId = this.getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"));
        if(mainBookId != 0L){
            this.getModel().setValue("costaccount", mainBookId);
            this.getView().updateView("costaccount");
            setCurrency();
            setPeriod();
        }else{
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }

    /**
     * 根据核算组织获取主成本账簿ID
     * @param accountOrgId 核算组织ID
     * @return 成本账簿ID，没有时为0
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId){
        // Reads cost accounts from the org's sca_startstdcost entries that are enabled,
        // initialized, have an enabled account and match the current app. One row gives its id;
        // several give the first flagged ismainaccount; none, or no main flag among several, gives
        // 0.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=" , AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter,enable,appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if(result == null || result.size() == 0){
            return 0L;
        }
        if(result.size() == 1){
            DynamicObject costaccount = (DynamicObject)result.get(0);
            return costaccount.getLong("id");
        }else{
            for (DynamicObject res : result) {
                if(res.getBoolean("ismainaccount")){
                    return res.getLong("id");
                }
            }
            return 0L;
        }
    }

    /**
     * 赋值-核算组织
     */
    public void setOrg(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(costaccount == null){
            return;
        }
        // The org comes from the cost account's calorg, so picking an account from another org
        // switches the org field.
        this.getModel().setValue("org", costaccount.getLong("calorg.id"));
    }

    /**
     * 赋值-货币
     */
    public void setCurrency(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(costaccount == null){
            this.getModel().setValue("currency", null);
            return;
        }

        // Each missing link in the chain cost account, then calc policy, then policy record clears
        // the currency instead of keeping a stale one.
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if(result==null){
            this.getModel().setValue("currency",null);
            return;
        }
        Long currency = result.getLong("currency");

        this.getModel().setValue("currency",currency);
        this.getView().updateView("currency");
    }

    /**
     * 赋值-期间
     */
    private void setPeriod(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        // Without an org the periods are left untouched; without a cost account they are cleared.
        if (org == null) {
            return;
        }
        if (costaccount == null) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        QFilter qfOrg = new QFilter("org","=",orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount","=",costaccountId);

        // The current period of the org and cost account in cal_sysctrlentity becomes both start
        // and end; with no such row the periods keep their values.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg,qfCostAccount});
        if(res != null){
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("startperiod", currentperiod);
            this.getView().updateView("startperiod");
            this.getModel().setValue("endperiod", currentperiod);
            this.getView().updateView("endperiod");
        }
    }

    /**
     *
     * 获取期间F7过滤条件
     * @param costAccount 成本账簿
     */
    protected QFilter getPeriodFilter(DynamicObject costAccount) {
        // With no cost account, or no matching sca_startstdcost row, the filter only requires
        // periodtype > 0.
        if(CadEmptyUtils.isEmpty(costAccount)){
            return new QFilter("periodtype",">",0L);
        }

        Long costAccountId = costAccount.getLong("id");
        QFilter qfAppNum = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        QFilter qfCostAccount = new QFilter("entryentity.costaccount","=",costAccountId);

        DynamicObjectCollection stdCost = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype, entryentity.startperiod startperiod", new QFilter[]{qfAppNum, qfCostAccount});
        if(CadEmptyUtils.isEmpty(stdCost)){
            return new QFilter("periodtype",">",0L);
        }

        // Only the first matching row is used; periods must have its calc policy period type, an
        // id at or after its start period, and not be adjusting periods.
        Long startperiod = stdCost.get(0).getLong("startperiod");

        return new QFilter("periodtype", "=", stdCost.get(0).getLong("periodtype"))
                .and(new QFilter("id", ">=", startperiod))
                .and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
    }

    /**
     * 成本中心过滤条件
     */
    private QFilter[] getCostCenterFilter() {
        // Every cost center filter requires orgduty 4 and enable "1"; the org scope in between
        // depends on the branch below.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);

        DynamicObject org =(DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org == null) {

            // 成本中心可以开多个，只要核算组织是当前用户管理的财务组织之一即可
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            // With no org, scope is the current user's accounting orgs; if that list is empty no
            // org restriction is added.
            if (!CollectionUtils.isEmpty(orgIds)) {
                orgdutyFilter.and(new QFilter("accountorg", "in", orgIds));
            }
        } else {

            // When the cost account is an elimination-price account, per GroupCostHelper, the
            // group-cost scope replaces the standard cost center scope.
            if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                orgdutyFilter.and(GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), getBillEntityId()));
            } else {
                orgdutyFilter.and(CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), getBillEntityId()));
            }
        }

        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgdutyFilter};
    }

}
