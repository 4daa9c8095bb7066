/*
 * Reconciles source bill entries against the target bills collected from them and returns the
 * result as report datasets. For each target bill type, detailRows queries the targets first. It
 * then queries the sources, which for F in entry-id mode are narrowed to the entries those targets
 * name, and keys each source row by (source type, entry id). Each target entry is then folded into
 * the matching row or into a new orphan row. queryDetailConDataSet trims these rows to the detail
 * columns, and queryTotalNumDataSet groups them into totals. Both wrap the rows with dataSet, so
 * every row position must line up with the column and type arrays.
 */
package kd.macc.cad.business.numcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.NumDiffHelper;

/**
 * Collection check (归集对数): audited source bill entries of the accounting org's production orgs against the
 * target bills collected from them, per target bill type (A cost object, B planned output, C actual output,
 * D resource use, E material use collection, F material cost allocation; pct: PCT_RESOURCE, PCT_MATALLOC).
 * A target entry names its source by srcbilltype (form id), srcbillno and srcentryid (the source entry id);
 * a cost object (A) by srcbilltype, srcbillnumber and probill, counting 1 each. A search by entry ids (production
 * order entry ids) replaces the date range for the order-sourced types A and B; for F it keeps the targets whose
 * cost object's probill is among the ids, and the sources they name.
 */
public class CollNumCheckHelper {

    /**
     * Sources of types A and B; only these sources switch from the date range to the entry ids in
     * entry-id mode.
     */
    private static final List<String> MFT_ORDERS = Arrays.asList("pom_mftorder", "om_mftorder", "pom_xmftorderlog",
            "om_xmftorderlog", "pom_mftorder_splitlog", "om_mftorder_splitog");
    private static final List<String> STOCK_OUT = Arrays.asList("im_materialreqoutbill", "im_mdc_mftproorder",
            "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill");

    /**
     * Positions here are the row positions used throughout, e.g. 8 srcqty, 12 tarqty, 14 diffqty;
     * rows built in detailRows carry two more slots, 18 and 19, beyond these.
     */
    private static final String[] DETAIL_COLS = {"targetbilltype", "billtype", "billtypename", "manuorg", "manuorgname",
        "orgname", "srcbillno", "srcauditdate", "srcqty", "srcamt", "tarbillno", "tarauditdate", "tarqty", "taramt",
        "diffqty", "bookdate", "project", "bizobject"};
    /**
     * One type per column of DETAIL_COLS, in the same order, because dataSet pairs the two arrays
     * by index.
     */
    private static final DataType[] DETAIL_TYPES = {DataType.StringType, DataType.StringType, DataType.StringType,
        DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.DateType, DataType.BigDecimalType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.DateType, DataType.LongType, DataType.LongType};
    /**
     * The size columns count distinct bill numbers and the qty columns sum quantities; diffsize
     * and diffqty are source minus target.
     */
    private static final String[] TOTAL_COLS = {"targetbilltype", "billtype", "billtypename", "manuorg", "manuorgname",
        "srcqty", "srcsize", "tarqty", "tarsize", "diffqty", "diffsize", "srcauditdate", "tarauditdate"};
    private static final DataType[] TOTAL_TYPES = {DataType.StringType, DataType.StringType, DataType.StringType,
        DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.LongType, DataType.BigDecimalType,
        DataType.LongType, DataType.BigDecimalType, DataType.LongType, DataType.DateType, DataType.DateType};

    /** Detail rows: one per source entry (with the summed quantity of its target entries) or orphan target entry. */
    public static DataSet queryDetailConDataSet(LogarithmParam param, String[] targetBills) {
        List<Object[]> rows = new ArrayList<>();
        for (String type : targetBills) {
            for (Object[] row : detailRows(param, type)) {
                // With showdiffonly set, a row whose diffqty is zero is dropped, e.g. srcqty 5
                // against tarqty 5.
                if (!param.isShowdiffonly() || ((BigDecimal) row[14]).signum() != 0) {
                    // Truncating to the detail width drops slots 18 and 19, which only the totals
                    // need.
                    rows.add(Arrays.copyOf(row, DETAIL_COLS.length));
                }
            }
        }
        return dataSet("collconcheck", rows, DETAIL_COLS, DETAIL_TYPES);
    }

