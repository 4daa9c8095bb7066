/*
 * Drives the filter panel of a report that sets a cost type (costtype_a) against a comparison cost
 * type (costtype_b) and shows their differences. registerListener attaches F7 lookup filters that
 * read the current model values, mainly cost type A, the material group standard and the selected
 * material, so each lookup depends on fields filled before it. click opens modal pop-ups for lot
 * numbers and calculation records, and closedCallBack writes their result into the field named by
 * the callback action id. propertyChanged keeps dependent fields consistent and calls
 * dealQueryPeriod and dealDetailVisiable on cost type changes. verifyQuery gates each query, and
 * afterCreateColumn removes or hides result columns according to the issubmaterial, showgroup and
 * showprocessinfo flags.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 最终标准成本分析表
 */
public class FinalStdAnalysisRptPlugin extends AbstractReportFormPlugin {

    /**
     * Obtained once in the constructor and used only by afterQuery to write the query operation
     * log.
     */
    private ILogService logService;

    public FinalStdAnalysisRptPlugin() {
        logService = ServiceFactory.getService(ILogService.class);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These three text fields are handled in click by their keys, so a key added here also
        // needs a branch there.
        this.addClickListeners("mullot", "calcrecord_a", "calcrecord_b");

        // 成本类型过滤
        BasedataEdit costType_A = (BasedataEdit) this.getControl("costtype_a");
        // setFilter replaces the list's filter with cost types of the current app, excluding
        // CommonConstant.ACA_COST_TYPE_ID; the base-data control filter is added only when the
        // helper returns one, as a null result means no extra restriction.
        costType_A.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
            filter.and("id", QCP.not_equals, CommonConstant.ACA_COST_TYPE_ID);
            // 控制基础资料类型
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            filterParameter.setFilter(filter);
        });

        // 比较成本类型过滤
        BasedataEdit costType_B = (BasedataEdit) this.getControl("costtype_b");
        // Built exactly like the cost type A filter, so both sides offer the same selectable cost
        // types; a change to one lookup should normally be mirrored in the other.
        costType_B.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
            filter.and("id", QCP.not_equals, CommonConstant.ACA_COST_TYPE_ID);
            // 控制基础资料类型
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            filterParameter.setFilter(filter);
        });

        // 查询物料
        BasedataEdit mat = (BasedataEdit) this.getControl("querymat");
        // setQFilters replaces any preset list filters with those derived from the current cost
        // type A and material version; isShowAllNoOrg is passed as a custom parameter to the list
        // page.
        mat.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype_a");
            DynamicObject matVer1 = this.getModel().getDataEntity().getDynamicObject("querymatvers");
            List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, matVer1);
            filterParameter.setQFilters(filters);
        });

        // 查询物料版本
        BasedataEdit matVer = (BasedataEdit) this.getControl("querymatvers");
        // With no material chosen the filter list stays empty, so every version is offered; once a
        // material is set only its versions appear.
        matVer.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject material = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("querymat");
            if (material != null) {
                filters.add(new QFilter("material", QCP.equals, material.getPkValue()));
            }
            filterParameter.setQFilters(filters);
        });

        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        // The period lookup cannot open without cost type A, because the report period filter is
        // built from its id; adjustment periods are always excluded. Unlike the material lookup,
        // these filters are appended to the list's existing ones.
        queryPeriod.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype_a");
            if (dyCostType == null) {
                evt.setCancel(true);
                return;
            }
            filterParameter.getQFilters().add(new QFilter("isadjustperiod", QCP.equals, false));
            filterParameter.getQFilters().add(CostUpdateHelper
                    .getRptPeriodQFilter(Long.valueOf(dyCostType.getLong("id"))));
        });

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Cost type A is required because its creating organization decides which group standards
        // are valid; the ids returned by the bd master data service become an "in" filter added to
        // the list's existing filters.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype_a");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9",
                        "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});

            QFilter idFilter = new QFilter("id", "in", ids);

            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        MulBasedataEdit mulmaterialgroup = (MulBasedataEdit) this.getControl("mulmaterialgroup");
        // The standard is checked before the cost type, so a user missing both is first asked for
        // the standard. The bd service returns a ready QFilter for the groups of that standard and
        // organization; the organization list and standard id also go to the list page as custom
        // parameters, and click-by-filter is turned off.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
                        "FinalStdAnalysisRptPlugin_10", "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype_a");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9",
                        "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //获取物料分类
            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false});

            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        BasedataEdit products = this.getControl("mulgroupmaterial");
        // Cost type A's creating organization drives the base material filter. The extra id
        // restriction is added only when groups are picked or the standard differs from the id
        // that afterBindData loads as the default; with that default standard and no groups, no id
        // filter is added. The classified ids are passed to InFilterHelper with a batch size of
        // 20000.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype_a");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9",
                        "macc-cad-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();

            List<QFilter> qFilters = listFilterParameter.getQFilters();
            Set<Long> orgSet = new HashSet<>(16);
            orgSet.add(costtype.getLong("createorg.id"));
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));

            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");

            DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");

            if (!CollectionUtils.isEmpty(mulmaterialGroup) || (null != materialGroupStandard && (materialGroupStandard.getLong("id") != 730148448254487552L))) {
                QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id",
                        new ArrayList<>(MaterialGroupHelper.
                                getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard)), "in", 20000);
                qFilters.add(classifiedMaterialIdFilter);
            }

        });

        //查询配置编码
        BasedataEdit configuredCodeEdit = (BasedataEdit) getControl("mulconfiguredcode");
        // Narrowed only when a query material is set; if that material has no configured codes no
        // id filter is added, so the lookup stays unrestricted rather than empty.
        configuredCodeEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject matObj = (DynamicObject) getModel().getValue("querymat");
            if (matObj != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter())
                        .getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(
                        Collections.singleton(matObj.getLong("id")));
                if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qFilters.add(new QFilter("id", "in", configCodeIds));
                }
            }
        });
    }

    /**
     * 点击批号或卷算档案字段时弹出选择页面
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only TextEdit sources are handled and keys compare case-insensitively; any other clicked
        // control just passes through to the base class.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            if ("mullot".equalsIgnoreCase(key)) {
                showStoragebillnos(key);
            } else if ("calcrecord_a".equalsIgnoreCase(key) || "calcrecord_b".equalsIgnoreCase(key)) {
                showSelectPage(key);
            }
        }
    }

    /**
     * The chosen cost type depends on which field was clicked: calcrecord_a reads cost type A,
     * calcrecord_b reads cost type B, and a missing one shows a tip and opens nothing. click calls
     * this only with those two keys, so the initial 0 is replaced before the pop-up opens.
     */
    private void showSelectPage(String actionId) {
        Long costTypeId = 0L;
        if ("calcrecord_a".equalsIgnoreCase(actionId)) {
            // 成本类型
            DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype_a");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9",
                        "macc-cad-report", new Object[0]));
                return;
            }
            costTypeId = costtype.getLong("id");
        }
        if ("calcrecord_b".equalsIgnoreCase(actionId)) {
            // 比较成本类型
            DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype_b");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择比较成本类型。", "FinalStdAnalysisRptPlugin_12",
                        "macc-cad-report", new Object[0]));
                return;
            }
            costTypeId = costtype.getLong("id");
        }
        // The material id list is handed to the pop-up empty.
        List<Long> mulmaterial = Lists.newArrayList();
        // 动态表单弹窗
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId", costTypeId);
        fsp.setCustomParam("materialIds", mulmaterial);
        // 弹窗回调
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);// 设置回调的处理对象
        fsp.setCloseCallBack(closeCallBack);
        fsp.setCaption(
                ResManager.loadKDString("卷算档案", "FinalStdAnalysisRptPlugin_13", "macc-cad-report", new Object[0]));
        // 直接弹出页面
        getView().showForm(fsp);
    }

    /**
     * 批量设置批号 弹窗
     *
     * @param actionId 填值的字段key
     */
    private void showStoragebillnos(String actionId) {

        // The field's current text is passed as "params" so the pop-up can start from the lots
        // already entered; the target key and the parent form id of this view are passed on as
        // well.
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);

        FormShowParameter parameter = new FormShowParameter();

        // 填值的字段key
        parameter.getOpenStyle().setTargetKey(actionId);
        // 父表单id
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());

        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        // 永远弹出模态页面
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        String pageId = "sca_billnos";// 弹出表单标识
        parameter.setFormId(pageId);
        parameter.setCaption(ResManager.loadKDString("批号", "FinalStdAnalysisRptPlugin_14", "macc-cad-report", new Object[0]));
        // Same action-id scheme as showSelectPage: the returned lots land in the field whose key
        // opened the pop-up.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        // 弹出表单
        this.getView().showForm(parameter);
    }

    /**
     * 动态页面调用完关闭后的回调方法
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id set when the pop-up was opened is the model field to fill, so this method
        // serves the lot pop-up and both calc record pop-ups.
        String actionId = closedCallBackEvent.getActionId();
        // 通过与调用时传入的actionId比较获取
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // Map results come with "content" and "operateType"; only a "btnok" result is written,
        // with line breaks turned into commas, so "L1\nL2" is stored as "L1,L2". Results for other
        // operate types, and returns that are neither a Map nor a String, leave the field
        // unchanged.
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            // 确定，关闭、取消事件返回内容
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

    /**
     * 查询校验
     *
     * @param queryParam 查询参数
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 来源类型
        String fromType = (String) this.getView().getFormShowParameter().getCustomParam("fromType");

        // 校验成本类型
        DynamicObject costType_a = this.getModel().getDataEntity().getDynamicObject("costtype_a");
        // Checks run in a fixed order and stop at the first failure: cost type A, cost type B,
        // group standard, currency, then the period or date a calculating cost type needs.
        if (costType_a == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询失败，“成本类型”不能为空。",
                    "FinalStdAnalysisRptPlugin_0", "macc-cad-report", new Object[0]));
            return false;
        }
        // 校验比较成本类型
        DynamicObject costType_b = this.getModel().getDataEntity().getDynamicObject("costtype_b");
        // When the report was opened from a calculation (fromType "calc"), the first failure with
        // no comparison cost type is silent and sets isAutoOpen to "0" in the page cache; later
        // attempts then show the tip. The query is refused in both cases.
        if (costType_b == null) {
            // 从卷算首次自动打开时，比较成本类型为空不进行提示
            if ("calc".equals(fromType) && !"0".equals(this.getPageCache().get("isAutoOpen"))) {
                this.getPageCache().put("isAutoOpen", "0");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("查询失败，“比较成本类型”不能为空。",
                        "FinalStdAnalysisRptPlugin_1", "macc-cad-report", new Object[0]));
            }
            return false;
        }
        // 物料分类标准
        if (fromType == null) {
            DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
            if (null == materialgrpstd) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入物料分类标准。",
                        "FinalStdAnalysisRptPlugin_11", "macc-cad-report", new Object[0]));
                return false;
            }
        }
        // 校验成本类型币种一致
        long currencyId_a = costType_a.getLong("currency.id");
        long currencyId_b = costType_b.getLong("currency.id");
        if (currencyId_b != currencyId_a) {
            this.getView().showTipNotification(ResManager.loadKDString("成本类型币种不一致，不能查询。",
                    "FinalStdAnalysisRptPlugin_2", "macc-cad-report", new Object[0]));
            return false;
        }
        // A period or date is demanded only when at least one side is a calculating cost type. A
        // period is needed only if both sides update by period; if either does not, the date is
        // required instead, matching what dealQueryPeriod shows.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType_a.getString("type"))
                || CostTypePtyEnum.CALCULATING.getValue().equals(costType_b.getString("type"))) {
            Long costTypeAId = costType_a.getLong("id");
            Long costTypeBId = costType_b.getLong("id");
            Boolean isUpdateByPeriodA = CostUpdateHelper.isUpdateByPeriod(costTypeAId);
            Boolean isUpdateByPeriodB = CostUpdateHelper.isUpdateByPeriod(costTypeBId);
            Boolean isUpdateByPeriod = isUpdateByPeriodA && isUpdateByPeriodB;
            if (Boolean.TRUE.equals(isUpdateByPeriod) && getModel().getValue("queryperiod") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“查询期间”。",
                        "FinalStdAnalysisRptPlugin_3", "macc-cad-report", new Object[0]));
                return false;
            }
            if (Boolean.FALSE.equals(isUpdateByPeriod) && getModel().getValue("querydate") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“查询日期”。",
                        "FinalStdAnalysisRptPlugin_4", "macc-cad-report", new Object[0]));
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }


    /**
     * dealQueryPeriod runs first so the period and date fields are shown and defaulted before any
     * drill-down values are written.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        dealQueryPeriod();
        // 物料分类标准默认等于物料标准
        Object materialgrpstd = getModel().getValue("materialgrpstd");
        // Only an empty group standard is defaulted, to the bd_materialgroupstandard record with
        // the hard-coded id that the group-material lookup also checks against.
        if (materialgrpstd == null) {
            materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
            getModel().setValue("materialgrpstd", materialgrpstd);
            getView().updateView("materialgrpstd");
        }
        // 动态报表下查、跳转专属字段赋值
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Drill-down values are prefilled only when isUnique holds; if any of the three id sets
        // has more than one entry, none of them is applied.
        if (isUnique()) {
            //单个物料查询动态报表
            if (fsp.getCustomParam("matIds") != null) {
                // Each drill-down parameter arrives as a JSON string and is deserialized into a
                // Set; the first id becomes the single query material.
                Set<Long> materialIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("matIds"), Set.class);
                if (!CadEmptyUtils.isEmpty(materialIds)) {
                    getModel().setValue("querymat", materialIds.iterator().next());
                }
            }
            //单个配置编码查询动态报表
            if (fsp.getCustomParam("configuredCodeIds") != null) {
                Set<Long> configuredCodeIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("configuredCodeIds"), Set.class);
                if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
                    getModel().setValue("mulconfiguredcode", configuredCodeIds.toArray());
                }
            }
            //单个跟踪号查询动态报表
            if (fsp.getCustomParam("trackNumberIds") != null) {
                Set<Long> trackNumberIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("trackNumberIds"), Set.class);
                if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
                    getModel().setValue("multracknumber", trackNumberIds.toArray());
                }
            }
        }
        // A calculation record passed in is always put into the A-side field, independent of the
        // uniqueness check.
        if (fsp.getCustomParam("calcrecord") != null) {
            String calcRecord = (String) fsp.getCustomParam("calcrecord");
            getModel().setValue("calcrecord_a", calcRecord);
        }

        // In the "aca" app the configured code and tracking number filters are hidden.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[]{"mulconfiguredcode", "multracknumber"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read; several cases read the model value instead,
        // which holds the same new value after the change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "querymatvers":
                // A chosen version also fixes the material to the version's own material, and
                // clearing the version clears the material.
                DynamicObject version = (DynamicObject) newValue;
                DynamicObject mat = (DynamicObject) Optional.ofNullable(version)
                        .map(s -> s.getDynamicObject("material")).orElse(null);
                getModel().setValue("querymat", mat);
                break;
            // Changing cost type A recomputes period and date visibility, clears its calculation
            // record because that belonged to the previous cost type, and rechecks whether the
            // detail switches may stay visible.
            case "costtype_a":
                dealQueryPeriod();
                getModel().setValue("calcrecord_a", null);
                dealDetailVisiable();
                break;
            case "costtype_b":
                dealQueryPeriod();
                getModel().setValue("calcrecord_b", null);
                dealDetailVisiable();
                break;
            // Groups and grouped materials were picked within the old standard, so both are
            // cleared; a group change likewise clears the grouped materials.
            case "materialgrpstd":
                getModel().setValue("mulmaterialgroup", null);
                getModel().setValue("mulgroupmaterial", null);
                break;
            case "mulmaterialgroup":
                getModel().setValue("mulgroupmaterial", null);
                break;
            // showgroup, issubmaterial and showsum are kept mutually exclusive: turning one on
            // switches the others off, and showsum also turns off showprocessinfo.
            case "showgroup":
                Boolean showgroup = (Boolean) getModel().getValue("showgroup");
                if (showgroup) {
                    getModel().setValue("issubmaterial", false);
                    getModel().setValue("showsum", false);
                }

                break;
            case "issubmaterial":
                Boolean isdetail = (Boolean) getModel().getValue("issubmaterial");
                if (isdetail) {
                    getModel().setValue("showsum", false);
                    getModel().setValue("showgroup", false);
                }
                break;
            // Configured codes and tracking numbers only make sense for chosen materials, so
            // emptying the material selection clears them.
            case "mulgroupmaterial":
                DynamicObjectCollection mulmaterials = getModel().getDataEntity().getDynamicObjectCollection(
                        "mulgroupmaterial");
                if (CadEmptyUtils.isEmpty(mulmaterials)) {
                    getModel().setValue("mulconfiguredcode", null);
                    getModel().setValue("multracknumber", null);
                }
                break;
            case "querymat":
                Object querymat = getModel().getDataEntity().get("querymat");
                if (querymat == null) {
                    getModel().setValue("mulconfiguredcode", null);
                    getModel().setValue("multracknumber", null);
                }
                break;
            case "showsum":
                if (Boolean.TRUE.equals(newValue)) {
                    getModel().setValue("issubmaterial", false);
                    getModel().setValue("showgroup", false);
                    getModel().setValue("showprocessinfo", false);
                }
                break;
            case "showprocessinfo":
                if (Boolean.TRUE.equals(newValue)) {
                    getModel().setValue("showsum", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns without change unless both cost types are set. If either cost type saves items by
     * sub-element (a null answer counts as no), issubmaterial and showgroup are forced off and
     * hidden; otherwise both are shown again.
     */
    private void dealDetailVisiable() {
        DynamicObject costTypeA = (DynamicObject) getModel().getValue("costtype_a");
        DynamicObject costTypeB = (DynamicObject) getModel().getValue("costtype_b");
        if (CadEmptyUtils.isEmpty(costTypeA) || CadEmptyUtils.isEmpty(costTypeB)) {
            return;
        }
        Boolean itemedSaveBySubElementA = ProcessCostHelper.itemSaveBySubElement((Long) costTypeA.getPkValue(), AppIdHelper.getCurAppNum(this.getView()));
        Boolean itemedSaveBySubElementB = ProcessCostHelper.itemSaveBySubElement((Long) costTypeB.getPkValue(), AppIdHelper.getCurAppNum(this.getView()));
        if ((itemedSaveBySubElementA != null && itemedSaveBySubElementA) || (itemedSaveBySubElementB != null && itemedSaveBySubElementB)) {
            getModel().setValue("issubmaterial", false);
            getModel().setValue("showgroup", false);
            getView().setVisible(false, "issubmaterial", "showgroup");
        } else {
            getView().setVisible(true, "issubmaterial", "showgroup");
        }
    }

    /**
     * Top-level columns are dropped from the list through the iterator, with the first matching
     * rule deciding. Columns inside groups are only hidden, since their group stays in place.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        // 成本组成
        List<String> hdieDetailFields = Arrays.asList("matresnumber", "matresname", "submatvers",
                "subauxprop", "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot", "subdatatype", "material_a",
                "matname_a", "matvers_a", "auxprop_a", "datatype_a", "resource_a", "resourcename_a", "qty_a", "price_a",
                "matresnumber_a", "matresname_a", "material_b", "matname_b", "matvers_b", "auxprop_b", "datatype_b",
                "resource_b", "resourcename_b", "qty_b", "price_b", "matresnumber_b", "matresname_b", "diffqty");
        List<String> grouphdieDetailFields = Arrays.asList("matresnumber", "matresname", "submatvers",
                "subauxprop", "subconfiguredcode", "subtracknumber", "subproject", "subwbs", "sublot", "subdatatype", "material_a",
                "matname_a", "matvers_a", "auxprop_a", "datatype_a", "resource_a", "resourcename_a", "qty_a", "price_a",
                "matresnumber_a", "matresname_a", "material_b", "matname_b", "matvers_b", "auxprop_b", "datatype_b",
                "resource_b", "resourcename_b", "qty_b", "price_b", "matresnumber_b", "matresname_b", "diffqty",
                "qty_a", "qty_b", "diffqty", "price_a",
                "price_b");
        List<String> hideGroupAndDetailFields = Arrays.asList("materialgroup", "materialgroupname");
        List<String> processFields = Arrays.asList("routename", "processseq", "operationno", "operation", "processname",
                "oprdescription", "workcenter", "workcentername", "workstation");
        List<String> processHideFields = Arrays.asList("bomnumber_a", "bomnumber_b");
        List<String> deprecatedFields = Arrays.asList("route", "bom_a", "bom_b");
        // Example: with issubmaterial, showgroup and showprocessinfo all off, "qty_a" is removed
        // by the detail rule, "routename" by the process rule, and "materialgroup" by the final
        // rule because neither group nor detail view is on.
        boolean isDetail = this.getModel().getDataEntity().getBoolean("issubmaterial");
        boolean showgroup = this.getModel().getDataEntity().getBoolean("showgroup");
        boolean showProcess = this.getModel().getDataEntity().getBoolean("showprocessinfo");
        while (it.hasNext()) {
            ReportColumn reportColumn = null;
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!isDetail && hdieDetailFields.contains(key)) {
                    it.remove();
                } else if (showgroup && grouphdieDetailFields.contains(key)) {
                    it.remove();
                } else if (!showProcess && processFields.contains(key)) {
                    it.remove();
                } else if (deprecatedFields.contains(key)) {
                    it.remove();
                } else {
                    // Group columns are removed only when neither the group view nor the detail
                    // view is on.
                    if (!showgroup && !isDetail && hideGroupAndDetailFields.contains(key)) {
                        it.remove();
                    }
                }
            } else if (obj instanceof ReportColumnGroup) {
                // 成本对比分组
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                // The caption is compared with the localized resource string, so the "差异" group is
                // renamed to "成本差异" in any language, and only outside detail view.
                if (!isDetail && ResManager.loadKDString("差异", "FinalStdAnalysisRptPlugin_5",
                        "macc-cad-report", new Object[0]).equals(reportColumnGroup.getCaption().toString())) {
                    reportColumnGroup.setCaption(new LocaleString(ResManager.loadKDString("成本差异",
                            "FinalStdAnalysisRptPlugin_6", "macc-cad-report", new Object[0])));
                }
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn cloun = (ReportColumn) column;
                        if (!isDetail && hdieDetailFields.contains(cloun.getFieldKey())) {
                            cloun.setHide(true);
                        } else if (showgroup && grouphdieDetailFields.contains(cloun.getFieldKey())) {
                            cloun.setHide(true);
                        } else if (showProcess && processHideFields.contains(cloun.getFieldKey())) {
                            cloun.setHide(true);
                        } else if (deprecatedFields.contains(cloun.getFieldKey())) {
                            cloun.setHide(true);
                        }

                    }
                }
            }
        }
        // The base class receives the already trimmed column list.
        super.afterCreateColumn(e);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // A "查询成功" log entry is written with the report's form number and the current app number
        // after the base query handling.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "FinalStdAnalysisRptPlugin_7", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "FinalStdAnalysisRptPlugin_15", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_finalstdanalysisrpt", AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * Rows pass through with only the base class's processing.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

    }

    /**
     * 处理查询期间和查询日期
     */
    private void dealQueryPeriod() {
        // A missing cost type counts as simulated here, so its calculation record field stays
        // visible; a non-simulated cost type hides its own calculation record field.
        DynamicObject costTypeA = (DynamicObject) getModel().getValue("costtype_a");
        DynamicObject costTypeB = (DynamicObject) getModel().getValue("costtype_b");
        boolean isSimulatedA = costTypeA == null || CostTypePtyEnum.SIMULATED.getValue().equals(costTypeA.getString("type"));
        boolean isSimulatedB = costTypeB == null || CostTypePtyEnum.SIMULATED.getValue().equals(costTypeB.getString("type"));
        getView().setVisible(isSimulatedA, "calcrecord_a");
        getView().setVisible(isSimulatedB, "calcrecord_b");
        // With either cost type missing, or both simulated, neither period nor date is shown and
        // both are cleared.
        if (costTypeA == null || costTypeB == null) {
            setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
            return;
        }
        if (isSimulatedA && isSimulatedB) {
            // 两个都是模拟成本类型
            setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
            return;
        }
        // Example: A updates by period and B does not, so the combined flag is false and the date
        // is shown instead of the period. The default period is always taken from cost type A.
        Long costTypeAId = costTypeA.getLong("id");
        Long costTypeBId = costTypeB.getLong("id");
        Boolean isUpdateByPeriodA = CostUpdateHelper.isUpdateByPeriod(costTypeAId);
        Boolean isUpdateByPeriodB = CostUpdateHelper.isUpdateByPeriod(costTypeBId);
        Boolean isUpdateByPeriod = isUpdateByPeriodA && isUpdateByPeriodB;
        setQueryVisible(!isUpdateByPeriod, isUpdateByPeriod, costTypeAId);
    }

    /**
     * 设置查询期间和查询日期的显示
     *
     * @param isDateShow   是否显示查询日期
     * @param isPeriodShow 是否显示查询期间
     * @param costTypeId   取默认期间的成本类型
     */
    private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
        // 查询期间
        getView().setVisible(isPeriodShow, "queryperiod");
        // The period is mandatory exactly when it is shown. Shown, it defaults to the first id
        // from CostUpdateHelper.getPeriodIds, or null when that list is empty; hidden, it is
        // cleared. dealQueryPeriod passes a null cost type id only when the period is hidden.
        BasedataEdit queryPeriod = (BasedataEdit) getControl("queryperiod");
        queryPeriod.setMustInput(isPeriodShow);
        if (Boolean.TRUE.equals(isPeriodShow)) {
            // 动态获取可以查看的期间
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
            getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            getModel().setValue("queryperiod", null);
        }

        // 查询日期
        getView().setVisible(isDateShow, "querydate");
        // The date is mandatory when shown and defaults to the current server time; both fields
        // are rewritten on every call, so earlier choices reset whenever a cost type changes.
        DateTimeEdit queryDate = (DateTimeEdit) getControl("querydate");
        queryDate.setMustInput(isDateShow);
        getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
    }

    /**
     * 下查传入的物料、配置编码、跟踪号是否均不多于一个
     */
    private boolean isUnique() {
        // A missing or empty parameter counts as unique; only a set with more than one id returns
        // false. For example, matIds "[1,2]" yields false, and afterBindData then skips all three
        // prefills.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        //单个物料查询动态报表
        if (fsp.getCustomParam("matIds") != null) {
            Set<Long> materialIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("matIds"), Set.class);
            if (!CadEmptyUtils.isEmpty(materialIds) && materialIds.size() > 1) {
                return false;
            }
        }
        //单个配置编码查询动态报表
        if (fsp.getCustomParam("configuredCodeIds") != null) {
            Set<Long> configuredCodeIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("configuredCodeIds"), Set.class);
            if (!CadEmptyUtils.isEmpty(configuredCodeIds) && configuredCodeIds.size() > 1) {
                return false;
            }
        }
        //单个跟踪号查询动态报表
        if (fsp.getCustomParam("trackNumberIds") != null) {
            Set<Long> trackNumberIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("trackNumberIds"), Set.class);
            if (!CadEmptyUtils.isEmpty(trackNumberIds) && trackNumberIds.size() > 1) {
                return false;
            }
        }
        return true;
    }
}
