/*
 * Drives the filter panel of a report form. It attaches one F7 listener to eight lookup fields so
 * that each picker list is narrowed by what is already chosen. It cascades dependent fields when
 * the organization or cost account changes, and it validates the filter and packs it into a
 * parameter object before a query runs. The organization feeds the manufacturing-org, cost-center
 * and cost-object lookups and picks a default cost account, and the cost account in turn sets the
 * currency and the start and end periods. When the form is opened with a serialized parameter,
 * afterBindData copies it into the fields and starts a search at once, and each query is logged
 * afterwards.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.ProductInfoRptParam;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

//成本核算-产品信息分析表报表插件
public class ProductInfoRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by afterQuery, to write one log entry per query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All eight pickers share this plugin as their listener, so beforeF7Select tells them
        // apart by property name; a field registered here but missing from that switch would open
        // its list without any added filter.
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        MulBasedataEdit manuOrg = this.getControl("mulmanuorg");
        manuOrg.addBeforeF7SelectListener(this);
        MulBasedataEdit costcenter = this.getControl("mulcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit speriod = this.getControl("startperiod");
        speriod.addBeforeF7SelectListener(this);
        BasedataEdit eperiod = this.getControl("endperiod");
        eperiod.addBeforeF7SelectListener(this);
        MulBasedataEdit costObject = this.getControl("mulcostobject");
        costObject.addBeforeF7SelectListener(this);
        MulBasedataEdit element = this.getControl("mulelement");
        element.addBeforeF7SelectListener(this);
        MulBasedataEdit subElement = this.getControl("mulsubelement");
        subElement.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The cast assumes every registered field opens a list form, which holds for these
        // base-data and multi-base-data edits.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (name) {
            case "costaccount": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Lookups that depend on the organization cancel the picker when none is chosen,
                // instead of opening an unfiltered list.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "ProductInfoRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                // The helper queries the matching cost accounts first, so the list receives a
                // plain id filter rather than the raw conditions.
                QFilter filter = this.getCostAccountQFilter(org.getLong("id"));
                filterParameter.getQFilters().add(filter);
                break;
            }
            case "mulmanuorg": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "ProductInfoRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                // Only manufacturing orgs the user has permission for under this accounting org
                // are offered, checked against this form's entity name.
                List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId());
                QFilter filter = new QFilter("id", "in", manuOrg);
                filterParameter.getQFilters().add(filter);
                break;
            }
            case "mulcostcenter": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "ProductInfoRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                // The permitted list is fetched up front but is only used in the multi-factory
                // branch when no manufacturing org has been picked.
                List<Long> permProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId());
                //如果核算组织启用多工厂
                if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                    DynamicObjectCollection manuDyCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulmanuorg");
                    //制造组织字段为空
                    if (CadEmptyUtils.isEmpty(manuDyCol)) {
                        //按有权限的制造组织,查找对应成本中心
                        if (CadEmptyUtils.isEmpty(permProOrgsByAccOrg)) {
                            //没有有权限的制造组织时,不返回任何成本中心
                            QFilter qf = new QFilter("accountorg", "=", -1L);
                            filterParameter.getQFilters().add(qf);
                        } else {
                            QFilter costCenterQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), permProOrgsByAccOrg, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                            filterParameter.getQFilters().add(costCenterQf);
                        }
                    } else {
                        // Each row of a multi-select collection wraps the chosen record under
                        // fbasedataid, so the id is read from that nested object; the same pattern
                        // is used for every multi-select field below.
                        List<Long> manuOrgIds = manuDyCol.stream().map(dynamicObject ->
                                dynamicObject.getDynamicObject("fbasedataid").getLong("id")
                        ).collect(Collectors.toList());
                        QFilter costCenterQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgIds, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                        filterParameter.getQFilters().add(costCenterQf);
                    }
                } else {//核算组织没有启用多工厂
                    //取的是当前核算组织的成本中心
                    QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
                    orgQf.and("orgduty","=", 4L);
                    filterParameter.getQFilters().add(orgQf);
                }
                break;
            }
            case "startperiod": {
                DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (costaccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "ProductInfoRptPlugin_1", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                // A null filter means the account has no calculation policy or the policy could
                // not be loaded, so the picker is cancelled with a hint.
                QFilter filter = this.getPeriodQFilter(costaccount);//按核算政策的期间类型过滤
                if (filter == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请检查“成本账簿”的“核算政策”是否正确。", "ProductInfoRptPlugin_2", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                DynamicObject ePeriod = (DynamicObject) this.getModel().getValue("endperiod");
                // The start list is capped by the chosen end period through an id comparison; for
                // example, with end period id 100 only periods with id up to 100 are listed.
                if (ePeriod != null) {
                    filter.and("id", "<=", ePeriod.getLong("id"));
                }
                filterParameter.getQFilters().add(filter);
                break;
            }
            case "endperiod": {
                DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (costaccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "ProductInfoRptPlugin_1", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                QFilter filter = this.getPeriodQFilter(costaccount);
                if (filter == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请检查“成本账簿”的“核算政策”是否正确。", "ProductInfoRptPlugin_2", "macc-cad-report", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                DynamicObject sPeriod = (DynamicObject) this.getModel().getValue("startperiod");
                // Mirrors the start-period case: with start period id 90 chosen, only periods with
                // id 90 or above are listed.
                if (sPeriod != null) {
                    filter.and("id", ">=", sPeriod.getLong("id"));
                }
                filterParameter.getQFilters().add(filter);
                break;
            }
            case "mulcostobject": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请确认核算组织后再选择。", "ProductInfoRptPlugin_3", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                // Cost objects are first limited to the chosen organization by its primary key
                // value.
                QFilter filter = new QFilter("org", "=", org.getPkValue());
                filterParameter.getQFilters().add(filter);
                //成本中心不为空，查询成本中心下的成本对象
                DynamicObjectCollection costcenters = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
                // When cost centers are chosen, a second filter is added next to the org filter,
                // so the objects must also belong to one of those centers.
                if (!CollectionUtils.isEmpty(costcenters)) {
                    List<Long> ids = costcenters.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
                    filterParameter.getQFilters().add(costcenterFilter);
                }
                break;
            }
            case "mulelement": {
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                // The element list is narrowed only when sub-elements are already chosen; a null
                // filter leaves the list as it is.
                QFilter filter = this.getElementQFilter();
                if (filter != null){
                    filterParameter.getQFilters().add(filter);
                }
                break;
            }
            case "mulsubelement": {
                ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                // The sub-element list is narrowed by the types of the elements already chosen, or
                // left open when none are.
                QFilter filter = this.getSubElementQFilter();
                if (filter != null){
                    filterParameter.getQFilters().add(filter);
                }
                break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form gets a default organization, and through it a default cost account, currency
        // and periods.
        this.setOrg();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A non-null result means the form was opened with a serialized parameter; the search is
        // then fired at once so the report shows without the user pressing search.
        ProductInfoRptParam param = this.fillHyperLinkData();
        if (param != null){//如果是列表超链数据
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "org": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Manufacturing orgs belong to the old organization, so they are cleared before
                // the field's visibility is reset and a default cost account is picked for the new
                // organization.
                this.getModel().setValue("mulmanuorg", null);
                this.configManuOrg();
                this.setCostAccount(org);
                break;
            }
            case "costaccount":
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                // Picking a cost account resets the currency and both periods to that account's
                // values.
                this.changeCostAccount(costAccount);
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Fields are checked in order (org, cost account, currency, start period, end period) and
        // the first missing one stops the query with a hint. buildParam reads all five without
        // null checks, so these checks must stay ahead of it.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "ProductInfoRptPlugin_4", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "ProductInfoRptPlugin_1", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入币种。", "ProductInfoRptPlugin_6", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObject sPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        if (sPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入开始期间。", "ProductInfoRptPlugin_7", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObject ePeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (ePeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入结束期间", "ProductInfoRptPlugin_8", "macc-cad-report", new Object[0]));
            return false;
        }
        ProductInfoRptParam param = this.buildParam(this.getModel().getDataEntity());
        // The built parameter is stored in the query's custom params, keyed by the parameter class
        // name.
        this.getQueryParam().getCustomParam().put(ProductInfoRptParam.class.getName(), param);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The log gets a localized operation type and a description made by putting the form
        // caption into the localized "%s查询" pattern.
        String opType = ResManager.loadKDString("查询", "ProductInfoRptPlugin_9", "macc-cad-report", new Object[0]);
        String caption = this.getView().getFormShowParameter().getCaption();
        String checkType = String.format(ResManager.loadKDString("%s查询", "ProductInfoRptPlugin_10", "macc-cad-report", new Object[0]), caption);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNum(this.getView()));
    }

    //为报表过滤面板填充超链参数
    private ProductInfoRptParam fillHyperLinkData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The opening parameter arrives as a JSON string under the parameter class name; an empty
        // or missing value means a normal open.
        String openParamStr = (String) fsp.getCustomParam(ProductInfoRptParam.class.getName());
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            ProductInfoRptParam param = SerializationUtils.fromJsonString(openParamStr, ProductInfoRptParam.class);
            // Order matters. The org goes first, then the cost account, and then
            // changeCostAccount, which sets both periods to the current period. That is why the
            // start and end periods from the parameter are written after it, so they are not
            // overwritten.
            this.getModel().setValue("org", param.getOrgId());
            this.getView().updateView("org");
            this.getModel().setValue("costaccount", param.getCostAccountId());
            this.getView().updateView("costaccount");
            this.changeCostAccount((DynamicObject) this.getModel().getValue("costaccount"));
            this.getModel().setValue("startperiod", param.getStartPeriodId());
            this.getView().updateView("startperiod");
            this.getModel().setValue("endperiod", param.getEndPeriodId());
            this.getView().updateView("endperiod");
            // The update-bill ids are written as an id array into the multi-select field.
            Object[] basedataIds = param.getUpdateBillIds().toArray();
            this.getModel().setValue("mulupdatebillno", basedataIds);
            this.getView().updateView("mulupdatebillno");
            return param;
        } else {
            return null;
        }
    }

    /**
     * Multi-select fields left empty are skipped by setMulBaseDataValue, so their values in the
     * parameter stay at whatever the parameter object holds by default.
     */
    private ProductInfoRptParam buildParam(DynamicObject dataEntity) {
        ProductInfoRptParam param = new ProductInfoRptParam();
        //基础信息
        DynamicObject org = dataEntity.getDynamicObject("org");
        param.setOrgId(org.getLong("id"));
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        param.setCostAccountId(costAccount.getLong("id"));
        this.setMulBaseDataValue(dataEntity, param, "mulmanuorg");
        this.setMulBaseDataValue(dataEntity, param, "mulcostcenter");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        // Amount precision is taken from the chosen currency, so amounts are rounded to that
        // currency's digits.
        param.setAmtPrecision(currency.getInt("amtprecision"));
        DynamicObject sPeriod = dataEntity.getDynamicObject("startperiod");
        param.setStartPeriodId(sPeriod.getLong("id"));
        DynamicObject ePeriod = dataEntity.getDynamicObject("endperiod");
        param.setEndPeriodId(ePeriod.getLong("id"));
        param.setBookDate(dataEntity.getDate("bookdate"));
        //查询条件
        this.setMulBaseDataValue(dataEntity, param, "mulupdatebillno");
        param.setBizStatus(dataEntity.getString("bizstatus"));
        this.setMulBaseDataValue(dataEntity, param, "mulcostobject");
        this.setMulBaseDataValue(dataEntity, param, "mulconfiguredcode");
        this.setMulBaseDataValue(dataEntity, param, "multracknumber");
        this.setMulBaseDataValue(dataEntity, param, "mulelement");
        this.setMulBaseDataValue(dataEntity, param, "mulsubelement");
        param.setIsShowDiff(dataEntity.getBoolean("isshowdiff"));
        return param;
    }

    /**
     * Collects the ids of the selected rows in row order and passes them to the setter that
     * matches the property name; a name with no case is silently ignored. For example,
     * mulcostcenter rows with ids 11 and 12 become setCostCenterIds([11, 12]). Configured codes
     * and track numbers are also stored as record ids.
     */
    private void setMulBaseDataValue(DynamicObject dataEntity, ProductInfoRptParam param, String propertyName) {
        DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(propertyName);
        if (!CadEmptyUtils.isEmpty(dys)) {
            List<Long> ids = new ArrayList<>(dys.size());
            dys.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
            switch (propertyName) {
                case "mulmanuorg":
                    param.setManuOrgIds(ids);
                    break;
                case "mulcostcenter":
                    param.setCostCenterIds(ids);
                    break;
                case "mulupdatebillno":
                    param.setUpdateBillIds(ids);
                    break;
                case "mulcostobject":
                    param.setCostObjectIds(ids);
                    break;
                case "mulconfiguredcode":
                    param.setConfiguredCodes(ids);
                    break;
                case "multracknumber":
                    param.setTrackNumbers(ids);
                    break;
                case "mulelement":
                    param.setElementIds(ids);
                    break;
                case "mulsubelement":
                    param.setSubElementIds(ids);
                    break;
            }
        }
    }

    private QFilter getPeriodQFilter(DynamicObject costAccount) {
        // The dotted path reads the id of the policy that the cost account references.
        Long calPolicyId = costAccount.getLong("calpolicy.id");
        if (CadEmptyUtils.isEmpty(calPolicyId)) {
            return null;
        } else {
            // Loaded from the cache; a null result means no record was found for that id.
            DynamicObject calPolicy = BusinessDataServiceHelper.loadSingleFromCache(calPolicyId, "cal_bd_calpolicy");
            if (calPolicy == null) {
                return null;
            } else {
                // Periods are matched on the policy's period-type id, so only periods of that type
                // can be picked.
                return new QFilter("periodtype", "=", calPolicy.getLong("periodtype.id"));
            }
        }
    }

    /**
     * The form's entity name, passed to the permission and cost-center helpers as the calling
     * entity.
     */
    private String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    //未选核算组织时,默认取当前组织(须为核算组织)
    private void setOrg() {
        // An organization already present, for example one set by the opening parameter, is left
        // alone.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        } else {
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            // The current org becomes the default only when the org-function check with code "10"
            // passes; otherwise the field stays empty.
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            if (isaccount) {
                this.getModel().setValue("org", currentOrgId);
                this.getView().updateView("org");
            }
            // Re-read because the field may still be empty; then configManuOrg hides the
            // manufacturing-org field and setCostAccount returns at once.
            org = (DynamicObject) this.getModel().getValue("org");
            this.configManuOrg();
            this.setCostAccount(org);
        }
    }

    //根据核算组织是否启用多工厂配置制造组织字段
    private void configManuOrg() {
        // The manufacturing-org field is shown only for a chosen organization with multi-factory
        // enabled.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setVisible(false, new String[]{"mulmanuorg"});
        } else {
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                this.getView().setVisible(false, new String[]{"mulmanuorg"});
            } else {
                this.getView().setVisible(true, new String[]{"mulmanuorg"});
                // Showing the field also clears any previous selection, since it may hold orgs
                // from another accounting org.
                this.getModel().setValue("mulmanuorg", null);
            }
        }
    }

    //设置成本账簿
    private void setCostAccount(DynamicObject org) {
        if (org == null) {
            return;
        } else {
            // The default book for this organization and application; with none, the cost account
            // and both periods are cleared.
            Long mainBookId = OrgHelper.getCostAccountByOrg(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
            if (!CadEmptyUtils.isEmpty(mainBookId)) {
                this.getModel().setValue("costaccount", mainBookId);
            } else {
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getView().updateView("startperiod");
                this.getView().updateView("endperiod");
            }
            this.getView().updateView("costaccount");
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            // Run explicitly with the resulting account, which is null when cleared, so currency
            // and periods follow the new account.
            this.changeCostAccount(costAccount);
        }
    }

    private void changeCostAccount(DynamicObject costAccount) {
        if (costAccount != null) {
            // The currency comes from the account. Both periods are set to the account's current
            // period, so the default range covers a single period. If no current period is found,
            // the periods keep their old values.
            this.getModel().setValue("currency", CalcRptHelper.getCurrency(costAccount));
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period != null) {
                this.getModel().setValue("startperiod", period.getLong("id"));
                this.getModel().setValue("endperiod", period.getLong("id"));
            }
        } else {
            // Without an account, the currency and both periods are cleared, because they only
            // make sense for an account.
            this.getModel().setValue("currency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
        // The three fields are refreshed on the view after the model is changed in either branch.
        this.getView().updateView("currency");
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    //取当前应用所有启用的成本账簿
    private QFilter getCostAccountQFilter(Long orgId) {
        // Combines the org match, the enabled flag, a fixed status value and the helper's filter
        // for accounts enabled in this application. The query then turns these into a set of ids;
        // when none match, the method returns an id-equals-0 filter instead of an empty in-list.
        QFilter filter = new QFilter("calorg", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // The application filter is added only when an org id is given.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, this.getView().getFormShowParameter().getAppId()));
        }
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{filter, statusFilter, enableFilter}, null);
        Set<Long> costAccountIds = new HashSet<>(costAccounts.size());
        costAccounts.forEach(p -> costAccountIds.add(p.getLong("id")));
        return CadEmptyUtils.isEmpty(costAccountIds) ? new QFilter("id", "=", 0L) : new QFilter("id", "in", costAccountIds);
    }

    //取当前可用的成本要素
    private QFilter getElementQFilter(){
        // Reverse lookup: with sub-elements chosen, only the elements that contain them are
        // offered.
        DynamicObjectCollection subElements = (DynamicObjectCollection) getModel().getValue("mulsubelement");
        if (CadEmptyUtils.isEmpty(subElements)) {
            return null;
        }
        //有过滤条件
        Set<Long> subElementIds = new HashSet<>(subElements.size());
        // The sub-element's master id is used, not its own id, because the element detail rows are
        // matched on it.
        subElements.forEach(p -> subElementIds.add(p.getDynamicObject("fbasedataid").getLong("masterid")));
        QFilter[] filters = {new QFilter("subelement","in", subElementIds)};

        // Each element-detail row links a sub-element to its element. For example, sub-elements
        // with master ids 5 and 6 that both belong to element 1 give the filter id in {1}. If no
        // rows are found, the element list is not narrowed.
        DynamicObjectCollection elements = QueryServiceHelper.query("cad_elementdetail", "element",filters);
        if(CadEmptyUtils.isEmpty(elements)){
            return null;
        }
        Set<Long> elementIds = new HashSet<>(elements.size());
        elements.forEach(p -> elementIds.add(p.getLong("element")));
        return new QFilter("id", "in", elementIds);
    }

    //取当前可用的成本子要素
    private QFilter getSubElementQFilter(){
        // Elements are matched to sub-elements through a shared type value rather than through
        // ids.
        DynamicObjectCollection elements = (DynamicObjectCollection)this.getModel().getValue("mulelement");
        if (CadEmptyUtils.isEmpty(elements)) {
            return null;
        }
        //有过滤条件
        Set<String> types = new HashSet<>(elements.size());
        // Duplicate types collapse in the set; for example, three chosen elements of types A, A
        // and B give the filter type in {A, B}.
        elements.forEach(p -> types.add(p.getDynamicObject("fbasedataid").getString("type")));
        if (CadEmptyUtils.isEmpty(types)) {
            return null;
        }
        return new QFilter("type", "in", types);
    }
}
