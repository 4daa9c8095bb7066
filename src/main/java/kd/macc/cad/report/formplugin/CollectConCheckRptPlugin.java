/*
 * Drives a reconciliation detail report that compares source bills with the cost target bills they
 * were collected into. It filters lookups by the chosen accounting org, fills default or passed-in
 * filter values, checks the filters before a query, hides report columns per application, and
 * opens the bill behind a clicked cell. State is shared through the page cache. The "customSet"
 * flag stops an org change from overwriting passed-in dates. The "startdate"/"enddate" strings are
 * the allowed date bounds used by dateVaildate. The biz-org flag is written by setBizOrgIsShow and
 * read by afterCreateColumn. For eca with target bill "F", verifyQuery resolves entry ids from
 * cost objects, and beforeQuery marks the query to search by entry id.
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
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;

/**
 * Implements both listener interfaces so that registerListener can register this same instance for
 * F7 lookups and for report hyperlinks.
 */
public class CollectConCheckRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Used only when the entryIds custom parameter cannot be parsed as JSON in afterBindData.
     */
    private static final Log logger = LogFactory.getLog(CollectConCheckRptPlugin.class);
    /**
     * Passed to WriteLogUtils in afterQuery so each query writes an operation log entry.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    /**
     * Page cache key holding "true" or "false". setBizOrgIsShow writes it and afterCreateColumn
     * reads it to decide whether the manufacturing org columns stay visible.
     */
    private static final String KEY_SHOWBIZORG = "isShowBizOrg";
    /**
     * Name of this report's data entity, passed as the entity id to the org permission helpers and
     * to the operation log.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four lookups forg, mulbizorg, fcostaccount and fproject all route to beforeF7Select,
        // and hyperlinks in the report list route to hyperLinkClick.
        BasedataEdit orgInput = (BasedataEdit) this.getControl("forg");
        orgInput.addBeforeF7SelectListener(this);
        BasedataEdit mulbizorgInput = (BasedataEdit) this.getControl("mulbizorg");
        mulbizorgInput.addBeforeF7SelectListener(this);
        ReportList control = (ReportList) this.getControl("reportlistap");
        control.addHyperClickListener(this);
        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("fcostaccount");
        costaccountInput.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit) this.getControl("fproject");
        project.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name picks which filter is added. The QFilter list from the list parameter
        // is changed in place, so whatever is added restricts the lookup list that opens.
        String name = evt.getProperty().getName();
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        switch (name) {
            case "forg":
                // The accounting org lookup only offers the orgs OrgHelper returns for this entity
                // and the current application number (sca when none is set).
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                ListFilterParameter filterParameter = param.getListFilterParameter();
                QFilter qfId = new QFilter("id", "in", orgIds);
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(qfId);
                break;
            case "mulbizorg":
                filterParameter = param.getListFilterParameter();
                DynamicObject org = (DynamicObject)this.getModel().getValue("forg");
                // Each of the three dependent lookups needs an accounting org first; without one
                // the lookup is cancelled and a tip is shown.
                if(org==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CollectConCheckRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Limits the choice to production orgs under the chosen accounting org that the
                // user has permission on.
                List<Long>  productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                filterParameter.getQFilters().add(new QFilter("id", "in", productOrgs));
                break;
            case "fcostaccount":
                filterParameter = param.getListFilterParameter();
                org = (DynamicObject)this.getModel().getValue("forg");
                if(org==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CollectConCheckRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 根据当前核算组织过滤已启用的成本账簿
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                filterParameter.getQFilters().add(enabledCostAccountIdsFilter);
                break;
            case "fproject":
                filterParameter = param.getListFilterParameter();
                org = (DynamicObject)this.getModel().getValue("forg");
                if(org==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CollectConCheckRptPlugin_0", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Projects are limited to the bd_project base data that the base data service lets
                // the chosen accounting org use.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", org.getLong("id"));
                filterParameter.getQFilters().add(baseDataFilter);
                break;
            default:
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "forg":
                // Passing true clears mulbizorg, because its choices depend on the accounting org,
                // and recomputes whether that field is shown.
                setBizOrgIsShow(true);
                // 组织变化后
                DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
                if (org != null) {
                    // When the filters came from custom parameters, customSet is "true" and the
                    // passed dates are kept instead of being replaced by the import scope.
                    if(!"true".equals(this.getPageCache().get("customSet"))){
                        // Only the first entry of the returned import scope list supplies the
                        // default start and end dates.
                        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"), 0L, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                        if (!CadEmptyUtils.isEmpty(importScopeDate)) {
                            Date startDate = importScopeDate.get(0).get("start");
                            Date endDate = importScopeDate.get(0).get("end");
                            // The bounds are cached only when the background parameter
                            // colCheckDateEnable is "1" (also the default when unset). Without the
                            // cache, dateVaildate returns early and edits are not clamped.
                            if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))){
                                this.getPageCache().put("startdate", DateUtils.formatDate(startDate, "yyyy-MM-dd"));
                                this.getPageCache().put("enddate", DateUtils.formatDate(endDate, "yyyy-MM-dd"));
                            }
                            this.getModel().setValue("startdate", startDate);
                            this.getModel().setValue("enddate", endDate);
                        }else {
                            // An empty import scope clears the cached bounds whatever
                            // colCheckDateEnable says, so later date edits are no longer clamped.
                            this.getPageCache().put("startdate",null);
                            this.getPageCache().put("enddate",null);
                        }
                    }
                    // Entry ids resolved for the previous org no longer apply, so they are blanked
                    // and verifyQuery resolves them again.
                    this.getModel().setValue("entryids","");
                }
                break;
            case "startdate":
                dateVaildate(e, "startdate");
                break;
            case "enddate":
                dateVaildate(e, "enddate");
                break;
        }
    }
    /**
     * Clamps an edited date field back to a cached bound. An empty value or a day outside the
     * cached start–end range resets the field to its own bound. A start date later than the end
     * bound is reset to the start bound, and an end date earlier than the start bound is reset to
     * the end bound.
     */
    private void dateVaildate(PropertyChangedArgs e, String property) {
        String startdate = this.getPageCache().get("startdate");
        String enddate = this.getPageCache().get("enddate");
        // With no cached bounds there is no range to enforce, so any edit is accepted.
        if(StringUtils.isEmpty(startdate)||StringUtils.isEmpty(enddate)){
            return;
        }
        // Appending midnight makes the cached yyyy-MM-dd strings parse as day starts. They can
        // then be compared with the day start of the new value, so a time of day does not push the
        // last allowed day out of range.
        Date startD = DateUtils.parseDate(startdate+" 00:00:00");
        Date endD = DateUtils.parseDate(enddate+" 00:00:00");
        boolean isSet = false;
        // Only the first entry of the change set is checked. A cleared field (null) counts as out
        // of range and is refilled with its bound.
        Date newDate = (Date)e.getChangeSet()[0].getNewValue();
        if (newDate == null) {
            isSet = true;
        }else {
            newDate = DateUtils.getDayStartTime(newDate);
            if (newDate.compareTo(startD) < 0 || newDate.compareTo(endD) > 0) {
                isSet = true;
            }
        }
        if(isSet){
            // The corrective value is written between beginInit and endInit, so it goes into the
            // model in its init mode rather than as a fresh user edit.
            this.getModel().beginInit();
            if("startdate".equals(property)){
                this.getModel().setValue(property, startD);
            }else {
                this.getModel().setValue(property, endD);
            }
            this.getModel().endInit();
            this.getView().showTipNotification(String.format(ResManager.loadKDString("日期可选范围限制在%1$s~%2$s之间。", "CollectConCheckRptPlugin_7", "macc-cad-report", new Object[0]),startdate,enddate));
        }
    }

    /**
     * 设置业务组织是否显示
     * @param isClear
     */
    private void setBizOrgIsShow(boolean isClear){
        // The biz-org field is visible only in the sca application, and only when the chosen
        // accounting org has multi-factory enabled; every other case hides it.
        boolean show = false;
        if(isClear){
            // True only from an org change. Binding passes false so that a mulbizorg value passed
            // in by the caller is kept.
            getModel().setValue("mulbizorg",null);
        }
        if("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
            DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
            if(org!= null && OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))){
                show = true;
            }
        }
        // Cached so that afterCreateColumn, which runs on a later event, can hide the
        // manufacturing org columns to match.
        this.getPageCache().put(KEY_SHOWBIZORG,String.valueOf(show));
        getView().setVisible(show, new String[] { "mulbizorg" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An "org" custom parameter means another page opened the report with preset filters.
        // afterBindData handles that case, and this branch only sets defaults for a plain open.
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 正常查询，默认当前核算组织、当前日期
        if (customParams.get("org") == null) {
            // setOrg runs first because setDateRange and setCostaccount both read forg. In pct,
            // setDateRange reads fcostaccount, which setCostaccount fills only for eca.
            this.setOrg();
            this.setDateRange();
            this.getView().setVisible(false, new String[]{"fsrcbilltype"});// 源单据类型不显示
            this.setCostaccount();
            String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
            // In eca the target bill is fixed to "F" and hidden. In every other app the project
            // and show-differences-only fields are hidden instead.
            if ("eca".equals(appNum)) {
                this.getModel().setValue("multargetbill", "F");
                this.getView().setVisible(false, new String[]{"multargetbill"});
            } else {
                this.getView().setVisible(false, new String[]{"fproject", "showdiffonly"});
            }
        }
        // Runs for both plain and parameterised opens, so pct always gets its own target bill
        // choices.
        addPctMatAllocComboItem();
    }

    /**
     * pct的成本目标单据中添加物料费用归集和资源耗用量归集
     */
    private void addPctMatAllocComboItem(){
        String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        if(!"pct".equals(appNum)){
            return;
        }

        // The labels go through a HashMap, so the two combo items follow HashMap iteration order,
        // not the order they were put in.
        Map<String, String> map = new HashMap<>(16);
        map.put("PCT_MATALLOC", ResManager.loadKDString("物料费用归集", "CollectConCheckRptPlugin_9", "macc-cad-report", new Object[0]));
        map.put("PCT_RESOURCE", ResManager.loadKDString("资源耗用量归集", "CollectConCheckRptPlugin_10", "macc-cad-report", new Object[0]));
        List<ComboItem> comboItems = new ArrayList<>(map.size() * 2);
        ComboEdit multargetbill = (ComboEdit) this.getControl("multargetbill");
        ComboItem comboItem;
        for (Map.Entry<String, String> billNameEntry : map.entrySet()) {
            comboItem = new ComboItem();
            comboItem.setValue(billNameEntry.getKey());
            comboItem.setCaption(new LocaleString(billNameEntry.getValue()));
            comboItems.add(comboItem);
        }
        // Replaces every existing item of the control, so in pct only these two target bill
        // choices remain.
        multargetbill.setComboItems(comboItems);
    }

    /**
     * 设置成本账簿
     */
    private  void setCostaccount(){
        // Only in eca is the cost account shown and made mandatory, and defaulted from the
        // accounting org's cost account. Elsewhere the field is hidden and left untouched.
        boolean isShow = false;
        String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        if("eca".equals(appNum)){
            BasedataEdit fcostaccount = (BasedataEdit) this.getView().getControl("fcostaccount");
            fcostaccount.setMustInput(true);
            isShow = true;
            DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
            if(org != null){
                Long costaccountId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"), appNum);
                // When the helper returns an empty id, the field is cleared so that no earlier
                // cost account stays selected.
                if(!CadEmptyUtils.isEmpty(costaccountId)){
                    this.getModel().setValue("fcostaccount",costaccountId);
                }else {
                    this.getModel().setValue("fcostaccount",null);
                }
            }
        }
        this.getView().setVisible(isShow, new String[]{"fcostaccount"});
    }
    @Override
    public void afterBindData(EventObject e) {
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 正常查询，默认当前核算组织、当前日期
        if (customParams.get("org") == null) {
            this.setBizOrgIsShow(false);
            return;
        }
        // 带参数打开时，使用传入的过滤值
        this.getPageCache().put("customSet","true");
        this.getModel().setValue("forg", customParams.get("org"));
        this.getModel().setValue("fcostaccount", customParams.get("costaccount"));
        if(customParams.get("mulbizorg")!=null){
            // mulbizorg arrives as a JSON array and is turned into an Object array for the
            // multi-select base data field.
            JSONArray jsonArray = JSONArray.fromObject(customParams.get("mulbizorg"));
            Object[] mulbizorgs = (Object[]) JSONArray.toArray(jsonArray);
            this.getModel().setValue("mulbizorg", mulbizorgs);
        }
        this.getModel().setValue("multargetbill", customParams.get("multargetbill"));
        this.getModel().setValue("startdate", customParams.get("startdate"));
        this.getModel().setValue("enddate", customParams.get("enddate"));
        // The bounds are taken from the dates just set, so later manual edits are clamped to the
        // range the caller passed.
        if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))) {
            this.getPageCache().put("startdate", DateUtils.formatDate(this.getModel().getDataEntity().getDate("startdate"), "yyyy-MM-dd"));
            this.getPageCache().put("enddate", DateUtils.formatDate(this.getModel().getDataEntity().getDate("enddate"), "yyyy-MM-dd"));
        }
        // 传入源单据类型时显示该字段，并锁定成本目标单据
        if (customParams.get("sourcebill") != null) {
            this.getModel().setValue("fsrcbilltype", customParams.get("sourcebill"));
            this.getView().setVisible(true, new String[]{"fsrcbilltype"});
            this.getView().setEnable(false, new String[]{"multargetbill"});
        }
        if (customParams.containsKey("showdiffonly")) {
            this.getModel().setValue("showdiffonly", customParams.get("showdiffonly"));
        }
        // The entryIds JSON array is joined into a comma list with a trailing comma, skipping
        // nulls; [11, null, 12] becomes "11,12,". If parsing fails, the raw parameter is stored
        // and the error is logged.
        if (customParams.containsKey("entryIds")) {
            try {
                JSONArray entryIdArr = JSONArray.fromObject(customParams.get("entryIds"));
                Object[] ids = (Object[]) JSONArray.toArray(entryIdArr);
                StringBuilder sb = new StringBuilder();
                for (Object id:ids) {
                    if(id != null){
                        sb.append(id).append(",");
                    }
                }
                this.getModel().setValue("entryids",sb.toString());
            }catch (Exception ex){
                logger.error("json转换报错",ex);
                this.getModel().setValue("entryids",customParams.get("entryIds"));
            }
        }
        // False so that the mulbizorg value set above is not cleared.
        this.setBizOrgIsShow(false);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // Read up front for the eca check below, which calls equals on it directly.
        String mulTargetBill=filter.getString("multargetbill");
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        // 动态增加应用号
        String appnum = showParameter.getAppId();
        if (StringUtils.isEmpty(appnum)) {
            appnum = "sca";
        }
        FilterInfo filterInfo = queryParam.getFilter();
        // The appnum item is added only when the filter has no value for it yet, so a
        // caller-supplied app number wins.
        if(CadEmptyUtils.isEmpty(filterInfo.getString("appnum"))){
            filterInfo.addFilterItem("appnum", appnum, "=");
        }

        Map<String, Object> customParams = showParameter.getCustomParams();
        // 传入按分录ID查询的标识
        if("1".equals(customParams.get("entryIdSearchType"))){
            filterInfo.addFilterItem("entryIdSearchType", "1", "=");
        }
        // eca下目标单据为F时按分录ID查询
        if (AppIdHelper.getCurAppNum(getView()).equals("eca") && mulTargetBill.equals("F")) {
            filterInfo.addFilterItem("entryIdSearchType", "1", "=");
        }
        queryParam.setFilter(filterInfo);
    }
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Logs a query operation against this entity and app id after every query, using the
        // localized operation and report names.
        String opType = ResManager.loadKDString("查询", "CollectConCheckRptPlugin_1", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("归集对数明细表", "CollectConCheckRptPlugin_2", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType,
                checkType, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in order: org, eca cost account, target bill, then both dates. The first
        // missing value throws a KDBizException with its message. When every check passes, eca
        // with target bill "F" may fill entryids before the base check runs.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("forg");
        String mulTargetBill=filter.getString("multargetbill");
        if(org==null){
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "CollectConCheckRptPlugin_0", "macc-cad-report", new Object[0]));
        }

        // eca下成本账簿为必录项
        if("eca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
            DynamicObject fcostaccount = filter.getDynamicObject("fcostaccount");
            if(fcostaccount==null){
                throw new KDBizException(ResManager.loadKDString("请填写“成本账簿”。", "CollectConCheckRptPlugin_4", "macc-cad-report", new Object[0]));
            }
        }

        String multargetbill = filter.getString("multargetbill");
        if(CadEmptyUtils.isEmpty(multargetbill)){
            throw new KDBizException(ResManager.loadKDString("请选择成本目标单据。", "CollectConCheckRptPlugin_5", "macc-cad-report", new Object[0]));
        }

        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        if (startdate == null || enddate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择日期范围。", "CollectConCheckRptPlugin_6", "macc-cad-report", new Object[0]));
        }
        // entryids is read from the model rather than from the filter. A caller-supplied list is
        // kept, and only an empty one triggers the lookup below.
        String entryIds = this.getModel().getDataEntity().getString("entryids");
        if (StringUtils.isEmpty(entryIds)) {
            // eca下目标单据为F且未指定分录ID时，按时间范围内的成本对象取分录ID
            if(AppIdHelper.getCurAppNum(getView()).equals("eca") && mulTargetBill.equals("F")) {
                // 查询月数，最多10个月
                int month = CadBgParamUtils.getCadParamForInt("colnumCheckMonth", 10);
                if(month > 0)
                {
                    if(month > 10) {
                        month = 10;
                    }
                    // The lookup window starts from startdate pulled back by the month count. For
                    // example, a start on the 15th with 10 months becomes the 16th of the month
                    // ten months earlier, at midnight.
                    Date sDate = getStartDateOnEnd(startdate, month);
                    String entryids = getEntryIds(org.getLong("id"), sDate, enddate);
                    this.getModel().setValue("entryids",entryids);
                    // 更改后把过滤条件的entryids值改过来
                    List<FilterItemInfo> items = filter.getFilterItems();
                    for(FilterItemInfo info : items){
                        if("entryids".equals(info.getPropName())){
                            info.setValue(entryids);
                            break;
                        }
                    }
                }
            }
        }

        return super.verifyQuery(queryParam);
    }

    // 获取时间范围内的分录ENTRYID(成本对象表(cad_costobject)的probill)
    private String getEntryIds(long orgId, Date startDate, Date endDate) {
        // Picks cost objects of the org whose bookdate lies in the inclusive range from startDate
        // to endDate.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        // eca下目标单据为F时，只取sotype为SOTYPE_SW的成本对象
        Object mulTargetBill = getModel().getValue("multargetbill");
        if("eca".equals(AppIdHelper.getCurAppNum(getView())) && mulTargetBill != null && "F".equals(mulTargetBill.toString()))
        {
            // For eca with target bill "F", only cost objects with sotype SOTYPE_SW are taken.
            filter.and("sotype", "=", "SOTYPE_SW");
        }
        // Only the probill column is read from cad_costobject, and the data set is walked once to
        // build the list.
        DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject", "probill", filter.toArray(), null);
        StringBuilder sb = new StringBuilder();
        for (Row costObject : costObjects) {
            Long proBill = costObject.getLong("probill");
            // Empty probill values are skipped, and commas go only between values, so 5, empty, 7
            // gives "5,7". Repeated ids are not merged.
            if(CadEmptyUtils.isEmpty(proBill)){
                continue;
            }
            if(sb.length()>0){
                sb.append(",");
            }
            sb.append(proBill);
        }
        return sb.toString();
    }

    /**
     * Truncates the given date to midnight, adds 24 hours, then subtracts the months. For 14:30 on
     * the 30th with month 1, the result is midnight on the 31st pulled back one month; Calendar
     * clamps the day to 30 when that month has only 30 days.
     */
    private Date getStartDateOnEnd(Date enddate, int month)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(enddate);
        // 仅保留到天
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // 加一天后再往前推指定月数
        calendar.add(Calendar.HOUR, 24);
        calendar.add(Calendar.MONTH, -month);
        return calendar.getTime();
    }

    /**
     * 设置默认的时间范围
     */
    private void setDateRange() {
        // Defaults are filled only when both dates are empty; a date already present on either
        // field is left as it is.
        if (this.getModel().getValue("startdate") != null || this.getModel().getValue("enddate") != null) {
            return;
        }
        // pct下，日期范围取成本账簿的项目核算期间
        if("pct".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
            DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("fcostaccount");
            setCurrentPeriodDateRange(costaccount == null ? 0L : costaccount.getLong("id"));
            return;
        }

        DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
        // Without an org, the range is the current calendar month, from its first day to its last
        // day, keeping the current time of day.
        if (org == null) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.add(Calendar.MONTH, 0);
            calendar1.set(Calendar.DAY_OF_MONTH, 1);
            Calendar calendar2 = Calendar.getInstance();
            calendar1.add(Calendar.MONTH, 0);
            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
            getModel().setValue("startdate", calendar1.getTime());
            getModel().setValue("enddate", calendar2.getTime());
            this.getView().updateView("daterange");
        } else {
            // With an org, the first import scope entry is used. If there is none, the dates stay
            // empty. No bounds are cached on this path, so dateVaildate does not clamp edits here.
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"), 0L, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            if (!CadEmptyUtils.isEmpty(importScopeDate)) {
                Date startDate = importScopeDate.get(0).get("start");
                Date endDate = importScopeDate.get(0).get("end");
                getModel().setValue("startdate", startDate);
                getModel().setValue("enddate", endDate);
            }
        }
    }

    /**
     * 设置项目核算期间的时间范围
     *
     * @param costAccountId 成本账簿ID
     */
    private void setCurrentPeriodDateRange(Long costAccountId) {
        long periodId = PeriodHelper.getProjectCostAccountStartPeriod(costAccountId);
        // A period id of 0 means no start period was found, and the dates are left empty.
        if (periodId == 0){
            // 未获取到期间ID
            return;
        }

        Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // At least two dates are needed: index 0 is the period start and index 1 the period end.
        if (periodDates == null || periodDates.length < 2) {
            // 未获取到时间范围
            return;
        }

        Date startDate = periodDates[0];
        Date endDate = periodDates[1];
        getModel().setValue("startdate", startDate);
        getModel().setValue("enddate", endDate);

        // The bounds are cached here without checking colCheckDateEnable, unlike the org change
        // path, so pct date edits are always clamped to this period.
        getPageCache().put("startdate", DateUtils.formatDate(startDate, "yyyy-MM-dd"));
        getPageCache().put("enddate", DateUtils.formatDate(endDate, "yyyy-MM-dd"));
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        List<AbstractReportColumn> columns = event.getColumns();
        String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        // A missing cache value reads as false, so the manufacturing org columns are hidden unless
        // setBizOrgIsShow has stored "true".
        boolean showBizOrg = "true".equals(this.getPageCache().get(KEY_SHOWBIZORG));
        // Top-level plain columns are handled directly, and a column group's direct children are
        // handled in the else branch. Deeper nested groups are not walked.
        for(AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if(!showBizOrg){
                    if("manuorg".equals(key)){
                        reportColumn.setHide(true);
                    }
                    if("manuorgname".equals(key)){
                        reportColumn.setHide(true);
                    }
                }
                // In eca the org column is hidden and the org name column is relabelled as the
                // accounting org.
                if("org".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)){
                    reportColumn.setHide(true);
                }
                if("orgname".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)){
                    reportColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织","CollectConCheckRptPlugin_8", "macc-cad-report", new Object[0])));
                }
                // eca下显示记账日期和项目
                if("bookdate".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)){
                    reportColumn.setHide(false);
                }
                if("project".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)){
                    reportColumn.setHide(false);
                }
            }else if(col instanceof ReportColumnGroup){
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for(int index=0;index<reportColumns.size();index++){
                    Object column = reportColumns.get(index);
                    if(column instanceof ReportColumn){
                        ReportColumn reportColumn = (ReportColumn) column;
                        // The business object, source quantity and target quantity columns are
                        // shown only in eca. The two audit date columns are hidden only in eca.
                        if("bizobject".equals(reportColumn.getFieldKey()) && !"eca".equals(appNum)){
                            reportColumn.setHide(true);
                        }
                        //源单数量，非eca时隐藏
                        if("srcamt".equals(reportColumn.getFieldKey()) && !"eca".equals(appNum)){
                            reportColumn.setHide(true);
                        }
                        //目标单数量，非eca时隐藏
                        if("taramt".equals(reportColumn.getFieldKey()) && !"eca".equals(appNum)){
                            reportColumn.setHide(true);
                        }
                        //目标审核日期，eca时隐藏
                        if("tarauditdate".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)){
                            reportColumn.setHide(true);
                        }
                        //源审核日期，eca时隐藏
                        if("srcauditdate".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)){
                            reportColumn.setHide(true);
                        }
                    }
                }
            }
        }
        // The base handler runs after the hide and caption changes.
        super.afterCreateColumn(event);
    }

    /**
     * 设置默认核算组织
     */
    private void setOrg(){
        // Only an empty forg is filled, with the request's current org. That happens only when
        // checkOrgFunction confirms function "10" for it; otherwise the field stays empty.
        if (this.getModel().getValue("forg") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            this.getModel().setValue("forg", orgId);
            this.getView().updateView("forg");
        }
    }
    /**
     * Opens the bill behind a clicked report cell. For srcbillno the form id is the row's bill
     * type id. For tarbillno the target bill type letter maps to a form. Any other field, or an
     * unmapped letter, does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        ReportList rptList = (ReportList)e.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());

        // The row's org is used later to narrow target bill lookups to that org.
        DynamicObject org = row.getDynamicObject("org");
        String fieldName = e.getFieldName();
        String formId = "";
        // The clicked cell holds the bill number used to look up the bill's id.
        String billno = row.getString(fieldName);

        // 目标单据类型（A：成本对象，B：计划产量完工分配，C：实际产量完工分配）
        String targetBillType = row.getString("targetbilltype");

        String appnum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());

        if ("srcbillno".equals(fieldName) && row.getDynamicObject("billtype")!=null) {
            formId = row.getDynamicObject("billtype").getString("id");
        }else if("tarbillno".equals(fieldName) && "A".equals(targetBillType)){
            // 成本对象
            formId = "cad_costobject";
        }else if("tarbillno".equals(fieldName) && "B".equals(targetBillType)){
            // 计划产量完工分配
            formId = "cad_plannedoutputbill";
        }else if("tarbillno".equals(fieldName) && "C".equals(targetBillType)){
            // 实际产量完工分配
            formId = "cad_factnedoutputbill";
        }else if("tarbillno".equals(fieldName) && "D".equals(targetBillType)){
            // 资源耗用量归集
            formId = "sca_resourceuse";
        }else if("tarbillno".equals(fieldName) && "E".equals(targetBillType)){
            // Type "E" opens sca_matusecollect in sca and aca_matusecollect in every other app.
            // Type "F" follows the same sca/aca split using the appnum read above.
            if("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
                // 耗料完工汇总
                formId = "sca_matusecollect";
            }else {
                formId = "aca_matusecollect";
            }

        }else if("tarbillno".equals(fieldName) && "F".equals(targetBillType)){
            // 物料费用分配(aca_matalloc/sca_matalloc)
           if(!"sca".equals(appnum)){
                formId = "aca_matalloc";
            }else {
                formId = "sca_matalloc";
            }
        } else {
            return;
        }

        // The bill is located by its number; the change-log forms keep that number in xbillno
        // instead.
        QFilter allocbillnoQF = new QFilter("billno", "=", billno);
        // 制造订单变更单、制造订单拆分单 实体字段不统一
        if("pom_xmftorderlog".equals(formId) || "om_xmftorderlog".equals(formId)){
            allocbillnoQF = new QFilter("xbillno", "=", billno);
        }
        // 制造订单拆分单以单据编号值作为主键直接打开
        if ("pom_mftorder_splitlog".equals(formId) || "om_mftorder_splitog".equals(formId) ) {
            // For the split-log forms the cell value is parsed as the primary key and opened
            // modally for viewing. A non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId(formId);
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setPkId(Long.parseLong(billno));
            bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
            rptList.getView().showForm(bsp);
            return;
        }
        // 目标单据按行的核算组织过滤
        if ("tarbillno".equals(fieldName) && org != null) {
            // 计划产量完工分配的组织字段为accountorg
            if ("B".equals(targetBillType)){
                allocbillnoQF.and("accountorg", "=", org.getLong("id"));
            }else {
                allocbillnoQF.and("org", "=", org.getLong("id"));
            }

            // 单据有应用号字段时按应用号过滤
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            // The appnum condition is added only when the form's metadata has an appnum property,
            // so forms without that field are not filtered on it.
            if(mainEntityType != null && mainEntityType.findProperty("appnum") != null) {
                allocbillnoQF.and("appnum", "=", appnum);
            }
        }
        // Only the first matching bill is opened, in view status on a new main tab. With no match,
        // the click does nothing.
        DynamicObjectCollection allocbill = QueryServiceHelper.query(formId, "id", new QFilter[]{allocbillnoQF});
        if (allocbill.isEmpty()) {
            return;
        }
        Long billId = ((DynamicObject) allocbill.get(0)).getLong("id");

        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId(formId);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setPkId(billId);
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
        rptList.getView().showForm(bsp);
    }

}
