/*
 * Drives the filter panel and result grid of a report on cost-centre fee distribution. The filter
 * pane's account organisation, cost account, currency and begin/end periods are set in a cascade:
 * choosing an organisation picks its cost account, and that fills the currency and the current
 * period. The chain starts from afterBindData or propertyChanged and runs through
 * changeAccountOrg, changeCostaccout, setCurrency and setPeriod. beforeF7Select and the period
 * listeners narrow each lookup to rows valid for the chosen organisation and account, and
 * verifyQuery blocks a query until the needed fields are set. afterCreateColumn hides grid columns
 * and processRowData rewrites returned rows, both driven by the panel's checkboxes; a bill number
 * link opens the matching allocation bill read-only.
 */
package kd.macc.cad.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * Report form plugin that also serves as the BeforeF7SelectListener for most lookup fields on the
 * filter panel; period fields get their own lambda listener instead.
 */
public class InnerDistributionRptPlugin
        extends AbstractReportFormPlugin
        implements BeforeF7SelectListener {

    /**
     * Column keys for the split-detail columns; afterCreateColumn hides them whenever the
     * dividedetail checkbox is off.
     */
    private static final String[] divideDetailStr = new String[]{"costobject", "costobjectname", "material",
            "materialname", "auxpty"};

    /**
     * 需要清空的字段，（不显示这些字段）
     */
    private static final String[] clearStrArr = {"period", "manuorgnum", "manuorgname", "profitcenternum", "profitcentername",
            "benefcostcenter", "costcentername", "element", "subelement", "subelementname", "expenseitem",
            "billno"};
    /**
     * Log service handed to WriteLogUtils in afterQuery to record each query run.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    public InnerDistributionRptPlugin() {
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String appId = this.getView().getFormShowParameter().getAppId();
        filterInfo.addFilterItem("appnum", appId, "=");
        queryParam.setFilter(filterInfo);

    }

    /**
     * Name of the report's data entity type; it is passed as the entity id for permission and
     * helper lookups and is added to the query filter as entityId in verifyQuery.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 注册相关控件的监听器
     *
     * @param e
     */
    public void registerListener(EventObject e) {
        // The platform calls this once when controls are created, so every listener below is
        // attached before the user can open a lookup or click a link.
        super.registerListener(e);


        BasedataEdit accountOrgBase = this.getControl("accountorg");
        accountOrgBase.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit beginperiod = getControl("beginperiod");
        // Begin and end periods use a separate listener that also needs the cost account, since
        // valid periods depend on both the organisation and the account.
        this.addPeriodF7Listener(beginperiod);
        BasedataEdit endperiod = getControl("endperiod");
        this.addPeriodF7Listener(endperiod);
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit subelement = this.getControl("fsubelement");
        subelement.addBeforeF7SelectListener(this);
        MulBasedataEdit profitcenter = this.getControl("profitcenter");
        profitcenter.addBeforeF7SelectListener(this);
        ReportList control = this.getControl("reportlistap");
        // Only the billno column reacts to clicks; clicks on any other hyperlink column fall
        // through without action.
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList) e.getSource();
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                String fieldName = e.getFieldName();
                Long billId = 0L;
                String formId = "";
                // The clicked cell's text is read as a bill number before the field check; for the
                // billno column it is the key used to find the allocation bill.
                String billNo = row.getString(fieldName);
                if ("billno".equals(fieldName)) {
                    formId = "cad_mfgfeeallocco";
                    // An empty bill number, as on subtotal rows whose billno was cleared, opens
                    // nothing.
                    if (CadEmptyUtils.isEmpty(billNo)) {
                        return;
                    }
                    DynamicObject org = (DynamicObject) getModel().getDataEntity().get("accountorg");
                    DynamicObject costAccount = (DynamicObject) getModel().getDataEntity().get("costaccount");
                    // The bill is searched within the group-costing scope of the selected
                    // organisation and cost account, narrowed to the current app, so the same bill
                    // number in another organisation or app is not picked up.
                    QFilter grpFilter = GroupCostHelper
                            .getGroupOrgCostaccountQFilter(Long.valueOf(org.getLong("id")), Long.valueOf(costAccount.getLong("id")), formId);
                    String appId = getView().getFormShowParameter().getAppId();
                    grpFilter.and("appnum", "=", appId);
                    QFilter allocBillNoQFilter = new QFilter("billno", "=", billNo);
                    DynamicObject allocBill = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{allocBillNoQFilter, grpFilter});
                    // When no bill matches the number in that scope, the click is ignored instead
                    // of opening an empty form.
                    if (allocBill == null) {
                        return;
                    }
                    billId = allocBill.getLong("id");
                    BaseShowParameter bsp = new BaseShowParameter();
                    bsp.setFormId(formId);
                    // The bill opens in a new main tab in view status with a viewOnly custom
                    // parameter, so it is shown read-only from the report.
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setPkId(billId);
                    bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                    bsp.setStatus(OperationStatus.VIEW);
                    bsp.setCustomParam("viewOnly", "view");

                    rptList.getView().showForm(bsp);
                    return;
                }
            }

        });

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The listener's filter list is changed in place; conditions added to it limit the rows
        // the lookup list shows.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (name) {
            case "accountorg":
                // Account organisations are limited to those the user has permission for on this
                // report entity within the current app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                qFilters.add(orgIdsFilter);
                break;
            case "costaccount":
                DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
                // Cost account, manufacturing organisation, cost centre and profit centre all
                // depend on the account organisation, so each of these lookups is cancelled with a
                // tip when it is empty.
                if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Only cost accounts that StartCostHelper reports as enabled for the chosen
                // organisation in this app are offered.
                qFilters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null, this.getView().getFormShowParameter().getAppId()));
                break;
            case "manuorg":
                accountorg = (DynamicObject) this.getModel().getValue("accountorg");
                if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Manufacturing organisations are those the user may use under the chosen account
                // organisation for this entity and app.
                qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
                break;
            case "costcenter":
                accountorg = (DynamicObject) this.getModel().getValue("accountorg");
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // For a cost account that GroupCostHelper.isEliminPrice reports true, the group
                // cost-centre filter is used; otherwise cost centres are limited by the account
                // organisation and the selected manufacturing organisations.
                if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(Long.valueOf(accountorg.getLong("id")), Long.valueOf(costAccount.getLong("id")), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    qFilters.add(grpFilter);
                } else {
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
                    // Each entry of the multi-select manuorg field holds the selected record under
                    // fbasedataid, so its id is read through that path.
                    List<Long> manuOrgList = (List) dynamicObjects.stream().map((dy) -> {
                        return dy.getLong("fbasedataid.id");
                    }).collect(Collectors.toList());
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    qFilters.add(costCenterIdFilter);
                }

                // Whichever branch ran, cost centres are further restricted to orgduty 4.
                qFilters.add(new QFilter("orgduty", "=", 4L));
                break;
            case "fsubelement":
                DynamicObjectCollection element = (DynamicObjectCollection) this.getModel().getValue("felement");
                // With no element chosen, no filter is added and every subelement stays
                // selectable; otherwise only subelements linked to a chosen element in
                // cad_elementdetail are offered.
                if (element != null && element.size() > 0) {
                    // Example: elements 11 and 12 chosen, cad_elementdetail maps 11 to 101 and 102
                    // and 12 to 103, so the lookup shows only subelements 101, 102 and 103.
                    Set<Object> collect = (Set) element.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    QFilter elementQf = new QFilter("element", "in", collect);
                    DynamicObjectCollection subelements = QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[]{elementQf});
                    Set<Object> collect1 = (Set) subelements.stream().map(o -> o.getLong("subelement")).collect(Collectors.toSet());
                    qFilters.add(new QFilter("id", "in", collect1));
                }
                break;
            case "profitcenter":
                accountorg = (DynamicObject) this.getModel().getValue("accountorg");
                if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection) this.getModel().getValue("mulprofitcentergroup");
                // Profit centres are taken from the account organisation, narrowed by the selected
                // profit-centre groups; when none is selected, null is passed as the group set.
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(accountorg.getLong("id")),
                        (Set)(profitCenterGroup != null && !profitCenterGroup.isEmpty() ? profitCenterGroup.stream().map(r -> ((DynamicObject)r.get("fbasedataid")).getLong("id"))
                                .collect(Collectors.toSet()) : null) );
                qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Attaches a period lookup filter that needs both the account organisation and the cost
     * account and cancels the lookup with a tip when either is empty.
     */
    private void addPeriodF7Listener(BasedataEdit periodEdit) {
        periodEdit.addBeforeF7SelectListener((evt) -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "InnerDistributionRptPlugin_2", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "InnerDistributionRptPlugin_3", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // The period filter comes from the system control settings of this organisation and
            // cost account, see getUsePeriodFilter.
            QFilter usePeriodFilter = this.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
            filterParameter.getQFilters().add(usePeriodFilter);

            //剔除调整期
            filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
        });
    }

    /**
     * 面板数据绑定后触发
     *
     * @param e
     */
    public void afterBindData(EventObject e) {
        // Runs after the model is bound; when no organisation is set yet, it fills the defaults
        // from the login context.
        super.afterBindData(e);

        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        Long accountorg = org == null ? null : (Long) org.getPkValue();
        if (accountorg == null) {
            // With no organisation in the model, the current organisation from the request context
            // is used, but only when the user has permission for it; otherwise the panel stays
            // blank.
            accountorg = RequestContext.get().getOrgId();
            if (getHasPermAccountOrg(accountorg) == false) {
                return;
            }
            // The organisation is written to the field only when checkOrgFunction passes for it;
            // changeAccountOrg is still called with the id either way.
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }
            this.changeAccountOrg(accountorg);
        } else {
            // When an organisation is already set, only the visibility of the manufacturing
            // organisation field is refreshed from the cost account's multi-factory setting.
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
            boolean isMulFactory = CostAccountHelper.isEnableMulFactory(
                    costaccount == null ? null : (Long) costaccount.getPkValue());
            this.getView().setVisible(isMulFactory, new String[]{"manuorg"});
        }
    }

    /**
     * Resets everything below the organisation, then chooses a cost account for it and cascades
     * into currency, periods and the manuorg visibility.
     */
    private void changeAccountOrg(Long accountorg) {
        // The dependent fields are cleared first so values tied to the previous organisation never
        // stay on screen, even when no cost account is found.
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("beginperiod", null);
        this.getModel().setValue("endperiod", null);
        if (accountorg != null) {
            // A null id from the lookup still goes to changeCostaccout, which then leaves currency
            // and periods empty and sets manuorg visibility for a missing account.
            Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
            this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);
            this.changeCostaccout(costaccountId);
            this.getView().updateView("costaccount");
        }
    }

    /**
     * Returns the cost account to preselect for an organisation from the enabled and initialised
     * entries of sca_startstdcost, or null when none qualify.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = this.getView().getFormShowParameter().getAppId();
        // When the form has no app id, the sca app is used so the appnum condition still has a
        // value.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }

        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, (String) null);
        if (result != null && result.size() != 0) {
            // A single matching entry is returned directly, even if it is not the main account.
            if (result.size() == 1) {
                DynamicObject costaccount = (DynamicObject) result.get(0);
                return costaccount.getLong("id");
            } else {
                // With several entries, the loop walks them in query order and returns the first
                // marked ismainaccount; if none is marked, it returns null and no account is
                // preselected.
                Iterator resultIterator = result.iterator();

                DynamicObject res;
                do {
                    if (!resultIterator.hasNext()) {
                        return null;
                    }

                    res = (DynamicObject) resultIterator.next();
                } while (!res.getBoolean("ismainaccount"));

                return res.getLong("id");
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Each required field is checked in order; the first empty one shows its tip and stops the
        // query, so at most one tip appears per attempt.
        super.verifyQuery(queryParam);

        // 检查核算组织是否填写
        String tips = ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_0", "macc-cad-report");
        if (this.checkFileNameisNull("accountorg", tips)) {
            return false;
        }


        //检查成本账簿是否填写
        tips = ResManager.loadKDString("请填写“成本账簿”。", "InnerDistributionRptPlugin_3", "macc-cad-report");
        if (this.checkFileNameisNull("costaccount", tips)) {
            return false;
        }

        //检查开始期间是否填写
        tips = ResManager.loadKDString("请输入开始期间。", "InnerDistributionRptPlugin_6", "macc-cad-report");
        if (this.checkFileNameisNull("beginperiod", tips)) {
            return false;
        }

        //检查「结束期间」填写是否完整
        tips = ResManager.loadKDString("请输入结束期间。", "InnerDistributionRptPlugin_7", "macc-cad-report");
        if (this.checkFileNameisNull("endperiod", tips)) {
            return false;
        }

        //检查币种是否填写
        tips = ResManager.loadKDString("币种为空,请检查成本账簿是否关联币种。", "InnerDistributionRptPlugin_8", "macc-cad-report");
        if (this.checkFileNameisNull("currency", tips)) {
            return false;
        } else {

            DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
            DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");

            FilterInfo filterInfo = queryParam.getFilter();
            // The report's entity id travels with the filter so the query side can apply
            // entity-based permission checks.
            filterInfo.addFilterItem("entityId", getBillEntityId());

            // The last check is the period range; when it fails, changePeriod has already reset
            // the end period and the query is refused without a tip.
            return this.changePeriod(beginperiod, endperiod);

        }
    }

    /**
     * 判断成本核算报表条件项是否为空
     *
     * @param fileName
     * @param tips
     * @return
     */
    private boolean checkFileNameisNull(String fileName, String tips) {
        // Returns true when the field is empty, after showing the given tip.
        if (this.getModel().getValue(fileName) == null) {
            this.getView().showTipNotification(tips);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 当界面上的字段值改变后触发
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is read, which is enough for single-value edits
        // on these fields.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (e.getProperty().getName()) {
            case "costaccount":
                // Changing the cost account clears the selected manufacturing organisations, since
                // the multi-factory setting and allowed organisations can differ per account.
                this.getModel().setValue("manuorg", null);
                this.changeCostaccout((DynamicObject) newValue);
                break;
            case "accountorg":
                // A cleared organisation gives a null id, so changeAccountOrg only clears its
                // dependent fields.
                Long accountorgId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
                this.getModel().setValue("manuorg", null);
                this.changeAccountOrg(accountorgId);
                break;
            case "beginperiod":
                DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
                DynamicObject beginperiod = (DynamicObject) newValue;
                this.changePeriod(beginperiod, endperiod);
                break;
            case "endperiod":
                DynamicObject beginperiodlate = (DynamicObject) this.getModel().getValue("beginperiod");
                DynamicObject endperiodlate = (DynamicObject) newValue;
                this.changePeriod(beginperiodlate, endperiodlate);
                break;
            case "fsubelement":
                // When subelements are chosen while no element is set, the elements are
                // back-filled from cad_elementdetail so both fields stay consistent.
                if (newValue != null && !CollectionUtils.isEmpty((DynamicObjectCollection) newValue)) {
                    DynamicObjectCollection felement = (DynamicObjectCollection) this.getModel().getValue("felement");
                    if (CollectionUtils.isEmpty(felement)) {
                        DynamicObjectCollection subelement = (DynamicObjectCollection) newValue;
                        List<Object> collect = (List) subelement.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
                        QFilter subElementIdFilter = new QFilter("subelement", "in", collect);
                        DynamicObjectCollection elementAndSubelements = QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
                        List<Object> collect1 = (List) elementAndSubelements.stream().map(o -> o.getLong("element")).collect(Collectors.toList());
                        // The back-fill is written in init mode so the felement branch below,
                        // which would clear the subelements just chosen, is not set off by it.
                        this.getModel().beginInit();
                        this.getModel().setValue("felement", collect1.toArray());
                        this.getModel().endInit();
                        this.getView().updateView("felement");
                    }

                }
                break;
            case "felement":
                // Changing elements clears the subelements, because subelements chosen before may
                // not belong to the new elements; init mode keeps this clear from re-entering the
                // fsubelement branch.
                this.getModel().beginInit();
                this.getModel().setValue("fsubelement", (Object) null);
                this.getModel().endInit();
                this.getView().updateView("fsubelement");
                break;
            case "mulprofitcentergroup":
                // Profit centres chosen under the previous groups may fall outside the new ones,
                // so the selection is cleared.
                this.getModel().setValue("profitcenter", null);
        }
    }

    /**
     * 隐藏表格列
     *
     * @param e 表格某列被创建事件
     */
    public void afterCreateColumn(CreateColumnEvent e) {
        // Hides columns on each grid build based on the cost account, app and panel checkboxes;
        // columns are hidden, never removed, so field keys stay stable for processRowData.
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();

        List<String> divideDetailHideFiles = Arrays.asList(divideDetailStr);
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        List<String> hiddenColumns = new ArrayList(10);
        String appId = this.getView().getFormShowParameter().getAppId();
        // The productgroup column is hidden when the report runs in the sca app.
        if ("sca".equals(appId)) {
            hiddenColumns.add("productgroup");
        }

        // 成本账簿核算类型不为C时，隐藏利润中心列
        if (costaccount != null && !"C".equals(costaccount.getString("accountcosttype"))) {
            hiddenColumns.add("profitcenternum");
            hiddenColumns.add("profitcentername");
        }

        // Both flags depend on the panel's current organisation and cost account, so a change of
        // account changes the columns on the next query.
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());
        // 获取合并后单据参数
        Boolean isMergeBill = SysParamHelper.isMergeBill(accountOrg == null ? null : Long.valueOf(accountOrg.getLong("id")),
                costaccount == null ? null : Long.valueOf(costaccount.getLong("id")), AppIdHelper.getCurAppNum(getView()));

        Boolean isDivideDetail = (Boolean) getModel().getDataEntity().getBoolean("dividedetail");
        Boolean sumByPeriod = (Boolean) getModel().getDataEntity().getBoolean("sumbyperiod");

        while (it.hasNext()) {
            Object obj = it.next();
            // Top-level columns and the direct children of column groups are scanned; deeper
            // nesting is not visited.
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                // 按拆分明细字段隐藏
                if (!isDivideDetail && divideDetailHideFiles.contains(key)) {
                    reportColumn.setHide(true);
                }
                //按期间合计时，隐藏费用项目和期间字段
                if (sumByPeriod && ("period".equals(key)
                        || "expenseitem".equals(key)
                        || "expenseitemname".equals(key)
                        || "billno".equals(key))) {
                    reportColumn.setHide(true);
                }
                //单生产组织
                if(!isMulFactory && ("manuorgnum".equals(key)
                        || "manuorgname".equals(key))) {
                    reportColumn.setHide(true);
                }
                //隐藏不需要显示的列
                if (hiddenColumns.contains(key)) {
                    reportColumn.setHide(true);
                }

                //隐藏合并的单据费用项目
                if (isMergeBill && key.startsWith("expenseitem")) {
                    reportColumn.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); ++index) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        // 按拆分明细字段隐藏
                        if (!isDivideDetail && divideDetailHideFiles.contains(key)) {
                            col.setHide(true);
                        }
                        //按期间合计时，隐藏期间字段
                        if (sumByPeriod && "period".equals(key)) {
                            col.setHide(true);
                        }
                        //单生产组织
                        if(!isMulFactory && ("manuorgnum".equals(key)
                                || "manuorgname".equals(key))) {
                            col.setHide(true);
                        }
                        //隐藏不需要显示的列
                        if (hiddenColumns.contains(key)) {
                            col.setHide(true);
                        }
                    }
                }
            }
        }
        // Refreshes the grid control so the hidden flags take effect.
        this.getView().updateView("reportlistap");
    }

    /**
     * Returns true when the period range is acceptable, otherwise sets the end period to the begin
     * period and returns false; either period empty, or both the same record, counts as
     * acceptable.
     */
    private Boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod) {
        if (beginperiod != null && endperiod != null && !beginperiod.getPkValue().equals(endperiod.getPkValue())) {
            Date begindate = beginperiod.getDate("begindate");
            Date enddate = beginperiod.getDate("enddate");
            Date begindatelate = endperiod.getDate("begindate");
            Date enddatelate = endperiod.getDate("enddate");
            // A missing date on either period skips the check and falls into the reset below.
            if (begindate != null && begindatelate != null && enddate != null && enddatelate != null) {
                // Valid only if the begin period starts no later and ends no later than the end
                // period, e.g. begin 1-31 March and end 1-30 April pass, while begin March and end
                // January fail and the end period is reset to March.
                if (begindate.compareTo(begindatelate) <= 0 && enddate.compareTo(enddatelate) <= 0) {
                    return true;
                }
            }

            // The reset is done in init mode so the new end period does not trigger
            // propertyChanged and another changePeriod call.
            this.getModel().beginInit();
            this.getModel().setValue("endperiod", beginperiod.getPkValue());
            this.getView().updateView("endperiod");
            this.getModel().endInit();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Refreshes everything that depends on the cost account: currency, periods and whether the
     * manufacturing organisation field is shown.
     */
    private void changeCostaccout(Long costaccountId) {
        this.getModel().setValue("currency", null);
        this.getModel().setValue("beginperiod", null);
        this.getModel().setValue("endperiod", null);
        // A 0 id, which the DynamicObject overload uses for an empty account, is turned into null
        // before it reaches isEnableMulFactory.
        if (costaccountId == null || costaccountId == 0L) {
            costaccountId = null;
        }

        // setCurrency and setPeriod read the cost account from the model, not from the id passed
        // in, so the model must already hold the new account when this runs.
        this.setCurrency();
        this.setPeriod();
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
        this.getView().setVisible(Boolean.valueOf(isMulFactory), new String[]{"manuorg"});
    }

    private void changeCostaccout(DynamicObject costaccount) {
        // An empty account is passed on as 0 and then treated as null by the Long overload.
        Long costaccountId = costaccount == null ? Long.valueOf(0L) : (Long) costaccount.getPkValue();
        this.changeCostaccout(costaccountId);
    }

    /**
     * 设置币种
     */
    protected void setCurrency() {
        // Currency comes from the cost account's calculation policy, looked up in
        // cal_bd_calpolicy; any missing link along the way leaves it empty.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
        } else {
            DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
            if (calpolicy == null) {
                this.getModel().setValue("currency", null);
            } else {
                DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
                if (result == null) {
                    this.getModel().setValue("currency", null);
                } else {
                    Long currency = result.getLong("currency");
                    this.getModel().setValue("currency", currency);
                    this.getView().updateView("currency");
                }
            }
        }
    }

    /**
     * Sets both begin and end period to the current period recorded for the organisation and cost
     * account in cal_sysctrlentity, so the default range is a single period.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("accountorg");
        // With no organisation or cost account in the model, the periods stay as the caller
        // cleared them.
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // Only enabled system control entries are considered.
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount, isInitFilter});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("beginperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);
            this.getView().updateView("beginperiod");
            this.getView().updateView("endperiod");
        }
    }


    /**
     * 报表数据加工
     *
     * @param gridPK
     * @param rowData
     * @param queryParam
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Adjusts each returned row before display: clears detail for empty merged rows, sets the
        // currency, fills the unallocated amount and labels subtotal and total rows.
        super.processRowData(gridPK, rowData, queryParam);
        //金额字段的币种
        Object currency = this.getModel().getValue("currency");
        Boolean onlyundivide = (Boolean) this.getModel().getValue("onlyundivide");
        Boolean sumbyperiod = (Boolean) this.getModel().getValue("sumbyperiod");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());
        // The flag is reset per row; it stays true when sumamount is null or zero.
        Boolean flagClear = true;
        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        Boolean lostTextFlag = costaccount != null && !"C".equals(costaccount.getString("accountcosttype"));
        for (DynamicObject rowDatum : rowData) {
            flagClear = true;
            BigDecimal fileValue = rowDatum.getBigDecimal("sumamount");
            BigDecimal allocamt = rowDatum.getBigDecimal("allocamt");
            BigDecimal unocamt = rowDatum.getBigDecimal("unocamt");
            if (fileValue != null) {
                if (fileValue.compareTo(BigDecimal.ZERO) != 0) {
                    flagClear = false;
                }
            }
            // With mergesame on, a row whose total is null or zero has its descriptive fields
            // cleared, so only its amounts and remaining keys are shown.
            if (mergesame && flagClear) {
                for (String clearFile : clearStrArr) {
                    rowDatum.set(clearFile, null);
                }
            }
            // Every row gets the panel's currency, which amount columns use for their precision
            // and symbol.
            rowDatum.set("currencyfield", currency);
            // When a row has a total but neither allocated nor unallocated amount, the whole total
            // counts as unallocated, e.g. sumamount 500 with allocamt 0 and unocamt null gives
            // unocamt 500.
            if (!this.isNullOrZero(fileValue) && this.isNullOrZero(allocamt) && this.isNullOrZero(unocamt)) {
                rowDatum.set("unocamt", fileValue);
            }

            // The sunhand value marks the row kind; only A, B, C and D change anything, and any
            // other value or null leaves the row as it is.
            String sunhand = rowDatum.getString("sunhand");
            if (sunhand != null) {
                switch (sunhand) {
                    case "A":
                        // For A and B rows the subtotal label is written only when onlyundivide is
                        // off; the column that gets it depends on sumbyperiod.
                        if (!onlyundivide) {
                            if (!sumbyperiod) {
                                rowDatum.set("benefcostcenter", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                                rowDatum.set("costcentername", null);
                                rowDatum.set("profitcenternum", null);
                                rowDatum.set("profitcentername", null);
                            } else {
                                rowDatum.set("subelement", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            }
                        }
                        break;
                    case "B":
                        if (!onlyundivide) {
                            if (!sumbyperiod) {
                                rowDatum.set("profitcenternum", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                                rowDatum.set("profitcentername", null);
                            } else {
                                rowDatum.set("subelement", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            }
                        }
                        break;
                    case "C":
                        // For C and D rows the label goes to the manufacturing organisation column
                        // or the cost-centre column under sumbyperiod, and to the period column
                        // otherwise; C gets the subtotal label and D the total label.
                        if (sumbyperiod) {
                            if (isMulFactory) {
                                rowDatum.set("manuorgnum", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            } else {
                                rowDatum.set("benefcostcenter", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            }
                        } else {
                            rowDatum.set("period", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                        }
                        break;
                    case "D":
                        if (sumbyperiod) {
                            if (isMulFactory) {
                                rowDatum.set("manuorgnum", ResManager.loadKDString("合计", "InnerDistributionRptPlugin_10", "macc-cad-report"));
                            } else {
                                rowDatum.set("benefcostcenter", ResManager.loadKDString("合计", "InnerDistributionRptPlugin_10", "macc-cad-report"));
                            }
                        } else {
                            rowDatum.set("period", ResManager.loadKDString("合计", "InnerDistributionRptPlugin_10", "macc-cad-report"));
                        }
                }
            }
        }

    }

    /**
     * 判断金额是否为空或为零
     */
    private Boolean isNullOrZero(BigDecimal value) {
        // Null and any numeric zero count as zero, since compareTo ignores scale, e.g. 0.00 and
        // 0E-10 both return true.
        if (value == null || BigDecimal.ZERO.compareTo(value) == 0 || "0E-10".equals(value.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前用户是否拥有该核算组织的权限
     *
     * @param orgId
     * @return
     */
    private boolean getHasPermAccountOrg(Long orgId) {
        // Asks the permission service for the organisations the current user may use for this
        // entity and app; full-organisation permission returns true at once.
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        } else {
            // Otherwise the organisation must appear in the returned permitted set.
            return rs.getHasPermOrgs().contains(orgId) ? true : false;
        }
    }

    /**
     * 获得期间过滤条件
     *
     * @param orgId         核算组织id
     * @param costAccountId 成本账簿id
     * @return QFilter
     */
    private QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        // The default filter periodtype > 0 still lets the lookup open when no system control
        // entry exists for the organisation and cost account.
        QFilter result = new QFilter("periodtype", ">", 0L);
        QFilter periodfilter = new QFilter("org", "=", orgId);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                periodfilter.toArray());
        // Only the first control entry is used: periods are limited to its policy's period type
        // and, when a start period is recorded, to ids not below it.
        if (cal_sysctrlentity.size() > 0) {
            DynamicObject periodDO = (DynamicObject) cal_sysctrlentity.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
        }
        return result;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        //记录日志
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "InnerDistributionRptPlugin_1",
                "macc-cad-report"), "InnerDistributionRptQueryPlugin_2", "macc-cad-report");
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("成本核算对象分配表查询", "InnerDistributionRptPlugin_4",
                "macc-cad-report"), "InnerDistributionRptQueryPlugin_3", "macc-cad-report");
        // After each query, an operation log entry is written under cad_innerdistribution with the
        // current model, so every run of the report is recorded.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "cad_innerdistribution", this.getModel());
    }
}
