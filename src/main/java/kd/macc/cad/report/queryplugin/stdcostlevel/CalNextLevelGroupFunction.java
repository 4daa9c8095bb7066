/*
 * Group reducer that expands the standard cost level report one level down. reduce keeps the rows
 * that name a child material and a cost info keycol. It loads those children's own result entries
 * once through getChildEntries. It then emits one new row per entry, copied from the parent,
 * overwritten with the entry's fields and scaled by the parent quantity. getChildEntries also
 * rebuilds childFields, which reduce reads afterwards, so the lookup must run before any row is
 * built. The caller supplies the level written on the produced rows.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 展开下一阶：每个子件行换成子件自身计算结果的分录（按父行用量折算），层级加一，排序键接在父行之后
 */
public class CalNextLevelGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 3527183651108231520L;

    /** 下阶行取自子件计算结果的字段：报表字段 -> 计算结果路径 */
    private static final String[][] CHILD_FIELDS = {{"bom", "bom"}, {"processroute", "processroute"}, {"calcdate", "calcdate"},
        {"effectdate", "effectdate"}, {"expdate", "expdate"}, {"element", "entryentity.element"}, {"elementnum", "entryentity.element.number"},
        {"subelement", "entryentity.subelement"}, {"subelementnum", "entryentity.subelement.number"}, {"submaterial", "entryentity.submaterial"},
        {"submatnum", "entryentity.submaterial.number"}, {"submaterialnum", "entryentity.submaterial.number"},
        {"submatname", "entryentity.submaterial.name"}, {"subkeycol", "entryentity.subkeycol"}, {"subauxpty", "entryentity.subauxproperty"},
        {"resource", "entryentity.resource"}, {"resourcenum", "entryentity.resource.number"}, {"resourcename", "entryentity.resource.name"},
        {"calcbasis", "entryentity.calcbasis"}, {"datatype", "entryentity.datatype"}, {"price", "entryentity.price"},
        {"priceid", "entryentity.priceid"}, {"routeentryid", "entryentity.processentryid"}, {"processseq", "entryentity.processseq"},
        {"operationno", "entryentity.operationno"}, {"operation", "entryentity.operation"}, {"operationnum", "entryentity.operation.number"},
        {"operationdesc", "entryentity.operationdesc"}, {"workstation", "entryentity.workstation"}, {"workcenter", "entryentity.workcenter"},
        {"workcenternum", "entryentity.workcenter.number"}};

    private RowMeta srcMeta;
    private StdCostLevelRptParam stdCostLevelRptParam;
    private int level;
    /**
     * childFields holds the report names selected by the latest getChildEntries call; it is
     * instance state written there and read by reduce.
     */
    private List<String> childFields = new ArrayList<>(32);

    public CalNextLevelGroupFunction(RowMeta rowMeta, StdCostLevelRptParam stdCostLevelRptParam, int level) {
        this.srcMeta = rowMeta;
        this.stdCostLevelRptParam = stdCostLevelRptParam;
        // level is written on every produced row, and level - 1 stands for a level-1 parent's
        // level in the sort chain.
        this.level = level;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Produced rows share the input layout, so they can be fed back into the same reducer to
        // expand the next level.
        return srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int subMatIndex = srcMeta.getFieldIndex("submaterial");
        int subKeyColIndex = srcMeta.getFieldIndex("subkeycol");
        List<RowX> parents = new ArrayList<>(16);
        Set<String> subKeyCols = new HashSet<>(16);
        for (RowX row : iterable) {
            // Rows with a null or 0 submaterial, or with a null or empty subkeycol, are not
            // expanded; parents themselves are never emitted, only their children.
            if (!CadEmptyUtils.isEmpty(row.getLong(subMatIndex)) && !CadEmptyUtils.isEmpty(row.getString(subKeyColIndex))) {
                parents.add(row);
                // Keycols are collected into a set, so the whole group needs one query, with each
                // keycol asked for once.
                subKeyCols.add(row.getString(subKeyColIndex));
            }
        }
        if (parents.isEmpty()) {
            // With nothing to expand, no query runs and the group emits nothing.
            return;
        }
        Map<String, List<Row>> childEntries = getChildEntries(subKeyCols);
        int orderbyIndex = srcMeta.getFieldIndex("orderby");
        int qtyIndex = srcMeta.getFieldIndex("qty");
        for (RowX parent : parents) {
            List<Row> entries = childEntries.get(parent.getString(subKeyColIndex));
            if (entries == null) {
                // A parent whose child has no loaded result emits nothing.
                continue;
            }
            Long subMatId = parent.getLong(subMatIndex);
            String parentOrder = parent.getString(orderbyIndex);
            // 一阶父行的排序键为"1"，其链取自身物料+层级；更深的父行排序键已是完整链
            String chain = "1".equals(parentOrder) ? subMatId + "" + (level - 1) : parentOrder;
            // A null parent quantity reads as zero, which makes every scaled value of its children
            // zero.
            BigDecimal parentQty = parent.getBigDecimal(qtyIndex) == null ? BigDecimal.ZERO : parent.getBigDecimal(qtyIndex);
            for (Row entry : entries) {
                // Every column starts with the parent's value, so columns the child result does
                // not supply keep the parent's data.
                RowX child = new RowX(srcMeta.getFieldCount());
                for (int i = 0; i < srcMeta.getFieldCount(); i++) {
                    child.set(i, parent.get(i));
                }
                // childFields holds only the names selected for the current mode, and set skips
                // any name the layout lacks.
                for (String field : childFields) {
                    set(child, field, entry.get(field));
                }
                // Null entry values read as zero. qty and baseqty both become parent qty times
                // entry qty, e.g. 2 × 3 = 6; stdprice is scaled the same way, e.g. 2 × 1.5 = 3.
                BigDecimal qty = entry.getBigDecimal("qty") == null ? BigDecimal.ZERO : entry.getBigDecimal("qty");
                BigDecimal stdPrice = entry.getBigDecimal("stdprice") == null ? BigDecimal.ZERO : entry.getBigDecimal("stdprice");
                set(child, "qty", parentQty.multiply(qty));
                set(child, "baseqty", parentQty.multiply(qty));
                set(child, "stdprice", parentQty.multiply(stdPrice));
                set(child, "level", level);
                boolean isResource = CadEmptyUtils.isEmpty(entry.getLong("submaterial"));
                // 层级物料：子件行为子件本身，资源行为其所属的父项
                set(child, "levelmat", isResource ? subMatId : entry.getLong("submaterial"));
                set(child, "parentmat", subMatId);
                // The sort key ends with the resource id for an entry without a submaterial, and
                // with the submaterial id otherwise.
                Long childKey = isResource ? entry.getLong("resource") : entry.getLong("submaterial");
                // At level 2, a parent with orderby "1" and submaterial 101 gives chain "1011"; an
                // entry with submaterial 205 then gets "1011-2052". Ids and levels are joined
                // without a separator, and only the hyphen marks each step. path receives the same
                // string.
                String orderby = chain + "-" + childKey + level;
                set(child, "orderby", orderby);
                set(child, "path", orderby);
                // Each child is emitted as soon as it is built; nothing is sorted here.
                collector.collect(child);
            }
        }
    }

    /**
     * The lookup with false returns a negative index for an absent column, so both the fixed names
     * and CHILD_FIELDS may name columns this report does not carry.
     */
    private void set(RowX row, String field, Object value) {
        int index = srcMeta.getFieldIndex(field, false);
        if (index >= 0) {
            row.set(index, value);
        }
    }

    /**
     * 子件（按成本信息keycol）自身的计算结果分录：模拟取最新计算日期，实际取查询日期/期间内生效的
     */
    private Map<String, List<Row>> getChildEntries(Set<String> subKeyCols) {
        // Simulated mode is chosen when the query type equals CostTypePtyEnum.SIMULATED's value;
        // any other type reads effective results.
        boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        filters.add(new QFilter("keycol", "in", subKeyCols));
        filters.add(new QFilter("ismaindata", "=", 1));
        // Only entries whose datatype is "2" or "4" are loaded.
        filters.add(new QFilter("entryentity.datatype", "in", new String[]{"2", "4"}));
        String entity = "cad_calcsimulationresult";
        if (isSimulated) {
            String calcRecordName = stdCostLevelRptParam.getCalcRecordName();
            // Without a calc record name, results with no calc record (null or not positive) are
            // used; otherwise only results of the named record are used.
            filters.add(CadEmptyUtils.isEmpty(calcRecordName) ? new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L))
                : new QFilter("calcrecord.name", "=", calcRecordName));
        } else {
            entity = "cad_calceffectiveresult";
            // A period query keeps results whose validity overlaps the period, effective by its
            // end and expiring after its begin. Otherwise results valid at the query date are
            // kept, and with no date at all no date filter is added.
            if ("period".equals(stdCostLevelRptParam.getQueryType()) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                filters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                filters.add(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
            } else if (stdCostLevelRptParam.getQueryDate() != null) {
                filters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryDate()));
                filters.add(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryDate()));
            }
        }
        // Columns are aliased to report names so that reduce can read entries by the names it
        // writes. qty and stdprice are always selected but are scaled separately rather than going
        // through childFields.
        StringBuilder select = new StringBuilder("id,keycol,entryentity.qty qty,entryentity.stdprice stdprice");
        // Clearing first keeps a reused instance from piling up duplicate names across groups.
        childFields.clear();
        for (String[] field : CHILD_FIELDS) {
            // Simulated results select calcdate and skip the other date fields; e.g. "expdate"
            // ends with "date" and is left out. Effective results select everything except
            // calcdate.
            if (isSimulated ? !field[0].endsWith("date") || "calcdate".equals(field[0]) : !"calcdate".equals(field[0])) {
                select.append(',').append(field[1]).append(' ').append(field[0]);
                childFields.add(field[0]);
            }
        }
        Map<String, List<Row>> entries = new HashMap<>(16);
        Map<String, Date> dates = new HashMap<>(16);
        // Each row is one result entry, carrying its head id and keycol.
        for (Row row : QueryServiceHelper.queryDataSet("CalNextLevelGroupFunction", entity, select.toString(), filters.toArray(new QFilter[0]), null)) {
            String keyCol = row.getString("keycol");
            // 同一成本信息只取一张结果：日期最新的一张（模拟为计算日期，实际为生效日期）
            Date date = (Date) row.get(isSimulated ? "calcdate" : "effectdate");
            List<Row> chosen = entries.get(keyCol);
            Date chosenDate = dates.get(keyCol);
            // The first result seen for a keycol is chosen even with a null date. A later-dated
            // result replaces it, e.g. result 7 dated after result 5. A null-dated or equally
            // dated result never replaces, so ties keep the first.
            if (chosen == null || date != null && (chosenDate == null || date.after(chosenDate))) {
                entries.put(keyCol, chosen = new ArrayList<>());
                dates.put(keyCol, date);
            }
            // Only entries of the chosen result's id are added; a replacement starts an empty list
            // that takes the current row, and entries of losing results are dropped.
            if (chosen.isEmpty() || chosen.get(0).getLong("id").equals(row.getLong("id"))) {
                chosen.add(row);
            }
        }
        return entries;
    }
}
