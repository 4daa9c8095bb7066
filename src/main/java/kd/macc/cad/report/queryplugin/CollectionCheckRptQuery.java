/*
 * Runs the collection check report: it loads the source bills being checked, then computes
 * quantity differences. query has init fill the logarithmParam field, then passes it with the
 * organization id to LogarithmHelper.queryObjSourceBill. It then hands the field and the split
 * target bill list to NumDiffHelper.getNumDiff and returns that data set as is. init,
 * getWareHousePoint and both helper calls share the field, so init must run first.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.NumDiffHelper;

public class CollectionCheckRptQuery extends AbstractReportListDataPlugin {
    /**
     * Created once per plugin instance and filled in place by init; the helpers read their inputs
     * from it.
     */
    private LogarithmParam logarithmParam = new LogarithmParam();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        // 初始化参数
        init(filterInfo);

        // 查询被对数源单数据
        DynamicObject org = filterInfo.getDynamicObject("org");
        // The org id is read from the filter again, with 0 when unset, which matches the value
        // init stored.
        LogarithmHelper.queryObjSourceBill(logarithmParam, org == null ? 0L : org.getLong("id"));

        String mulTargetBills = filterInfo.getString("multargetbill");
        // split assumes multargetbill is present in the filter.
        String[] targetBills = mulTargetBills.split(",");
        // 对数查询
        DataSet dataSet = NumDiffHelper.getNumDiff(logarithmParam, targetBills);

        return dataSet;
    }

    private void init(FilterInfo filterInfo) {
        // This report takes its organization from the filter key "org", with 0 when unset.
        Long orgId = filterInfo.getDynamicObject("org") == null ? 0L : filterInfo.getDynamicObject("org").getLong("id");
        logarithmParam.setOrgId(orgId);
        DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
        // Iterates directly, so the filter is expected to supply a mulbizorg collection.
        for (DynamicObject mulbizorg : mulbizorgs) {
            logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
        }

        Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
        logarithmParam.setStartDate(queryTime.get("startDate"));
        logarithmParam.setEndDate(queryTime.get("endDate"));
        // appnum must be stored before getWareHousePoint, which filters on it and on the
        // organization id.
        logarithmParam.setAppnum(filterInfo.getString("appnum"));
        // 获取参数


        logarithmParam.setIsWareHousePoint(getWareHousePoint());

        // 根据组织列出组织下成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] {4L});
        logarithmParam.setCostCenterIds(costCenterIds);
    }

    /**
     * 获取是否仓库入账时点
     */
    private Boolean getWareHousePoint() {
        // Reads the shared field, so it gives the right answer only after init has set the
        // organization and appnum.
        QFilter f1 = new QFilter("accountorg", "=", logarithmParam.getOrgId());
        QFilter f2 = new QFilter("warehousepoint", "=", true);
        QFilter f3 = new QFilter("appnum", "=", logarithmParam.getAppnum());
        if (QueryServiceHelper.exists("cad_sysparam", new QFilter[] {f1, f2, f3})) {
            return true;
        }
        return false;
    }
}
