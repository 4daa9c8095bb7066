/*
 * Drives ProcessInOutPutRptPlugin through the form host on procinout.json and checks the text the
 * host prints for each scripted step. Each call to run builds a fresh HostRun whose script opens
 * the form under app sca first. It keeps that run's FormSession in a static field, so tests that
 * call beforeQuery or verifyQuery directly must call run first to get a view holding the opened
 * defaults. Output is matched with contains or startsWith, so each check fixes a fragment and the
 * order of lines inside it, not the whole trace.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import org.junit.jupiter.api.Test;
import reporthost.FormSession;
import reporthost.HostRun;

/**
 * On procinout.json: org 100, process-cost account 300 (current period 2024-03), cost-center account 301,
 * plain account 302. Cost object CO-MAIN (open plan, two processes, by-products CO-BY and CO-BY2), CO-2 (plan closed
 * in 2024-03), CO-OLD (closed in 2024-02) and CO-NOPROC (no process structure).
 */
class ProcessInOutPutRptTest {
    /**
     * Every script starts with this open step and the caller's steps are appended right after it,
     * so a non-empty step list has to begin with a comma.
     */
    static final String OPEN = "{\"open\": {\"appId\": \"sca\"}}";
    /**
     * Replaced on every run call, so it holds the view of the most recent host run only.
     */
    static FormSession session;

    /**
     * Returns everything the host printed for the script, one block per step headed by "== ".
     */
    static String run(String steps) throws Exception {
        HostRun run = new HostRun("procinout.json", "ProcessInOutPutRptPlugin");
        session = run.session;
        return run.run("[" + OPEN + steps + "]");
    }

    @Test
    void queryProcessQuantitiesSorted() throws Exception {
        String out = run(", {\"query\": true}");
        // The rows are matched as one block ending in the row count, so all five must be adjacent
        // in this order and no other row may appear. Cost object numbers come in plain string
        // order (CO-2, CO-BY, CO-BY2, CO-MAIN), CO-MAIN's two rows follow the 760 and 761 column,
        // and the by-products get rows of their own.
        assertTrue(out.contains("503 | 654 | CO-2 | true | OP-002 | 705 | 760 | 1 | 10 | 0 | 0 | 20 | 0 | 0 | 0 | 0 | 20\n"
                + "503 | 652 | CO-BY | false | OP-001 | 701 | 761 | 1 | 20 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 5\n"
                + "503 | 653 | CO-BY2 | false | OP-001 | 701 | 761 | 1 | 20 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 2\n"
                + "503 | 650 | CO-MAIN | false | OP-001 | 701 | 760 | 1 | 10 | 15 | 1 | 50 | 60 | 2 | 4 | 0 | 0\n"
                + "503 | 650 | CO-MAIN | false | OP-001 | 701 | 761 | 1 | 20 | 10 | 0 | 60 | 0 | 1 | 3 | -1 | 65\n(5 rows)"), out);
        // The operation log names the object cad_mfgcsallocrpt and the queried org, not the form
        // plugin.
        assertTrue(out.contains("log: user=1 app=sca obj=cad_mfgcsallocrpt org=100 op=查询: 查询成功。"), out);
    }

    @Test
    void periodWithoutPreviousPeriodFailsAndTheNextStepRuns() throws Exception {
        // Period 501 has no previous period, so the first query fails with a NullPointerException;
        // the host still runs the later steps, as the successful query on 503 shows.
        String out = run(", {\"set\": \"fperiod\", \"value\": 501}, {\"query\": true}, {\"set\": \"fperiod\", \"value\": 503}, {\"query\": true}");
        assertTrue(out.contains("== query\n  error: java.lang.NullPointerException"), out);
        assertTrue(out.contains("503 | 654 | CO-2 |"), out);
    }

    @Test
    void prepareQuery() throws Exception {
        run("");
        // A fresh plugin bound to the opened view, called outside the host, shows that beforeQuery
        // alone copies the opening app id into the appnum filter.
        ProcessInOutPutRptPlugin plugin = new ProcessInOutPutRptPlugin();
        plugin.setView(session.getView());
        ReportQueryParam param = new ReportQueryParam();
        plugin.beforeQuery(param);
        assertEquals("sca", param.getFilter().getString("appnum"));
    }

