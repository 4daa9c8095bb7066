package kd.macc.cad.report.queryplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** The per-period bill reducer run through the engine, and the engine rules the report jobs rest on. */
class SameBillNoSumAmountFunctionTest {
    private static DataSet ds(String fields, Object[]... rows) {
        Field[] fs = Arrays.stream(fields.split(",")).map(n -> new Field(n, DataType.AnyType)).toArray(Field[]::new);
        return Algo.create("test").createDataSet(Arrays.asList(rows).iterator(), new RowMeta(fs));
    }

    private static List<String> col(DataSet d, String field) {
        List<String> out = new ArrayList<>();
        d.copy().forEach(r -> out.add(r.getString(field)));
        return out;
    }

    @Test
    void keepsEachBillsAmountOncePerPeriod() {
        DataSet rows = ds("periodId,billno,sumamount",
                new Object[]{2L, "B1", new BigDecimal("10")}, new Object[]{1L, "B1", new BigDecimal("5")},
                new Object[]{2L, "B1", new BigDecimal("10")}, new Object[]{2L, "B2", new BigDecimal("7")},
                new Object[]{1L, "B1", new BigDecimal("5")}, new Object[]{2L, "", new BigDecimal("3")},
                new Object[]{2L, "", new BigDecimal("3")});
        DataSet out = rows.groupBy(new String[]{"periodId"})
                .reduceGroup(new SameBillNoSumAmountFunction(rows.getRowMeta()));
        assertEquals(List.of("2", "2", "2", "2", "2", "1", "1"), col(out, "periodId"));
        assertEquals(List.of("10", "0", "7", "3", "3", "5", "0"), col(out, "sumamount"));
        BigDecimal total = out.groupBy().sum("sumamount").finish().next().getBigDecimal("sumamount");
        assertEquals(0, total.compareTo(new BigDecimal("28")));
    }

    @Test
    void filterFollowsSqlNullsButEqualsNullTestsForNull() {
        DataSet d = ds("a,s", new Object[]{null, "x"}, new Object[]{0L, null}, new Object[]{730148448254487552L, ""});
        assertEquals(List.of("0"), col(d.filter("a=0"), "a"));
        assertEquals(List.of("730148448254487552"), col(d.filter("a!=0"), "a"));
        assertEquals(List.of("x"), col(d.filter("a = null"), "s"));
        assertEquals(2, col(d.filter("A != null and a in (0, 730148448254487552)"), "a").size());
        assertEquals(List.of("x"), col(d.filter("s = p", Map.of("p", "x")), "s"));
        assertEquals(Arrays.asList("x", null, "730148448254487552"), col(d.addField("s+a", "t"), "t"));
    }

    @Test
    void joinsMatchByValueAndLeftJoinKeepsUnmatched() {
        DataSet l = ds("k,path", new Object[]{1, "p"}, new Object[]{2L, "q"}, new Object[]{null, "r"});
        DataSet r = ds("k,name", new Object[]{1L, "one"}, new Object[]{1L, "uno"}, new Object[]{2L, "two"});
        DataSet inner = l.join(r).on("k", "k").select(new String[]{"path"}, new String[]{"name n", "contains(name,path) as c"}).finish();
        assertEquals(List.of("one", "uno", "two"), col(inner, "n"));
        DataSet left = l.join(r, JoinType.LEFT).on("k", "k").select(new String[]{"path"}, new String[]{"name"}).finish();
        assertEquals(Arrays.asList("one", "uno", "two", null), col(left.filter("path != ''"), "name"));
        assertTrue(l.copy().hasNext() && !l.isEmpty());
    }

    @Test
    void groupsInFirstAppearanceOrderAndSortsNullsFirst() {
        DataSet d = ds("g,v", new Object[]{"b", 1}, new Object[]{null, new BigDecimal("2.5")}, new Object[]{"b", 3L},
                new Object[]{"a", 4});
        DataSet sums = d.groupBy(new String[]{"g grp"}).sum("v").max("v", "m").finish();
        assertEquals(Arrays.asList("b", null, "a"), col(sums, "grp"));
        assertEquals(List.of("4", "2.5", "4"), col(sums, "v"));
        assertEquals(Arrays.asList(null, "a", "b", "b"), col(d.orderBy(new String[]{"g"}), "g"));
        Row first = d.next();
        d.next();
        assertEquals("b", first.getString("g"));
        assertFalse(d.copy().isEmpty());
    }
}
