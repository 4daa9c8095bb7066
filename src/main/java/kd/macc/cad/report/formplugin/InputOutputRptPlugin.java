/*
 * Drives the filter form and result grid of an input/output report. It narrows each base-data
 * lookup (accounting org, production org, cost centre, cost object, material) by the values
 * already picked above it and by the accounting orgs the user holds permission on. propertyChanged
 * clears the lower fields whenever a higher one changes, so a stale pick cannot survive. The query
 * is blocked until an accounting org is chosen, gets the current app number added as a filter
 * item, and is logged once it finishes. In detail mode, a click on the total-input-quantity cell
 * opens the matching cad_factnedoutputbill list in a new tab.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实现  BeforeF7SelectListener, HyperLinkClickListener 接口： <br>
 * 1.在beforeF7Select事件里，设置F7的过滤条件（核算组织、生产组织、成本中心、成本对象、物料） <br>
 * 2.自定义超链接打开单据
 */
public class InputOutputRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, // F7选择前事件监听器
        HyperLinkClickListener { // 超链接点击事件监听器

    /**
     * 获取动态对象, 单据动态对象实体名称
     *
     * @return
     */
    protected String getBillEntityId(){
        // The model's entity name is passed to OrgHelper and CostCenterHelper as the entity that
        // permission checks run against, and getBizEntityNumber returns the same value.
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册侦听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取核算组织控件
        BasedataEdit accountorgInput = (BasedataEdit) this.getControl("accountorg");
        accountorgInput.addBeforeF7SelectListener(this); // 添加F7选择前事件监听器

        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);

        BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(this);

        BasedataEdit costobjectInput = (BasedataEdit) this.getControl("costobject");
        costobjectInput.addBeforeF7SelectListener(this);

        BasedataEdit materialInput = (BasedataEdit) this.getControl("material");
        materialInput.addBeforeF7SelectListener(this);

        // Clicks on the grid reach hyperLinkClick; afterCreateColumn decides which columns are
        // links.
        ReportList control = (ReportList) this.getControl("reportlistap");
        control.addHyperClickListener(this);
    }

    /**
     * 获取F7列表的过滤条件集合
     *
     * @param evt
     * @return
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt){
        // Callers add conditions to the returned list and never set it back, so they rely on it
        // being the list the lookup actually filters by.
        ListShowParameter fParameter = (ListShowParameter) evt.getFormShowParameter();
        fParameter.setCustomParam("isShowAllNoOrg", "true"); // 所有组织检索隐藏组织控制
        ListFilterParameter filterParameter = fParameter.getListFilterParameter(); // 获取列表过滤参数
        List<QFilter> QFilters = filterParameter.getQFilters(); // 获取过滤条件
        return QFilters;
    }

    /**
     * F7选择之前的操作
     *
     * @param evt - BeforeF7SelectEvent（F7在下拉框选择之前操作类）
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 组织权限
        List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
        // orgIds is queried on every lookup open, before the key is known, even though the manuorg
        // branch ignores it; a key not listed here adds no filter at all.
        String key = ((BasedataEdit) evt.getSource()).getKey(); // 获取控件的Key
        switch (key) { // 判断控件key
            case "accountorg": // 核算组织
                beforeF7SelectAccountorg(evt, orgIds); break;
            case "manuorg": // 生产组织
                beforeF7SelectManuorg(evt); break;
            case "costcenter": // 成本中心
                beforeF7SelectCostcenter(evt, orgIds); break;
            case "costobject": // 成本对象
                beforeF7SelectCostobject(evt, orgIds); break;
            case "material": // 物料
                beforeF7SelectMaterial(evt, orgIds); break;
            default: break;
        }
    }

    // 核算组织过滤
    private void beforeF7SelectAccountorg(BeforeF7SelectEvent evt, List<Long> orgIds){
        List<QFilter> qFilters = getInputQFilters(evt); // 获取检索条件
        // Only accounting orgs on which the user holds permission for this entity and app can be
        // picked.
        QFilter qfId = new QFilter("id", "in", orgIds);
        qFilters.add(qfId); // 添加过滤条件 qfId 核算组织
    }

    /**
     * 生产组织：F7过滤，过滤条件：根据选择的核算组织，过滤出生产组织
     *
     * @param evt
     */
    private void beforeF7SelectManuorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters(); // 获取检索条件

        // A production org depends on the accounting org, so without one the tip is shown and
        // setCancel keeps the lookup from opening.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        if (accountorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "InputOutputRptPlugin_3", "macc-cad-report"));
            evt.setCancel(true);
            return;
        }

        // 当前用户在该核算组织下有权限的生产组织
        qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), "cad_inputoutputrpt", param.getAppId())));
    }

    /**
     * 成本中心：F7过滤：未选择核算组织时，按有权限的核算组织过滤； <br>
     *                 选择核算组织后，按核算组织和生产组织过滤， <br>
     *                 集团内存在多个组织时，追加相关成本账簿的成本中心
     *
     * @param evt - F7选择前事件
     */
    private void beforeF7SelectCostcenter(BeforeF7SelectEvent evt, List<Long> orgIds) {
        // Without an accounting org, cost centres fall under any permitted accounting org; with
        // one, the helper builds the filter from that org and the chosen production orgs.
        List<QFilter> qFilters = getInputQFilters(evt); // 获取检索条件

        QFilter qf; // 自定义过滤条件
        // 核算组织对象
        DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("accountorg");
        if (accountorg == null) { // 核算组织过滤后的组织
            qf = new QFilter("accountorg", "in", orgIds);
        } else { // 选择核算组织值后
            // 生产组织值（可多选拿出来过滤）
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
            // manuorg is a multi-valued base-data field, so each entry holds the real org under
            // fbasedataid; with no production org chosen, the list is empty.
            List<Long> manuOrgList = (List<Long>) dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
            // 获取核算组织及生产组织下的成本中心过滤条件
            qf = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());

            List<Long> orgs = GroupCostHelper.getGroupCropOrgIds(accountorg.getLong("id"));
            // Extra cost centres are added only when the group has more than one org and cost
            // accounts come back; the return value of or is not kept, so the code relies on or
            // extending qf itself.
            if (orgs != null && orgs.size() > 1) { // 判断集团下的组织是否存在多个
                List<Long> costAccounts = GroupCostHelper.getCostAccounts(accountorg.getLong("id"));
                if (!CadEmptyUtils.isEmpty(costAccounts)) {
                    qf.or(GroupCostHelper.getCostCenterFilter(accountorg.getLong("id"), costAccounts)); // 添加按或条件
                }
            }
        }
        // Each list entry is a separate condition, so the org-duty condition below also bounds
        // both sides of the or above.
        qFilters.add(qf);
        // 组织职能编码为“4”的成本中心
        qFilters.add(new QFilter("orgduty.number", "=", "4"));
    }

    /**
     * 成本对象：F7过滤：<br>
     *     如果填了成本中心，那么成本对象必须是对应成本中心下的成本对象 <br>
     *     如果没有成本中心，那么会跟取成本中心的过滤逻辑一致。取当前筛选组织一下的成本中心下的成本对象。
     *
     * @param evt - F7选择前事件
     */
    private void beforeF7SelectCostobject(BeforeF7SelectEvent evt, List<Long> orgIds) {
        // A chosen cost centre pins the lookup to its own cost objects; otherwise the cost-centre
        // id list is derived from the org, the same way the cost-centre lookup does it.
        List<QFilter> qFilters = getInputQFilters(evt); // 获取检索条件

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costcenter = dataEntity.getDynamicObject("costcenter"); // 成本中心对象

        QFilter ccIdQF = null; // 自定义成本中心过滤条件
        if (costcenter == null) {
            DynamicObject accountorg = dataEntity.getDynamicObject("accountorg"); // 核算组实体

            List<Long> ccIdsList = new ArrayList<>();
            if (accountorg == null) {
                ccIdsList = getCostCenterIds(orgIds);
            } else {
                long org = accountorg.getLong("id");
                // When this helper answers true, the group's org ids are cut down to the permitted
                // ones, e.g. group [1,2,3] against permitted [2,3,5] leaves [2,3]; retainAll
                // changes the list the helper returned.
                if (GroupCostHelper.existEliminPriceCostAccount(org)) {
                    List<Long> orgs = GroupCostHelper.getGroupCropOrgIds(org);
                    orgs.retainAll(orgIds);
                    ccIdsList = getCostCenterIds(orgs);
                } else { // 根据核算组织Id，走这个方法
                    ccIdsList = getCostCenterIds(accountorg.getLong("id"));
                }
            }
            // If no cost centre matches, the list is empty and the in condition gets no values.
            ccIdQF = new QFilter("costcenter", "in", ccIdsList);
        } else {
            ccIdQF = new QFilter("costcenter", "=", costcenter.getLong("id"));
        }
        qFilters.add(ccIdQF); // 添加条件
    }

    /**
     * 物料：F7过滤：<br>
     *     1、判断成本对象有值，提取成本对象中的物料作为过滤条件 <br>
     *     2、判断成本中心有值，提取成本中心下的成本对象中的物料 <br>
     *     3、否则提取核算组织（未选择时为有权限的核算组织）下的成本中心，再根据成本中心提取成本对象中的物料作为过滤条件
     *
     * @param evt - F7选择前事件
     */
    private void beforeF7SelectMaterial(BeforeF7SelectEvent evt, List<Long> orgIds) {
        // Precedence is cost object, then cost centre, then accounting org, then all permitted
        // orgs; unlike the cost-object lookup, this branch has no group-org step.
        List<QFilter> qFilters = getInputQFilters(evt); // 获取检索条件

        DynamicObject dataEntity = this.getModel().getDataEntity();
        List<Long> ccIdsList = null;

        QFilter ccIdQF = null;
        DynamicObject costobject = dataEntity.getDynamicObject("costobject");
        if (costobject == null) {
            DynamicObject costcenter = dataEntity.getDynamicObject("costcenter");

            if (costcenter == null) {
                DynamicObject accountorg = dataEntity.getDynamicObject("accountorg");

                if (accountorg == null) {
                    ccIdsList = getCostCenterIds(orgIds);
                } else {
                    ccIdsList = getCostCenterIds(accountorg.getLong("id"));
                }
                ccIdQF = new QFilter("costcenter", "in", ccIdsList);
            } else {
                ccIdQF = new QFilter("costcenter", "=", costcenter.getLong("id"));
            }
        } else {
            // With a cost object picked, the query below matches that single cost object by its
            // own id, so only its material is offered.
            ccIdQF = new QFilter("id", "=", costobject.getLong("id"));
        }
        // 取这些成本对象对应的物料
        DynamicObjectCollection coDOC = QueryServiceHelper.query("cad_costobject", "material", new QFilter[] { ccIdQF });
        // 查询所有成本对象的物料
        List<Long> matIds = new ArrayList<>();
        // Several cost objects can share a material, so matIds may repeat an id; it is only used
        // inside an in condition.
        for (DynamicObject coDO : coDOC) {
            matIds.add(coDO.getLong("material"));
        }
        QFilter coQF = new QFilter("id", "in", matIds); // 自定义过滤条件
        qFilters.add(coQF);
    }

    /**
     * 点击超链接，以新页签打开对应的单据列表
     *
     * @param e - 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        ReportList rptList = (ReportList) e.getSource(); // 获取当前报表列表控件
        // The filter comes from the parameters of the last query, not from the current form
        // fields, so the link follows what the grid actually shows.
        FilterInfo filterInfo = rptList.getReportModel().getReportQueryParam().getFilter(); // 获取报表查询参数中的过滤数据

        DynamicObject row = (DynamicObject) rptList.getReportModel().getRowData(e.getRowIndex()); // 根据行索引获取该行数据
        // verifyQuery refuses to query without an accounting org, so any row on screen was queried
        // with one set.
        DynamicObject accountorg = filterInfo.getDynamicObject("accountorg"); // 获取核算组织


        // The same appnum that beforeQuery adds to the report query also scopes the bills opened
        // here.
        QFilter filter = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView())); // 添加过滤：应用标识
        filter.and(new QFilter("org", "=", accountorg.getLong("id"))); // 添加过滤：组织ID


        String plannum = row.getString("plannum"); // 计划号
        // Plan number and cost object narrow the bills only when the row has them; the return
        // values of and are not kept, so the code relies on and extending filter itself.
        if(plannum != null && !"".equals(plannum)) { // 判断计划号不能为空
            QFilter plannumQF = new QFilter("entryentity.plannedoutput.billno", "=", plannum);
            filter.and(plannumQF); // 添加过滤：计划号
        }

        DynamicObject costobject = row.getDynamicObject("costobjectnum"); // 成本对象
        if(costobject != null){ // 判断成本对象不能为空
            QFilter costobjectQF = new QFilter("entryentity.costobject.id", "=", costobject.getPkValue()); // getPkValue() 获取主键值
            filter.and(costobjectQF); // 添加过滤：成本对象
        }

        // queryPrimaryKeys(实体名，查询条件，排序，每页数据条数)；-1:查询全部记录
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_factnedoutputbill", new QFilter[] { filter }, "", -1);
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        // 以循环方式遍历集合元素。
        for (Iterator<Object> iterator = ids.iterator(); iterator.hasNext();) {
            // Each bill id found is added to the link-query set handed to the list below.
            linkQueryPkIdCollection.addLinkQueryPkId(iterator.next()); // 添加单据ID
        }
        // 列表展示参数
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_factnedoutputbill"); // 设置标识
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // ShowType：设置展示页面的样式
        showParameter.setShowFilter(false); // 是否显示过滤面板
        showParameter.setShowQuickFilter(false); // 是否显示快速过滤面板
        // The list gets both the filter and the explicit key set, with its filter panels hidden so
        // the user cannot widen the result.
        showParameter.getListFilterParameter().setFilter(filter); // 设置列表过滤条件
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection); // 设置联查的单据主键集合
        showParameter.setCustomParam("org", accountorg.getLong("id")); // 设置自定义参数
        showParameter.setHasRight(false); // 是否有权限
        // The custom params org and source are passed to the opened list form as they stand.
        showParameter.setCustomParam("source", "HyperLink");
        rptList.getView().showForm(showParameter); // 展示列表
    }

    /**
     * 加载数据
     * 核算组织赋值，生产组织及计划日期的显示设置
     *
     * @param e - 数据绑定事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel(); // 获取数据模型
        IReportView view = this.getView(); // 报表视图

        // 核算组织赋值
        Long orgId = RequestContext.get().getOrgId(); // 获取组织
        // The login org is checked for org function "10" before being used as the default
        // accounting org.
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10"); // orgId: 拟被检查的组织ID；func：拟被检查的组织职能ID

        // 如果当前登录的组织为核算组织，自动填入核算组织信息
        if(isAccounting){
            model.setValue("accountorg", orgId); // 设置核算组织
            view.updateView("accountorg"); // 更新页面
        }

        // Called after the default org is set so that visibility of the production-org field
        // matches it.
        this.configManuOrg();

        boolean isshowdetail = (boolean) model.getValue("isshowdetail");
        // The planned-date range is shown only when detail mode is on, the same rule
        // propertyChanged applies.
        view.setVisible(isshowdetail, "planneddate");
    }

    /**
     * The production-org field is visible only when an accounting org is chosen and that org has
     * multiple factories enabled; each of the three branches clears its value.
     */
    private void configManuOrg(){
        // 核算组织如果为多工厂，那么生产组织才可录入值
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
        if(org == null){
            getView().setVisible(false, "manuorg");
            this.getModel().setValue("manuorg", null);
        }else{
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if(!enableMul){
                this.getView().setVisible(false, "manuorg");
                this.getModel().setValue("manuorg", null);
            }else{
                this.getView().setVisible(true, "manuorg");
                this.getModel().setValue("manuorg", null);
            }
        }
    }

    /**
     * Wraps a single org id in a list and reuses the list version below.
     */
    private List<Long> getCostCenterIds(Long orgId) {
        List<Long> sampleOrgId = new ArrayList<>();
        sampleOrgId.add(orgId);
        return getCostCenterIds(sampleOrgId);
    }

    /**
     * Reads the ids of every bos_costcenter whose accountorg is in orgIds; an empty input list
     * yields an empty result.
     */
    private List<Long> getCostCenterIds(List<Long> orgIds) {
        // 找出所有核算组织下对应的成本中心
        QFilter qf =  new QFilter("accountorg", "in", orgIds); // 根据核算组织过滤出对应成本中心 [accountorg核算组织]
        DynamicObjectCollection ccDOC = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[] { qf }); // 查询并返回DynamicObjectCollection
        List<Long> ccIdsList = new ArrayList<Long>();
        for (DynamicObject ccDO : ccDOC) {
            ccIdsList.add(ccDO.getLong("id")); // 添加成本中心ID
        }
        return ccIdsList;
    }

    // 输入属性值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue(); // 获取新值

        IReportView view = this.getView();
        IDataModel model = this.getModel();
        switch (e.getProperty().getName()) { // 获取属性名称
            case "isshowdetail": // 显示明细
                // Turning detail on fills both ends of the planned-date range with the current
                // date and time; turning it off nulls them.
                boolean isON = (Boolean) newValue;
                view.setVisible(isON, "planneddate"); // 设置计划日期是否可见
                if(isON){
                    model.setValue("planneddate_startdate", new Date());
                    model.setValue("planneddate_enddate", new Date());
                }else{
                    model.setValue("planneddate_startdate", null);
                    model.setValue("planneddate_enddate", null);
                }
                break;
            case "accountorg": // 核算组织
                // 核算组织变化，清空「成本中心」
                this.getModel().setValue("costcenter", null);
                // 核算组织变化，重新设置「生产组织」
                configManuOrg();
                // 核算组织变化，清空「成本对象」
                this.getModel().setValue("costobject", null);
                // 核算组织变化，清空「物料」
                this.getModel().setValue("material", null);
                break;
            case "costcenter": // 成本中心
                // 成本中心变化，清空「成本对象」
                this.getModel().setValue("costobject", null);
                // 成本中心变化，清空「物料」
                this.getModel().setValue("material", null);
                break;
            case "costobject": // 成本对象
                // 成本对象变化，清空「物料」
                this.getModel().setValue("material", null);
                break;
            default: break;
        }
    }

    /**
     * 创建列事件
     *
     * @param e
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        // 隐藏列字段
        List<AbstractReportColumn> cols = e.getColumns();
        // Columns are dropped through the iterator because removing from cols inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> hideDetailFields = Arrays.asList("plannum", "closeingstatuses", "planneddates", "factneddates"); // 不显示明细时要隐藏的字段
        List<String> freezeFields = Arrays.asList("seq", "accountorgnum", "accountorgname"); // 要冻结的字段
        List<String> hyperlinkFields = new ArrayList<>(); // 要开启超链接的字段
        hyperlinkFields.add("totalinqty");
        // 判断是否显示明细
        boolean isShowDetail = this.getModel().getDataEntity().getBoolean("isshowdetail");
        // 删除隐藏列字段
        while (it.hasNext()) {
            ReportColumn reportColumn = (ReportColumn) it.next();
            String key = reportColumn.getFieldKey();
            // In summary mode the plan number, status and date columns are removed, since they
            // hold per-plan detail.
            if(!isShowDetail && hideDetailFields.contains(key)){
                it.remove();
            }
        }
        // 冻结列字段和开启超链接的字段操作
        for (AbstractReportColumn col : cols) {
            ReportColumn reportColumn = (ReportColumn) col;
            String key = reportColumn.getFieldKey();
            if(freezeFields.contains(key)){
                reportColumn.setFreeze(true);
            }
            // totalinqty becomes a link only in detail mode, when rows carry the plannum and
            // costobjectnum that hyperLinkClick reads.
            if(isShowDetail && hyperlinkFields.contains(key)){
                reportColumn.setHyperlink(true); // 是否开启超链接
            }
        }
        // 更新清单
        getView().updateView("reportlistap");
        super.afterCreateColumn(e);
    }

    /**
     * 查询前，在过滤条件中附加当前应用编码
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filter = queryParam.getFilter(); // FilterInfo查询参数数据模型
        // The current app number goes into the query filter as the item appnum.
        filter.addFilterItem("appnum", AppIdHelper.getCurAppNum(getView())); // 添加过滤项：当前应用编码
    }

    /**
     * 查询前校验：核算组织必须填写
     *
     * @param queryParam
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity(); // 获取主要数据实体类
        DynamicObject accountorg = dataEntity.getDynamicObject("accountorg"); // 获取核算组织

        // Throwing instead of returning false stops the query and shows the message to the user.
        if (accountorg == null) { // 判断核算组织不能为空
            //请选择核算组织。
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "InputOutputRptPlugin_3", "macc-cad-report"));
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * 查询后记录业务日志
     *
     * @param queryParam
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // The log is written only after the parent has handled the query.
        this.writeLog(ResManager.loadKDString("查询", "InputOutputRptPlugin_1", "macc-cad-report"),
                ResManager.loadKDString("查询投入产出数据", "InputOutputRptPlugin_2", "macc-cad-report"));
    }

    /**
     * 业务日志处理
     *
     * @param opName
     * @param opDescriotion
     */
    public void writeLog(String opName, String opDescriotion) {
        // 获取日志接口ILogService
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        // 组装日志
        AppLogInfo logInfo = buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getBizEntityNumber());
        // 写入日志
        logService.addLog(logInfo);
    }

    /**
     * User, org, IP and client all come from the current request context; the client value is
     * stored as both client type and client name.
     */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizEntityNumber) {
        AppLogInfo logInfo = new AppLogInfo(); // 业务日志实体类
        // getUserId is converted with Long.valueOf to fit the log's user id.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId())); // 用户 id
        logInfo.setBizAppID(bizAppId); // AppID
        logInfo.setBizObjID(bizEntityNumber); // 业务对象 id
        logInfo.setOrgID(RequestContext.get().getOrgId()); // 组织结构 id
        logInfo.setOpTime(TimeServiceHelper.now()); // 业务操作时间
        logInfo.setClientType(RequestContext.get().getClient()); // 客户端类型
        logInfo.setClientIP(RequestContext.get().getLoginIP()); // 客户端 ip
        logInfo.setClientName(RequestContext.get().getClient()); // 客户端名
        logInfo.setOpName(opName); // 操作名
        logInfo.setOpDescription(opDescription); // 操作内容描述

        return logInfo;
    }

    /**
     * 获取应用 id
     *
     * @return
     */
    public String getBizAppId(){
        // Always reads the app of the cad_inputoutputrpt entity, whatever the model's own entity
        // name.
        MainEntityType entity = (MainEntityType) EntityMetadataCache.getDataEntityType("cad_inputoutputrpt");
        return entity.getAppId();
    }

    /**
     * 获取业务对象标识
     *
     * @return
     */
    public String getBizEntityNumber() {
        // Same value as getBillEntityId; writeLog records it as the business object number.
        return this.getModel().getDataEntityType().getName();
    }
}
