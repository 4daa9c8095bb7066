/*
 * Backs a standard-cost query report form. Each field picker here narrows its list by the chosen
 * cost type, the cost type's creating organization and the filters picked before it, and changing
 * a filter clears the fields that depend on it. Query checks and query setup read the same model
 * fields, as do the column-pruning and row post-processing steps. The form show parameter's custom
 * params (matIds, configuredCodeIds, trackNumberIds, calcrecord) carry drill-through values:
 * afterBindData writes them into the model, and verifyQuery and beforeQuery change their behavior
 * when matIds is present.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MacRptHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The report framework calls the overridden hooks in its own order. Binding comes first, then
 * verifyQuery, beforeQuery, afterCreateColumn and processRowData for each run, and afterQuery
 * after it; property changes can arrive at any time.
 */
public class StandardMacQueryRptPlugin extends AbstractReportFormPlugin {

    /**
     * The log service that afterQuery hands to WriteLogUtils to record each successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Product-level row fields that processRowData blanks through ReportUtils.clearFileNameValue
     * when "mergesame" is on and "showsum" is off.
     */
    private static final String[] clearFileName = {"productgroup", "material", "matvers", "auxproperty", "bom",
            "configuredcode", "tracknumber", "project", "lot"};
    /**
     * Wires every listener the form needs. Clicks on two text fields, report-row hyperlinks and
     * one before-F7 listener per lookup field; the F7 listeners read live model values when the
     * picker opens, not when they are registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these two text fields reach click(), which opens a modal editor for each.
        this.addClickListeners("mullot","calcrecord");

        ReportList reportList = this.getControl("reportlistap");
        // Clicking a row hyperlink opens the list of calculation results. The list is filtered by
        // the same parameters that produced the report, plus the clicked row's material.
        reportList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList) e.getSource();
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                ReportQueryParam reportQueryParam = rptList.getReportModel().getReportQueryParam();
                // Rebuilds the typed parameter from the report's current query parameter, so the
                // opened list matches what was queried rather than what is now typed in the filter
                // panel.
                StandardMacRptParam param = MacRptHelper.getRptParam(reportQueryParam);
                ListShowParameter lsp = null;
                if (BomRouterHelper.isAnalogCostType(param.getCostTypeId())) { // 模拟算法跳转到模拟计算结果
                    lsp = ShowFormHelper.createShowListForm("cad_calcsimulationresult", false, 1, false);
                } else { // 实际算法跳转到生效计算结果
                    lsp = ShowFormHelper.createShowListForm("cad_calceffectiveresult", false, 1, false);
                }
                // 过滤参数
                ListFilterParameter filterParam = new ListFilterParameter();
                // The common filters come from the rebuilt parameter; the row's material is
                // appended as an equality on its primary key when the row has one.
                List<QFilter> filters = MacRptHelper.getCommonFiltersBy(param);
                DynamicObject rowMaterial = (DynamicObject) row.getDynamicObject("material");
                if (rowMaterial != null) {
                    filters.add(new QFilter("material", QCP.equals, rowMaterial.getPkValue()));
                }
                // When neither the query parameters nor the row produce any filter, the hyperlink
                // does nothing instead of opening an unfiltered list.
                if (CadEmptyUtils.isEmpty(filters)) { return; }
                filterParam.getQFilters().addAll(filters);
                lsp.setListFilterParameter(filterParam);
                // 打开计算结果列表
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                rptList.getView().showForm(lsp);
            }
        });

        // 成本类型
        BasedataEdit costType = this.getControl("costtype");
        // The cost type picker lists only cost types of the current application, excludes the one
        // with id CommonConstant.ACA_COST_TYPE_ID, and adds the base-data control filter when the
        // helper returns one.
        costType.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            // 模型应用数据过滤
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
            filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            // A null control filter means no extra restriction, so it is only ANDed when present.
            if (Objects.nonNull(baseDataFilter)) {
                filter.and(baseDataFilter);
            }
            filterParameter.setFilter(filter);
        });

        // 物料
        BasedataEdit mat = this.getControl("mulmaterial");
        // The material picker cannot open without a cost type; the tip is shown and the event
        // cancelled. Otherwise the materials are filtered by the cost type and the chosen version
        // (which may be null), and narrowed to the selected product groups when there are any.
        mat.addBeforeF7SelectListener(evt -> {
            // 成本类型
            DynamicObject ct = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
            if (ct == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");

            // 过滤清单
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            DynamicObject matVer1 = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("version");
            // The helper returns a mutable list, and further filters are appended to it before it
            // is passed to the picker.
            List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, matVer1);
            //过滤物料组属于物料分类组
            DynamicObjectCollection mulProductGroup1 = (DynamicObjectCollection)this.getModel().getValue("mulproductgroup");
            // Product groups narrow the material list through the product classification standard.
            // An empty group selection skips this step, so materials are then limited only by cost
            // type and version.
            if(!CollectionUtils.isEmpty(mulProductGroup1)){
                DynamicObject productGrpStd1 = (DynamicObject)this.getModel().getValue("productgrpstd");
                // The classified material ids are turned into an "id in" filter, with 20000 passed
                // to the helper as the batch size, so a very large id set is split rather than
                // sent as one list.
                QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList(MaterialGroupHelper.getClassifiedMaterialId(mulProductGroup1, false,productGrpStd1)),QCP.in,20000);
                filters.add(classifiedMaterialIdFilter);
            }
            filterParameter.getQFilters().addAll(filters);
        });

        // 物料版本
        BasedataEdit matVer = this.getControl("version");
        // The version picker lists versions whose material is one of the selected materials.
        matVer.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // 过滤清单
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            // 已选物料对应的版本
            DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
            List<Long> matIds = new ArrayList<>(10);
            for (DynamicObject material : materials) {
                DynamicObject matObj = material.getDynamicObject("fbasedataid");
                materials.forEach(p -> {
                    matIds.add(matObj.getLong("masterid"));
                });
            }
            // With no material selected there is no material condition, so every version is
            // listed.
            if (!CadEmptyUtils.isEmpty(matIds)) {
                filters.add(new QFilter("material", QCP.in, matIds));
            }
            // setQFilters replaces the picker's existing filter list rather than appending, so
            // this picker carries only the material condition.
            filterParameter.setQFilters(filters);
        });

        // 查询期间
        BasedataEdit queryPeriod = this.getControl("queryperiod");
        // The period picker quietly cancels when no cost type is chosen, without a tip. Otherwise
        // it hides adjustment periods and adds the report-period filter that CostUpdateHelper
        // builds for that cost type.
        queryPeriod.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // 过滤清单
            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
            if(dyCostType == null){
                evt.setCancel(true);
                return;
            }
            filterParameter.getQFilters().add(new QFilter("isadjustperiod", QCP.equals, false));
            filterParameter.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
        });

        BasedataEdit productGrpStd = this.getControl("productgrpstd");
        // The product classification standard picker shows only standards that the cost type's
        // creating organization may use for "bd_material". It asks the "bd"
        // IMasterDataStandardService, passing the organization list and Boolean.TRUE.
        productGrpStd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取成本类型
            DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //获取成本类型 的创建组织
                List<Long> createOrgIds = new ArrayList<>(1);
                // Only the cost type's creating organization is used, so the list does not depend
                // on any other organization selection.
                createOrgIds.add(costtype.getLong("createorg.id"));
                //查询组织可用的物料分类标准的 ids
                Set<Long> ids = DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService","getGroupStandardByOrgs", new Object[]{"bd_material",createOrgIds,Boolean.TRUE});
                //id in ids
                QFilter idFilter = new QFilter("id", QCP.in, ids);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
            }
        });

        MulBasedataEdit mulProductGroup = this.getControl("mulproductgroup");
        // The product group picker checks the classification standard first and the cost type
        // second, so a user missing both sees only the standard tip.
        mulProductGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取物料分类标准
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("productgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "StandardMacQueryRptPlugin_7", "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //获取成本类型
                DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
                if (costtype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    //获取成本类型 的创建组织
                    List<Long> createOrgIds = new ArrayList<>(1);
                    createOrgIds.add(costtype.getLong("createorg.id"));
                    //按组织和分类标准获取物料分类的过滤条件
                    QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material",createOrgIds, materialgrpstdObj.getPkValue(), false});
                    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(serviceResponse);
                    Map<String, Object> params = new HashMap(2);
                    // The opened list also receives the organization list as "useOrgs" and the
                    // standard's key as "groupStandard".
                    params.put("useOrgs", createOrgIds);
                    listShowParameter.setCustomParams(params);
                    //更新参数
                    listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                    //关闭按过滤条件触发F7
                    listShowParameter.setF7ClickByFilter(false);
                }
            }
        });

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Works like the product standard picker but feeds the component standard field
        // "materialgrpstd". The same service call and the same single creating organization limit
        // which standards appear.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取成本类型
            DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //获取成本类型 的创建组织
                List<Long> createOrgIds = new ArrayList<>(1);
                createOrgIds.add(costtype.getLong("createorg.id"));
                //查询组织可用的物料分类标准的 ids
                Set<Long> ids = DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService","getGroupStandardByOrgs", new Object[]{"bd_material",createOrgIds,Boolean.TRUE});
                //id in ids
                QFilter idFilter = new QFilter("id", QCP.in, ids);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
            }
        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // Works like the product group picker but reads the component standard "materialgrpstd".
        // The groups chosen here in turn narrow the "mulgroupmaterial" picker.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取物料分类标准
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "StandardMacQueryRptPlugin_7", "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //获取成本类型
                DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
                if (costtype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    //获取成本类型 的创建组织
                    List<Long> createOrgIds = new ArrayList<>(1);
                    createOrgIds.add(costtype.getLong("createorg.id"));
                    //按组织和分类标准获取物料分类的过滤条件
                    QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material",createOrgIds, materialgrpstdObj.getPkValue(), false});
                    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(serviceResponse);
                    Map<String, Object> params = new HashMap(2);
                    params.put("useOrgs", createOrgIds);
                    listShowParameter.setCustomParams(params);
                    //更新参数
                    listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                    //关闭按过滤条件触发F7
                    listShowParameter.setF7ClickByFilter(false);
                }
            }
        });

        //编码-产品
        BasedataEdit products = this.getControl("mulgroupmaterial");
        // The picker for materials grouped by component classification needs a cost type. It
        // always applies the base material filter for the cost type's creating organization, then
        // may add a classification filter.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取成本类型 的创建组织
            DynamicObject costtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            Set<Long> orgSet = new HashSet<>(16);
            //成本类型的创建组织
            orgSet.add(costtype.getLong("createorg.id"));
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));

            //选择物料组，物料id属于物料组
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
            DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
            //选择之一不为空
            if ((!CollectionUtils.isEmpty(mulmaterialGroup))
                    ||(materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L)) {
                QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList(MaterialGroupHelper.getClassifiedMaterialId
                        (mulmaterialGroup, false, materialGroupStandard)), QCP.in, 20000);
                qFilters.add(classifiedMaterialIdFilter);
            }
        });

        // 配置号按已选物料过滤
        BasedataEdit configuredCodeEdit = this.getControl("mulconfiguredcode");
        // The configuration code picker is limited to codes that ConfigTrackHelper returns for the
        // selected materials' master ids.
        configuredCodeEdit.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
            // 已选的物料
            Set<Long> matIds = new HashSet<>(16);
            for (DynamicObject material : materials) {
                DynamicObject matObj = material.getDynamicObject("fbasedataid");
                matIds.add(matObj.getLong("masterid"));
            }

            // With no material selected, or with no codes found for them, no condition is added
            // and the picker shows its default list.
            if (!CadEmptyUtils.isEmpty(matIds)) {
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);
                // 过滤清单
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qFilters.add(new QFilter("id", QCP.in, configCodeIds));
                }
            }
        });

    }

    /**
     * Dispatches clicks from the two text fields registered above. Keys are compared
     * case-insensitively, and sources that are not TextEdit controls are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            if ("mullot".equalsIgnoreCase(key)) {
                showStoragebillnos(key);
            }else if("calcrecord".equalsIgnoreCase(key)){
                // The key is passed as the action id, and closedCallBack later uses that id as the
                // field to write back.
                showSelectPage(key);
            }
        }
    }

    /**
     * Opens the calculation record selector as a modal form, passing the cost type id and the
     * selected material ids. It stops with a tip when no cost type is chosen.
     */
    private void showSelectPage(String actionId){
        DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
        if (costtype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report", new Object[0]));
            return;
        }
        List<Long> mulmaterial = Lists.newArrayList();
        //取出已选的物料
        DynamicObjectCollection mulMaterial = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
        // Unlike the version and configuration code pickers, this list uses each material's own
        // "id" from "fbasedataid", not its master id. An empty selection sends an empty list.
        if(mulMaterial != null && mulMaterial.size()>0){
            List<Long> materialIds = mulMaterial.stream().map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            if(!CadEmptyUtils.isEmpty(materialIds)){
                mulmaterial.addAll(materialIds);
            }
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId",costtype.get("id"));
        fsp.setCustomParam("materialIds",mulmaterial);
        //回调
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

    // 展示批号
    private void showStoragebillnos(String actionId) {
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        // The editor gets this view's parent form id rather than this form's own id.
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sca_billnos");
        parameter.setCaption(ResManager.loadKDString("批号", "StandardMacQueryRptPlugin_9", "macc-cad-report", new Object[0]));
        // 回调
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Writes a closed editor's result back into the field whose key is the action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // A Map result counts only when its "operateType" is "btnok"; any other value leaves the
        // field as it was. Line breaks in "content" become commas, so "L01\nL02" is stored as
        // "L01,L02".
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        } else if (returnDataObj instanceof String) {
            String value = (String) returnDataObj;
            this.getModel().setValue(actionId, value);
        }
    }

    // 校验
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject costType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
        if (costType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StandardMacQueryRptPlugin_0", "macc-cad-report", new Object[0]));
            return false;
        }
        //从穿透进来的
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The "matIds" custom param is present only for drill-through opens. Those skip the
        // standard and product checks because the materials come from the caller.
        String matIds = (String) fsp.getCustomParam("matIds");
        if(matIds == null){
            DynamicObject materialgrpstd = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
            DynamicObject productgrpstd = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("productgrpstd");
            // The combined check runs first, so when both standards are missing one message names
            // both. Only a single missing standard gets its own message.
            if(materialgrpstd == null && productgrpstd == null){
                this.getView().showTipNotification(ResManager.loadKDString("“物料分类标准-组件”、“物料分类标准-产品”不能为空。", "StandardMacQueryRptPlugin_12", "macc-cad-report", new Object[0]));
                return false;
            }
            if (materialgrpstd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“物料分类标准-组件”不能为空。", "StandardMacQueryRptPlugin_10", "macc-cad-report", new Object[0]));
                return false;
            }
            if (productgrpstd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“物料基本分类标准”的“产品”。", "StandardMacQueryRptPlugin_13", "macc-cad-report", new Object[0]));
                return false;
            }
            DynamicObjectCollection mulMaterial = (DynamicObjectCollection)this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
            DynamicObjectCollection mulProductGroup = (DynamicObjectCollection)this.getModel().getDataEntity().getDynamicObjectCollection("mulproductgroup");
            // At least one of "mulmaterial" and "mulproductgroup" must be set; either alone
            // passes.
            if (CadEmptyUtils.isEmpty(mulMaterial) && CadEmptyUtils.isEmpty(mulProductGroup)) {
                this.getView().showTipNotification(ResManager.loadKDString("“物料分类-产品”和“产品”不能同时为空。", "StandardMacQueryRptPlugin_14", "macc-cad-report", new Object[0]));
                return false;
            }
        }
        // Passing all local checks still defers to the base class, which can veto the query.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterItemInfo auxPropFilterItem = queryParam.getFilter().getFilterItem("auxprop");
        // The "auxprop" filter item is set to the selected aux property's primary key; with none
        // selected the item keeps whatever value it already had.
        if (this.getModel().getDataEntity().getDynamicObject("auxprop") != null) {
            DynamicObject auxProp = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("auxprop");
            auxPropFilterItem.setValue(auxProp.getPkValue());
        }

        // 设置币别
        this.updateCurrency();
        //模拟报表清除查询日期
        cleanQueryDate(queryParam);
        //从穿透进来的
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The raw "matIds" custom param (a JSON string, or null for normal opens) is added as a
        // filter item, so the query side can see drill-through materials.
        queryParam.getFilter().addFilterItem("matIds", fsp.getCustomParam("matIds"));
    }

