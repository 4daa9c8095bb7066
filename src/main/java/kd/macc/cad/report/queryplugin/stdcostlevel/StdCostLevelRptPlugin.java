/*
 * Report form plugin for the product standard cost level report, covering filter entry and
 * validation, building the query parameter, and adjusting columns and the filter summary. When a
 * lookup opens, beforeF7Select narrows its list using the chosen cost type and related filter
 * fields, and propertyChanged keeps dependent fields and display flags consistent. Before a query
 * runs, verifyQuery checks the required fields and packs the form state into a
 * StdCostLevelRptParam through buildStdCostLevelRptParam, stored in the query's custom params.
 * After binding, either a JSON parameter handed in by the opener fills the filters and starts a
 * search, or the currency and the period/date fields are set up from the cost type. After each
 * query an operation log entry is written, and the displayed filter text is shortened when a long
 * product list makes it too long.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 产品标准成本分级表
 *
 */
public class StdCostLevelRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service looked up once per plugin instance and passed to WriteLogUtils in afterQuery.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    private final static Log logger = LogFactory.getLog(StdCostLevelRptPlugin.class);

    // 含产品的过滤条件显示的最大长度，超出部分截断
    private static final Integer SINGLE_MAX_FILTER_STR = 2000;

    /**
     * Registers click handling for the lot text field, the calculation-record text field and the
     * common filter grid, plus this plugin as the before-lookup listener for each base-data field
     * whose list beforeF7Select narrows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys here must match the ones click compares against; a click on "commonfs" reaches
        // click but no branch acts on it.
        this.addClickListeners("mullot","qcalcrecord","commonfs");
        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(this);

        BasedataEdit mat = this.getControl("mulmaterial");
        mat.addBeforeF7SelectListener(this);

        BasedataEdit queryPeriod = this.getControl("queryperiod");
        queryPeriod.addBeforeF7SelectListener(this);
        //物料分类标准
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);

        // 产品分组
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);

        // 分组物料
        BasedataEdit products = this.getControl("mulgroupmaterial");
        products.addBeforeF7SelectListener(this);

        //配置号
        BasedataEdit configuredCodeEdit = this.getControl("mulconfiguredcode");
        configuredCodeEdit.addBeforeF7SelectListener(this);
    }


    /**
     * Adds list filters or custom params to the lookup being opened, chosen by the field name.
     * Lookups that depend on the cost type or classification standard are cancelled with a tip
     * when those are empty, so the user has to fill them first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "costtype":
                ListFilterParameter filterParameter = param.getListFilterParameter();
                // Starts from the cost types allowed for the current app, then excludes the
                // summary extension's virtual cost type and, when one is configured, applies the
                // custom base-data control filter.
                QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
                // 汇总拓展分录虚拟成本类型
                filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
                // 自定义基础资料成本类型过滤
                QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
                if (baseDataFilter != null) {
                    filter.and(baseDataFilter);
                }
                filterParameter.getQFilters().add(filter);
                break;
            case "mulmaterial":
                // Shows materials with no org restriction, then applies the material filters
                // derived from the chosen cost type with no date; the cost type may still be null
                // here because this case does not check it.
                param.setCustomParam("isShowAllNoOrg", "true");
                ListFilterParameter filterParameter1 = param.getListFilterParameter();
                DynamicObject ct = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
                List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, (Date) null);
                filterParameter1.getQFilters().addAll(filters);
                break;
            case "queryperiod":
                ListFilterParameter filterParameter2 = param.getListFilterParameter();
                DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
                if (dyCostType == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Existing filters are cleared before adding our own, so only non-adjustment
                // periods valid for this cost type's period report filter remain.
                filterParameter2.getQFilters().clear();
                filterParameter2.getQFilters().add(new QFilter("isadjustperiod", "=", false));
                filterParameter2.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
                break;
            // Classification standards are those the master-data service returns for the cost
            // type's creation org; the trailing true is passed straight to the service.
            case "materialgrpstd": {
                // 成本类型
                DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
                if (costtype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    List<Long> createOrgIds = new ArrayList(1);
                    createOrgIds.add(costtype.getLong("createorg.id"));
                    Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, true});
                    QFilter idFilter = new QFilter("id", "in", ids);
                    ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    qFilters.add(idFilter);
                }
                break;
            }
            case "mulmaterialgroup":
                DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "StdCostLevelRptPlugin_1", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    // The group lookup needs both a classification standard and a cost type. The
                    // service builds the group filter for the creation org and standard, and the
                    // same org list and standard are also sent as custom params to the list.
                    DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
                    if (costtype == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    } else {
                        List<Long> createOrgIds = new ArrayList(1);
                        createOrgIds.add(costtype.getLong("createorg.id"));
                        QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false});
                        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                        qFilters.add(serviceResponse);
                        Map<String, Object> params = new HashMap(2);
                        params.put("useOrgs", createOrgIds);
                        listShowParameter.setCustomParams(params);
                        listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                        // Turns off the filter-driven F7 click behaviour for this lookup; this
                        // line must stay inside the else branch, before its break.
                        listShowParameter.setF7ClickByFilter(false);
                        break;
                    }
                }
            case "mulgroupmaterial":
                DynamicObject costtype1 = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
                if (costtype1 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    ListFilterParameter listFilterParameter1 = param.getListFilterParameter();
                    List<QFilter> qFilters1 = listFilterParameter1.getQFilters();
                    Set<Long> orgSet = new HashSet(16);
                    orgSet.add(costtype1.getLong("createorg.id"));
                    // Always limits the list to materials visible to the cost type's creation org.
                    qFilters1.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
                    DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                    DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                    // Operator precedence means the list is narrowed to classified materials when
                    // groups are selected, or when no group is selected but a standard other than
                    // the single fixed id checked here is chosen. With no groups and no standard,
                    // only the org filter applies.
                    if (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L) {
                        // The classified id set can be large, so it goes through the batched
                        // in-filter helper with 20000 as the size argument.
                        QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList(MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard)), "in", 20000);
                        qFilters1.add(classifiedMaterialIdFilter);
                    }
                    break;
                }
            case "mulconfiguredcode":
                // Configuration codes are limited to those tracked for the master ids of the
                // chosen products. With no product chosen, matIds is empty and no filter is added,
                // so the full list shows.
                DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                Set<Long> matIds = new HashSet(16);
                Iterator materialIterator = materials.iterator();

                while(materialIterator.hasNext()) {
                    DynamicObject material = (DynamicObject)materialIterator.next();
                    DynamicObject matObj = (DynamicObject)material.get("fbasedataid");
                    matIds.add(matObj.getLong("masterid"));
                }

                if (!CadEmptyUtils.isEmpty(matIds)) {
                    List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);
                    ListFilterParameter listFilterParameter = param.getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    qFilters.add(new QFilter("id", "in", configCodeIds));
                }
                break;
        }
    }

    /**
     * Opens a pop-up for the two text fields that take free text from a dialog. Both pass the
     * field key as the action id, which closedCallBack later uses as the field to write the result
     * into.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            // 打开弹出批号页面
            if ("mullot".equalsIgnoreCase(key)) {
                this.showStoragebillnos(key);
                // 选择计算记录
            } else if ("qcalcrecord".equalsIgnoreCase(key)){
                this.showSelectPage(key);
            }
        }
    }

    /**
     * Requires a cost type. It opens the calculation-record selector modally with the cost type id
     * and the ids of the chosen products; an empty product selection sends an empty list, not
     * null.
     */
    private void showSelectPage(String actionId){
        DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
        if (costtype == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report"));
            return;
        }
        List<Long> mulmaterial = Lists.newArrayList();
        DynamicObjectCollection mulMaterial = getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
        if (mulMaterial != null && mulMaterial.size() > 0) {
            List<Long> materialIds = mulMaterial.stream()
                    .map(obj -> ((DynamicObject) obj.getDynamicObject("fbasedataid")).getLong("id"))
                    .collect(Collectors.toList());
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                mulmaterial.addAll(materialIds);
            }
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId", costtype.get("id"));
        fsp.setCustomParam("materialIds", mulmaterial);
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(fsp);
    }
    /**
     * Opens the lot-number editor modally with the current field text as "params". The editor's
     * return is written back to the same field through closedCallBack.
     */
    private void showStoragebillnos(String actionId) {
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sca_billnos");
        parameter.setCaption(ResManager.loadKDString("批号", "StdCostLevelRptPlugin_10", "macc-cad-report", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Writes a dialog's result into the field named by the action id. A Map result is applied only
     * when its operateType is "btnok", with line breaks turned into commas: content "L1\nL2"
     * becomes "L1,L2". A plain String result is stored unchanged, and any other return, including
     * null, is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map)returnDataObj;
            // String.valueOf gives the text "null" when content is missing, so a confirmed dialog
            // without content stores that text.
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        } else if (returnDataObj instanceof String) {
            String value = (String)returnDataObj;
            this.getModel().setValue(actionId, value);
        }
    }

    /**
     * Checks, in order, that cost type, products and classification standard are set, stopping
     * with a tip at the first one missing. It then works out the query type and checks that
     * process and non-process filter rows are not mixed. On success the built parameter is stored
     * in the report's custom params, keyed by the parameter class's full name.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject costType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
        if (costType == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StdCostLevelRptPlugin_2", "macc-cad-report"));
            return false;
        }
        DynamicObjectCollection mulmaterial = (DynamicObjectCollection) getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
        if (CadEmptyUtils.isEmpty(mulmaterial)) {
            getView().showTipNotification(ResManager.loadKDString("“产品”不能为空。", "StdCostLevelRptPlugin_3", "macc-cad-report"));
            return false;
        }
        DynamicObject materialgrpstd = (DynamicObject) getModel().getDataEntity().getDynamicObject("materialgrpstd");
        if (materialgrpstd == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入物料分类标准。", "StdCostLevelRptPlugin_4", "macc-cad-report"));
            return false;
        }
        // 查询类型
        String queryType = CostTypePtyEnum.SIMULATED.getValue();
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            Long costTypeId = costType.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            queryType = isUpdateByPeriod ? "period" : "date";
        }
        // 工序过滤和其他过滤不能同时存在
        FilterGrid commFilterGrid = (FilterGrid) getControl("commonfs");
        List<SimpleFilterRow> commonFilters = commFilterGrid.getFilterGridState().getFilterCondition().getFilterRow();
        boolean haveProcessFilter = false;
        boolean haveOtherFilter = false;
        // A row on "processseq" or "operationno" counts as a process filter and any other field
        // counts as other. For example, rows on processseq and material set both flags and the
        // query is refused.
        for (SimpleFilterRow filterRow : commonFilters) {
            String fieldName = filterRow.getFieldName();
            if ("processseq".equals(fieldName) || "operationno".equals(fieldName)) {
                haveProcessFilter = true;
            } else {
                haveOtherFilter = true;
            }
        }
        if (haveProcessFilter && haveOtherFilter) {
            getView().showTipNotification(ResManager.loadKDString("工序过滤条件不能与其他过滤条件同时存在。", "StdCostLevelRptPlugin_13", "macc-cad-report"));
            return false;
        }
        // costType is known to be non-null here, which buildStdCostLevelRptParam relies on for
        // non-simulated query types.
        StdCostLevelRptParam rptParam = buildStdCostLevelRptParam((DynamicObject) getModel().getDataEntity(), queryType);

        // With a process filter, the common filter for the source entity is moved out of the
        // report's filter and into the parameter as text, so the report filter no longer carries
        // it.
        if (haveProcessFilter) {
            QFilter filter = (QFilter) queryParam.getFilter().getCommFilter().get("cad_stdcostlevelrptsource");
            queryParam.getFilter().getCommFilter().put("cad_stdcostlevelrptsource", null);
            if (filter != null) {
                rptParam.setCommonFilter(filter.toString());
            }
        }
        this.getQueryParam().getCustomParam().put(StdCostLevelRptParam.class.getName(), rptParam);

        return super.verifyQuery(queryParam);
    }



    /**
     * Refreshes the currency from the cost type, then clears the query date for an analog cost
     * type.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        updateCurrency();
        cleanQueryDate(queryParam);
    }

    private void cleanQueryDate(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costType = filter.getDynamicObject("costtype");
        if (costType == null) {
            return;
        }
        // The cost type id is read as a string and parsed, so a missing id would throw here, not
        // return false.
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costType.getString("id")));
        if (isAnalog) {
            getModel().setValue("querydate", null);
        }
    }

    /**
     * Keeps dependent fields and display flags consistent. Changing the cost type resets currency,
     * calculation record and period/date fields; changing the standard or groups clears what was
     * picked beneath them. The show* flags follow mutual-exclusion rules.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, so for a multi-row change the rules use
        // the first row's new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "costtype":
                updateCurrency();
                this.getModel().setValue("qcalcrecord", null);
                dealQueryPeriod();
                break;
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("mulgroupmaterial", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("mulgroupmaterial", null);
                break;
            // Process info needs the work center view: turning the work center off also turns
            // process info off, and turning process info on turns the work center on and summary
            // off.
            case "showworkcenter":
                if (Boolean.FALSE == (Boolean)newValue) {
                    this.getModel().setValue("showprocessinfo", Boolean.FALSE);
                }
                break;
            case "showprocessinfo":
                if (Boolean.TRUE == (Boolean)newValue) {
                    this.getModel().setValue("showworkcenter", Boolean.TRUE);
                    this.getModel().setValue("showsum", Boolean.FALSE);
                }
                break;
            case "mulmaterial":
                DynamicObjectCollection mulmaterials = getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                if (CadEmptyUtils.isEmpty(mulmaterials)) {
                    this.getModel().setValue("mulconfiguredcode", null);
                    this.getModel().setValue("multracknumber", null);
                }
                break;
            // Grouping excludes the supplier, summary and detail views; turning the supplier view
            // on switches grouping off.
            case "showgroup":
                if (Boolean.TRUE == (Boolean)newValue) {
                    this.getModel().setValue("showsuppier", Boolean.FALSE);
                    this.getModel().setValue("showsum", Boolean.FALSE);
                    this.getModel().setValue("showdetail", Boolean.FALSE);
                }
                break;
            case "showsuppier":
                if (Boolean.TRUE == (Boolean)newValue) {
                    this.getModel().setValue("showgroup", Boolean.FALSE);
                }
                break;
            // Summary turns off grouping, detail, work center and process info and locks those
            // four; turning summary off only unlocks them and leaves their values unchanged.
            case "showsum":
                if (Boolean.TRUE.equals(newValue)) {
                    this.getModel().setValue("showgroup", Boolean.FALSE);
                    this.getModel().setValue("showdetail", Boolean.FALSE);
                    this.getModel().setValue("showworkcenter", Boolean.FALSE);
                    this.getModel().setValue("showprocessinfo", Boolean.FALSE);
                    getView().setEnable(Boolean.FALSE, new String[] {"showgroup", "showdetail", "showworkcenter", "showprocessinfo"});
                } else {
                    getView().setEnable(Boolean.TRUE, new String[] {"showgroup", "showdetail", "showworkcenter", "showprocessinfo"});
                }
                break;
            case "showdetail":
                if (Boolean.TRUE.equals(newValue)) {
                    this.getModel().setValue("showsum", Boolean.FALSE);
                    this.getModel().setValue("showgroup", Boolean.FALSE);
                }
                break;
        }
    }

    /**
     * With no cost type the currency field is cleared, because the Optional resolves to null.
     */
    private void updateCurrency() {
        DynamicObject costType = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
        DynamicObject currency = (DynamicObject)Optional.ofNullable(costType).map((s) -> {
            return s.getDynamicObject("currency");
        }).orElse(null);
        this.getModel().setValue("currency", currency);
    }

    /**
     * With no cost type or a simulated one, the calculation-record, supplier and work-center
     * fields show, while the period and date fields are hidden and cleared. A calculating cost
     * type hides those three and shows either the period or the date, based on its update mode.
     */
    private void dealQueryPeriod() {
        DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
        // 未选成本类型或为模拟成本类型
        boolean isSimulated = costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
        this.getView().setVisible(isSimulated, new String[]{"qcalcrecord"});
        this.getView().setVisible(isSimulated, new String[]{"showsuppier","showworkcenter"});
        if (isSimulated) {
            this.setQueryVisible(false, false, null);
        } else {
            Long costTypeId = costType.getLong("id");
            //根据成本类型，判断参数设置的成本更新算法
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            this.setQueryVisible(!isUpdateByPeriod.booleanValue(), isUpdateByPeriod.booleanValue(), costTypeId);
        }
    }

    /**
     * Exactly one of period and date is shown for a non-simulated cost type. The shown one gets a
     * default (the cost type's current period, or the current server time) and the hidden one is
     * set to null, so the query never carries both.
     */
    private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
        this.getView().setVisible(isPeriodShow, new String[]{"queryperiod"});
        if (Boolean.TRUE.equals(isPeriodShow)) {
            this.getModel().setValue("queryperiod", CostUpdateHelper.getCurPeriodId(costTypeId));
        } else {
            this.getModel().setValue("queryperiod", null);
        }

        this.getView().setVisible(isDateShow, new String[]{"querydate"});
        this.getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
    }

    /**
     * Drops columns before the grid is built. Effective and expiry dates stay only for a
     * calculating cost type queried with neither period nor date. In the "aca" app the
     * configuration and tracking number columns are removed.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        Set<String> hideDateFieldSet = new HashSet<>(Arrays.asList("effectdate", "expdate"));
        DynamicObject costType = (DynamicObject) getModel().getValue("costtype");
        // costType is dereferenced without a null check, so this relies on a cost type being set
        // when columns are created.
        Boolean isShowDate = CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))
                && (getModel().getValue("queryperiod") == null && getModel().getValue("querydate") == null);

        boolean isAca = "aca".equals(AppIdHelper.getCurAppNum(this.getView()));
        // aca视图不显示配置号和跟踪号
        Set<String> hideFieldSetInAca = new HashSet<>(Arrays.asList("configuredcode", "tracknumber"));
        while (it.hasNext()) {
            ReportColumn reportColumn = (ReportColumn) it.next();
            String key = reportColumn.getFieldKey();
            //隐藏生效日期和失效日期
            boolean isRemove = false;
            // A date column that is not shown is removed in this branch, and the app check is not
            // reached for it.
            if(!isShowDate && hideDateFieldSet.contains(key)) {
                isRemove = hideDateFieldSet.contains(key);
            } else if (isAca && hideFieldSetInAca.contains(key)) {
                isRemove = true;
            }
            if (isRemove) {
                it.remove();
            }
        }
        super.afterCreateColumn(e);
    }

    /**
     * When the form was opened with a JSON parameter, the filters are filled from it and the
     * search runs at once. Otherwise the currency and period/date visibility are set from the
     * current cost type. In the "aca" app the configuration and tracking number fields are hidden
     * and cleared in both cases.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if(this.fillHyperLinkData()){
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
        }
        else{
            // 联动币别
            updateCurrency();
            dealQueryPeriod();
        }
        if ("aca".equals(getView().getFormShowParameter().getAppId())) {
            //aca应用下不显示配置号和跟踪号，并清理参数
            getView().setVisible(false, new String[] {"mulconfiguredcode", "multracknumber"});
            getModel().setValue("mulconfiguredcode", null);
            getModel().setValue("multracknumber", null);
        }
    }

    /**
     * 新建数据时默认显示明细
     * */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("showdetail", true);
    }

    /**
     * Returns false when the custom param "param" is absent or empty. Otherwise it sets cost type,
     * date, standard and the three id lists from the JSON map, with each missing list treated as
     * empty, then refreshes those controls. A "calcrecord" custom param, if present, fills the
     * calculation record.
     */
    private Boolean fillHyperLinkData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String paramStr = (String) fsp.getCustomParam("param");
        if(CadEmptyUtils.isEmpty(paramStr)) {
            return false;
        }
        // Values are passed to setValue as they come out of JSON, so list elements keep whatever
        // numeric type the deserializer produced.
        Map<String, Object> paramMap = (Map)SerializationUtils.fromJsonString(paramStr, Map.class);
        this.getModel().setValue("costtype", paramMap.get("costtype"));
        this.getModel().setValue("querydate", paramMap.get("querydate"));
        this.getModel().setValue("materialgrpstd", paramMap.get("materialgrpstd"));
        List<Long> mulMaterials = new ArrayList(10);
        List<Long> mulConfiguredcodes = new ArrayList(10);
        List<Long> mulTracknumbers = new ArrayList(10);
            if(paramMap.get("mulmaterial") != null){
                mulMaterials =(List<Long>) paramMap.get("mulmaterial");
            }
            if(paramMap.get("mulconfiguredcode") != null){
                mulConfiguredcodes =(List<Long>) paramMap.get("mulconfiguredcode");
            }
            if(paramMap.get("multracknumber") != null){
                mulTracknumbers =(List<Long>) paramMap.get("multracknumber");
            }
        logger.info("产品标准成本分级表查询。mulmaterial size:{},mulconfiguredcode size:{},multracknumber size:{}",
                mulMaterials.size(),
                mulConfiguredcodes.size(),
                mulTracknumbers.size());
        this.getModel().setValue("mulmaterial", mulMaterials.toArray(new Object[] {}));
        this.getModel().setValue("mulconfiguredcode", mulConfiguredcodes.toArray(new Object[] {}));
        this.getModel().setValue("multracknumber", mulTracknumbers.toArray(new Object[] {}));
        // The configuration and tracking numbers just set are cleared again in the "aca" app,
        // matching the field hiding in afterBindData.
        if ("aca".equals(getView().getFormShowParameter().getAppId())) {
            getModel().setValue("mulconfiguredcode", null);
            getModel().setValue("multracknumber", null);
        }
        this.getView().updateView("costtype");
        this.getView().updateView("querydate");
        this.getView().updateView("materialgrpstd");
        this.getView().updateView("mulmaterial");
        this.getView().updateView("mulconfiguredcode");
        this.getView().updateView("multracknumber");
        // 如果是从计算记录跳转，则需将关联的计算记录更新到控件
        if (fsp.getCustomParam("calcrecord") != null) {
            String calcRecord = (String) fsp.getCustomParam("calcrecord");
            this.getModel().setValue("qcalcrecord", calcRecord);
        }

        this.getView().updateView("qcalcrecord");

        return  true;
    }

    /**
     * Records a successful-query operation log with the localized "query" and "query success"
     * texts, the bound entity name and the current app number.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // 获取日志参数
        String opType = ResManager.loadKDString("查询", "StdCostLevelRptPlugin_7", "macc-cad-report");
        this.getView().getFormShowParameter().getCaption();
        String checkType = ResManager.loadKDString("查询成功", "StdCostLevelRptPlugin_11", "macc-cad-report");

        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * 获取单据标识
     */
    protected String getBillEntityId() {
        // Returns the name of the form model's data entity type, which afterQuery uses as the
        // log's bill identifier.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Copies the form state into a new parameter object. Cost type fields and the simulated flag
     * come first, then products, standard, groups and grouped materials, then period/date data for
     * non-simulated query types, then the view flags and the id lists. Empty selections mostly
     * leave the field unset, except where noted below.
     */
    private StdCostLevelRptParam buildStdCostLevelRptParam(DynamicObject dataEntity, String queryType) {
        StdCostLevelRptParam stdCostLevelRptParam = new StdCostLevelRptParam();
        DynamicObject costType = dataEntity.getDynamicObject("costtype");
        if (!CadEmptyUtils.isEmpty(costType)) {
            // Currency id and both precisions are read through the cost type's currency reference,
            // so a cost type without a currency would fail on these reads.
            stdCostLevelRptParam.setCostTypeId(costType.getLong("id"));
            stdCostLevelRptParam.setCurrencyId(costType.getLong("currency.id"));
            stdCostLevelRptParam.setCurrencyAmtPrecision(costType.getInt("currency.amtprecision"));
            stdCostLevelRptParam.setCurrencyPricePrecision(costType.getInt("currency.priceprecision"));
        }

        // 未选成本类型或为模拟成本类型
        boolean isSimulated = costType == null || (CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type")));
        stdCostLevelRptParam.setIsSimulated(isSimulated);

        // 产品
        DynamicObjectCollection mulmaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
        if (!CadEmptyUtils.isEmpty(mulmaterial)) {
            Set<Long> collect = mulmaterial.stream()
                    .map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
            stdCostLevelRptParam.setMulMaterialIds(collect);
        }

        // 物料分类标准
        DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
        stdCostLevelRptParam.setMaterialGrpStd(materialgrpstd);

        // 产品分组
        DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
        if (!CadEmptyUtils.isEmpty(mulmaterialgroup)) {
            stdCostLevelRptParam.setMulMaterialGroups(mulmaterialgroup);
        }

        // 分组物料
        DynamicObjectCollection mulSubMaterial = (DynamicObjectCollection) this.getModel().getValue("mulgroupmaterial");
        // Set to null, not to an empty set, when no grouped material is chosen.
        Set<Long> mulmaterialIdList = null;
        if (!CadEmptyUtils.isEmpty(mulSubMaterial)) {
            mulmaterialIdList = mulSubMaterial.stream()
                    .map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
        }
        stdCostLevelRptParam.setMulSubMaterialIds(mulmaterialIdList);

        // 实际成本才有查询期间跟查询日期
        if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
            DynamicObject queryperiod = dataEntity.getDynamicObject("queryperiod");
            // 查询期间
            if (queryperiod != null) {
                long perodId = queryperiod.getLong("id");
                stdCostLevelRptParam.setQueryPeriodId(perodId);
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(perodId);
                // A period must resolve to exactly a start and an end date; otherwise the query
                // stops with a business exception asking the user to maintain the period dates.
                if (periodtime == null || periodtime.length != 2) {
                    throw new KDBizException(ResManager.loadKDString("该期间未维护相应的开始和结束日期，请检查。", "StdCostLevelRptPlugin_9", "macc-cad-report", new Object[0]));
                }
                stdCostLevelRptParam.setQueryPeriodBeginDate(periodtime[0]);
                stdCostLevelRptParam.setQueryPeriodendDate(periodtime[1]);
            }

            // 查询日期
            Date querydate = dataEntity.getDate("querydate");
            stdCostLevelRptParam.setQueryDate(querydate);
            // 关联模拟成本
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costType.getLong("id"));
            // 不为空，只取第一个
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                stdCostLevelRptParam.setSimCosttypeId(mnCostType.get(0));
            }
        }

        // 查询类型：模拟成本/实际成本之期间更新/实际成本之即时更新
        stdCostLevelRptParam.setQueryType(queryType);

        // 是否汇总
        boolean showsum = dataEntity.getBoolean("showsum");
        stdCostLevelRptParam.setShowsum(showsum);

        // 分组物料
        boolean showgroup = dataEntity.getBoolean("showgroup");
        stdCostLevelRptParam.setShowgroup(showgroup);

        // 选择计算记录
        String calcRecord = (String) getModel().getValue("qcalcrecord");
        if (!CadEmptyUtils.isEmpty(calcRecord)) {
            stdCostLevelRptParam.setCalcRecordName(calcRecord);
        }

        //配置号
        DynamicObjectCollection mulConfiguredCode = (DynamicObjectCollection) getModel().getValue("mulconfiguredcode");
        // When products are chosen but no configuration codes are, the query uses the single id 0,
        // the empty configuration code, as the comment below says. With no products the list stays
        // unset.
        if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream()
                    .map(obj -> ((DynamicObject)obj.getDynamicObject("fbasedataid")).getLong("id"))
                .collect(Collectors.toList());
            stdCostLevelRptParam.setConfiguredCodeIds(configuredCodeIds);
        } else if (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulMaterialIds())) {
            //未选配置号时按空配置号（0）查询
            stdCostLevelRptParam.setConfiguredCodeIds(Collections.singletonList(0L));
        }

        //跟踪号
        DynamicObjectCollection mulTracknumber = (DynamicObjectCollection) getModel().getValue("multracknumber");
        // Same defaulting as configuration codes: the empty tracking number 0 is used when
        // products are chosen without tracking numbers.
        if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
            List<Long> trackNumberIds = mulTracknumber.stream()
                    .map(obj -> ((DynamicObject)obj.getDynamicObject("fbasedataid")).getLong("id"))
                .collect(Collectors.toList());
            stdCostLevelRptParam.setTrackNumberIds(trackNumberIds);
        } else if (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulMaterialIds())) {
            //未选跟踪号时按空跟踪号（0）查询
            stdCostLevelRptParam.setTrackNumberIds(Collections.singletonList(0L));
        }

        //项目号
        DynamicObjectCollection mulProjectNumber = (DynamicObjectCollection) getModel().getValue("mulprojectnumber");
        // Unlike the lists above, project numbers and WBS are set whenever the collection is
        // non-null, so an empty selection gives an empty list.
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = mulProjectNumber.stream()
                    .map(obj -> ((DynamicObject)obj.getDynamicObject("fbasedataid")).getLong("id"))
                .collect(Collectors.toList());
            stdCostLevelRptParam.setProjectNumberIds(projectNumberIds);
        }

        //项目WBS
        DynamicObjectCollection mulwbs = (DynamicObjectCollection) getModel().getValue("mulwbs");
        if (mulwbs != null) {
            List<Long> wbsIds = mulwbs.stream()
                    .map(obj -> ((DynamicObject)obj.getDynamicObject("fbasedataid")).getLong("id"))
                .collect(Collectors.toList());
            stdCostLevelRptParam.setWbsIds(wbsIds);
        }

        // 批号
        String lots = (String)getModel().getValue("mullot");
        if(!CadEmptyUtils.isEmpty(lots)){
            stdCostLevelRptParam.setLots(lots);
        }
        stdCostLevelRptParam.setAppNum(this.getView().getFormShowParameter().getAppId());

        // 供应商
        boolean showSuppier = dataEntity.getBoolean("showsuppier");
        stdCostLevelRptParam.setShowSuppier(showSuppier);

        // 工作中心
        boolean showWorkCenter = dataEntity.getBoolean("showworkcenter");
        stdCostLevelRptParam.setShowWorkCenter(showWorkCenter);

        // 工序
        boolean showProcessInfo = dataEntity.getBoolean("showprocessinfo");
        stdCostLevelRptParam.setShowProcessInfo(showProcessInfo);

        // 是否显示明细
        boolean showDetail = dataEntity.getBoolean("showdetail");
        stdCostLevelRptParam.setShowDetail(showDetail);

        return stdCostLevelRptParam;
    }

    /**
     * Applies only when the filter text mentions products and exceeds the limit. The text is cut
     * to the limit minus 6 characters and an ellipsis is added: a 2500-character text becomes 1994
     * characters plus "……", 1996 in total.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {

        super.formatDisplayFilterField(evt);
        String formatedFilterString = evt.getFormatedFilterString();
        int costObjIndex = formatedFilterString.indexOf(ResManager.loadKDString("产品：", "StdCostLevelRptPlugin_12", "macc-cad-report", new Object[0]));
        if (costObjIndex != -1 && formatedFilterString.length() > SINGLE_MAX_FILTER_STR) {
            formatedFilterString = formatedFilterString.substring(0, SINGLE_MAX_FILTER_STR - 6);
            formatedFilterString = formatedFilterString + "……";
            evt.setFormatedFilterString(formatedFilterString);
        }

    }
}
