/*
 * Drives the input-output report form on inoutrpt.json and checks the transcript of each step
 * sequence. run always puts the sca open step first, so every caller's steps must start with ", ".
 * It also stores the fresh session in the static field for tests that build the plugin directly.
 * This report takes its grid rows from the query step itself, so ROWS supplies two rows that the
 * hyperlink, column and log tests reuse.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.report.ReportQueryParam;
import org.junit.jupiter.api.Test;
import reporthost.FormSession;
import reporthost.HostRun;

/**
 * On inoutrpt.json: org 100 (multi-factory, group account 302 shared with org 101), cost centers CC-1 (MF-1),
 * CC-3 (MF-2), CC-B (org 101), CC-C (org 102), cost objects CO-1 (CC-1), CO-2 (CC-3), CO-B, CO-C; completion bills
 * FO-1, FO-2 (plan PO-1, CO-1), FO-3 (PO-2, CO-2) and an eca bill. Grid rows come from the script.
 */
class InputOutputRptTest {
    static final String OPEN = "{\"open\": {\"appId\": \"sca\"}}";
    /**
     * Row 0 carries plan PO-1 and cost object 650; row 1 has an empty plan number and cost object
     * 651, which makes the hyperlink filter leave out the plan condition.
     */
    static final String ROWS = "{\"query\": true, \"rows\": [{\"seq\": 1, \"accountorgnum\": \"ORG-A\", \"accountorgname\": \"核算组织A\", \"plannum\": \"PO-1\","
            + " \"closeingstatuses\": \"未关闭\", \"costobjectnum\": 650, \"totalinqty\": 15}, {\"seq\": 2, \"plannum\": \"\", \"costobjectnum\": 651, \"totalinqty\": 7}]}";
    static FormSession session;

    static String run(String steps) throws Exception {
        HostRun run = new HostRun("inoutrpt.json", "cad_inputoutputrpt");
        session = run.session;
        return run.run("[" + OPEN + steps + "]");
    }

    @Test
    void prepareQuery() throws Exception {
        run("");
        InputOutputRptPlugin plugin = new InputOutputRptPlugin();
        plugin.setView(session.getView());
        ReportQueryParam param = new ReportQueryParam();
        plugin.beforeQuery(param);
        assertEquals("sca", param.getFilter().getString("appnum"));
    }

    @Test
    void refuseQueryWithoutOrg() throws Exception {
        // With the org cleared, the query is refused before any rows are shown, so the transcript
        // ends on the refusal.
        String out = run(", {\"set\": \"accountorg\", \"value\": null}, {\"query\": true, \"rows\": []}");
        assertTrue(out.endsWith("== query\n  refused: 请选择核算组织。\n"), out);
    }

    @Test
    void defaultFilterOnOpen() throws Exception {
        String out = run("");
        // This is an exact match: opening defaults to org 100, shows manuorg for the multi-factory
        // org, and hides the planned date range while detail is off.
        assertEquals("== open cad_inputoutputrpt app=sca\n  value accountorg = ORG-A(100)\n  show manuorg\n  update view accountorg\n  show manuorg\n"
                + "  hide planneddate\n", out);
    }

    @Test
    void cascadeClearAndPlannedDates() throws Exception {
        String out = run(", {\"set\": \"costcenter\", \"value\": 701}, {\"set\": \"costobject\", \"value\": 650}, {\"set\": \"material\", \"value\": 600},"
                + "{\"set\": \"costobject\", \"value\": null}, {\"set\": \"costobject\", \"value\": 650}, {\"set\": \"material\", \"value\": 600},"
                + "{\"set\": \"manuorg\", \"value\": [200]}, {\"set\": \"accountorg\", \"value\": 101}, {\"set\": \"isshowdetail\", \"value\": true},"
                + "{\"set\": \"isshowdetail\", \"value\": false}");
        // Clearing the cost object clears the material too.
        assertTrue(out.contains("== set costobject = null\n  value costobject = null\n  value material = null\n"), out);
        // Switching the org to 101 clears cost center, cost object and material, and hides
        // manuorg.
        assertTrue(out.contains("== set accountorg = 101\n  value accountorg = ORG-B(101)\n  value costcenter = null\n  value costobject = null\n"
                + "  value material = null\n  hide manuorg\n"), out);
        // Turning detail on shows the planned date range and fills its start; only the "20" prefix
        // is matched, so the date itself is not fixed.
        assertTrue(out.contains("show planneddate\n  value planneddate_startdate = 20"), out);
        // Turning detail off hides the range and empties both of its ends.
        assertTrue(out.contains("hide planneddate\n  value planneddate_startdate = null\n  value planneddate_enddate = null\n"), out);
    }

