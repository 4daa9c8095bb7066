/*
 * Drives the filter panel and drill-down of a report that compares collected quantities, and
 * appends QFilters to the lookup lists of the accounting org, business org and cost account
 * fields. Opening defaults come from beforeBindData, and drill-down parameters are copied into the
 * filter fields by afterBindData. Changing the org or cost account reloads a date window, and the
 * page-cache keys startdate and enddate hold the bounds that dateVaildate enforces on manual date
 * edits. verifyQuery checks the filter and may fill entryids from cost objects, and hyperLinkClick
 * passes the current filter to a detail report. setBizOrgIsShow caches a flag that
 * afterCreateColumn later reads to hide the production-org columns.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;

/**
 *功能：归集核算数量对数汇总表插件
 */
public class CollectNumCheckRptPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Used only when the entryIds drill-down parameter cannot be parsed in afterBindData.
     */
    private static final Log logger = LogFactory.getLog(CollectNumCheckRptPlugin.class);

    /**
     * Passed to WriteLogUtils in afterQuery, so every query run leaves an operation log entry.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    /**
     * Page-cache key holding "true" or "false". setBizOrgIsShow writes it and afterCreateColumn
     * reads it.
     */
    private static final String KEY_SHOWBIZORG = "isShowBizOrg";

    /**
     * Each approved cost object rule's biztype is compared with this value in
     * isCostObjectRuleAllRoType.
     */
    private static final String BIZ_TYPE_RO = "RO";


    /**
     * The model's entity name scopes the org permission lookups and labels the operation log
     * entry.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }


    @Override
    public void registerListener(EventObject e) {
        // beforeF7Select and hyperLinkClick only fire for the controls registered below, so a new
        // lookup field needs its own registration here.
        super.registerListener(e);

        BasedataEdit orgInput = (BasedataEdit) this.getControl("forg");
        orgInput.addBeforeF7SelectListener(this);
        BasedataEdit mulbizorgInput = (BasedataEdit) this.getControl("mulbizorg");
        mulbizorgInput.addBeforeF7SelectListener(this);
        BasedataEdit costAccountInput = (BasedataEdit) this.getControl("fcostaccount");
        costAccountInput.addBeforeF7SelectListener(this);

        ReportList control = this.getControl("reportlistap");
        control.addHyperClickListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Each case narrows the lookup list by appending QFilters to its filter parameter; keys
        // not listed open unfiltered.
        String name = evt.getProperty().getName();
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        switch (name) {
            case "forg": {
                // Org ids the current user may use for this entity under the app number from
                // AppIdHelper; only these rows are offered.
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
                        AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                ListFilterParameter filterParameter = param.getListFilterParameter();
                QFilter qfId = new QFilter("id", QCP.in, orgIds);
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(qfId);
                break;
            }
            case "mulbizorg": {
                ListFilterParameter filterParameter = param.getListFilterParameter();
                DynamicObject org = (DynamicObject) this.getModel().getValue("forg");
                // The business org lookup depends on the chosen accounting org. Without one, the
                // lookup is cancelled with a tip instead of opening an unfiltered list.
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                            "CollectNumCheckRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Only production orgs the user holds permission for under the chosen accounting
                // org are offered.
                List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
                        getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                filterParameter.getQFilters().add(new QFilter("id", QCP.in, productOrgs));
                break;
            }
            case "fcostaccount": {
                ListFilterParameter filterParameter = param.getListFilterParameter();
                DynamicObject org = (DynamicObject) this.getModel().getValue("forg");
                // The cost account lookup also needs an accounting org and is cancelled the same
                // way when none is chosen.
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                            "CollectNumCheckRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 只能选择已启用的成本账簿
                filterParameter.getQFilters().add(StartCostHelper.getEnableQfilterByOrg(
                        Long.valueOf(org.getPkValue().toString()), null,
                        this.getView().getFormShowParameter().getAppId()));
                // 过滤不能选择项目组账簿
                filterParameter.getQFilters().add(
                        GroupCostHelper.getUnGroupAccountFilter(Long.valueOf(org.getPkValue().toString())));
                // Accounts whose accountcosttype is C are excluded only when the profit center
                // check passes for this org; otherwise they stay selectable.
                if (ProfitCenterHelper.isEnableProfitCenter(Long.valueOf(org.getPkValue().toString()))) {
                    // 过滤利润中心账簿
                    filterParameter.getQFilters().add(new QFilter("accountcosttype", QCP.not_equals, "C"));
                }
                break;
            }
            default:
                break;
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // 核算组织变更
            case "forg":
                // An org change resets the cost account to the org's default and clears the
                // business org selection. It also recomputes that field's visibility before the
                // date window is reloaded.
                setCostaccount();
                setBizOrgIsShow(true);
                // Read after setCostaccount, so the freshly defaulted account drives the date
                // window.
                DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("forg");
                DynamicObject costaccount = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("fcostaccount");
                if (org != null) {
                    dateTimeRangeSet(org, costaccount);
                    // Clearing entryids makes verifyQuery derive them again for the new org
                    // instead of reusing ids found for the previous one.
                    getModel().setValue("entryids", "");
                }

                break;
            // 成本账簿变更
            case "fcostaccount":
                DynamicObject org1 = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("forg");
                DynamicObject costaccount1 = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("fcostaccount");
                // Without an org there is no scope to look up, so the dates stay as they are.
                if (org1 != null) {
                    dateTimeRangeSet(org1, costaccount1);
                }
                break;
            // 起始日期变更
            case "startdate":
                // Both date fields are clamped to the cached window by dateVaildate.
                dateVaildate(e, "startdate");
                break;
            case "enddate":
                dateVaildate(e, "enddate");
                break;
            default:
                break;
        }
    }

    /**
     * Skipped once afterBindData has set customSet to "true", so dates passed in by a drill-down
     * are not replaced when the org or account values it sets fire change events.
     */
    private void dateTimeRangeSet(DynamicObject org, DynamicObject costaccount) {
        if (!"true".equals(getPageCache().get("customSet"))) {
            // The pct app takes the cost account's start period, and other apps take the import
            // scope from system parameters. A missing account is passed as id 0.
            if ("pct".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
                Long costaccountId = costaccount == null ? 0 : costaccount.getLong("id");
                this.setCurrentPeriodDateRange(costaccountId);
            } else {
                Long costaccountId = costaccount == null ? 0 : costaccount.getLong("id");
                List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"),
                        costaccountId, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                // Only the first scope entry is used. The cached bounds are refreshed only when
                // colCheckDateEnable is "1" (the default), so otherwise clamping keeps any earlier
                // bounds.
                if (!CadEmptyUtils.isEmpty(importScopeDate)) {
                    Date startDate = importScopeDate.get(0).get("start");
                    Date endDate = importScopeDate.get(0).get("end");
                    if ("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))) {
                        getPageCache().put("startdate", DateUtils.formatDate(startDate, "yyyy-MM-dd"));
                        getPageCache().put("enddate", DateUtils.formatDate(endDate, "yyyy-MM-dd"));
                    }
                    // The cache is written before these setValue calls fire propertyChanged, so
                    // dateVaildate checks the new dates against the new bounds rather than the old
                    // ones.
                    getModel().setValue("startdate", startDate);
                    getModel().setValue("enddate", endDate);
                } else {
                    // With no scope, the cached bounds are removed, which turns clamping off, and
                    // the model dates are left unchanged.
                    getPageCache().put("startdate", null);
                    getPageCache().put("enddate", null);
                }
            }
        }
    }

    // 日期范围校验
    private void dateVaildate(PropertyChangedArgs e, String property) {
        // The bounds are yyyy-MM-dd strings cached by the range setters or afterBindData. If
        // either is missing, any date is accepted.
        String startdate = (String) getPageCache().get("startdate");
        String enddate = (String) getPageCache().get("enddate");

        if (StringUtils.isEmpty(startdate) || StringUtils.isEmpty(enddate)) {
            return;
        }
        // Both bounds are parsed at midnight, and the new value is truncated to its day start
        // below, so the comparison works by whole days. A time late on the end day still passes.
        Date startD = DateUtils.parseDate(startdate + " 00:00:00");
        Date endD = DateUtils.parseDate(enddate + " 00:00:00");
        boolean isSet = false;
        // Only the first entry of the change set is checked.
        Date newDate = (Date) e.getChangeSet()[0].getNewValue();
        // Clearing the field counts as out of range and puts the bound back.
        if (newDate == null) {
            isSet = true;
        } else {
            newDate = DateUtils.getDayStartTime(newDate);
            if (newDate.compareTo(startD) < 0 || newDate.compareTo(endD) > 0) {
                isSet = true;
            }
        }
        if (isSet) {
            // beginInit and endInit suppress change events, so writing the bound back does not
            // call dateVaildate again.
            getModel().beginInit();
            if ("startdate".equals(property)) {
                // Start dates reset to the lower bound and end dates to the upper bound, whichever
                // side was overshot. An end date before the start bound therefore becomes the end
                // bound.
                getModel().setValue(property, startD);
            } else {
                getModel().setValue(property, endD);
            }

            getModel().endInit();
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("日期可选范围限制在%1$s~%2$s之间。", "CollectNumCheckRptPlugin_7",
                            "macc-cad-report", new Object[0]),
                    startdate, enddate));
        }
    }

    private void setBizOrgIsShow(boolean isClear) {
        // The field is shown only for the sca app with an org for which isOrgEnableMultiFactory
        // returns true. Every other case hides it.
        boolean show = false;
        // Callers pass true on an org change to drop the old selection, and false after binding to
        // keep the values that were bound.
        if (isClear) {
            getModel().setValue("mulbizorg", null);
        }
        if ("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
            DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("forg");
            if (org != null) {
                if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                    show = true;
                }
            }
        }
        // The cached flag outlives this call, so the columns created later in afterCreateColumn
        // match the field's visibility.
        this.getPageCache().put(KEY_SHOWBIZORG, String.valueOf(show));
        this.getView().setVisible(show, new String[]{"mulbizorg"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The presence of an org custom parameter is what marks a drill-down opening, both here
        // and in afterBindData, beforeQuery and verifyQuery.
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Defaults are filled only on a normal opening. setOrg runs first because the date range
        // and cost account both read forg.
        if (customParams.get("org") == null) {
            setOrg();
            setDateRange();
            setCostaccount();
        }
        // Runs on every binding, drill-down or not.
        addPctMatAllocComboItem();
    }

    /**
     * With no org the account is cleared. Otherwise the default account for the org and app id is
     * used, and an empty result also clears the field.
     */
    protected void setCostaccount() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getDataEntity().getDynamicObject("forg");
        if (org == null) {
            this.getModel().setValue("fcostaccount", null);
            return;
        }
        Long costAccountId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),
                this.getView().getFormShowParameter().getAppId());
        model.setValue("fcostaccount", CadEmptyUtils.isEmpty(costAccountId) ? null : costAccountId);
        this.getView().updateView("fcostaccount");
    }

    /**
     * Only the pct app replaces the multargetbill combo items, with the two material and resource
     * collection entries.
     */
    private void addPctMatAllocComboItem() {
        String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        if (!"pct".equals(appNum)) {
            return;
        }
        // The entries come from a HashMap, so the order of the two combo items is not fixed.
        Map<String, String> map = new HashMap<>(16);
        map.put("PCT_MATALLOC", ResManager.loadKDString("物料费用归集", "CollectNumCheckRptPlugin_9",
                "macc-cad-report", new Object[0]));
        map.put("PCT_RESOURCE",
                ResManager.loadKDString("资源耗用量归集", "CollectNumCheckRptPlugin_10", "macc-cad-report", new Object[0]));
        List<ComboItem> comboItems = new ArrayList<>(map.size() * 2);
        ComboEdit multargetbill = (ComboEdit) this.getControl("multargetbill");
        for (Map.Entry<String, String> billNameEntry : map.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(billNameEntry.getKey());
            item.setCaption(new LocaleString(billNameEntry.getValue()));
            comboItems.add(item);
        }
        multargetbill.setComboItems(comboItems);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Without an org parameter this is a normal opening and only visibility is set; otherwise
        // the drill-down values are copied into the filter fields.
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        if (customParams.get("org") == null) {
            this.setBizOrgIsShow(false);
            return;
        }

        // Set before forg is written, so the change events fired by these setValue calls do not
        // overwrite the dates passed in.
        this.getPageCache().put("customSet", "true");
        this.getModel().setValue("forg", customParams.get("org"));
        if (customParams.get("costaccount") != null) {
            this.getModel().setValue("fcostaccount", customParams.get("costaccount"));
        }

        if (customParams.get("mulbizorg") != null) {
            // The mulbizorg parameter is read as a JSON array and set as an array on the
            // multi-select field.
            JSONArray jsonArray = JSONArray.fromObject(customParams.get("mulbizorg"));
            Object[] mulbizorgs = (Object[]) JSONArray.toArray(jsonArray);
            this.getModel().setValue("mulbizorg", mulbizorgs);
        }

        this.getModel().setValue("multargetbill", customParams.get("multargetbill"));
        this.getModel().setValue("startdate", customParams.get("startdate"));
        this.getModel().setValue("enddate", customParams.get("enddate"));
        // Caching the passed dates as bounds makes later manual date edits clamp to the drill-down
        // window, provided colCheckDateEnable is "1".
        if ("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))) {
            getPageCache().put("startdate",
                    DateUtils.formatDate((Date) getModel().getDataEntity().getDate("startdate"), "yyyy-MM-dd"));
            getPageCache().put("enddate",
                    DateUtils.formatDate((Date) getModel().getDataEntity().getDate("enddate"), "yyyy-MM-dd"));
        }


        // A JSON array of ids becomes a comma-joined string with a trailing comma, and nulls are
        // skipped. For example, [5, null, 7] gives "5,7,".
        if (customParams.containsKey("entryIds")) {
            try {
                JSONArray entryIdArr = JSONArray.fromObject(customParams.get("entryIds"));
                Object[] ids = (Object[]) JSONArray.toArray(entryIdArr);
                StringBuilder sb = new StringBuilder();
                for (Object obj : ids) {
                    if (obj != null) {
                        sb.append(obj).append(",");
                    }
                }
                this.getModel().setValue("entryids", sb.toString());

            } catch (Exception ex) {
                // 容错处理
                logger.error("json转换报错", ex);
                // Input that is not a JSON array, such as a plain comma-separated string, lands
                // here and is stored unchanged.
                this.getModel().setValue("entryids", customParams.get("entryIds"));
            }
        }

        // Visibility is set without clearing, so the business orgs copied above are kept.
        this.setBizOrgIsShow(false);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        ReportShowParameter showParameter = (ReportShowParameter) getView().getFormShowParameter();
        // An empty app id falls back to sca, and the filter's appnum is added only when not
        // already present.
        String appnum = showParameter.getAppId();
        if (StringUtils.isEmpty(appnum)) {
            appnum = "sca";
        }
        FilterInfo filterInfo = queryParam.getFilter();
        if (CadEmptyUtils.isEmpty(filterInfo.getString("appnum"))) {
            filterInfo.addFilterItem("appnum", appnum, QCP.equals);
        }
        // On a normal opening whose org rules are all RO, search type "1" is forced. A drill-down
        // instead forwards the entryIdSearchType parameter it was given, if any.
        if (this.getView().getFormShowParameter().getShowParameter().getCustomParam("org") == null
                && isCostObjectRuleAllRoType(filterInfo.getDynamicObject("forg").getLong("id"))) {
            filterInfo.addFilterItem("entryIdSearchType", "1", QCP.equals);
        } else {
            // 超链接查询的设置
            Map<String, Object> customParams = showParameter.getCustomParams();
            if (customParams.containsKey("entryIdSearchType")) {
                filterInfo.addFilterItem("entryIdSearchType", customParams.get("entryIdSearchType"), QCP.equals);
            }
        }
        queryParam.setFilter(filterInfo);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Every query writes a log entry with the localized operation and report names and the
        // current app id.
        String opType = ResManager.loadKDString("查询", "CollectNumCheckRptPlugin_1", "macc-cad-report",
                new Object[0]);
        String checkType = ResManager.loadKDString("归集对数汇总表", "CollectNumCheckRptPlugin_2",
                "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
    }



    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A query without an org, a cost account, a target bill or both dates is rejected with a
        // KDBizException before any data is read.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("forg");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。",
                    "CollectNumCheckRptPlugin_0", "macc-cad-report", new Object[0]));
        }
        DynamicObject costaccount = filter.getDynamicObject("fcostaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请选择成本账簿。",
                    "CollectNumCheckRptPlugin_8", "macc-cad-report", new Object[0]));
        }
        String multargetbill = filter.getString("multargetbill");
        if (CadEmptyUtils.isEmpty(multargetbill)) {
            throw new KDBizException(ResManager.loadKDString("请选择成本目标单据。",
                    "CollectNumCheckRptPlugin_5", "macc-cad-report", new Object[0]));
        }

        // 日期起始时间
        Date startdate = filter.getDate("startdate");
        // 日期结束时间
        Date enddate = filter.getDate("enddate");
        if (startdate == null || enddate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择日期范围。",
                    "CollectNumCheckRptPlugin_6", "macc-cad-report", new Object[0]));
        }

        // Entry ids are derived only when none are set, the form is not a drill-down and every
        // approved rule of the org is RO. Once set, they are reused until an org change clears
        // them.
        String entryIds =  (String) getModel().getDataEntity().getString("entryids");
        if (StringUtils.isEmpty(entryIds)
                && this.getView().getFormShowParameter().getShowParameter().getCustomParam("org") == null
                && isCostObjectRuleAllRoType(org.getLong("id"))) {
            // The window length comes from colnumCheckMonth, default 3, and is capped at 10
            // months. A value of zero or less skips the derivation.
            int month = CadBgParamUtils.getCadParamForInt("colnumCheckMonth", 3);
            if (month > 0) {
                if (month > 10) {
                    month = 10;
                }
                // For example, month 3 gives a start at midnight of the day after the end date's
                // day, three months earlier.
                Date sDate = getStartDateOnEnd(enddate, month);

                // The ids go both to the model and to the already built filter item, so this query
                // uses them too. If the filter has no entryids item, only the model changes.
                String entryids = getEntryIds(org.getLong("id"), sDate, enddate);
                this.getModel().setValue("entryids", entryids);

                List<FilterItemInfo> items = filter.getFilterItems();
                for (FilterItemInfo info : items) {
                    if ("entryids".equals(info.getPropName())) {
                        info.setValue(entryids);
                        break;
                    }
                }
            }
        }

        return super.verifyQuery(queryParam);
    }

    private String getEntryIds(long orgId, Date startDate, Date endDate) {
        // Cost objects of the org whose bookdate lies within the inclusive bounds supply their
        // probill ids.
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("bookdate", QCP.large_equals, startDate);
        filter.and("bookdate", QCP.less_equals, endDate);
        DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject", "probill",
                filter.toArray(), null);
        // The ids are comma-joined without a trailing comma, and empty ones are skipped. When
        // nothing matches, an empty string is returned, so the next query derives the ids again.
        StringBuilder sb = new StringBuilder();
        for (Row costObject : costObjects) {
            Long proBill = costObject.getLong("probill");
            if (!CadEmptyUtils.isEmpty(proBill)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(proBill);
            }
        }
        return sb.toString();
    }

    private Date getStartDateOnEnd(Date enddate, int month) {
        // The end date is truncated to midnight and moved forward 24 hours before the months are
        // subtracted. An end date at noon on day 15 with month 3 yields midnight of day 16 three
        // months earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(enddate);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.HOUR, 24);
        calendar.add(Calendar.MONTH, -month);
        return calendar.getTime();
    }


    /**
     * 组织下所有已审核的成本核算对象规则的业务类型是否均为RO
     */
    private static boolean isCostObjectRuleAllRoType(long orgId) {
        // Only rules in status C of the org are read.
        QFilter orgQf = new QFilter("accountorg", QCP.equals, orgId);
        QFilter billStatusQf = new QFilter("status", QCP.equals, "C");

        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype",
                new QFilter[]{orgQf, billStatusQf});
        for (DynamicObject rule : costObjRule) {
            String bizType = rule.getString("biztype");
            if (!BIZ_TYPE_RO.equals(bizType)) {
                return false;
            }
        }
        // An org with no such rules also returns true, since no rule fails the check.
        return true;
    }


    private void setDateRange() {
        // The defaults apply only while both dates are empty, so a date already present keeps both
        // as they are.
        if (getModel().getValue("startdate") != null || getModel().getValue("enddate") != null) {
            return;
        }

        // The pct app uses the start period of the cost account held by the model at this point,
        // or id 0 when none is held.
        if ("pct".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
            DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("fcostaccount");
            this.setCurrentPeriodDateRange(costaccount == null ? 0 : costaccount.getLong("id"));
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("forg");
            // Without an org, the window is the current calendar month from day 1 to its last day,
            // keeping the current time of day. No bounds are cached here, so manual edits are not
            // clamped.
            if (org == null) {
                Calendar calendar1 = Calendar.getInstance();
                calendar1.add(Calendar.MONTH, 0);
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                Calendar calendar2 = Calendar.getInstance();
                calendar1.add(Calendar.MONTH, 0);
                calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
                this.getModel().setValue("startdate", calendar1.getTime());
                this.getModel().setValue("enddate", calendar2.getTime());
               this.getView().updateView("daterange");
            } else {
                // With an org, the import scope is looked up with account id 0. The bounds are
                // cached only when colCheckDateEnable is "1".
                List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"), 0L,
                        AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

                if (!CadEmptyUtils.isEmpty(importScopeDate)) {
                    Date startDate = importScopeDate.get(0).get("start");
                    Date endDate = importScopeDate.get(0).get("end");
                    this.getModel().setValue("startdate", startDate);
                    this.getModel().setValue("enddate", endDate);
                    if ("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))) {
                        this.getPageCache().put("startdate", DateUtils.formatDate(startDate, "yyyy-MM-dd"));
                        this.getPageCache().put("enddate", DateUtils.formatDate(endDate, "yyyy-MM-dd"));
                    }
                }
            }
        }
    }

    private void setCurrentPeriodDateRange(Long costAccountId) {
        // A start period of 0, or fewer than two period dates, leaves the dates and the cache
        // unchanged.
        long periodId = PeriodHelper.getProjectCostAccountStartPeriod(costAccountId);
        if (periodId == 0) {
            return;
        }
        Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (periodDates == null || periodDates.length < 2) {
            return;
        }

        Date startDate = periodDates[0];
        Date endDate = periodDates[1];
        this.getModel().setValue("startdate", startDate);
        this.getModel().setValue("enddate", endDate);
        // Unlike the other setters, the bounds are cached here without checking
        // colCheckDateEnable.
        this.getPageCache().put("startdate", DateUtils.formatDate(startDate, "yyyy-MM-dd"));
        this.getPageCache().put("enddate", DateUtils.formatDate(endDate, "yyyy-MM-dd"));
    }


    private void setOrg() {
        // The request context's org becomes the default only while forg is empty and
        // checkOrgFunction with "10" returns true for it.
        if (getModel().getValue("forg") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            getModel().setValue("forg", orgId);
            this.getView().updateView("forg");
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        ReportList rptList = (ReportList) e.getSource();
        // The clicked row supplies org, cost account, production org and bill type, while the
        // dates and target bill come from the filter panel.
        DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
        // 核算组织
        DynamicObject orgDyn = row.getDynamicObject("org");
        Long org = 0L;
        if(orgDyn != null) {
            org =row.getDynamicObject("org").getLong("id");
        } else {
            // When the row carries no org, the filter's org is used, and the cost account below
            // falls back the same way.
            org = getModel().getDataEntity().getDynamicObject("forg").getLong("id");
        }

        // 成本账簿
        Long costAccountId = 0L;
        DynamicObject costAccountDyn = row.getDynamicObject("costaccount");
        if(costAccountDyn != null) {
            costAccountId = row.getDynamicObject("costaccount").getLong("id");
        } else {
            costAccountId = getModel().getDataEntity().getDynamicObject("fcostaccount").getLong("id");
        }

        // 生产组织
        Long entrybizorg = null;
        if (row.getDynamicObject("manuorg") != null) {
            entrybizorg = row.getDynamicObject("manuorg").getLong("id");
        }
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        DynamicObject billtype = row.getDynamicObject("billtype");
        String targetbill = this.getModel().getDataEntity().getString("multargetbill");

        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        Map<String, Object> map = new HashMap<>(16);
        map.put("org", org);
        map.put("costaccount", costAccountId);
        // A production org is forwarded only for the sca app when isOrgEnableMultiFactory returns
        // true for the org, matching where the field is visible.
        if (!CadEmptyUtils.isEmpty(entrybizorg)
                && "sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))
                && OrgHelper.isOrgEnableMultiFactory(org)) {
            map.put("mulbizorg", entrybizorg);

        }
        map.put("multargetbill", targetbill);
        if (billtype != null) {
            String billtypeNum = billtype.getString("id");
            // Two bill types map to om_mftorder and two to pom_mftorder. Any other type is
            // forwarded by its own id.
            if ("om_xmftorderlog".equals(billtypeNum) || "om_mftorder_splitog".equals(billtypeNum)) {
                map.put("sourcebill", "om_mftorder");
            } else if ("pom_mftorder_splitlog".equals(billtypeNum) || "pom_xmftorderlog".equals(billtypeNum)) {
                map.put("sourcebill", "pom_mftorder");
            } else {
                map.put("sourcebill", billtype.getString("id"));
            }
        }
        map.put("startdate", startdate);
        map.put("enddate", enddate);
        // The detail report is always opened with showdiffonly set to true.
        map.put("showdiffonly", true);

        String entryids =  (String) getModel().getDataEntity().getString("entryids");
        // Entry ids and their search type are forwarded only when ids exist, using the same
        // RO-rule and drill-down choice as beforeQuery.
        if (!StringUtils.isEmpty(entryids)) {
            map.put("entryIds", entryids);

            if (this.getView().getFormShowParameter().getShowParameter().getCustomParam("org") == null
                    && isCostObjectRuleAllRoType(org)) {
                map.put("entryIdSearchType", "1");
            } else {
                // 超链接查询的设置
                Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
                if (customParams.containsKey("entryIdSearchType")) {
                    map.put("entryIdSearchType", customParams.get("entryIdSearchType"));
                }
            }
        }
        // The target opens in a new main tab with an empty query param and rights granted,
        // carrying every value only through the custom params.
        map.put("ishyperlink",  Boolean.TRUE);
        showParameter.setFormId("cad_collectconcheck");
        showParameter.setCustomParams(map);
        showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rptList.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);

        List<AbstractReportColumn> columns = event.getColumns();
        // A missing flag counts as false, so the production org columns are hidden until
        // setBizOrgIsShow has cached "true".
        boolean showBizOrg = "true".equals(this.getPageCache().get(KEY_SHOWBIZORG));
        for (AbstractReportColumn col : columns) {
            // Only plain ReportColumn entries are checked; other column kinds are left as they
            // are.
            if (!(col instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) col;
            String key = reportColumn.getFieldKey();

            if (!showBizOrg) {
                if ("manuorg".equals(key)) {
                    reportColumn.setHide(true);
                }
                if ("manuorgname".equals(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }
}
