/*
 * Drives the filter panel of a report form and checks it before the query runs. The fields depend
 * on each other in the order forg, fcostaccount, fperiod, fmulcostobject. afterBindData and
 * propertyChanged fill or clear the dependent fields through changeAccountOrg and setPeriod.
 * beforeF7Select narrows each lookup by the fields above it, and cancels with a tip when one is
 * empty. verifyQuery repeats the cost-object lookup used by the fmulcostobject picker and passes
 * the resulting ids on as the "costobjectids" filter item, while beforeQuery adds the app id as
 * "appnum".
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Registers itself as the F7 listener for its own lookup fields, so beforeF7Select receives every
 * lookup opened on this form and branches on the property name.
 */
public class ProcessInOutPutRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        //应用标识
        String appId = getView().getFormShowParameter().getAppId();
        // Each query carries the app id the form was opened with, so the report side can restrict
        // rows by "appnum"; the filter object is changed in place and then set back on the
        // parameter.
        filterInfo.addFilterItem("appnum", appId, "=");
        queryParam.setFilter(filterInfo);
    }
    /**
     * Returns the entity name of the form's model. The org lookup uses it as the entity when it
     * asks for permitted accounting orgs.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of the four controls gets the same listener; a name added here also needs a case in
        // beforeF7Select, or its lookup opens with no extra filter.
        BasedataEdit accountOrgBase = getControl("forg");
        accountOrgBase.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = (BasedataEdit) getControl("fcostaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) getControl("fperiod");
        period.addBeforeF7SelectListener(this);
        BasedataEdit mulCostObject = (BasedataEdit)getControl("fmulcostobject");
        mulCostObject.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // A property name without a case leaves the lookup list as it is.
        switch (name) {
            case "forg":
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> filters = filterParameter.getQFilters();
                // Only accounting orgs the current user may see for this form and app are offered,
                // combined with any filters the list already had.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
                QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                filters.add(orgIdsFilter);
                break;
            case "fcostaccount":
                ListFilterParameter costaccountFilterParameter = param.getListFilterParameter();
                List<QFilter> costaccountFilters = costaccountFilterParameter.getQFilters();
                // The chosen org is needed because the enabled-cost-account filter is built per
                // org; without it the lookup is cancelled and a tip is shown.
                DynamicObject accountorg = (DynamicObject)this.getModel().getValue("forg");
                if(accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","ProcessInOutPutRptPlugin_0","macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The org primary key is turned into text and then into a Long, so it must be
                // numeric.
                costaccountFilters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()),null, this.getView().getFormShowParameter().getAppId()));
                break;
            case "fperiod":
                // A period depends on both the org and the cost account, so each is checked in
                // turn and the first empty one stops the lookup with its own tip.
                DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("forg");
                if(CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","ProcessInOutPutRptPlugin_0","macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("fcostaccount");
                if(CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。","ProcessInOutPutRptPlugin_1","macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter periodFilterParameter = param.getListFilterParameter();
                List<QFilter> periodCostaccountFilters = periodFilterParameter.getQFilters();
                // The period filter is built from both keys, so the periods offered follow the
                // cost account chosen under that org.
                QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
                periodCostaccountFilters.add(usePeriodFilter);
                break;
            case "fmulcostobject":
                DynamicObject orgaccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("forg");
                if(CadEmptyUtils.isEmpty(orgaccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。","ProcessInOutPutRptPlugin_0","macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costaccount1 = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("fcostaccount");
                if(CadEmptyUtils.isEmpty(costaccount1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。","ProcessInOutPutRptPlugin_1","macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // All three upper fields must be filled, since the cost objects offered depend on
                // planned output bills closed inside the chosen period.
                DynamicObject costAccountPeriod = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("fperiod");
                if(CadEmptyUtils.isEmpty(costAccountPeriod)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算期间”。","ProcessInOutPutRptPlugin_2","macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter orgFilter;
                // When the cost account is flagged by isEliminPrice, the group helper builds the
                // org and cost-account condition; otherwise the bills must match the org and the
                // cost account exactly.
                if (GroupCostHelper.isEliminPrice(costaccount1.getLong("id"))) {
                    orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgaccount.getLong("id"),
                            costaccount1.getLong("id"), "cad_plannedoutputbill");
                } else {
                    orgFilter = new QFilter("accountorg", QCP.equals, orgaccount.getLong("id"));
                    orgFilter.and(new QFilter("costaccount", QCP.equals, costaccount1.getLong("id")));
                }
                String appId = this.getView().getFormShowParameter().getAppId();
                orgFilter.and(new QFilter("appnum", QCP.equals, appId));
                // Closed bills count only if their close time lies within the period, with both
                // the begin and end dates included.
                QFilter closeDateFilter = new QFilter("closedatetime", QCP.large_equals, costAccountPeriod.getDate("begindate"));
                closeDateFilter.and( "closedatetime", QCP.less_equals, costAccountPeriod.getDate("enddate"));
                closeDateFilter.and(new QFilter("closestatu", QCP.equals, true));
                DataSet planBillDs =
                        QueryServiceHelper.queryDataSet("getPlannedBills", "cad_plannedoutputbill",
                                "id,costobject", new QFilter[] {orgFilter,closeDateFilter}, null);
                // Open bills are taken whatever their dates. Both queries share orgFilter, so the
                // union holds closed-in-period bills plus all open bills of this org, cost account
                // and app.
                QFilter statusFilter = new QFilter("closestatu", QCP.equals, false);
                DataSet planBillDs2 =
                        QueryServiceHelper.queryDataSet("getPlannedBills", "cad_plannedoutputbill",
                                "id,costobject", new QFilter[] {orgFilter,statusFilter}, null);
                // cbIds is a list, so a cost object named by several bills appears more than once;
                // the repeats do not matter in the later "in" filter.
                planBillDs = planBillDs.union(planBillDs2);
                List<Long> cbIds = Lists.newArrayListWithCapacity(10);
                while (planBillDs.hasNext()) {
                    Row row = planBillDs.next();
                    cbIds.add(row.getLong("costobject"));
                }
                // The union result and the second set are both closed once read.
                planBillDs.close();
                planBillDs2.close();
                //查询成本对象中生产订单数据
                QFilter idFilter = new QFilter("id", QCP.in, cbIds);
                idFilter.and(new QFilter("producttype", QCP.equals, "C"));
                DataSet cbDs = QueryServiceHelper.queryDataSet("getCostObject", "cad_costobject", "id,probill", idFilter.toArray(), null);
                Map<Long, Long> existsProBill = new HashMap<>(16);
                while (cbDs.hasNext()) {
                    Row row = cbDs.next();
                    existsProBill.put(row.getLong("probill"), row.getLong("id"));
                }
                cbDs.close();
                //查询生产订单下面的工序数据
                QFilter stfilter = new QFilter("mftorderentryid", QCP.in, existsProBill.keySet());
                DataSet structureDs = QueryServiceHelper.queryDataSet("getprobillids", "cad_processstructure", "mftorderentryid,id", stfilter.toArray(), null);
                Set<Long>  existsCbIds = Sets.newHashSetWithExpectedSize(cbIds.size());
                while(structureDs.hasNext()) {
                    Row row = structureDs.next();
                    existsCbIds.add(existsProBill.get(row.getLong("mftorderentryid")));
                }
                structureDs.close();
                ListFilterParameter mulcostobjectFilterParameter = param.getListFilterParameter();
                List<QFilter> mulcostobjectFilters = mulcostobjectFilterParameter.getQFilters();
                // The multi cost object lookup is limited to the cost objects found above.
                QFilter cbIdQFilter = new QFilter("id",QCP.in,existsCbIds);
                mulcostobjectFilters.add(cbIdQFilter);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) getModel().getValue("forg");
        // The primary key is cast straight to Long, so the org key type must be Long.
        Long orgId = org == null ? null : (Long)org.getPkValue();
        if (orgId == null) {
            //默认成本中心同默认单据类型组织
            orgId = (Long) RequestContext.get().getOrgId();
            // If the user lacks permission for that org, the method returns at once and the cost
            // account and period stay untouched.
            if(!getHasPermAccountOrg(orgId)){
                return;
            }
            // The default is written to forg only when the org passes checkOrgFunction with "10".
            if(OrgUnitServiceHelper.checkOrgFunction(orgId, "10")){
                getModel().setValue("forg", orgId);
                this.getView().updateView("forg");
            }
        }
        // 缺省带出成本账簿
        DynamicObject costaccount = (DynamicObject) getModel().getValue("fcostaccount");
        if(costaccount == null){
            changeAccountOrg(orgId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read; a null new value for forg clears the
        // dependent fields.
        ChangeData newValue = e.getChangeSet()[0];
        Object changeValue = newValue.getNewValue();
        switch (e.getProperty().getName()) {
            case "forg":
                // Changing the org resets the cost account and then the period through
                // changeAccountOrg.
                Long orgId = changeValue == null ? null : (Long)((DynamicObject)changeValue).getPkValue();
                changeAccountOrg(orgId);
                break;
            // Changing the cost account only resets the period.
            case "fcostaccount":
                setPeriod();
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The base result is ignored; the checks below alone decide whether the query may run.
        super.verifyQuery(queryParam);
        // The fields are checked top-down: org, then cost account, then period. The first empty
        // one shows its tip and blocks the query.
        String tips = ResManager.loadKDString("请选择“核算组织”。","ProcessInOutPutRptPlugin_0","macc-cad-report");
        if(getModel().getValue("forg") == null){
            getView().showTipNotification(tips);
            return false;
        }
        tips = ResManager.loadKDString("请选择“成本账簿”。","ProcessInOutPutRptPlugin_1","macc-cad-report");
        if(getModel().getValue("fcostaccount") == null){
            getView().showTipNotification(tips);
            return false;
        }
        tips = ResManager.loadKDString("请选择“核算期间”。","ProcessInOutPutRptPlugin_2","macc-cad-report");
        if(getModel().getValue("fperiod") == null){
            getView().showTipNotification(tips);
            return false;
        }
        DynamicObject org = (DynamicObject)getModel().getDataEntity().getDynamicObject("forg");
        //起始期间
        DynamicObject fPeriod = (DynamicObject)getModel().getDataEntity().getDynamicObject("fperiod");

        DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("fcostaccount");
        // The cost account must pass processCostCalc; if not, a tip is shown and the query is
        // blocked before any bill is read.
        if(!ProcessCostHelper.processCostCalc(costAccount.getLong("id"))){
            getView().showTipNotification(ResManager.loadKDString("未开启“成本中心参与在产分摊”或“核算工序成本”参数，不允许查询“车间投入产出表”。", "ProcessInOutPutRptPlugin_3","macc-cad-report"));
            return false;
        }
        // The cost objects are selected with the same steps as the fmulcostobject lookup, so the
        // report rows match what that picker offers.
        QFilter orgFilter;
        if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
            orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"),
                    costAccount.getLong("id"), "cad_plannedoutputbill");
        } else {
            orgFilter = new QFilter("accountorg", QCP.equals, org.getLong("id"));
            orgFilter.and(new QFilter("costaccount", QCP.equals, costAccount.getLong("id")));
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        orgFilter.and(new QFilter("appnum", QCP.equals, appId));
        QFilter closeDateFilter = new QFilter("closedatetime", QCP.large_equals, fPeriod.getDate("begindate"));
        closeDateFilter.and( "closedatetime", QCP.less_equals, fPeriod.getDate("enddate"));
        closeDateFilter.and(new QFilter("closestatu", QCP.equals, true));
        DataSet planBillDs =
                QueryServiceHelper.queryDataSet("getPlannedBills", "cad_plannedoutputbill",
                        "id,costobject", new QFilter[] {orgFilter,closeDateFilter}, null);
        QFilter statusFilter = new QFilter("closestatu", QCP.equals, false);
        DataSet planBillDs2 =
                QueryServiceHelper.queryDataSet("getPlannedBills", "cad_plannedoutputbill",
                        "id,costobject", new QFilter[] {orgFilter,statusFilter}, null);
        planBillDs = planBillDs.union(planBillDs2);
        List<Long> cbIds = Lists.newArrayListWithCapacity(10);
        while (planBillDs.hasNext()) {
            Row row = planBillDs.next();
            cbIds.add(row.getLong("costobject"));
        }
        planBillDs.close();
        planBillDs2.close();
        //查询成本对象中生产订单数据
        QFilter idFilter = new QFilter("id", QCP.in, cbIds);
        idFilter.and(new QFilter("producttype", QCP.equals, "C"));
        DataSet cbDs = QueryServiceHelper.queryDataSet("getCostObject", "cad_costobject", "id,probill", idFilter.toArray(), null);
        Map<Long, Long> existsProBill = new HashMap<>(16);
        while (cbDs.hasNext()) {
            Row row = cbDs.next();
            existsProBill.put(row.getLong("probill"), row.getLong("id"));
        }
        cbDs.close();
        //查询生产订单下面的工序数据
        QFilter stfilter = new QFilter("mftorderentryid", QCP.in, existsProBill.keySet());
        DataSet structureDs = QueryServiceHelper.queryDataSet("getprobillids", "cad_processstructure", "mftorderentryid,id", stfilter.toArray(), null);
        Set<Long>  existsCbIds = Sets.newHashSetWithExpectedSize(cbIds.size());
        while(structureDs.hasNext()) {
            Row row = structureDs.next();
            existsCbIds.add(existsProBill.get(row.getLong("mftorderentryid")));
        }
        structureDs.close();
        FilterInfo filterInfo = queryParam.getFilter();
        // The cost object ids go to the query side as the "costobjectids" filter item. An empty
        // set is still passed, since true is returned either way.
        filterInfo.addFilterItem("costobjectids", existsCbIds);
        return true;
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
    }

    /**
     * Rows pass through unchanged from the base class.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData,
                               ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
    }

    /**
     * 核算组织变化处理成本账簿与期间
     * @param orgId 核算组织ID
     */
    private void changeAccountOrg(Long orgId){
        // With an org, the main cost account for that org and the current app number is set, or
        // cleared if none is found. Without an org, both the cost account and the period are
        // cleared.
        if(orgId != null){
            //账簿
            Long costAccountId = CostAccountHelper.getMainCostAccount(orgId, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            if(CadEmptyUtils.isEmpty(costAccountId)) {
                getModel().setValue("fcostaccount", null);
            }else {
                getModel().setValue("fcostaccount", costAccountId);
            }
            //期间
            setPeriod();
            this.getView().updateView("fcostaccount");
        }else{
            getModel().setValue("fcostaccount", null);
            getModel().setValue("fperiod", null);
        }
    }

    /**
     * 设置起始期间
     */
    private void setPeriod(){
        //成本账簿
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = (DynamicObject)dataEntity.getDynamicObject("fcostaccount");
        // Without a cost account there can be no period, so the period is cleared.
        if (costAccount == null) {
            getModel().setValue("fperiod", null);
            return;
        }
        Long costAccountId = costAccount.getLong("id");
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // If the cost account has no current period, any period already chosen is left as it is.
        if (curPeriod != null){
            Long currentPeriod = curPeriod.getLong("id");
            getModel().setValue("fperiod", currentPeriod);
            this.getView().updateView("fperiod");
        }
    }

    private boolean getHasPermAccountOrg(Long orgId) {
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Gets the orgs the user may use for this app and form entity under the given permission
        // item id.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        // Permission on all orgs approves any orgId at once; otherwise the org must be in the
        // permitted set, and false is returned if it is not.
        if (rs.hasAllOrgPerm()) {
            return true;
        }
        if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        }
        return false;
    }
}