    /** Totals per target bill type, source bill type and (when shown) production org. */
    public static DataSet queryTotalNumDataSet(LogarithmParam param, String[] targetBills) {
        // List keys compare element by element, so equal (type, source type, org) triples share
        // one total; the linked map keeps first-seen order, so totals follow the targetBills
        // order.
        Map<List<Object>, Object[]> totals = new LinkedHashMap<>();
        // Two sets per key, of source and of target bill numbers, so a bill with several entries
        // is counted once.
        Map<List<Object>, Set<String>[]> billNos = new LinkedHashMap<>();
        for (String type : targetBills) {
            for (Object[] d : detailRows(param, type)) {
                // With production orgs not shown, the org is null and all orgs of one source type
                // merge into one total.
                Long manuOrg = param.isShowBizOrg() ? (Long) d[3] : null;
                List<Object> key = Arrays.asList(type, d[1], manuOrg);
                Object[] t = totals.computeIfAbsent(key, k -> new Object[]{type, d[1], d[2], manuOrg,
                    manuOrg == null ? null : d[4], BigDecimal.ZERO, 0L, BigDecimal.ZERO, 0L, BigDecimal.ZERO, 0L, null, null});
                @SuppressWarnings("unchecked")
                Set<String>[] nos = billNos.computeIfAbsent(key, k -> new Set[]{new HashSet<>(), new HashSet<>()});
                t[5] = ((BigDecimal) t[5]).add((BigDecimal) d[8]);
                t[7] = ((BigDecimal) t[7]).add((BigDecimal) d[12]);
                // The difference is recomputed from the running sums, e.g. 18 source against 10
                // target gives 8.
                t[9] = ((BigDecimal) t[5]).subtract((BigDecimal) t[7]);
                // Orphan target rows have no source bill number and add nothing to the source
                // count.
                if (d[6] != null) {
                    nos[0].add((String) d[6]);
                }
                @SuppressWarnings("unchecked")
                Set<String> tarBillNos = (Set<String>) d[18];
                nos[1].addAll(tarBillNos);
                t[6] = (long) nos[0].size();
                t[8] = (long) nos[1].size();
                // This can go negative: one source bill collected into two target bills gives 1 -
                // 2 = -1.
                t[10] = (long) t[6] - (long) t[8];
                t[11] = later((Date) t[11], (Date) d[7]);
                t[12] = later((Date) t[12], (Date) d[19]);
            }
        }
        return dataSet("collnumcheck", new ArrayList<>(totals.values()), TOTAL_COLS, TOTAL_TYPES);
    }

    /**
     * Returns rows of 20 slots: the 18 detail columns, then the set of target bill numbers and
     * their latest audit date.
     */
    private static List<Object[]> detailRows(LogarithmParam param, String type) {
        String target = targetEntity(type, param.getAppnum());
        if (target == null) {
            return Collections.emptyList();
        }
        String orgName = name("bos_org", param.getOrgId());
        // Targets come first because, for F in entry-id mode, the sources are narrowed to the
        // srcentryid values of these targets.
        List<DynamicObject> targets = queryTargets(param, type, target);
        // Searched by entry ids, F reaches only the sources its kept targets name.
        List<Long> reachedEntryIds = null;
        if (byEntryIds(param) && "F".equals(type)) {
            reachedEntryIds = new ArrayList<>();
            for (DynamicObject t : targets) {
                reachedEntryIds.add(t.getLong("srcentryid"));
            }
        }
        // Keys match a target's (srcbilltype, srcentryid); for A, srcentryid is the cost object's
        // probill.
        Map<List<Object>, Object[]> bySource = new LinkedHashMap<>();
        for (String srcType : sourceEntities(type, param.getAppnum())) {
            // An empty bill type selection means every source type of this target type.
            if (param.getBillTypes().isEmpty() || param.getBillTypes().contains(srcType)) {
                String dateField = NumDiffHelper.sourceDateField(param, type);
                for (DynamicObject s : querySources(param, srcType, dateField, reachedEntryIds)) {
                    // A counts each source entry as 1, to match each cost object counting 1.
                    BigDecimal qty = "A".equals(type) ? BigDecimal.ONE : num(s.get("qty"));
                    // A new source row has zero target quantity and diffqty equal to its own
                    // quantity, so an uncollected entry shows its full quantity as the difference.
                    Object[] row = {type, srcType, name("bos_entityobject", srcType), s.getLong("manuorg"),
                        name("bos_org", s.getLong("manuorg")), orgName, String.valueOf(s.get("billno")), s.getDate("auditdate"),
                        qty, num(s.get("amount")), null, null, BigDecimal.ZERO, BigDecimal.ZERO, qty, null, null,
                        s.getLong("material"), new HashSet<String>(), null};
                    bySource.put(Arrays.asList(srcType, s.getLong("entryid")), row);
                }
            }
        }
        // The rows are copied before the targets are read, so orphan rows are appended after all
        // source rows.
        List<Object[]> rows = new ArrayList<>(bySource.values());
        for (DynamicObject t : targets) {
            String srcType = t.getString("srcbilltype");
            if (!param.getBillTypes().isEmpty() && !param.getBillTypes().contains(srcType)) {
                continue;
            }
            // The target's quantity is read here, before its source row is looked up or created.
            BigDecimal qty = "A".equals(type) ? BigDecimal.ONE : num(t.get("qty"));
            Object[] row = bySource.get(Arrays.asList(srcType, t.getLong("srcentryid")));
            // An orphan has zero source quantity, so its diffqty ends as minus the target
            // quantity.
            if (row == null) {
                row = new Object[]{type, srcType, name("bos_entityobject", srcType), t.getLong("manuorg"),
                    name("bos_org", t.getLong("manuorg")), orgName, null, null, BigDecimal.ZERO, BigDecimal.ZERO, null,
                    null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null, null, t.getLong("material"),
                    new HashSet<String>(), null};
                rows.add(row);
                // Registering the orphan lets further target entries naming the same missing
                // source join this row.
                bySource.put(Arrays.asList(srcType, t.getLong("srcentryid")), row);
            }
            // Only the first target entry fills the target bill number, dates and project; later
            // entries add only quantities, bill numbers and the latest audit date.
            if (row[10] == null) {
                row[10] = t.getString("billno");
                row[11] = t.getDate("auditdate");
                row[15] = t.getDate("bookdate");
                // queryTargets selects a constant 0 as project when the entity has none, so 0
                // becomes null here.
                row[16] = t.getLong("project") == 0L ? null : t.getLong("project");
            }
            // Beyond the detail columns, a row keeps for the totals the numbers and latest audit date of all its target bills.
            @SuppressWarnings("unchecked")
            Set<String> tarBillNos = (Set<String>) row[18];
            tarBillNos.add(t.getString("billno"));
            row[19] = later((Date) row[19], t.getDate("auditdate"));
            row[12] = ((BigDecimal) row[12]).add(qty);
            // A's selection has no amount, so its target amount stays zero.
            row[13] = ((BigDecimal) row[13]).add("A".equals(type) ? BigDecimal.ZERO : num(t.get("amount")));
            // E.g. source 6 collected by targets of 4 and 2 gives 6 - 4 - 2 = 0.
            row[14] = ((BigDecimal) row[8]).subtract((BigDecimal) row[12]);
        }
        return rows;
    }

