package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Group costing (集团成本): group cost accounts (cal_bd_costaccount.isgroupaccount). */
public class GroupCostHelper {

    /** Filter on cal_bd_costaccount leaving out the org's group cost accounts. */
    public static QFilter getUnGroupAccountFilter(Long orgId) {
        List<Long> groupIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{
                new QFilter("calorg", "=", orgId), new QFilter("isgroupaccount", "=", Boolean.TRUE)})) {
            groupIds.add(row.getLong("id"));
        }
        return new QFilter("id", "not in", groupIds);
    }

    /** Whether the cost account is a group cost account. */
    public static boolean isGroupCostAccount(Long costAccountId) {
        return accountFlag(costAccountId, "isgroupaccount");
    }

    /** Whether the cost account takes part in group price push and elimination (cal_bd_costaccount.eliminprice). */
    public static boolean isEliminPrice(Long costAccountId) {
        return accountFlag(costAccountId, "eliminprice");
    }

    private static boolean accountFlag(Long costAccountId, String flag) {
        return costAccountId != null && QueryServiceHelper.exists("cal_bd_costaccount",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter(flag, "=", Boolean.TRUE)});
    }

    /** The other orgs of the group: those that have started the cost account (sca_startstdcost); a mutable list. */
    public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{
                new QFilter("entryentity.costaccount", "=", costAccountId), new QFilter("org", "!=", orgId)})) {
            if (!orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return orgIds;
    }

    /** Bills of the cost account booked by the org or any other org of its group. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber) {
        List<Long> orgIds = getGroupCropOrgIds(orgId, costAccountId);
        orgIds.add(orgId);
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("costaccount", "=", costAccountId);
        return filter;
    }
}
