// Stand-in: runs a report's IReportDataHandle pipeline (the report framework kd.bplat.scmc.report) for one query.
package reporthost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * The descriptor's data side of a framework report:
 * <pre>
 * "dataHandle": {
 *   "class": "x.y.XRptSourceCf",                      IReportDataHandle, built with its no-arg constructor per query
 *   "reportFields": [{"key", "caption", "type", "entity"}],   the report's fields = the grid's columns, in order;
 *        type basedata (an id, Long; "entity" names the referenced entity) | text | combo | decimal | integer | checkbox | date
 *   "blocks": [{"entity": "src_entity",
 *               "fields": {"reportKey": "source select path", ...},   e.g. "costcenternum": "costcenter.number",
 *                                                                      "allocqty": "entryentity.allocqty" (one row per entry)
 *               "defVals": {"reportKey": constant, ...},              optional; constant values of unmapped fields
 *               "filter": [["property", "compare", value], ...]}]     optional; ANDed into the block's dataFs
 * }
 * </pre>
 * Show key columns: the filter's "showkeycols" (none: the dataHandle's "showKeyCols") split at commas (empty parts dropped), a live set. Pipeline (one
 * JobSession per run): setupCtx, modifyBlocks, handleBigtableCols (the set holds the report field keys; a key it removes
 * is not loaded, a name it adds is loaded as a text column), each remaining block queried with its dataFs AND the fixed
 * filters and mapped onto the fields (unmapped: defVals or null), union, the non-null common filters of the query,
 * after-union transforms, group by the show key columns present (summing the decimal/integer fields; no key column: no
 * grouping), after-group, after-sum-row (the stand-in adds no total rows itself), commit and read back as a DataSet
 * (absent fields added as null), transformResult, each {@code <field>_ref_<prop>} column filled from the {@code <prop>} of the
 * row of {@code <field>}'s report-field entity, then buildShowColumn on one ReportColumn per field: the grid's
 * columns, {@link #lastColumns()}.
 */
public final class FrameworkRunner {
    private static List<AbstractReportColumn> lastColumns = new ArrayList<>();

    private FrameworkRunner() {
    }

    /** The grid columns that buildShowColumn gave in the latest query. */
    public static List<AbstractReportColumn> lastColumns() {
        return lastColumns;
    }

    /** The report fields of a framework descriptor (the basedata entity of a column is in its {@code entity}). */
    public static List<Descriptor.Column> reportFields(Descriptor desc) {
        return Descriptor.JSON.convertValue(desc.dataHandle.get("reportFields"), new TypeReference<List<Descriptor.Column>>() {});
    }

    @SuppressWarnings("unchecked")
    public static DataSet query(Descriptor desc, ReportQueryParam param) {
        Set<String> showKeyCols = new LinkedHashSet<>();
        String keys = param.getFilter().getString("showkeycols");
        keys = keys != null ? keys : (String) desc.dataHandle.get("showKeyCols");
        if (keys != null) {
            Arrays.stream(keys.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(showKeyCols::add);
        }
        JobSession job = AlgoX.createSession(desc.formId);
        ReportDataCtx ctx = new ReportDataCtx(param.getCustomParam(), showKeyCols, job);
        IReportDataHandle handle;
        try {
            handle = (IReportDataHandle) Class.forName((String) desc.dataHandle.get("class")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("report " + desc.formId + ": cannot create its data handle", e);
        }
        handle.setupCtx(ctx);
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (Map<String, Object> b : (List<Map<String, Object>>) desc.dataHandle.get("blocks")) {
            QFilter fs = null;
            for (List<Object> t : (List<List<Object>>) b.getOrDefault("filter", List.of())) {
                QFilter f = new QFilter((String) t.get(0), (String) t.get(1), t.get(2));
                fs = fs == null ? f : fs.and(f);
            }
            blocks.add(new SrcBlockConf((String) b.get("entity"), fs, (Map<String, String>) b.get("fields"),
                    (Map<String, Object>) b.get("defVals")));
        }
        handle.modifyBlocks(blocks, ctx);
        List<Descriptor.Column> fields = reportFields(desc);
        Set<String> keep = new LinkedHashSet<>();
        fields.forEach(f -> keep.add(f.key));
        handle.handleBigtableCols(keep, ctx);
        Map<String, Descriptor.Column> loaded = new LinkedHashMap<>();
        fields.stream().filter(f -> keep.contains(f.key)).forEach(f -> loaded.put(f.key, f));
        for (String k : keep) {
            loaded.computeIfAbsent(k, n -> {
                Descriptor.Column extra = new Descriptor.Column();
                extra.key = n;
                extra.type = "text";
                return extra;
            });
        }
        List<Field> metaFields = new ArrayList<>();
        loaded.values().forEach(f -> metaFields.add(new Field(f.key, dataType(f.type))));
        RowMeta meta = new RowMeta(metaFields.toArray(new Field[0]));

        List<Object[]> rows = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            rows.addAll(load(block, ctx.getFixedFs(), loaded.keySet()));
        }
        DataSetX x = job.fromInput(new DataSetInput(Algo.create(desc.formId).createDataSet(rows.iterator(), meta)));
        for (QFilter f : param.getFilter().getCommFilter().values()) {
            if (f != null) {
                x = x.filter(f.toString());
            }
        }
        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        x = run(afterUnion, x);
        x = group(x, ctx.getShowKeyCols(), loaded.values());
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        x = run(afterGroup, x);
        List<IDataXTransform> afterSumRow = new ArrayList<>();
        handle.transFormAfterAddSumRow(afterSumRow, ctx);
        x = run(afterSumRow, x);

        DataSetOutput out = new DataSetOutput(x.getRowMeta());
        x.output(out);
        job.commit(60, TimeUnit.MINUTES);
        DataSet ds = job.readDataSet(out.getId());
        String[] absent = loaded.keySet().stream().filter(k -> ds.getRowMeta().getFieldIndex(k, false) < 0).toArray(String[]::new);
        DataSet result = absent.length == 0 ? ds : ds.addNullField(absent);
        List<IDataTransform> resultSteps = new ArrayList<>();
        handle.transformResult(resultSteps, ctx);
        for (IDataTransform t : resultSteps) {
            result = t.doTransform(result);
        }
        result = fillRefColumns(result, loaded, desc.formId);
        List<AbstractReportColumn> cols = new ArrayList<>();
        loaded.values().forEach(f -> cols.add(new ReportColumn(f.key, f.caption == null ? f.key : f.caption, f.type)));
        lastColumns = handle.buildShowColumn(cols, ctx);
        return result;
    }

    /** One block's rows laid out on the loaded fields: mapped fields from the query, then defVals, else null. */
    private static List<Object[]> load(SrcBlockConf block, List<QFilter> fixedFs, Set<String> keys) {
        Map<String, String> map = block.getFieldMap() == null ? Map.of() : block.getFieldMap();
        List<String> select = new ArrayList<>();
        map.forEach((key, path) -> {
            if (keys.contains(key)) {
                select.add(path + " " + key);
            }
        });
        List<QFilter> filters = new ArrayList<>();
        if (block.getDataFs() != null) {
            filters.add(block.getDataFs());
        }
        if (fixedFs != null) {
            filters.addAll(fixedFs);
        }
        DataSet src = QueryServiceHelper.queryDataSet(FrameworkRunner.class.getName(), block.getSrcEntity(),
                String.join(",", select), filters.toArray(new QFilter[0]), null);
        Map<String, Object> defVals = block.getDefVals() == null ? Map.of() : block.getDefVals();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : src) {
            Object[] v = new Object[keys.size()];
            int i = 0;
            for (String k : keys) {
                v[i++] = map.containsKey(k) ? r.get(k) : defVals.get(k);
            }
            rows.add(v);
        }
        return rows;
    }

    /**
     * Fills each {@code <field>_ref_<prop>} column from the {@code <prop>} of the row of {@code <field>}'s report-field
     * entity (a cell whose {@code <field>} names no stored row keeps its value).
     */
    private static DataSet fillRefColumns(DataSet ds, Map<String, Descriptor.Column> fields, String formId) {
        RowMeta meta = ds.getRowMeta();
        Map<Integer, String[]> refs = new LinkedHashMap<>();
        for (String name : meta.getFieldNames()) {
            int at = name.indexOf("_ref_");
            Descriptor.Column base = at > 0 ? fields.get(name.substring(0, at)) : null;
            if (base != null && base.entity != null && meta.getFieldIndex(base.key, false) >= 0) {
                refs.put(meta.getFieldIndex(name), new String[]{base.key, base.entity, name.substring(at + "_ref_".length())});
            }
        }
        if (refs.isEmpty()) {
            return ds;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            refs.forEach((i, ref) -> {
                Map<String, Object> row = DataStore.get().row(ref[1], r.get(ref[0]));
                if (row != null) {
                    v[i] = row.get(ref[2]);
                }
            });
            rows.add(v);
        }
        return Algo.create(formId).createDataSet(rows.iterator(), meta);
    }

    private static DataSetX run(List<IDataXTransform> steps, DataSetX x) {
        for (IDataXTransform t : steps) {
            x = t.doTransform(x);
        }
        return x;
    }

    /** The framework's group step: by the show key columns the data has (none: no grouping), summing its numeric report fields. */
    private static DataSetX group(DataSetX x, Set<String> showKeyCols, Iterable<Descriptor.Column> fields) {
        RowMeta meta = x.getRowMeta();
        String[] keys = showKeyCols.stream().filter(k -> meta.getFieldIndex(k, false) >= 0).toArray(String[]::new);
        if (keys.length == 0) {
            return x;
        }
        GroupbyDataSetX g = x.groupBy(keys);
        for (Descriptor.Column f : fields) {
            if (("decimal".equals(f.type) || "integer".equals(f.type)) && !showKeyCols.contains(f.key)
                    && meta.getFieldIndex(f.key, false) >= 0) {
                g = g.sum(f.key);
            }
        }
        return g;
    }

    private static DataType dataType(String type) {
        switch (type == null ? "text" : type) {
            case "basedata":
            case "integer":
                return DataType.LongType;
            case "decimal":
                return DataType.BigDecimalType;
            case "checkbox":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