    /** reachedEntryIds: when not null, only the source entries of these ids. */
    private static List<DynamicObject> querySources(LogarithmParam param, String srcType, String dateField,
            List<Long> reachedEntryIds) {
        // Copied so that adding default orgs leaves the parameter's list unchanged.
        List<Long> manuOrgs = new ArrayList<>(param.getBizorgIds());
        // With no production orgs chosen, the orgs come from OrgUnitServiceHelper for the
        // accounting org.
        if (manuOrgs.isEmpty()) {
            manuOrgs.addAll(OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(param.getOrgId()), "04"));
            manuOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", param.getOrgId(), false));
        }
        // A material use collection (source of F) is a bill of the accounting org, the others of its production orgs.
        boolean costBill = srcType.endsWith("_matusecollect");
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(costBill ? new QFilter("org", "=", param.getOrgId()).and("manuorg", "in", manuOrgs)
                : new QFilter("org", "in", manuOrgs));
        dateField = costBill ? "bookdate" : dateField;
        // Only the order sources switch to entry ids; every other source keeps the date range even
        // in entry-id mode.
        if (byEntryIds(param) && MFT_ORDERS.contains(srcType)) {
            filter.and("entryentity.id", "in", param.getEntryIds());
        } else {
            filter.and(dateField, ">=", param.getStartDate()).and(dateField, "<", param.getEndDate());
        }
        // This filter is added on top of the date or entry-id filter, not instead of it.
        if (reachedEntryIds != null) {
            filter.and("entryentity.id", "in", reachedEntryIds);
        }
        // A change log is numbered by xbillno; a split log is opened by its id, which stands as its number.
        String billNo = srcType.endsWith("xmftorderlog") ? "xbillno" : srcType.contains("_split") ? "id" : "billno";
        List<DynamicObject> rows = new ArrayList<>();
        // The aliases give rows from every source entity the same field names; for a material use
        // collection, manuorg is read from its manuorg field, otherwise from org.
        for (DynamicObject row : QueryServiceHelper.query(srcType, billNo + " billno, " + (costBill ? "manuorg" : "org") + " manuorg, auditdate, "
                + "entryentity.id entryid, entryentity.qty qty, entryentity.amount amount, entryentity.material material",
                filter.toArray(), "billno")) {
            rows.add(row);
        }
        return rows;
    }

    private static List<DynamicObject> queryTargets(LogarithmParam param, String type, String target) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(target);
        // B is filtered by accountorg and bizdate, the other types by org and bookdate.
        boolean planned = "B".equals(type);
        String dateField = planned ? "bizdate" : "bookdate";
        // A links through header fields and selects no qty or amount; the other types select entry
        // fields, so they yield one row per entry.
        String link = "A".equals(type) ? "srcbilltype srcbilltype, srcbillnumber srcbillno, probill srcentryid"
                : "entryentity.srcbilltype srcbilltype, entryentity.srcbillno srcbillno, "
                + "entryentity.srcentryid srcentryid, entryentity.qty qty, entryentity.amount amount";
        QFilter filter = new QFilter(planned ? "accountorg" : "org", "=", param.getOrgId());
        filter.and("billstatus", "=", "C");
        // The optional filters are only added when the target entity's metadata has that property.
        if (meta.findProperty("appnum") != null) {
            filter.and("appnum", "=", param.getAppnum());
        }
        if (param.getCostaccountId() != null && param.getCostaccountId() != 0L && meta.findProperty("costaccount") != null) {
            filter.and("costaccount", "=", param.getCostaccountId());
        }
        if (!param.getBizorgIds().isEmpty()) {
            filter.and("manuorg", "in", param.getBizorgIds());
        }
        LogarithmHelper.filterCostCenter(param, target, filter);
        if (param.getProjectId() != null && param.getProjectId() != 0L && meta.findProperty("project") != null) {
            filter.and("project", "=", param.getProjectId());
        }
        // In entry-id mode, A matches its probill and B its entries' srcentryid against the ids.
        if (byEntryIds(param) && ("A".equals(type) || "B".equals(type))) {
            filter.and("A".equals(type) ? "probill" : "entryentity.srcentryid", "in", param.getEntryIds());
        } else {
            filter.and(dateField, ">=", param.getStartDate()).and(dateField, "<", param.getEndDate());
        }
        // F keeps, by entry ids, the targets whose cost object (on the header, else on the entry) has its probill among them.
        if (byEntryIds(param) && "F".equals(type)) {
            // The costobject path goes through the header when the header has that property,
            // otherwise through the entry.
            filter.and((meta.findProperty("costobject") != null ? "" : "entryentity.") + "costobject.probill", "in",
                    param.getEntryIds());
        }
        List<DynamicObject> rows = new ArrayList<>();
        // A constant 0 keeps the project column present for entities without one.
        for (DynamicObject row : QueryServiceHelper.query(target, "billno, manuorg, auditdate, "
                + (meta.findProperty("project") != null ? "project, " : "0 project, ") + "material, "
                + dateField + " bookdate, " + link, filter.toArray(), "billno")) {
            rows.add(row);
        }
        return rows;
    }

    /**
     * Entry-id mode needs search type "1" and at least one id; otherwise the date range applies.
     */
    private static boolean byEntryIds(LogarithmParam param) {
        return "1".equals(param.getEntryIdSearchType()) && !param.getEntryIds().isEmpty();
    }

    /** The pct types take the entities of D and F. */
    private static String targetEntity(String type, String appnum) {
        // The two pct types map onto D and F, so they share those entities.
        return NumDiffHelper.targetEntity("PCT_RESOURCE".equals(type) ? "D" : "PCT_MATALLOC".equals(type) ? "F" : type, appnum);
    }

    /**
     * Any type not listed, including F and PCT_MATALLOC, reconciles against E's target entity as
     * its source.
     */
    private static List<String> sourceEntities(String type, String appnum) {
        switch (type) {
            case "A":
            case "B":
                return MFT_ORDERS;
            case "C":
                return Arrays.asList("im_mdc_mftmanuinbill", "im_mdc_omcmplinbill");
            case "D":
            case "PCT_RESOURCE":
                return Collections.singletonList("sfc_resourcereport");
            case "E":
                return STOCK_OUT;
            default:
                return Collections.singletonList(targetEntity("E", appnum));
        }
    }

    /**
     * Falls back to the id as text when no row or name is found, so an unknown source form id
     * shows as itself; a null id gives null.
     */
    private static String name(String entity, Object id) {
        DynamicObject row = id == null ? null : QueryServiceHelper.queryOne(entity, "name",
                new QFilter[]{new QFilter("id", "=", id)});
        return row == null || row.getString("name") == null ? (id == null ? null : String.valueOf(id)) : row.getString("name");
    }

    /**
     * A null value counts as zero; otherwise the value is parsed from its toString.
     */
    private static BigDecimal num(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * Returns the newer of two dates; a null on either side yields the other.
     */
    private static Date later(Date a, Date b) {
        return a == null || b != null && b.after(a) ? b : a;
    }

    /**
     * Builds one field per column from the paired name and type arrays, then streams the rows into
     * an Algo dataset.
     */
    private static DataSet dataSet(String key, List<Object[]> rows, String[] cols, DataType[] types) {
        Field[] fields = new Field[cols.length];
        for (int i = 0; i < cols.length; i++) {
            fields[i] = new Field(cols[i], types[i]);
        }
        return Algo.create(key).createDataSet(rows.iterator(), new RowMeta(fields));
    }
}
