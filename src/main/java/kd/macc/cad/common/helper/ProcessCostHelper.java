/*
 * Reads process-cost settings for cost types and cost accounts, and builds per-process quantity
 * views of cost objects from cad_processqty. getProcessCostType is the only reader of the account
 * flags behind processCostCalc and isEnableProcessCost. openingQty sums each cost object's
 * movements per process over the periods ending before the start date. getCostobjectStartQtyMap
 * totals those per cost object, and getProcessInfoMapAddQty combines them with the period's own
 * movements per process structure. All quantity queries share the org, cost account and app
 * conditions from qtyFilter.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/** Process-cost settings. */
public class ProcessCostHelper {

    /** Whether items are saved by sub-element: the system parameter (cad_sysparam) of the cost type's creating org in the app; null when unset. */
    public static Boolean itemSaveBySubElement(Long costTypeId, String appNum) {
        // A cost type that is not found returns null, the same as a missing parameter row, so
        // callers must handle null and not only false.
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "createorg", new QFilter[]{new QFilter("id", "=", costTypeId)});
        if (costType == null) {
            return null;
        }
        QFilter filter = new QFilter("accountorg", "=", costType.getLong("createorg")).and("appnum", "=", appNum);
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "itemsavebysubelement", filter.toArray());
        return param == null ? null : param.getBoolean("itemsavebysubelement");
    }

    /** Whether the cost account costs work in process by process (processcost) or by cost center (costcenterwip). */
    public static boolean processCostCalc(long costAccountId) {
        return getProcessCostType(costAccountId) != ProcessCostModeEnum.NONE;
    }

    /** Whether the cost account costs by process (cal_bd_costaccount.processcost). */
    public static Boolean isEnableProcessCost(Long costAccountId) {
        return getProcessCostType(costAccountId) == ProcessCostModeEnum.PROCESS;
    }

    /** The process cost mode of the cost account: PROCESS (processcost), COSTCENTER (costcenterwip) or NONE. */
    public static ProcessCostModeEnum getProcessCostType(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "processcost, costcenterwip",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (account == null) {
            return ProcessCostModeEnum.NONE;
        }
        // processcost is checked first, so an account with both flags set reports PROCESS.
        return account.getBoolean("processcost") ? ProcessCostModeEnum.PROCESS
                : account.getBoolean("costcenterwip") ? ProcessCostModeEnum.COSTCENTER : ProcessCostModeEnum.NONE;
    }

    /** The Long values of the field in the data set (consumed); skipEmpty leaves out null and 0. */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String field, boolean skipEmpty) {
        Set<Long> ids = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicates and keeps first-seen order. With skipEmpty false, a
        // null value is added as well.
        for (Row row : ds) {
            Long id = row.getLong(field);
            if (!skipEmpty || id != null && id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Opening quantity of each cost object in the period: the net movement of all its processes before the period. */
    public static Map<Long, BigDecimal> getCostobjectStartQtyMap(ProcessInCalcParam param, Set<Long> costObjectIds) {
        Map<Long, BigDecimal> startQty = new HashMap<>();
        // Keys are [cost object, process] lists, so merging on element 0 adds up all processes.
        // For example, process nets of 5 and -2 give an opening of 3 for the cost object.
        openingQty(param, costObjectIds).forEach((key, qty) -> startQty.merge(key.get(0), qty, BigDecimal::add));
        return startQty;
    }

    /**
     * The processes of each cost object's production order entry (cad_processstructure by mftorderentryid = probill)
     * with their opening quantity and the period's quantities (cad_processqty); each process also lists the cost objects
     * of mainJoinCostObjectIds completed at it. A cost object is left out when none of its processes moved in the period
     * and it has no opening quantity. processIds, when given, keeps only those processes.
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMapAddQty(ProcessInCalcParam param, Set<Long> costObjectIds,
            Set<Long> mainJoinCostObjectIds, Map<Long, BigDecimal> startQtyMap, Set<Long> processIds) {
        Map<Long, List<ProcessStructInfo>> result = new LinkedHashMap<>();
        // Opening quantities are computed once for all the cost objects and then looked up per
        // process below.
        Map<List<Long>, BigDecimal> opening = openingQty(param, costObjectIds);
        // Quantity rows are fetched for the cost objects themselves and for mainJoinCostObjectIds.
        // This lets each process record how much of the joined cost objects moved through it.
        Set<Long> qtyCostObjects = new HashSet<>(mainJoinCostObjectIds);
        qtyCostObjects.addAll(costObjectIds);
        // Cost objects are visited in id order, and the LinkedHashMap result keeps that order.
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "id, probill",
                new QFilter[]{new QFilter("id", "in", costObjectIds)}, "id")) {
            Long coId = co.getLong("id");
            QFilter procFilter = new QFilter("mftorderentryid", "=", co.getLong("probill"));
            if (processIds != null) {
                procFilter.and("id", "in", processIds);
            }
            List<ProcessStructInfo> infos = new ArrayList<>();
            // An opening quantity that CadEmptyUtils does not count as empty marks the cost object
            // as moved, even when the period has no quantity rows.
            boolean moved = !CadEmptyUtils.isEmpty(startQtyMap.get(coId));
            for (DynamicObject proc : QueryServiceHelper.query("cad_processstructure",
                    "id, mftorderentryid, processseq, oprno, workcenter, costcenter, srcprocessid", procFilter.toArray(), "processseq, oprno")) {
                ProcessStructInfo info = new ProcessStructInfo(proc.getLong("costcenter"), proc.getLong("workcenter"),
                        proc.getString("processseq"), proc.getString("oprno"), proc.getLong("mftorderentryid"), proc.getLong("srcprocessid"));
                // List.of keys compare by value, so this lookup matches the keys built in
                // openingQty. Processes with no earlier movement start at zero.
                info.setStartqty(opening.getOrDefault(List.of(coId, proc.getLong("id")), BigDecimal.ZERO));
                // The quantity query is limited to the calculation period, the current process
                // structure and the collected cost objects.
                QFilter qtyFilter = qtyFilter(param).and("period", "=", param.getPeriodId());
                qtyFilter.and("processstructure", "=", proc.getLong("id")).and("costobject", "in", qtyCostObjects);
                for (DynamicObject qty : QueryServiceHelper.query("cad_processqty", QTY_FIELDS, qtyFilter.toArray())) {
                    moved = true;
                    // done[0] sums the transferred quantity and done[1] the completed quantity per
                    // cost object at this process, including the cost object being built.
                    BigDecimal[] done = info.getCostobjectQty().computeIfAbsent(qty.getLong("costobject"),
                            k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    done[0] = done[0].add(qty.getBigDecimal("transqty"));
                    done[1] = done[1].add(qty.getBigDecimal("completeqty"));
                    // Only rows of the cost object being built feed the process's own quantities;
                    // rows of joined cost objects reach only the costobjectQty map.
                    if (coId.equals(qty.getLong("costobject"))) {
                        info.addQty(qty.getBigDecimal("startadjqty"), qty.getBigDecimal("inqty"), qty.getBigDecimal("transqty"),
                                qty.getBigDecimal("scrapqty"), qty.getBigDecimal("endadjqty"), qty.getBigDecimal("completeqty"));
                    }
                }
                infos.add(info);
            }
            // A cost object that moved but has no processes is dropped. So is one whose processes
            // have neither period rows nor an opening quantity.
            if (moved && !infos.isEmpty()) {
                result.put(coId, infos);
            }
        }
        return result;
    }

    private static final String QTY_FIELDS = "costobject, processstructure, startadjqty, inqty, transqty, scrapqty, completeqty, endadjqty";

    private static QFilter qtyFilter(ProcessInCalcParam param) {
        // This is the shared base filter; each caller adds its own period condition, so the
        // opening and period queries see the same org, account and app.
        QFilter filter = new QFilter("org", "=", param.getOrgId()).and("costaccount", "=", param.getCostaccountId());
        return filter.and("appnum", "=", param.getAppNum());
    }

    /** Net movement (opening adjustment + input - transferred - scrapped - completed + ending adjustment) per [cost object, process] before the period. */
    private static Map<List<Long>, BigDecimal> openingQty(ProcessInCalcParam param, Set<Long> costObjectIds) {
        Map<List<Long>, BigDecimal> opening = new HashMap<>();
        // Selecting every period whose enddate falls before the start date takes all earlier
        // periods, not only the previous one, so the opening is the cumulative net of all of them.
        QFilter filter = qtyFilter(param).and("period.enddate", "<", param.getStartDate()).and("costobject", "in", costObjectIds);
        for (DynamicObject qty : QueryServiceHelper.query("cad_processqty", QTY_FIELDS, filter.toArray())) {
            // For example, startadj 0, in 10, trans 4, scrap 1, complete 3 and endadj 0 give a net
            // of 2, which is carried into the period.
            BigDecimal net = qty.getBigDecimal("startadjqty").add(qty.getBigDecimal("inqty")).subtract(qty.getBigDecimal("transqty"))
                    .subtract(qty.getBigDecimal("scrapqty")).subtract(qty.getBigDecimal("completeqty")).add(qty.getBigDecimal("endadjqty"));
            opening.merge(List.of(qty.getLong("costobject"), qty.getLong("processstructure")), net, BigDecimal::add);
        }
        return opening;
    }
}
