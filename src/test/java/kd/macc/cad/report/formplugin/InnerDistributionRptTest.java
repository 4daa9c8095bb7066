/*
 * Drives the inner distribution report form through the form host on innerdist.json and checks the
 * text transcript that each step sequence produces. Each test builds a JSON array of steps (open,
 * set, f7, query, hyperlink). run hands that array to a fresh HostRun and stores the run's session
 * in the static field, so a test that needs the view must call run first. query adds the open
 * step, a begin period of 502 and detail mode ahead of the caller's steps, and then closes with
 * the query step. Assertions match substrings of the transcript, so spacing, number scale and the
 * Chinese labels must match exactly.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.report.ReportQueryParam;
import org.junit.jupiter.api.Test;
import reporthost.FormSession;
import reporthost.HostRun;

/**
 * On innerdist.json: org 100 (multi-factory) with profit-center account 300 (current period 2024-03);
 * bills ALLOC-001 (2024-02, 100 allocated 30 + 50), ALLOC-002 (2024-02, 60 unallocated), ALLOC-003 (2024-03, 40) and
 * an eca bill; org 101 with single-factory account 303.
 */
class InnerDistributionRptTest {
    /**
     * The trailing comma and space let later steps be appended directly; callers that want the
     * open step alone strip the separator off.
     */
    static final String OPEN = "{\"open\": {\"appId\": \"sca\"}}, ";
    static FormSession session;

    /**
     * Every call starts again from innerdist.json, so nothing carries over between calls except
     * the session of the latest run.
     */
    static String run(String steps) throws Exception {
        HostRun run = new HostRun("innerdist.json", "cad_innerdistribution");
        session = run.session;
        return run.run("[" + steps + "]");
    }

    static String query(String steps) throws Exception {
        // The caller's steps go just before the query step, so any non-empty argument must end
        // with ", " to keep the array valid.
        return run(OPEN + "{\"set\": \"beginperiod\", \"value\": 502}, {\"set\": \"dividedetail\", \"value\": true}, " + steps + "{\"query\": true}");
    }

    @Test
    void queryRowsWithSubtotalsAndTotal() throws Exception {
        String out = query("");
        // ALLOC-001 carries 100 in total with 30 and 50 allocated, so its cost-center subtotal and
        // its manufacturing-org subtotal both show 100, with 80 allocated and 20 left.
        assertTrue(out.contains("2024年2期 | MF-1 | 一厂 | PC-1 | 利润中心1 | CC-1 | 一车间 | 801 | SE-POW | 电费 | 850 | ALLOC-001 | 650 | 600 | 100 | 30 | 0 | 1\n"
                + "2024年2期 | MF-1 | 一厂 | PC-1 | 利润中心1 | CC-1 | 一车间 | 801 | SE-POW | 电费 | 850 | ALLOC-001 | 651 | 601 | 0 | 50 | 0 | 1\n"
                + "2024年2期 | MF-1 | 一厂 |  |  | 小计 |  |  |  |  |  |  |  |  | 100.0000000000 | 80 | 20.0000000000 | 1\n"
                + "2024年2期 | MF-1 | 一厂 | 小计 |  |  |  |  |  |  |  |  |  |  | 100.0000000000 | 80 | 20.0000000000 | 1\n"), out);
        // The period subtotal adds ALLOC-002's unallocated 60: 100 + 60 = 160 in total, 80
        // allocated, and 20 + 60 = 80 unallocated.
        assertTrue(out.contains("小计 |  |  |  |  |  |  |  |  |  |  |  |  |  | 160.0000000000 | 80 | 80.0000000000 | 1\n"), out);
        // The total adds ALLOC-003's 40 from 2024-03, which is fully allocated: 160 + 40 = 200 and
        // 80 + 40 = 120, while the unallocated 80 stays the same.
        assertTrue(out.contains("合计 |  |  |  |  |  |  |  |  |  |  |  |  |  | 200.0000000000 | 120 | 80.0000000000 | 1\n(13 rows)"), out);
        // The eca bill must be left out, because the form was opened under sca.
        assertFalse(out.contains("ALLOC-ECA"), out);
    }

    @Test
    void prepareQuery() throws Exception {
        // Stripping the separator leaves a one-step array that only opens the form and fills its
        // defaults.
        run(OPEN.replace(", ", ""));
        InnerDistributionRptPlugin plugin = new InnerDistributionRptPlugin();
        // session was set by the run call above, so the plugin works on the view with its
        // defaulted filter.
        plugin.setView(session.getView());
        ReportQueryParam param = new ReportQueryParam();
        plugin.beforeQuery(param);
        assertEquals("sca", param.getFilter().getString("appnum"));
    }

