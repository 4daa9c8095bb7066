/*
 * Builds the detail rows for the consumption-to-cost-object collection check report. query has
 * init turn the report filter into a LogarithmParam: organization, cost account, business orgs,
 * date range, app number, project, source bill type and entry ids. init also looks up the
 * warehouse-point setting through getWareHousePoint. query may then swap the cost-center list,
 * asks CollNumCheckHelper.queryDetailConDataSet for rows, and tags each row with the organization
 * id.
 */
package kd.macc.cad.report.queryplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Description:消耗汇总至成本计算对象 数据查询插件
 *
 */
public class CollectConCheckQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(CollectNumCheckQueryPlugin.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 初始化参数
        LogarithmParam logarithmParam = init(filterInfo);

        String mulTargetBills = filterInfo.getString("multargetbill");
        // split assumes multargetbill is present in the filter; the whole array goes on to the
        // helper, but only its first entry decides the cost-center override below.
        String[] targetBills = mulTargetBills.split(",");
        // Only the first target bill counts, and only for appnum "aca": "E,X" triggers the
        // override while "X,E" does not. The override replaces the type-4L list built in init with
        // one built from 5L and the extra false argument.
        if (targetBills != null && targetBills.length > 0 && "E".equals(targetBills[0]) && "aca".equals(logarithmParam.getAppnum())) {
            // 列出组织下成本中心
            logarithmParam.setCostCenterIds(CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[]{5L}, false));
        }

        // 根据入参获取查询结果集
        DataSet resultDs = CollNumCheckHelper.queryDetailConDataSet(logarithmParam, targetBills);
        // A null from the helper is returned as is. Otherwise an org column is added as a long
        // literal expression, so org 1001 becomes the text "1001L" and each row carries 1001.
        if (resultDs == null) {
            return resultDs;
        }

        //增加组织ID返回
        resultDs = resultDs.addField(String.valueOf(logarithmParam.getOrgId()) + "L", "org");

        return resultDs;
    }

    /**
     * 初始化参数
     */
    private LogarithmParam init(FilterInfo filterInfo) {

        // A fresh parameter object is built on every call, so nothing from an earlier query
        // carries over.
        LogarithmParam logarithmParam = new LogarithmParam();

        // A missing organization or cost account falls back to 0 rather than null, so later
        // filters and the org column always get a number.
        Long orgId = filterInfo.getDynamicObject("forg") == null ? 0L
                : filterInfo.getDynamicObject("forg").getLong("id");
        Long costAccountId = filterInfo.getDynamicObject("fcostaccount") == null ? 0L
                : filterInfo.getDynamicObject("fcostaccount").getLong("id");
        DynamicObject project = filterInfo.getDynamicObject("fproject");
        logarithmParam.setOrgId(orgId);
        logarithmParam.setCostaccountId(costAccountId);

        DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
        // Business org ids are appended only when the multi-select holds entries; an empty or
        // absent selection leaves the list as LogarithmParam created it.
        if (!CadEmptyUtils.isEmpty(mulbizorgs)) {
            for (DynamicObject mulbizorg : mulbizorgs) {
                logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
            }
        }

        // getQueryTime supplies the period bounds under the keys startDate and endDate.
        Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
        Long costaccountId = filterInfo.getDynamicObject("fcostaccount") == null ? 0L
                : filterInfo.getDynamicObject("fcostaccount").getLong("id");
        logarithmParam.setCostaccountId(costaccountId);
        logarithmParam.setStartDate(queryTime.get("startDate"));
        logarithmParam.setEndDate(queryTime.get("endDate"));
        // appnum must be stored before the getWareHousePoint call that follows, because that
        // lookup filters on both the organization id and appnum.
        logarithmParam.setAppnum(filterInfo.getString("appnum"));

        // 获取参数
        logarithmParam.setIsWareHousePoint(getWareHousePoint(logarithmParam));
        logarithmParam.setShowdiffonly(filterInfo.getBoolean("showdiffonly"));
        // Business-org display is switched on only for appnum "sca" when OrgHelper reports that
        // the organization runs multiple factories.
        if ("sca".equals(filterInfo.getString("appnum")) && OrgHelper.isOrgEnableMultiFactory(orgId)) {
            logarithmParam.setShowBizOrg(true);
        }
        if ("1".equals(filterInfo.getString("entryIdSearchType"))) {
            logarithmParam.setEntryIdSearchType("1");
        }
        // For appnum "eca", entry search type is forced to "1" even when the filter did not send
        // it. The project id is copied only when a project was chosen.
        if ("eca".equals(filterInfo.getString("appnum")) || "1".equals(filterInfo.getString("entryIdSearchType"))) {
            if (project != null) {
                logarithmParam.setProjectId(project.getLong("id"));
            }
            logarithmParam.setEntryIdSearchType("1");
        }
        // Only one source bill type can be chosen; its id string is added to the bill type list.
        DynamicObject fsrcbilltype = filterInfo.getDynamicObject("fsrcbilltype");
        if (fsrcbilltype != null) {
            logarithmParam.getBillTypes().add(fsrcbilltype.getString("id"));
        }

        // 根据组织列出组织下成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(),
                new Long[]{4L});
        // This type-4L list stays in place unless query replaces it in the "E"/"aca" case.
        logarithmParam.setCostCenterIds(costCenterIds);

        String entryids = filterInfo.getString("entryids");
        // Entry ids arrive as comma-separated text. Pieces that CadEmptyUtils reports empty are
        // skipped, and a piece Long.parseLong rejects is logged and dropped. For example,
        // "12,abc,34" yields 12 and 34.
        if (!StringUtils.isEmpty(entryids)) {
            String[] ids = entryids.split(",");
            for (String id : ids) {
                if (!CadEmptyUtils.isEmpty(id)) {
                    try {
                        logarithmParam.getEntryIds().add(Long.parseLong(id));
                    } catch (Exception ex) {
                        logger.info("转换报错", ex);
                    }
                }
            }
        }
        return logarithmParam;
    }


    /**
     * 获取是否仓库入账时点
     */
    private Boolean getWareHousePoint(LogarithmParam logarithmParam) {
        // Returns true only when cad_sysparam holds a row for this accounting org and appnum with
        // warehousepoint set to true.
        QFilter f1 = new QFilter("accountorg", "=", logarithmParam.getOrgId());
        QFilter f2 = new QFilter("warehousepoint", "=", Boolean.TRUE);
        QFilter f3 = new QFilter("appnum", "=", logarithmParam.getAppnum());
        if (QueryServiceHelper.exists("cad_sysparam", new QFilter[]{f1, f2, f3})) {
            return true;
        }
        return false;
    }


}
