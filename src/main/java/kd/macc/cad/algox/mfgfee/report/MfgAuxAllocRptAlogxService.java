/*
 * Turns an allocation DataSet into report lines in three passes: copy and sort the input rows as
 * maps, fold them into nested insertion-ordered maps of block, Entry and beneficiary line, then
 * walk those maps to emit entry lines, beneficiary lines, subtotals and the grand total. The sort
 * must come before the folding, because the LinkedHashMaps keep first-seen order, and that order
 * becomes the output order and the seq numbers. Entry objects carry the summed values from the
 * folding pass into the emitting pass, while the static helpers only copy, add, convert and key
 * values.
 */
package kd.macc.cad.algox.mfgfee.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * Builds the display rows of the auxiliary-production allocation report from the allocation rows (one row
 * per bill, expense entry sid and beneficiary sub-entry eid). Rows are blocked by period (unless the
 * periods are merged), manufacturing org and auxiliary cost center; each block lists its expense entries
 * with their beneficiary lines and ends with a subtotal row labelled 合计, and a grand total row follows
 * when there are several blocks. Merged periods sum the same entry and beneficiary line over the range and
 * recompute the rate as allocsum / costdriverqty. With carry by the combined entry (comentity) the entry
 * amounts stand on the entry's first beneficiary line; with the parallel entries each entry gets a line of
 * its own above its beneficiary lines. Column "seq" numbers the rows.
 */
public class MfgAuxAllocRptAlogxService {

    /**
     * Entry-level columns summed across sids when periods merge; they are also blanked on every
     * line except the one that carries the entry.
     */
    private static final String[] ENTRY_SUMS = {"allocamount", "costdriverqty", "allocsum"};
    private static final String[] SUB_SUMS = {"subinqty", "subinamt", "suboutqty", "suboutamt"};
    private static final String[] ENTRY_AMOUNTS = {"allocamount", "allocsum"};
    private static final String[] SUB_AMOUNTS = {"subinamt", "suboutamt"};
    /**
     * The columns a block subtotal adds into the grand total.
     */
    private static final String[] TOTAL_SUMS = {"allocamount", "allocsum", "subinamt", "suboutamt"};
    /**
     * Beneficiary columns: copied into a sub line, and blanked on an entry's own line.
     */
    private static final String[] SUB_COLS = {"eid", "subcostcenter", "subcostcenternumber", "subcostcenterorgduty",
            "subexpenseitem", "subcostdriver", "subbaseunit", "subinqty", "subinamt", "suboutqty", "suboutamt"};
    /**
     * Columns that identify a block; under merge period and periodorder are null, so only org and
     * cost center tell blocks apart.
     */
    private static final String[] BLOCK_COLS = {"period", "periodorder", "manuorg", "manuorgnumber", "costcenter", "costcenternumber"};

    public DataSet auxRptDataDeal(DataSet ds, Boolean periodMerge, boolean carryByComEntity) {
        // A null periodMerge counts as false.
        boolean merge = Boolean.TRUE.equals(periodMerge);
        RowMeta meta = ds.getRowMeta();
        // Output columns are the input columns plus a trailing integer seq, matching toArray,
        // which appends seq after the input names.
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field("seq", DataType.IntegerType);
        String[] names = meta.getFieldNames();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : ds) {
            Map<String, Object> map = new HashMap<>();
            for (String name : names) {
                map.put(name, row.get(name));
            }
            // Nulling the period columns gives rows of every period the same block key and lets
            // them sort together.
            if (merge) {
                map.put("period", null);
                map.put("periodorder", null);
            }
            rows.add(map);
        }
        // Key puts nulls first, so under merge the period term compares equal everywhere and
        // ordering effectively starts at manuorgnumber.
        rows.sort(Comparator.comparing((Map<String, Object> m) -> key(m, "periodorder"))
                .thenComparing(m -> key(m, "manuorgnumber")).thenComparing(m -> key(m, "costcenternumber"))
                .thenComparing(m -> key(m, "expenseitemnumber")).thenComparing(m -> key(m, "sid"))
                .thenComparing(m -> key(m, "subcostcenternumber")).thenComparing(m -> key(m, "eid")));