    @Test
    void defaultOrgAccountCurrencyPeriods() throws Exception {
        String out = run(OPEN.replace(", ", ""));
        // Once org 100 is defaulted, the cost account, its currency and both periods follow; the
        // periods take the account's current period, 503.
        assertTrue(out.contains("value costaccount = CA-PC(300)\n") && out.endsWith("value currency = CNY(1)\n  update view currency\n"
                + "  value beginperiod = 2024-03(503)\n  value endperiod = 2024-03(503)\n  update view beginperiod\n  update view endperiod\n"
                + "  show manuorg\n  update view costaccount\n"), out);
        assertTrue(out.contains("== open cad_innerdistribution app=sca\n  value accountorg = ORG-A(100)\n"), out);
    }

    @Test
    void cascadeAndSyncElements() throws Exception {
        String out = run(OPEN + "{\"set\": \"manuorg\", \"value\": [200]}, {\"set\": \"costaccount\", \"value\": 301},"
                + "{\"set\": \"endperiod\", \"value\": 501}, {\"set\": \"fsubelement\", \"value\": [811]}, {\"set\": \"felement\", \"value\": [800]},"
                + "{\"set\": \"profitcenter\", \"value\": [910]}, {\"set\": \"mulprofitcentergroup\", \"value\": [900]}");
        // Choosing account 301 clears manuorg, currency and both periods; the currency stays null
        // because the account has none, and the begin period is refilled with 502.
        assertTrue(out.contains("== set costaccount = 301\n  value costaccount = CA-NOCUR(301)\n  value manuorg = []\n  value currency = null\n"
                + "  value beginperiod = null\n  value endperiod = null\n  update view currency\n  value beginperiod = 2024-02(502)"), out);
        // An end period earlier than the begin period is moved up to the begin period, so 501
        // becomes 502.
        assertTrue(out.contains("value endperiod = 2024-01(501)\n  value endperiod = 2024-02(502)"), out);
        // Choosing a sub-element fills in its parent element, and choosing an element the
        // sub-element doesn't belong to empties the sub-element list.
        assertTrue(out.contains("value fsubelement = [SE-POW(811)]\n  value felement = [EL-FEE(801)]"), out);
        assertTrue(out.contains("value felement = [EL-MAT(800)]\n  value fsubelement = []"), out);
        // Picking a profit center group drops the profit centers chosen before it.
        assertTrue(out.contains("value mulprofitcentergroup = [PG-1(900)]\n  value profitcenter = []"), out);
    }

    @Test
    void refuseInvalidQuery() throws Exception {
        // Each query follows one more cleared field, so the refusals come in this order: currency
        // missing (account 301), end period, begin period, cost account, org.
        String out = run(OPEN + "{\"set\": \"costaccount\", \"value\": 301}, {\"query\": true}, {\"set\": \"endperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"beginperiod\", \"value\": null}, {\"query\": true}, {\"set\": \"costaccount\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"accountorg\", \"value\": null}, {\"query\": true}");
        // The currency tip uses a half-width comma here; each tip must match the report's text
        // exactly.
        for (String tip : new String[]{"币种为空,请检查成本账簿是否关联币种。", "请输入结束期间。", "请输入开始期间。", "请填写“成本账簿”。", "请填写“核算组织”。"}) {
            assertTrue(out.contains("tip: " + tip + "\n  query refused"), tip + "\n" + out);
        }
    }