    /**
     * Reads the cost type from the query filter, not the model. When it is an analog cost type,
     * only the model's "querydate" is cleared; the filter object passed in is left unchanged.
     */
    private void cleanQueryDate(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costType = filter.getDynamicObject("costtype");
        if(costType == null){
            return;
        }
        // The id is read as a string and parsed to Long before the analog check.
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costType.getString("id")));
        if(isAnalog){
            this.getModel().setValue("querydate",null);
        }
    }

    /**
     * Keeps dependent fields consistent when a filter field changes. Only the first change set
     * entry's new value is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            // A new cost type refreshes currency, clears the chosen calculation record and resets
            // period/date visibility. Detail visibility is updated only when the new value is
            // non-empty.
            case "costtype":
                updateCurrency();
                this.getModel().setValue("calcrecord",null);
                this.dealQueryPeriod();
                if(!CadEmptyUtils.isEmpty((DynamicObject) newValue)) {
                    this.dealDetailVisiable(((DynamicObject) newValue).getPkValue());
                }
                break;

            // Choosing a version fills "mulmaterial" with that version's material, but only when
            // no material is selected yet. Clearing the version writes null, which is harmless
            // because the selection is already empty.
            case "version":
                DynamicObject version = (DynamicObject)newValue;
                DynamicObject mat = (DynamicObject)Optional.ofNullable(version)
                        .map(s -> s.getDynamicObject("material")).orElse(null);
                DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                if (CadEmptyUtils.isEmpty(materials)) {
                    this.getModel().setValue("mulmaterial", mat);
                }
                break;
            // Picked materials may not belong to the new groups, so changing product groups clears
            // them.
            case "mulproductgroup":
                this.getModel().setValue("mulmaterial",null);
                break;
            // A new component standard invalidates both the groups and the grouped materials
            // chosen under the old one.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup",null);
                this.getModel().setValue("mulgroupmaterial",null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("mulgroupmaterial",null);
                break;
            // "showgroup", "isdetail", "showsum" and "showprocessinfo" are partly exclusive.
            // Turning one on clears the switches it conflicts with. If those writes re-enter this
            // method, each case acts only when its switch is true, so writing false ends the
            // chain.
            case "showgroup":
                Boolean showgroup = (Boolean)this.getModel().getValue("showgroup");
                if(showgroup){
                    //产品组别汇总时，不展示 是否明细 和 是否显示组合计
                    this.getModel().setValue("isdetail",false);
                    this.getModel().setValue("showsum", false);
                }
                break;
            case "isdetail":
                Boolean isdetail = (Boolean)this.getModel().getValue("isdetail");
                //展示明细时，不显示 显示组合计 和 产品组合计
                if(isdetail){
                    this.getModel().setValue("showsum",false);
                    this.getModel().setValue("showgroup", false);
                }
                break;
            // Configuration and tracking numbers only make sense for chosen materials, so an empty
            // material list clears both.
            case "mulmaterial":
                //物料清空时，同时清空配置号和跟踪号
                DynamicObjectCollection mulmaterials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                if (CadEmptyUtils.isEmpty(mulmaterials)) {
                    this.getModel().setValue("mulconfiguredcode", null);
                    this.getModel().setValue("multracknumber", null);
                }
                break;
            // A new product standard clears product groups and materials, except for drill-through
            // opens, where afterBindData has already filled the materials from "matIds".
            case "productgrpstd":
                //传入物料时不做重置，否则重置产品分类和产品
                FormShowParameter fsp = this.getView().getFormShowParameter();
                String matIds = (String) fsp.getCustomParam("matIds");
                if(matIds == null){
                    this.getModel().setValue("mulproductgroup",null);
                    this.getModel().setValue("mulmaterial",null);
                }
                break;
            // For example, turning "showsum" on while "isdetail" and "showprocessinfo" are on sets
            // all three other switches to false.
            case "showsum":
                boolean enable = (boolean)this.getModel().getValue("showsum");
                if(enable){
                  // 开启显示组合计时，关闭显示明细、显示产品组合计和展示加工属性块内容
                  this.getModel().setValue("isdetail", false);
                  this.getModel().setValue("showgroup", false);
                  this.getModel().setValue("showprocessinfo", false);
                }
                break;

            case "showprocessinfo":
                // 开启显示加工属性块内容时，关闭显示组合计
                boolean showProcess =(boolean)this.getModel().getValue("showprocessinfo");
                if(showProcess){
                    this.getModel().setValue("showsum", false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only the "cad_finalstdrpt" entity adjusts the detail switches. When the cost type saves
     * items by sub-element, "isdetail" and "showgroup" are forced off and hidden. Otherwise
     * "isdetail" is turned on and both are shown again.
     */
    private void dealDetailVisiable(Object newValue) {
        if(!"cad_finalstdrpt".equals(this.getView().getEntityId())){
            return;
        }
        // The argument is the cost type's primary key, cast to Long; an empty value leaves the
        // switches unchanged.
        if (!CadEmptyUtils.isEmpty((Long) newValue)) {
            Boolean itemedSaveBySubElement = ProcessCostHelper.itemSaveBySubElement((Long) newValue, AppIdHelper.getCurAppNum(this.getView()));
            if (itemedSaveBySubElement != null && itemedSaveBySubElement) {
                this.getModel().setValue("isdetail", false);
                this.getModel().setValue("showgroup", false);
                this.getView().setVisible(false, "isdetail", "showgroup");
            } else {
                this.getModel().setValue("isdetail", true);
                this.getView().setVisible(true, "isdetail", "showgroup");
            }
        }
    }

    /**
     * Mirrors the cost type's currency into "currency", or clears it when no cost type is chosen.
     * It runs on bind, before each query and on cost type change, so the field cannot drift.
     */
    private void updateCurrency() {
        DynamicObject costType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
        DynamicObject currency = (DynamicObject) Optional.ofNullable(costType)
                .map(s -> s.getDynamicObject("currency")).orElse(null);
        this.getModel().setValue("currency", currency);
    }

    /**
     * Decides which time filter applies. With no cost type or a simulated one, both period and
     * date are hidden and cleared and the calculation record field is shown.
     */
    private void dealQueryPeriod(){
        //期间 日期显示与否
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        //模拟算法下，屏蔽期间和日期
        boolean isSimulated = costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
        this.getView().setVisible(isSimulated, "calcrecord");
        if(isSimulated){
            setQueryVisible(Boolean.FALSE,Boolean.FALSE,null);
            return;
        }
        /* 实际算法逻辑：
           成本类型按期间更新则展示期间；否则只显示日期，默认当前时间 */
        Long costTypeId = costType.getLong("id");
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
        setQueryVisible(!isUpdateByPeriod,isUpdateByPeriod,costTypeId);
    }

    /**
     * 展示/隐藏一般查询字段逻辑
     * @param isDateShow true：展示，false ：隐藏
     * @param isPeriodShow 是否展示查询期间
     * @param costTypeId 成本类型id
     */
    private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow,Long costTypeId) {
        // Visibility takes the flags as given, while the values use Boolean.TRUE.equals, so a null
        // flag clears the field.
        this.getView().setVisible(isPeriodShow, "queryperiod");
        if(Boolean.TRUE.equals(isPeriodShow)){
            // The current period is looked up from costTypeId, so callers pass a real id whenever
            // isPeriodShow is true.
            this.getModel().setValue("queryperiod", CostUpdateHelper.getCurPeriodId(costTypeId));
        }else{
            this.getModel().setValue("queryperiod", null);
        }
        this.getView().setVisible(isDateShow, "querydate");
        this.getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        // Sub-material, resource, quantity and price columns, shown only in detail mode.
        List<String> hdieDetailFields = Arrays.asList( "matandres", "matandrestype","submaterial", "submatname","submatvers","subauxproperty", "datatype","resource","resourcename", "qty","price","matandresname", "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot");
        // Product and material group columns, hidden when neither detail nor group totals are on.
        Set<String> groupHideFieldSet = new HashSet<>(Arrays.asList( "productgroup", "productgroupname","materialgroup", "materialgroupname"));
        //只展示父行对应的相关字段
        Set<String> hideDetailFieldSet = new HashSet<>(Arrays.asList("matandres", "matandresname", "submatvers","subauxproperty", "qty","price", "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot"));
        //需要一起隐藏/展示的字段组
        Set<String> hideDateFieldSet = new HashSet<>(Arrays.asList("effectdate","expdate"));
        //工艺路线相关字段组
        Set<String> hideRouteFieldSet = new HashSet<>(Arrays.asList("routenumber", "routename", "processseq", "operationno"));

        Set<String> hideProcessFieldSet = new HashSet<>(Arrays.asList("workcenter","workcentername","routenumber", "routename", "operation", "operationname", "processseq", "operationno", "workstation", "operationdesc"));

        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        //计算中、且没有选择期间、且选择了日期，
        Boolean isShowDate = CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))
                &&this.getModel().getValue("queryperiod") == null && this.getModel().getValue("querydate") != null;
        // Under the "aca" application the configuration and tracking number columns are always
        // removed.
        boolean isAca = "aca".equals(AppIdHelper.getCurAppNum(this.getView()));
        HashSet<String> hideFieldSetInAca = new HashSet<>(Arrays.asList("configuredcode", "tracknumber"));
        boolean isDetail = this.getModel().getDataEntity().getBoolean("isdetail");
        boolean showgroup  =this.getModel().getDataEntity().getBoolean("showgroup");
        boolean showProcess  =this.getModel().getDataEntity().getBoolean("showprocessinfo");
        // 成本类型是否为计算中
        boolean isHsCostType = CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"));
        while(it.hasNext()) {
            ReportColumn reportColumn = (ReportColumn)it.next();
            String key = reportColumn.getFieldKey();
            boolean isRemove = false;
            // Example: with "isdetail" off, "qty" matches this first rule and is removed before
            // any later rule is checked.
            if (!isDetail && hdieDetailFields.contains(key)) {
                isRemove = true;
            }else if(showgroup && hideDetailFieldSet.contains(key)){
                isRemove = true;
            }else if(!isDetail && !showgroup && groupHideFieldSet.contains(key)){
                //产品组合计和明细都不显示时，隐藏
                isRemove = true;
            }else if(!isShowDate && hideDateFieldSet.contains(key)){
                isRemove = true;
            }else if (isAca && hideFieldSetInAca.contains(key)){
                //aca模型，隐藏配置号和跟踪号
                isRemove = true;
            // 非计算中的成本类型且只展示明细，或非路线字段：按加工属性块的规则处理
            }else if((!isHsCostType && isDetail && !(isDetail && showgroup)) || !hideRouteFieldSet.contains(key)){
                if (!showProcess && hideProcessFieldSet.contains(key)) {
                    isRemove = true;
                } else if (showProcess && "bomnumber".equals(key)) {
                    isRemove = true;
                }else if("bom".equals(key)){
                    isRemove = true;
                }
            }else {
                // 路线字段仅在展示加工属性块内容时保留
                if (hideProcessFieldSet.contains(key) && showProcess) {
                    continue;
                }
                isRemove = true;
            }
            if (isRemove) {
                it.remove();
            }
        }
        // The base class runs after pruning, so it sees only the remaining columns.
        super.afterCreateColumn(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置币别
        this.updateCurrency();
        //从穿透进来的
        FormShowParameter fsp = this.getView().getFormShowParameter();
        //填充物料
        if (fsp.getCustomParam("matIds") != null) {
            // Each drill-through id list arrives as a JSON string, for example "[101,102]". It is
            // parsed into a Set and written as an array of ids into the multi-select field.
            Set<Long> materialIds = (Set<Long>) SerializationUtils.fromJsonString((String) fsp.getCustomParam("matIds"), Set.class);
            this.getModel().setValue("mulmaterial",materialIds.toArray());
        }
        //填充配置号
        if (fsp.getCustomParam("configuredCodeIds") != null) {
            Set<Long> configuredCodeIds = (Set<Long>) SerializationUtils.fromJsonString((String) fsp.getCustomParam("configuredCodeIds"), Set.class);
            this.getModel().setValue("mulconfiguredcode",configuredCodeIds.toArray());
        }
        //填充跟踪号
        if (fsp.getCustomParam("trackNumberIds") != null) {
            Set<Long> trackNumberIds = (Set<Long>) SerializationUtils.fromJsonString((String) fsp.getCustomParam("trackNumberIds"), Set.class);
            this.getModel().setValue("multracknumber",trackNumberIds.toArray());
        }
        //填充计算记录
        if (fsp.getCustomParam("calcrecord") != null) {
            String calcRecord = (String) fsp.getCustomParam("calcrecord");
            this.getModel().setValue("calcrecord",calcRecord);
        }
        //显示隐藏查询日期、期间
        this.dealQueryPeriod();
        //填充产品物料标准
        Object productgrpstd = this.getModel().getValue("productgrpstd");
        if(productgrpstd == null){
            // An empty product standard is loaded from cache by the fixed id that the grouped
            // material picker compares against. updateView is needed so the form shows the value
            // set here.
            productgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
            this.getModel().setValue("productgrpstd",productgrpstd);
            this.getView().updateView("productgrpstd");
        }
        //填充组件物料标准
        Object materialgrpstd = this.getModel().getValue("materialgrpstd");
        if(materialgrpstd == null){
            // The component standard gets the same default, so verifyQuery's standard checks pass
            // on a normal open unless the user clears them.
            materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
            this.getModel().setValue("materialgrpstd",materialgrpstd);
            this.getView().updateView("materialgrpstd");
        }
        // aca 隐藏配置号和跟踪号
        String appId = this.getView().getFormShowParameter().getAppId();
        // The app id here comes from the show parameter. The hidden fields are also cleared so
        // stale values do not reach the query.
        if("aca".equals(appId)){
            this.getView().setVisible(false,"mulconfiguredcode","multracknumber");
            this.getModel().setValue("mulconfiguredcode",null);
            this.getModel().setValue("multracknumber",null);
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 操作类型 OperationType
        String opType = ResManager.loadKDString("查询", "StandardMacQueryRptPlugin_4", "macc-cad-report", new Object[0]);
        this.getView().getFormShowParameter().getCaption();
        // 操作描述 OperationDesc
        String checkType = ResManager.loadKDString("查询成功", "StandardMacQueryRptPlugin_15", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * The data entity type name of this view's model, used as the entity id in the log entry.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        Boolean mergesame = (Boolean)this.getModel().getValue("mergesame");
        Boolean showsum = (Boolean)this.getModel().getValue("showsum");
        Boolean isShowDetail = (Boolean) this.getModel().getValue("isdetail");

        // 合并相同行时清空重复的产品相关字段
        if (mergesame && !showsum) {
            ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);
        }

        // In detail mode each row takes the sub-material's base unit name, or the product's when
        // there is no sub-material.
        for (DynamicObject rowDatum : rowData) {
            if (isShowDetail) {
                DynamicObject submaterial = rowDatum.getDynamicObject("submaterial");
                if (submaterial != null) {
                    // 如果物料有单位 就返回单位名称
                    rowDatum.set("baseunit", submaterial.get("baseunit.name"));
                } else {
                    DynamicObject material = rowDatum.getDynamicObject("material");
                    if (material != null) {
                        rowDatum.set("baseunit", material.get("baseunit.name"));
                    }
                }

                Object resource = rowDatum.get("resource");
                // Rows without a resource get "datatype" cleared and keep the material unit,
                // skipping the calculation-basis override below.
                if (resource == null) {
                    rowDatum.set("datatype", null);
                    continue;
                }

                // The calculation basis can replace the material unit. "001" shows a localized
                // hour unit, "002" and "003" show a localized piece unit, and any other basis
                // keeps the material unit.
                String calcbasis = rowDatum.getString("calcbasis");
                if ("001".equals(calcbasis)) { // 工时
                    rowDatum.set("baseunit", ResManager.loadKDString("小时", "StandardMacQueryRptPlugin_16", "macc-cad-report", new Object[0]));
                } else {
                    if ("002".equals(calcbasis) || "003".equals(calcbasis)) { // 产量
                        rowDatum.set("baseunit", ResManager.loadKDString("个", "StandardMacQueryRptPlugin_17", "macc-cad-report", new Object[0]));
                    }
                }
            } else {
                // 小计行显示产品的单位
                Object element = rowDatum.get("element");
                if (element == null) {
                    continue;
                }
                // A row counts as a subtotal only when its element text equals the localized
                // subtotal label loaded in the current language. It then shows the product's base
                // unit name.
                if (StringUtils.equals(String.valueOf(element), ResManager.loadKDString("小计", "StandardMacQueryRptPlugin_18", "macc-cad-report", new Object[0]))) {
                    DynamicObject material = rowDatum.getDynamicObject("material");
                    if (material != null) {
                        rowDatum.set("baseunit", material.get("baseunit.name"));
                    }
                }
            }
        }
    }
}
