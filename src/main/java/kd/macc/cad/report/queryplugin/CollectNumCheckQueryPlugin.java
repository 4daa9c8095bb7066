/*
 * Builds the quantity check report for consumption collected to cost objects and adds one total
 * row per target bill type. init reads the organization, cost account, business orgs, date range,
 * app number, entry ids and the warehouse-point setting into a LogarithmParam. query may then swap
 * the cost-center list and calls CollNumCheckHelper.queryTotalNumDataSet. It appends per-type
 * totals, then adds constant org and cost account columns.
 */
package kd.macc.cad.report.queryplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Description:消耗汇总至成本计算对象 数据查询插件
 *
 */
public class CollectNumCheckQueryPlugin extends AbstractReportListDataPlugin {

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
        // split assumes multargetbill is present; the full array goes to the helper, and only the
        // first entry is checked for the override.
        String[] targetBills = mulTargetBills.split(",");
        // When the first target bill is "E" and appnum is "aca", the type-4L cost centers from
        // init are replaced by a list built from 5L with false. "E,X" triggers this; "X,E" does
        // not.
        if (targetBills != null && targetBills.length > 0 && "E".equals(targetBills[0]) && "aca".equals(logarithmParam.getAppnum())) {
            // 列出组织下成本中心
            logarithmParam.setCostCenterIds(CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[]{5L}, false));
        }

        // 根据入参获取查询结果集
        DataSet resultDs = CollNumCheckHelper.queryTotalNumDataSet(logarithmParam, targetBills);
        // A null from the helper is returned unchanged, so no total rows or id columns are built.
        if (resultDs == null) {
            return resultDs;
        }
        // Totals are grouped from a copy, so resultDs stays usable for the union below. Two type-A
        // rows with srcqty 3 and 5 give one type-A total with srcqty 8, and the same applies to
        // size, target and diff columns. Both audit date columns are null in total rows.
        DataSet sumDs = resultDs.copy().groupBy(new String[]{"targetbilltype"}).sum("srcqty").sum("srcsize")
                .sum("tarqty").sum("tarsize").sum("diffqty").sum("diffsize").finish().addField("null", "srcauditdate")
                .addField("null", "tarauditdate");
        // The total label is loaded through ResManager under its resource key, so it follows the
        // user's language.
        String sumName = ResManager.loadKDString("合计", "CollectNumCheckQueryPlugin_0", "macc-cad-report", new Object[0]);
        // The label is wrapped in single quotes so addField reads it as a string literal and not
        // as a field name.
        sumDs = sumDs.addField(String.format("'%s'", sumName), "billtypename");
        // Detail and total rows are merged through DataSetUtils.unionIfRowDiff and sorted by
        // targetbilltype, so each total falls in its type's block.
        resultDs = DataSetUtils.unionIfRowDiff(resultDs, sumDs).orderBy(new String[]{"targetbilltype"});

        //增加组织和成本账簿ID返回
        resultDs = resultDs.addFields(new String[]{logarithmParam.getOrgId() + "L", logarithmParam.getCostaccountId() + "L"}, new String[]{"org", "costaccount"});

        // Both ids become long literal expressions: org 1001 and cost account 2002 give "1001L"
        // and "2002L" on every row.
        return resultDs;
    }

    /**
     * 初始化参数
     */
    private LogarithmParam init(FilterInfo filterInfo) {

        // A new parameter object is built on each call, so nothing from an earlier query carries
        // over.
        LogarithmParam logarithmParam = new LogarithmParam();

        // A missing organization or cost account becomes 0 rather than null.
        Long orgId = filterInfo.getDynamicObject("forg") == null ? 0L
                : filterInfo.getDynamicObject("forg").getLong("id");
        Long costAccountId = filterInfo.getDynamicObject("fcostaccount") == null ? 0L
                : filterInfo.getDynamicObject("fcostaccount").getLong("id");
        logarithmParam.setOrgId(orgId);
        logarithmParam.setCostaccountId(costAccountId);

        DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
        // Business org ids are added only when the multi-select has entries.
        if (!CadEmptyUtils.isEmpty(mulbizorgs)) {
            for (DynamicObject mulbizorg : mulbizorgs) {
                logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
            }
        }

        // The period bounds come back under the keys startDate and endDate.
        Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
        logarithmParam.setStartDate(queryTime.get("startDate"));
        logarithmParam.setEndDate(queryTime.get("endDate"));
        // appnum must be set before the getWareHousePoint call that follows, since that lookup
        // filters on organization and appnum.
        logarithmParam.setAppnum(filterInfo.getString("appnum"));

        // 获取参数
        logarithmParam.setIsWareHousePoint(getWareHousePoint(logarithmParam));
        // Business-org display is turned on only for appnum "sca" on organizations that OrgHelper
        // reports as multi-factory.
        if ("sca".equals(filterInfo.getString("appnum")) && OrgHelper.isOrgEnableMultiFactory(orgId)) {
            logarithmParam.setShowBizOrg(true);
        }
        // Only the value "1" is copied. Any other value leaves LogarithmParam's own default, and
        // unlike the detail plugin no project is read.
        if ("1".equals(filterInfo.getString("entryIdSearchType"))) {
            logarithmParam.setEntryIdSearchType("1");
        }

        // 根据组织列出组织下成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(),
                new Long[]{4L});
        // The type-4L list stays unless query swaps it for the "E"/"aca" case.
        logarithmParam.setCostCenterIds(costCenterIds);

        String entryids = filterInfo.getString("entryids");
        // Pieces CadEmptyUtils reports empty are skipped, and an unparsable piece is logged and
        // dropped, so "12,abc,34" yields 12 and 34.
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
        // Returns true only when a cad_sysparam row matches this accounting org and appnum with
        // warehousepoint true.
        QFilter f1 = new QFilter("accountorg", "=", logarithmParam.getOrgId());
        QFilter f2 = new QFilter("warehousepoint", "=", Boolean.TRUE);
        QFilter f3 = new QFilter("appnum", "=", logarithmParam.getAppnum());
        if (QueryServiceHelper.exists("cad_sysparam", new QFilter[]{f1, f2, f3})) {
            return true;
        }
        return false;
    }



}