    @Test
    void restrictPickers() throws Exception {
        // The pickers are opened first with org 100 and account 300 defaulted, then again after
        // the account and then the org are cleared, to reach the refusal tips.
        String out = run(OPEN + "{\"f7\": \"accountorg\"}, {\"f7\": \"costaccount\"}, {\"f7\": \"manuorg\"}, {\"f7\": \"costcenter\"}, {\"f7\": \"beginperiod\"},"
                + "{\"set\": \"felement\", \"value\": [801]}, {\"f7\": \"fsubelement\"}, {\"set\": \"mulprofitcentergroup\", \"value\": [901]}, {\"f7\": \"profitcenter\"},"
                + "{\"set\": \"costaccount\", \"value\": null}, {\"f7\": \"endperiod\"}, {\"set\": \"accountorg\", \"value\": null}, {\"f7\": \"costcenter\"}, {\"f7\": \"beginperiod\"}");
        // The cost-center picker is filtered to enabled centers of org 100 with duty 4, and the
        // begin-period picker to non-adjusting periods from 502 on.
        for (String line : new String[]{"lists: ORG-A(100), ORG-B(101)", "lists: CA-PC(300), CA-NOCUR(301)", "lists: MF-1(200), MF-2(201)",
                "filters=[(accountorg = 100L) and (enable = '1'), orgduty = 4L]\n  lists: CC-1(701), CC-2(705)",
                "filters=[(periodtype = 1L) and (id >= 502L), isadjustperiod = false]\n  lists: 2024-02(502), 2024-03(503)",
                "lists: SE-POW(811), SE-REP(812)", "lists: PC-2(911)", "tip: 请填写“成本账簿”。\n  picker cancelled",
                "tip: 请填写“核算组织”。\n  picker cancelled", "tip: 请选择核算组织。\n  picker cancelled"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    void openBillFromCell() throws Exception {
        // The second run replaces the session; in its query without detail mode, row 4 holds bill
        // pk 2002, which the hyperlink opens read-only in a new tab.
        String out = query("") + run(OPEN + "{\"set\": \"beginperiod\", \"value\": 502}, {\"query\": true}, {\"hyperlink\": \"billno\", \"row\": 4}");
        assertTrue(out.contains("== hyperlink billno row 4\n  open bill cad_mfgfeeallocco show=MainNewTabPage status=VIEW params={viewOnly=view} pk=2002"), out);
    }

    @Test
    void hideColumns() throws Exception {
        // The first query runs with sumbyperiod on under org 100; the second switches to org 101,
        // whose account is single-factory.
        String out = run(OPEN + "{\"set\": \"sumbyperiod\", \"value\": true}, {\"query\": true}, {\"set\": \"accountorg\", \"value\": 101}, {\"query\": true}");
        // Summing by period hides the period column, while the manufacturing-org and profit-center
        // columns stay visible.
        assertTrue(out.contains("columns: period \"期间\" text hidden; manuorgnum \"生产组织编码\" text; manuorgname \"生产组织\" text; productgroup \"产品组\" integer hidden; "
                + "profitcenternum \"利润中心编码\" text; "), out);
        // With dividedetail left unset, the expense item, bill number, cost object and material
        // columns are hidden.
        assertTrue(out.contains("expenseitem \"费用项目\" basedata hidden; billno \"单据编号\" text hidden; costobject \"成本核算对象\" basedata hidden; material \"物料\" basedata hidden;"), out);
        // For org 101 the manufacturing-org and profit-center columns are hidden as well.
        assertTrue(out.contains("manuorgnum \"生产组织编码\" text hidden; manuorgname \"生产组织\" text hidden; productgroup \"产品组\" integer hidden; "
                + "profitcenternum \"利润中心编码\" text hidden; profitcentername \"利润中心\" text hidden;"), out);
    }

    @Test
    void labelRowsAndFillValues() throws Exception {
        // mergesame blanks label cells that repeat the row above, so the second ALLOC-001 row
        // keeps only its numbers and its sequence.
        String out = query("{\"set\": \"mergesame\", \"value\": true}, {\"set\": \"onlyundivide\", \"value\": true}, ");
        assertTrue(out.contains("\n |  |  |  |  |  |  |  |  |  |  |  | 651 | 601 | 0 | 50 | 0 | 1\n"), out);
        // ALLOC-002 (60, nothing allocated) is the first row of its cost center, so it keeps its
        // labels, and its subtotal row repeats the 60.
        assertTrue(out.contains("2024年2期 | MF-2 | 二厂 | PC-2 | 利润中心2 | CC-2 | 二车间 | 801 | SE-REP | 修理费 | 851 | ALLOC-002 | 650 | 600 | 60 | 0 | 60 | 1\n"
                + "2024年2期 | MF-2 | 二厂 | PC-2 | 利润中心2 | CC-2 | 二车间 |  |  |  |  |  |  |  | 60.0000000000 | 0 | 60.0000000000 | 1\n"), out);
        // The subtotal and total rows start at the beginning of a line, so they are not blanked by
        // merging.
        assertTrue(out.contains("\n小计 |  |") && out.contains("\n合计 |  |"), out);
    }

    @Test
    void logEachQuery() throws Exception {
        String out = query("");
        // Each query writes an operation log entry under app cad for org 100.
        assertTrue(out.contains("log: user=1 app=cad obj=cad_innerdistribution org=100 op=查询: 成本核算对象分配表查询"), out);
    }
}
