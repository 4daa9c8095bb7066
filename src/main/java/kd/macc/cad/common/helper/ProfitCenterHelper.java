package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Profit centers (利润中心). */
public class ProfitCenterHelper {

    /** Whether the accounting org has profit-center accounting enabled (cad_sysparam.enableprofitcenter). */
    public static boolean isEnableProfitCenter(Long orgId) {
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[]{new QFilter("accountorg", "=", orgId),
                new QFilter("enableprofitcenter", "=", Boolean.TRUE)});
    }
}
