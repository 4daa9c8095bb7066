package reporthost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataStoreQueryTest {
    @BeforeEach
    void load() {
        DataStore.loadJson("{\"bd_material\": [{\"id\": 7, \"number\": \"M7\"}, {\"id\": 8, \"number\": \"M8\"}],"
                + "\"cad_bill\": [{\"id\": 1, \"billno\": \"B1\", \"processseq\": \"10\", \"entryentity\": ["
                + "{\"id\": 11, \"material\": {\"entity\": \"bd_material\", \"id\": 7}, \"qty\": 2.5, \"subentryentity\": [{\"id\": 111, \"datatype\": \"1\"}, {\"id\": 112, \"datatype\": \"2\"}]},"
                + "{\"id\": 12, \"material\": {\"entity\": \"bd_material\", \"id\": 8}, \"qty\": 4}]},"
                + "{\"id\": 2, \"billno\": \"B2\", \"processseq\": \"20\", \"entryentity\": []}],"
                + "\"cad_set\": [{\"id\": 5, \"bill\": {\"entity\": \"cad_bill\", \"id\": 1}}]}");
    }

    private static List<String> column(DataSet ds, String name) {
        List<String> out = new ArrayList<>();
        while (ds.hasNext()) {
            out.add(String.valueOf(ds.next().get(name)));
        }
        return out;
    }

    @Test
    void entryAndReferencePathsGiveOneRowPerEntryRow() {
        DataSet ds = QueryServiceHelper.queryDataSet("t", "cad_bill", "billno, entryentity.material.number as mat, entryentity.qty qty,"
                + " entryentity.subentryentity.datatype dt", new QFilter("entryentity.subentryentity.datatype", "!=", "2").or(new QFilter("billno", "=", "B2")).toArray(), "billno desc, mat");
        assertEquals(List.of("B2|null|null|null", "B1|M7|2.5|1"), join(ds));
        DynamicObject row = QueryServiceHelper.queryOne("cad_bill", "entryentity.material, entryentity.material.number", new QFilter("billno", "=", "B1").toArray());
        assertEquals(7L, row.getLong("entryentity.material"));
        assertEquals("M7", row.getString("entryentity.material.number"));
        assertEquals(List.of("M8"), column(QueryServiceHelper.queryDataSet("t", "cad_set", "bill.entryentity.material.number m",
                new QFilter("bill.entryentity.qty", ">", 3).toArray(), null), "m"));
    }

    private static List<String> join(DataSet ds) {
        List<String> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            var r = ds.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(i > 0 ? "|" : "").append(r.get(i));
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    void filterTextRunsOnDataSetAndNestedInFilterGroupsStructurally() {
        QFilter f = new QFilter("processseq", "=", "10");
        f.or(new QFilter("processseq", "in", new String[]{"30"}));
        f.and(new QFilter("id", "in", new QFilter("id", "in", Set.of(1L)).or(new QFilter("id", "in", List.of(3L)))));
        assertEquals(List.of("B1"), column(QueryServiceHelper.queryDataSet("t", "cad_bill", "billno", f.toArray(), null), "billno"));
        DataSet all = QueryServiceHelper.queryDataSet("t", "cad_bill", "billno, processseq, id", null, null);
        assertEquals(List.of("B1"), column(all.filter(f.toString()), "billno"));
    }
}