    @Test
    void refuseInvalidQueryAndScopeCostObjects() throws Exception {
        // Each query follows a step that clears one more field, so the four queries meet four
        // different checks: an account without the required parameters, then no period, no account
        // and no org.
        String out = run(", {\"set\": \"fcostaccount\", \"value\": 302}, {\"query\": true}, {\"set\": \"fperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"fcostaccount\", \"value\": null}, {\"query\": true}, {\"set\": \"forg\", \"value\": null}, {\"query\": true}");
        for (String tip : new String[]{"未开启“成本中心参与在产分摊”或“核算工序成本”参数，不允许查询“车间投入产出表”。", "请选择“核算期间”。", "请选择“成本账簿”。", "请选择“核算组织”。"}) {
            // The tip has to sit directly before the refusal line, so no other message may come
            // between them.
            assertTrue(out.contains("tip: " + tip + "\n  query refused"), tip + "\n" + out);
        }
        // A new run restores the defaults (org 100, account 300, period 503) before verifyQuery is
        // called directly.
        run("");
        ReportQueryParam param = new ReportQueryParam();
        // The anonymous subclass sets the view in its instance initializer. verifyQuery returns
        // true and writes the cost objects in scope into the filter: CO-MAIN and CO-2 for 2024-03.
        // CO-OLD (closed in 2024-02), CO-NOPROC (no process structure) and the by-products are
        // left out.
        assertTrue(new ProcessInOutPutRptPlugin() {{ setView(session.getView()); }}.verifyQuery(param));
        assertEquals(Set.of(650L, 654L), param.getFilter().getFilterItem("costobjectids").getValue());
    }

    @Test
    void defaultOrgAccountPeriod() throws Exception {
        String out = run("");
        // The defaults are written right after open, in org, account, period order, with the
        // period set to account 300's current period 2024-03.
        assertTrue(out.startsWith("== open ProcessInOutPutRptPlugin app=sca\n  value forg = ORG-A(100)\n  value fcostaccount = CA-PROC(300)\n"
                + "  value fperiod = 2024-03(503)\n"), out);
    }

    @Test
    void cascadeOrgAccountPeriod() throws Exception {
        // Changing the account moves the period, to 2024-02 (502) for account 301. Clearing the
        // org clears account and period with it, and setting the org again fills all three
        // defaults back.
        String out = run(", {\"set\": \"fcostaccount\", \"value\": 301}, {\"set\": \"forg\", \"value\": null}, {\"set\": \"forg\", \"value\": 100}");
        assertTrue(out.contains("== set fcostaccount = 301\n  value fcostaccount = CA-CC(301)\n  value fperiod = 2024-02(502)\n"), out);
        assertTrue(out.contains("== set forg = null\n  value forg = null\n  value fcostaccount = null\n  value fperiod = null\n"), out);
        assertTrue(out.contains("== set forg = 100\n  value forg = ORG-A(100)\n  value fcostaccount = CA-PROC(300)\n  value fperiod = 2024-03(503)\n"), out);
    }

    @Test
    void restrictOrgAccountPeriodPickers() throws Exception {
        // The account picker lists account 302 as well, though queries on it are refused. The
        // period picker filters on period type 1, ids from 501 and no adjustment periods. A picker
        // whose parent field is empty is cancelled with a tip naming that parent.
        String out = run(", {\"f7\": \"forg\"}, {\"f7\": \"fcostaccount\"}, {\"f7\": \"fperiod\"}, {\"set\": \"fcostaccount\", \"value\": null},"
                + "{\"f7\": \"fperiod\"}, {\"set\": \"forg\", \"value\": null}, {\"f7\": \"fcostaccount\"}");
        for (String line : new String[]{"lists: ORG-A(100), ORG-B(101)", "lists: CA-PROC(300), CA-CC(301), CA-NONE(302)",
                "filters=[((periodtype = 1L) and (id >= 501L)) and (isadjustperiod = false)]\n  lists: 2024-01(501), 2024-02(502), 2024-03(503)",
                "== f7 fperiod\n  tip: 请选择“成本账簿”。\n  picker cancelled", "== f7 fcostaccount\n  tip: 请选择“核算组织”。\n  picker cancelled"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    void restrictCostObjectPicker() throws Exception {
        // The cost object id filter depends on the period: 650 and 654 for 2024-03, but 650 and
        // 655 for 2024-02, where CO-OLD is still offered. Without a period the picker is
        // cancelled, and CO-NOPROC is never offered.
        String out = run(", {\"f7\": \"fmulcostobject\"}, {\"set\": \"fperiod\", \"value\": 502}, {\"f7\": \"fmulcostobject\"},"
                + "{\"set\": \"fperiod\", \"value\": null}, {\"f7\": \"fmulcostobject\"}");
        assertTrue(out.contains("filters=[id in (650L, 654L)]\n  lists: CO-MAIN(650), CO-2(654)"), out);
        assertTrue(out.contains("filters=[id in (650L, 655L)]\n  lists: CO-MAIN(650), CO-OLD(655)"), out);
        assertTrue(out.contains("tip: 请选择“核算期间”。\n  picker cancelled"), out);
        assertFalse(out.contains("CO-NOPROC"), out);
    }
}
