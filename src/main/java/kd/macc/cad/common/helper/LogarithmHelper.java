/*
 * Backs the collection reconciliation reports: getQueryTime turns the panel dates into a half-open
 * day range, queryObjSourceBill fills the param with the source bill types and bill ids to
 * compare, and the per-entity getters query the collected bills. The getters share BILL_SELECT and
 * the private bills method, which adds the cost-center and source-type limits and orders by bill
 * number. The param's date range and org ids must be set before queryObjSourceBill or
 * sourceBillFilter runs.
 */
package kd.macc.cad.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Data of the collection reconciliation (对数) reports: the collected bills of one target entity, one row per bill
 * with its source bill type (sourcebilltype, null for a bill entered by hand) and transaction type, and the source
 * bills to be reconciled.
 */
public final class LogarithmHelper {
    /** The bill columns every reconciliation shows; %s: the accounting org field, the date field. */
    private static final String BILL_SELECT = "billno, %s.number org, manuorg.number manuorg, %s, "
            + "srcbilltype sourcebilltype, %s srcbillno, transactiontype";

    private LogarithmHelper() {
    }

    /** The filter's date range: startDate = the first day (inclusive), endDate = the day after the last day (exclusive). */
    public static Map<String, Date> getQueryTime(FilterInfo filter) {
        Map<String, Date> dates = new HashMap<>(2);
        // Both ends are cut to midnight and the end moves one day on, so a range from D1 to D3
        // becomes D1 00:00 up to but not including D4 00:00, keeping every bill on D3.
        dates.put("startDate", dayStart(filter.getDate("startdate"), 0));
        dates.put("endDate", dayStart(filter.getDate("enddate"), 1));
        return dates;
    }

    private static Date dayStart(Date date, int addDays) {
        // A missing panel date gives null in the map instead of failing.
        if (date == null) {
            return null;
        }
        // Calendar.add rolls over month and year ends, so the last day of a month plus one is the
        // first of the next.
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getDayStartTime(date));
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTime();
    }

    /**
     * Loads the source bills to be reconciled into param: the source bill types configured in the old collection
     * configuration of the org and app (billTypes), and the ids of the audited bills of those types of the chosen
     * manufacturing orgs dated in the range (entryIds).
     */
    public static void queryObjSourceBill(LogarithmParam param, Long orgId) {
        // Both collections are cleared first, so calling again with another org replaces rather
        // than merges earlier results.
        param.getBillTypes().clear();
        param.getEntryIds().clear();
        Set<String> billTypes = OldCollectConfigHelper.getInnerSys(orgId, null, param.getAppnum());
        param.getBillTypes().addAll(billTypes);
        for (String billType : billTypes) {
            // One query per configured bill type, each filtered on bizdate; ids of all types go
            // into one collection, so which type an id came from is not kept.
            for (DynamicObject bill : QueryServiceHelper.query(billType, "id", sourceBillFilter(param, "bizdate").toArray())) {
                param.getEntryIds().add(bill.getLong("id"));
            }
        }
    }

    /** The audited source bills of the chosen manufacturing orgs whose dateField is in the range. */
    public static QFilter sourceBillFilter(LogarithmParam param, String dateField) {
        QFilter filter = new QFilter("org", "in", param.getBizorgIds());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter(dateField, ">=", param.getStartDate()));
        // The strict upper bound pairs with the exclusive endDate from getQueryTime.
        filter.and(new QFilter(dateField, "<", param.getEndDate()));
        return filter;
    }

    /** Narrows filter to the cost centers handed over in param where the entity has a costcenter (none handed: no limit). */
    public static void filterCostCenter(LogarithmParam param, String entity, QFilter filter) {
        // The metadata check skips entities with no costcenter field, so one param can be applied
        // to any bill type; filter is changed in place.
        if (param.getCostCenterIds() != null && !param.getCostCenterIds().isEmpty()
                && EntityMetadataCache.getDataEntityType(entity).findProperty("costcenter") != null) {
            filter.and("costcenter", "in", param.getCostCenterIds());
        }
    }

    /** Cost objects (cad_costobject) matching the filter. */
    public static DataSet getCostObjectLogarithm(LogarithmParam param, QFilter filter, String algoKey) {
        // Cost objects pass no source types, so no source-type limit applies; their source number
        // field is srcbillnumber.
        return bills(param, algoKey, "cad_costobject", String.format(BILL_SELECT, "org", "bookdate", "srcbillnumber"), filter, null);
    }

    /** Completion bills (cad_factnedoutputbill) matching the filter, from the configured source bill types. */
    public static DataSet getFactoutputLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entityNumber,
            Set<String> innerSystems) {
        return bills(param, algoKey, entityNumber, String.format(BILL_SELECT, "org", "bookdate", "srcbillno"), filter, innerSystems);
    }

    /** Material-use collections (sca_/aca_matusecollect) matching the filter, from the configured source bill types. */
    public static DataSet getMatUseCollectLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entityNumber,
            Set<String> innerSystems) {
        return bills(param, algoKey, entityNumber, String.format(BILL_SELECT, "org", "bookdate", "srcbillno"), filter, innerSystems);
    }

    /** Planned-output bills (cad_plannedoutputbill) matching the filter, from the configured source bill types. */
    public static DataSet getPlannedOutputLogarithm(LogarithmParam param, QFilter filter, String algoKey, Set<String> innerSystems) {
        // Planned output is read by accountorg and bizdate where the other bills use org and
        // bookdate.
        return bills(param, algoKey, "cad_plannedoutputbill", String.format(BILL_SELECT, "accountorg", "bizdate", "srcbillno"), filter,
                innerSystems);
    }

    /** Resource-use collections (sca_resourceuse) matching the filter, from the configured source bill types. */
    public static DataSet getResourceUseLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entityNumber,
            Set<String> innerSystems) {
        return bills(param, algoKey, entityNumber, String.format(BILL_SELECT, "org", "bookdate", "srcbillno"), filter, innerSystems);
    }

    /**
     * The bills matching the filter and of the handed cost centers, ordered by bill number. With configured source bill
     * types, only bills of those types and bills entered by hand (no source bill type) are kept.
     */
    private static DataSet bills(LogarithmParam param, String algoKey, String entity, String select, QFilter filter,
            Set<String> innerSystems) {
        // The caller's filter object gains the cost-center condition here, so reusing it for
        // another entity carries that condition along.
        filterCostCenter(param, entity, filter);
        QFilter[] filters = {filter};
        if (innerSystems != null && !innerSystems.isEmpty()) {
            // The source limit is OR-ed with "is null" so bills entered by hand stay, and is
            // passed as a second filter beside the main one.
            QFilter sourceFilter = new QFilter("srcbilltype", "in", innerSystems).or(new QFilter("srcbilltype", "is null", null));
            filters = new QFilter[] {filter, sourceFilter};
        }
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, "billno");
    }
}
