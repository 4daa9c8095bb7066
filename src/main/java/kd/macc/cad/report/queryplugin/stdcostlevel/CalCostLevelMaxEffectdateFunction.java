/*
 * Group reducer for the standard cost level report. It drops rows whose material, keycol and
 * auxiliary property combination is not in the caller's set, then keeps only the rows carrying the
 * group's latest effect date. The report parameter is accepted by the constructor but not kept.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 实际成本小计来源：每个 成本类型+物料+keycol+辅助属性 只保留生效日期最新的行，且只保留报表中出现的产品
 */
public class CalCostLevelMaxEffectdateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -4489731209641872267L;

    private RowMeta srcMeta;
    private HashSet<String> matKeyStrSet;

    public CalCostLevelMaxEffectdateFunction(RowMeta rowMeta, StdCostLevelRptParam stdCostLevelRptParam, HashSet<String> matKeyStrSet) {
        this.srcMeta = rowMeta;
        this.matKeyStrSet = matKeyStrSet;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int effectIndex = srcMeta.getFieldIndex("effectdate");
        int materialIndex = srcMeta.getFieldIndex("material");
        int keyColIndex = srcMeta.getFieldIndex("keycol");
        int auxptyIndex = srcMeta.getFieldIndex("auxpty");
        Date maxDate = null;
        List<RowX> rows = new ArrayList<>(16);
        for (RowX row : iterable) {
            // The key joins material id, keycol and auxpty with "@", e.g. material 101, keycol
            // "K1" and auxpty 0 give "101@K1@0"; the set must hold strings in exactly this form.
            if (!matKeyStrSet.contains(row.getLong(materialIndex) + "@" + row.getString(keyColIndex) + "@" + row.getLong(auxptyIndex))) {
                continue;
            }
            rows.add(row);
            Date effectDate = (Date) row.get(effectIndex);
            // Null effect dates never become the maximum.
            if (effectDate != null && (maxDate == null || effectDate.after(maxDate))) {
                maxDate = effectDate;
            }
        }
        for (RowX row : rows) {
            // Every kept row tied at the latest date is emitted, not just one, and a null-dated
            // row is dropped once any kept row has a date; when no kept row has a date, all kept
            // rows are emitted.
            if (maxDate == null || maxDate.equals(row.get(effectIndex))) {
                collector.collect(row);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }
}