    @Test
    void restrictPickers() throws Exception {
        // After the org is cleared, the manuorg picker is refused with a tip, and the cost-center
        // and material pickers widen to orgs 100, 101 and 102.
        String out = run(", {\"f7\": \"accountorg\"}, {\"f7\": \"manuorg\"}, {\"set\": \"manuorg\", \"value\": [201]}, {\"f7\": \"costcenter\"}, {\"f7\": \"costobject\"},"
                + "{\"set\": \"costcenter\", \"value\": 701}, {\"f7\": \"costobject\"}, {\"f7\": \"material\"}, {\"set\": \"accountorg\", \"value\": null},"
                + "{\"f7\": \"manuorg\"}, {\"f7\": \"costcenter\"}, {\"f7\": \"material\"}");
        // With manuorg 201 set, the cost-center filter takes enabled centers of org 100 in that
        // factory, or any center of orgs 100 and 101, which share group account 302. The
        // cost-object picker lists objects of the centers found, and once center 701 is set, only
        // that center's objects.
        for (String line : new String[]{"lists: ORG-A(100), ORG-B(101), ORG-C(102)", "lists: MF-1(200), MF-2(201)",
                "filters=[(((accountorg = 100L) and (enable = '1')) and (manuorg in (201L))) or (accountorg in (100L, 101L)), orgduty.number = '4']\n"
                        + "  lists: CC-1(701), CC-3(703), CC-B(705)", "filters=[costcenter in (701L, 703L, 702L, 705L)]\n  lists: 650, 651, 655",
                "filters=[costcenter = 701L]\n  lists: 650", "filters=[id in (600L)]\n  lists: MAT-1(600)", "tip: 请选择核算组织。\n  picker cancelled",
                "filters=[accountorg in (100L, 101L, 102L), orgduty.number = '4']\n  lists: CC-1(701), CC-3(703), CC-B(705), CC-C(706)",
                "filters=[id in (600L, 601L, 602L, 603L)]"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    void openCompletionBillsBehindRow() throws Exception {
        // Row 0 filters the completion bills by org, plan PO-1 and cost object 650, linking 3001
        // and 3002. Row 1 has no plan, so only cost object 651 limits it, linking 3003.
        String out = run(", {\"set\": \"isshowdetail\", \"value\": true}, " + ROWS + ", {\"hyperlink\": \"totalinqty\", \"row\": 0}, {\"hyperlink\": \"totalinqty\", \"row\": 1}");
        assertTrue(out.contains("open list cad_factnedoutputbill show=MainNewTabPage params={org=100, source=HyperLink} filters=[(((appnum = 'sca') and (org = 100L))"
                + " and (entryentity.plannedoutput.billno = 'PO-1')) and (entryentity.costobject.id = 650L)] linkPkIds=[3001, 3002]"), out);
        assertTrue(out.contains("filters=[((appnum = 'sca') and (org = 100L)) and (entryentity.costobject.id = 651L)] linkPkIds=[3003]"), out);
    }

    @Test
    void pruneAndFreezeColumns() throws Exception {
        // The same rows are queried first without detail and then with it.
        String out = run(", " + ROWS + ", {\"set\": \"isshowdetail\", \"value\": true}, " + ROWS);
        // Without detail the plan and date columns are dropped and the input quantity has no link;
        // seq and the org columns stay frozen.
        assertTrue(out.contains("columns: seq \"序号\" integer frozen; accountorgnum \"核算组织编码\" text frozen; accountorgname \"核算组织\" text frozen; "
                + "costobjectnum \"成本核算对象\" basedata; totalinqty \"投入数量\" decimal; totaloutqty"), out);
        // With detail the plan, status and date columns come back, and the input quantity becomes
        // a hyperlink.
        assertTrue(out.contains("accountorgname \"核算组织\" text frozen; plannum \"计划号\" text; closeingstatuses \"关闭状态\" text; planneddates \"计划日期\" text; "
                + "factneddates \"完工日期\" text; costobjectnum \"成本核算对象\" basedata; totalinqty \"投入数量\" decimal link;"), out);
    }

    @Test
    void logEachQuery() throws Exception {
        String out = run(", " + ROWS);
        // The query log entry is written under app cad for org 100.
        assertTrue(out.contains("log: user=1 app=cad obj=cad_inputoutputrpt org=100 op=查询: 查询投入产出数据"), out);
    }
}