        // block -> entry -> beneficiary line, each keyed so that merged periods fall together
        Map<String, Map<String, Entry>> blocks = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String blockKey = join(row, BLOCK_COLS);
            // Without merge the sid is part of the key, so every entry stays separate; with merge,
            // entries equal in method, item, driver and unit across periods collapse into one.
            String entryKey = join(row, "allocmethod", "publicaux", "expenseitem", "expenseitemnumber", "costdriver", "baseunit")
                    + (merge ? "" : "|" + row.get("sid"));
            Entry entry = blocks.computeIfAbsent(blockKey, k -> new LinkedHashMap<>()).computeIfAbsent(entryKey, k -> new Entry(row));
            // The first sid's values are already in Entry through its constructor, so only a
            // further, distinct sid adds its sums. The rows of one sid (one per eid) repeat the
            // same entry values and are counted once. Example: sid 10 with allocamount 100 and sid
            // 20 with allocamount 50 under merge give 150.
            if (entry.sids.add(row.get("sid")) && entry.sids.size() > 1) {
                add(entry.values, row, ENTRY_SUMS);
                entry.merged = true;
            }
            // A row with neither a beneficiary cost center nor a beneficiary item carries only the
            // entry.
            if (row.get("subcostcenter") == null && row.get("subexpenseitem") == null) {
                continue;
            }
            String subKey = join(row, "subcostcenter", "subexpenseitem", "subcostdriver", "subbaseunit") + (merge ? "" : "|" + row.get("eid"));
            Map<String, Object> sub = entry.subs.get(subKey);
            // The eid is registered before the lookup, so a repeated row of the same eid never
            // adds its sub sums twice.
            boolean newLine = entry.eids.add(row.get("eid"));
            if (sub == null) {
                entry.subs.put(subKey, subLine(row));
            } else if (newLine) {
                add(sub, row, SUB_SUMS);
            }
        }

        // The label is loaded through ResManager and fills expenseitem on every total row.
        String total = ResManager.loadKDString("合计", "MfgAuxAllocRptAlogxService_0", "macc-cad-algox");
        List<Object[]> out = new ArrayList<>();
        // The grand total has no block columns, so its period, org and cost center stay empty.
        Map<String, Object> grand = totalRow(null, total);
        for (Map<String, Entry> block : blocks.values()) {
            Map<String, Object> blockTotal = null;
            for (Entry entry : block.values()) {
                if (entry.merged) {
                    BigDecimal qty = decimal(entry.values.get("costdriverqty"));
                    BigDecimal sum = decimal(entry.values.get("allocsum"));
                    // Example: allocsum 150 over costdriverqty 60 gives 2.5. A missing value or a
                    // zero quantity leaves the rate null. Unmerged entries keep the rate of their
                    // input row.
                    entry.values.put("actualrate", qty == null || sum == null || qty.signum() == 0 ? null
                            : sum.divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
                }
                // The subtotal takes its block columns from the block's first entry; under merge
                // its period is null.
                if (blockTotal == null) {
                    blockTotal = totalRow(entry.values, total);
                }
                add(blockTotal, entry.values, ENTRY_AMOUNTS);
                // An entry gets its own line in the parallel layout. Under carry by comentity it
                // gets one only when it has no beneficiary line to carry its amounts.
                boolean entryLine = !carryByComEntity || entry.subs.isEmpty();
                if (entryLine) {
                    Map<String, Object> line = new HashMap<>(entry.values);
                    Arrays.stream(SUB_COLS).forEach(c -> line.put(c, null));
                    // seq is the 1-based position in the output, so total lines are numbered too.
                    out.add(toArray(line, names, out.size() + 1));
                }
                boolean first = true;
                for (Map<String, Object> sub : entry.subs.values()) {
                    Map<String, Object> line = new HashMap<>(entry.values);
                    line.putAll(sub);
                    // The entry amounts and rate stay only on the first beneficiary line, and only
                    // when no entry line was written; otherwise every beneficiary line is cleared.
                    // Either way each entry's amounts show once.
                    if (entryLine || !first) {
                        Arrays.stream(ENTRY_SUMS).forEach(c -> line.put(c, null));
                        line.put("actualrate", null);
                    }
                    first = false;
                    add(blockTotal, sub, SUB_AMOUNTS);
                    out.add(toArray(line, names, out.size() + 1));
                }
            }
            // blockTotal is never null here, since every block holds at least one entry.
            add(grand, blockTotal, TOTAL_SUMS);
            out.add(toArray(blockTotal, names, out.size() + 1));
        }
        // A single block gets no grand total line; an empty input gives an empty DataSet.
        if (blocks.size() > 1) {
            out.add(toArray(grand, names, out.size() + 1));
        }
        return Algo.create(getClass().getName()).createDataSet(out.iterator(), new RowMeta(fields));
    }

    /**
     * Accumulator for one expense entry. values starts as a copy of the entry's first row and
     * gains the sums of further sids. sids and eids record what was already counted, and subs
     * keeps the beneficiary lines in sorted order.
     */
    private static class Entry {
        final Map<String, Object> values;
        final Set<Object> sids = new HashSet<>();
        final Set<Object> eids = new HashSet<>();
        final Map<String, Map<String, Object>> subs = new LinkedHashMap<>();
        boolean merged;

        Entry(Map<String, Object> row) {
            values = new HashMap<>(row);
        }
    }

    /**
     * Copies only the beneficiary columns, so overlaying the result on entry values leaves the
     * entry columns intact.
     */
    private static Map<String, Object> subLine(Map<String, Object> row) {
        Map<String, Object> sub = new HashMap<>();
        Arrays.stream(SUB_COLS).forEach(c -> sub.put(c, row.get(c)));
        return sub;
    }

    /** A total row: the block columns of the given row (none for the grand total), expenseitem = 合计. */
    private static Map<String, Object> totalRow(Map<String, Object> row, String label) {
        Map<String, Object> total = new HashMap<>();
        if (row != null) {
            Arrays.stream(BLOCK_COLS).forEach(c -> total.put(c, row.get(c)));
        }
        total.put("expenseitem", label);
        return total;
    }

    /**
     * Adds the listed columns of source into target, skipping null source values; a null target
     * value simply takes the source value.
     */
    private static void add(Map<String, Object> target, Map<String, Object> source, String[] cols) {
        for (String col : cols) {
            Object value = source.get(col);
            if (value != null) {
                BigDecimal old = decimal(target.get(col));
                target.put(col, old == null ? decimal(value) : old.add(decimal(value)));
            }
        }
    }

    /**
     * Values that are not BigDecimal are parsed from their string form, so a non-numeric value
     * throws NumberFormatException.
     */
    private static BigDecimal decimal(Object value) {
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Reads values in input column order, so a map key not among the input names is dropped from
     * the output.
     */
    private static Object[] toArray(Map<String, Object> line, String[] names, int seq) {
        Object[] values = Arrays.copyOf(Arrays.stream(names).map(line::get).toArray(), names.length + 1);
        values[names.length] = seq;
        return values;
    }

    /**
     * Appends each value's string form followed by '|'; a null value is appended as null.
     */
    private static String join(Map<String, Object> row, String... cols) {
        StringBuilder sb = new StringBuilder();
        for (String col : cols) {
            sb.append(row.get(col)).append('|');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Key key(Map<String, Object> row, String col) {
        Object value = row.get(col);
        return new Key(value instanceof Comparable ? (Comparable<Object>) value : null);
    }

    /** Nulls first, then natural order. */
    private record Key(Comparable<Object> value) implements Comparable<Key> {
        @Override
        public int compareTo(Key o) {
            // A null is below any value, and two nulls are equal.
            if (value == null || o.value == null) {
                return value == null ? (o.value == null ? 0 : -1) : 1;
            }
            return value.compareTo(o.value);
        }
    }
}
