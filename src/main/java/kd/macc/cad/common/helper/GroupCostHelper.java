/*
 * Resolves the orgs that share group cost accounts and builds org and cost-account filters that
 * widen a query from one org to the whole group. Group membership comes from standard-cost start
 * records (sca_startstdcost): every other org whose start entries name the same cost account
 * counts as a member, and most filter builders call getGroupCropOrgIds and then append the
 * caller's own org. Account flags (isgroupaccount, eliminprice, extmarkup) are read from
 * cal_bd_costaccount on every call, so each method issues its own queries.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Group costing (集团成本): group cost accounts (cal_bd_costaccount.isgroupaccount). */
public class GroupCostHelper {

    /** Filter on cal_bd_costaccount leaving out the org's group cost accounts. */
    public static QFilter getUnGroupAccountFilter(Long orgId) {
        // Ids are collected first so the result is a single "not in" condition; when the org has
        // no group accounts the list is empty.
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
        // A null id returns false without querying; otherwise one exists query on the id plus the
        // flag being true answers both public checks.
        return costAccountId != null && QueryServiceHelper.exists("cal_bd_costaccount",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter(flag, "=", Boolean.TRUE)});
    }

    /** The other orgs of the group: those that have started the cost account (sca_startstdcost); a mutable list. */
    public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{
                new QFilter("entryentity.costaccount", "=", costAccountId), new QFilter("org", "!=", orgId)})) {
            // An org with several start records or entries for the account is listed once, in
            // first-seen order.
            if (!orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return orgIds;
    }

    /** Filter on bos_costcenter for an elimination-price cost account: the enabled cost centers of every org of the group. */
    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entityId) {
        List<Long> orgIds = getGroupCropOrgIds(orgId, costAccountId);
        // The caller's org is appended last, because the helper leaves it out with org != orgId.
        orgIds.add(orgId);
        return new QFilter("accountorg", "in", orgIds).and("enable", "=", "1");
    }

    /** Bills of the cost account booked by the org or any other org of its group (on org, or accountorg where the entity has no org). */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber) {
        List<Long> orgIds = getGroupCropOrgIds(orgId, costAccountId);
        orgIds.add(orgId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Entities with no org field but an accountorg field are filtered on accountorg; entities
        // with org, or without metadata, keep org.
        boolean accountOrg = type != null && type.findProperty("org") == null && type.findProperty("accountorg") != null;
        QFilter filter = new QFilter(accountOrg ? "accountorg" : "org", "in", orgIds);
        filter.and("costaccount", "=", costAccountId);
        return filter;
    }

    /**
     * When the cost account takes part in elimination pricing, replaces the org and cost account conditions (on orgField /
     * costAccountField, with or without ".id") in the list by the group condition: the account booked by any org of the group.
     */
    public static void resetOrgCostAccountFilter(List<QFilter> filters, String orgField, Long orgId, String costAccountField,
            Long costAccountId) {
        if (!isEliminPrice(costAccountId)) {
            return;
        }
        // Both the bare field and its ".id" form are listed so conditions written either way are
        // found.
        List<String> fields = List.of(orgField, orgField + ".id", costAccountField, costAccountField + ".id");
        // A filter is dropped only when every property it names is one of these fields, so an
        // org-plus-account condition goes while one that also touches another field stays; filters
        // naming no property are kept.
        filters.removeIf(f -> !f.properties().isEmpty() && fields.containsAll(f.properties()));
        List<Long> orgIds = getGroupCropOrgIds(orgId, costAccountId);
        orgIds.add(orgId);
        // E.g. org 10 whose account was also started by orgs 20 and 30 ends with one condition
        // orgField in [20, 30, 10] and costAccountField = the account.
        filters.add(new QFilter(orgField, "in", orgIds).and(costAccountField, "=", costAccountId));
    }

    /** Group type of a group cost account: (extmarkup, groupaccounttype); (false, null) for any other account. */
    public static Tuple2<Boolean, String> getGroupCostaccountType(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "extmarkup, groupaccounttype",
                new QFilter[]{new QFilter("id", "=", costAccountId), new QFilter("isgroupaccount", "=", Boolean.TRUE)});
        // An absent or non-group account gives (false, null); an empty groupaccounttype is
        // reported as null too, so callers only test for null.
        String type = account == null ? null : account.getString("groupaccounttype");
        return new Tuple2<>(account != null && account.getBoolean("extmarkup"), type == null || type.isEmpty() ? null : type);
    }

    /** Group parameters of any cost account: "isExtMarkup" (extmarkup) and "costaccuntType" (accountcosttype). */
    public static Map<String, Object> getCostaccountGroupParam(Long costAccountId) {
        Map<String, Object> params = new HashMap<>(2);
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "extmarkup, accountcosttype",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing account leaves the map empty, so both keys read as null rather than defaults.
        if (account != null) {
            params.put("isExtMarkup", account.getBoolean("extmarkup"));
            params.put("costaccuntType", account.getString("accountcosttype"));
        }
        return params;
    }

    /**
     * Bills (field org) of the cost account: of every org of its group when the group type is "B" (group-wide) or the
     * account marks up group prices, otherwise of the org only.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityNumber, boolean extMarkup,
            String groupAccountType) {
        // Markup or type "B" widens to the group through the three-argument overload, which also
        // picks org or accountorg; the narrow branch always filters on org.
        if (extMarkup || "B".equals(groupAccountType)) {
            return getGroupOrgCostaccountQFilter(orgId, costAccountId, entityNumber);
        }
        return new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId);
    }

    /** The org and every org that started one of its group cost accounts (sca_startstdcost); a mutable list. */
    public static List<Long> getGroupCropOrgIds(long orgId) {
        // Seeded with the org so it comes first; each group account's other orgs are appended
        // once, e.g. accounts shared with {20} and {20, 30} give [orgId, 20, 30].
        List<Long> orgIds = new ArrayList<>(List.of(orgId));
        for (Long accountId : getCostAccounts(orgId)) {
            getGroupCropOrgIds(orgId, accountId).stream().filter(id -> !orgIds.contains(id)).forEach(orgIds::add);
        }
        return orgIds;
    }

    /** Group cost accounts (isgroupaccount) the org has started. */
    public static List<Long> getCostAccounts(long orgId) {
        return startedAccounts(orgId, "isgroupaccount");
    }

    /** Whether the org has started a cost account that takes part in elimination pricing. */
    public static boolean existEliminPriceCostAccount(long orgId) {
        return !startedAccounts(orgId, "eliminprice").isEmpty();
    }

    private static List<Long> startedAccounts(long orgId, String flag) {
        List<Long> ids = new ArrayList<>();
        // The alias id lets rows be read with getLong("id"); an account listed in several entries
        // or records is kept once.
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("entryentity.costaccount." + flag, "=", Boolean.TRUE)})) {
            if (!ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Filter on bos_costcenter: the cost centers of every org that started one of the cost accounts. */
    public static QFilter getCostCenterFilter(Long orgId, List<Long> costAccountIds) {
        // The org is seeded first so its own start records add nothing; other orgs starting any of
        // the accounts are added once each, in query order.
        List<Long> orgIds = new ArrayList<>(List.of(orgId));
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{
                new QFilter("entryentity.costaccount", "in", costAccountIds)})) {
            if (!orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return new QFilter("accountorg", "in", orgIds);
    }
}
