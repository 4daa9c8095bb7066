/*
 * Drives the auxiliary production allocation report on mfgalloc.json through the form host, in
 * both actual and plan mode. Plan mode is reached by opening again with the isplandata parameter,
 * and PLAN adds the separator so more steps can follow. run(form, steps) opens any form on this
 * data and keeps the latest session in the static field. MfgCostcenterAllocRptTest reuses that
 * method and that field, so the two test classes share them. The tests cover the query results
 * with totals and merged periods, default values, cascading clears, query refusals, picker
 * filters, hidden columns and blanking of repeated cells.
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
 * Through the form host on mfgalloc.json: org 100 (multi-factory) with main account 300 (current period
 * 2024-03), aux bills of cost centers 700 (periods 2024-02 and 2024-03) and 703 (2024-02, mutual), one unallocated
 * bill (status 0, amount 90), plan bills of schemes 600 (amount 800) and 601.
 */
class MfgAuxAllocRptTest {
    /**
     * The trailing comma and space let further steps follow the open step directly.
     */
    static final String OPEN = "{\"open\": {\"appId\": \"sca\"}}, ";
    /**
     * The isplandata parameter switches the form into plan mode; used alone, it stays a complete
     * one-step array.
     */
    static final String PLAN_OPEN = "{\"open\": {\"appId\": \"sca\", \"params\": {\"isplandata\": \"true\"}}}";
    static final String PLAN = PLAN_OPEN + ", ";

    static FormSession session;

    /**
     * Every call starts over from mfgalloc.json, and session always holds the most recent run.
     */
    static String run(String form, String steps) throws Exception {
        HostRun run = new HostRun("mfgalloc.json", form);
        session = run.session;
        return run.run("[" + steps + "]");
    }

    static String run(String steps) throws Exception {
        return run("cad_mfgauxallocrpt", steps);
    }

    @Test
    void queryActualAndPlanRowsWithTotalsAndMergedPeriods() throws Exception {
        // Four queries run in one session: carry method A, then merged periods, then method B,
        // then plan data after the form is reopened in plan mode.
        String out = run(OPEN + "{\"set\": \"beginperiod\", \"value\": 502}, {\"set\": \"carrymtd\", \"value\": \"A\"}, {\"query\": true},"
                + "{\"set\": \"periodmerge\", \"value\": true}, {\"query\": true},"
                + "{\"set\": \"carrymtd\", \"value\": \"B\"}, {\"query\": true}," + PLAN + "{\"query\": true}");
        // Center 700's 2024-02 bill: 100 units at 10 give 1000, split as 400 to CC-ADM and 600 to
        // CC-BAS1, followed by a total row; the last column counts the rows. The 703 row is
        // mutual: 30 units at 10 give 300, of which 10 units (100) go to aux center 700.
        assertTrue(out.contains("2024年2期 | 200 | MF-1 | 700 | direct | FY01 | 电费 | 850 | 1000.0000000000 | 100.0000000000 | 10.0000000000 | 1000.0000000000 | CC-ADM | 702 | 0 | 0 | 40.0000000000 | 400.0000000000 | 1\n"
                + "2024年2期 | 200 | MF-1 | 700 | direct | FY01 | 电费 | 850 |  |  |  |  | CC-BAS1 | 701 | 0 | 0 | 60.0000000000 | 600.0000000000 | 2\n"
                + "2024年2期 | 200 | MF-1 | 700 |  |   | 合计 |  | 1000.0000000000 |  |  | 1000.0000000000 |  |  |  | 0 |  | 1000.0000000000 | 3\n"
                + "2024年2期 | 201 | MF-2 | 703 | mutual | FY02 | 修理费 | 850 | 300.0000000000 | 30.0000000000 | 10.0000000000 | 300.0000000000 | CC-AUX1 | 700 | 10.0000000000 | 100.0000000000 | 0.0000000000 | 0.0000000000 | 4\n"), out);
        // The grand total for method A is 1800, of which 100 moves between aux centers, so 1800 -
        // 100 = 1700 leaves them.
        assertTrue(out.contains(" |  |  |  |   | 合计 |  | 1800.0000000000 |  |  | 1800.0000000000 |  |  |  | 100.0000000000 |  | 1700.0000000000 | 10\n"), out);
        // With periods merged, the period column is gone and center 700's two periods add up to
        // 1500 over 150 units; the rate shows as 10 without decimal places.
        assertTrue(out.contains("200 | MF-1 | 700 | direct | FY01 | 电费 | 850 | 1500.0000000000 | 150.0000000000 | 10 | 1500.0000000000 | CC-ADM | 702 | 0 | 0 | 60.0000000000 | 600.0000000000 | 1\n"), out);
        // Method B puts the source amount on its own row and the receiving center on the next row.
        assertTrue(out.contains("200 | MF-1 | 700 | direct | FY01 | 电费 | 850 | 1500.0000000000 | 150.0000000000 | 10 | 1500.0000000000 |  |  |  |  |  |  | 1\n"
                + "200 | MF-1 | 700 | direct | FY01 | 电费 | 850 |  |  |  |  | CC-ADM | 702 | 0 | 0 | 60.0000000000 | 600.0000000000 | 2\n"), out);
        // The plan query reads scheme 600's bill of 800 (80 units at 10) under period 2024-02.
        assertTrue(out.contains("2024年2期 | 200 | MF-1 | 700 | direct | FY01 | 电费 | 850 | 800.0000000000 | 80.0000000000 | 10.0000000000 | 800.0000000000 |  |"), out);
        assertFalse(out.contains("| 700 | direct | FY02") || out.contains("| 111 |"), out);
        // The query log entry here is written under app sca, unlike the inner distribution report,
        // which logs under cad.
        assertTrue(out.contains("log: user=1 app=sca obj=cad_mfgauxallocrpt org=100 op=查询: 查询成功"), out);
    }

    @Test
    void prepareQuery() throws Exception {
        // After a plan-mode open, beforeQuery also sets the plan entity type in the custom
        // parameters.
        run(PLAN_OPEN);
        MfgAuxAllocRptPlugin plugin = new MfgAuxAllocRptPlugin();
        plugin.setView(session.getView());
        ReportQueryParam param = new ReportQueryParam();
        plugin.beforeQuery(param);
        assertEquals("sca", param.getFilter().getString("appnum"));
        assertEquals("cad_planauxprodalloc", param.getCustomParam().get("entitytype"));
    }

    @Test
    void nameExportFile() throws Exception {
        // The export step reports the names the plugin gives the exported file: the form id and
        // the report title.
        String out = run("{\"export\": true}");
        assertTrue(out.contains("== export\n  export names: [cad_mfgauxallocrpt, 辅助生产分配表（计划）]\n"), out);
    }

    @Test
    void defaultFilterOnOpen() throws Exception {
        // Two opens happen in one run. In actual mode the org, account, currency and current
        // period 503 are filled, planscheme is hidden and manuorgf is shown. Plan mode then picks
        // scheme 600 with periods 501 to 502 and makes planscheme required.
        String out = run(OPEN + PLAN_OPEN);
        assertTrue(out.contains("value accountorg = ORG-A(100)\n  value costaccount = CA-MAIN(300)\n  value currency = CNY(1)"), out);
        assertTrue(out.contains("value beginperiod = 2024-03(503)\n  value endperiod = 2024-03(503)"), out);
        assertTrue(out.contains("hide planscheme\n  show manuorgf"), out);
        assertTrue(out.contains("value planscheme = PS-2024(600)\n  value beginperiod = 2024-01(501)\n  value endperiod = 2024-02(502)"), out);
        assertTrue(out.contains("show planscheme\n  must input planscheme: true"), out);
    }

    @Test
    void cascadeAndKeepPeriodsOrdered() throws Exception {
        // The steps clear or change one filter at a time, so each assertion below checks the
        // clearing that one change causes.
        String out = run(OPEN + "{\"set\": \"costaccount\", \"value\": 301}, {\"set\": \"beginperiod\", \"value\": 502},"
                + "{\"set\": \"endperiod\", \"value\": 501}, {\"set\": \"subcostcenterf\", \"value\": [701]},"
                + "{\"set\": \"benefcsorgduty\", \"value\": [4]}, {\"set\": \"accountorg\", \"value\": null}," + PLAN
                + "{\"set\": \"planscheme\", \"value\": null}");
        assertTrue(out.contains("value costaccount = CA-NOCUR(301)\n  value currency = null"), out);
        // An end period earlier than the begin period is moved up to the begin period, so 501
        // becomes 502.
        assertTrue(out.contains("value endperiod = 2024-01(501)\n  value endperiod = 2024-02(502)"), out);
        // Choosing a beneficiary org duty empties the sub cost centers chosen before it.
        assertTrue(out.contains("value benefcsorgduty = [4(4)]\n  value subcostcenterf = []"), out);
        // Clearing the org clears the account and both periods and hides manuorgf.
        assertTrue(out.contains("value accountorg = null\n  value costaccount = null\n  value beginperiod = null\n"
                + "  value endperiod = null\n  hide manuorgf"), out);
        // Clearing the plan scheme clears both periods, since in plan mode the periods come from
        // the scheme.
        assertTrue(out.contains("value planscheme = null\n  value beginperiod = null\n  value endperiod = null"), out);
    }

    @Test
    void refuseInvalidQuery() throws Exception {
        // Each query follows one more cleared field, so the refusals come in this order: currency
        // (account 301), end period, begin period, cost account, org, and last, in plan mode, the
        // plan scheme.
        String out = run(OPEN + "{\"set\": \"costaccount\", \"value\": 301}, {\"query\": true}, {\"set\": \"endperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"beginperiod\", \"value\": null}, {\"query\": true}, {\"set\": \"costaccount\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"accountorg\", \"value\": null}, {\"query\": true}," + PLAN + "{\"set\": \"planscheme\", \"value\": null}, {\"query\": true}");
        // The currency tip here has a full-width comma, unlike the one in the inner distribution
        // report, and each list must match its own report's text.
        for (String tip : new String[]{"币种为空，请检查成本账簿是否关联币种。", "请输入结束期间。", "请输入开始期间。", "请填写“成本账簿”。",
                "请填写“核算组织”。", "“计划方案”不能为空。"}) {
            assertTrue(out.contains("tip: " + tip + "\n  query refused"), tip + "\n" + out);
        }
    }

    @Test
    void restrictPickers() throws Exception {
        // The pickers are reopened after each change of account, org and scheme, so that the
        // filters can be compared.
        String out = run(OPEN + "{\"f7\": \"accountorg\"}, {\"f7\": \"costaccount\"}, {\"f7\": \"manuorgf\"}, {\"f7\": \"beginperiod\"},"
                + "{\"f7\": \"costcenterf\"}, {\"set\": \"benefcsorgduty\", \"value\": [4]}, {\"f7\": \"subcostcenterf\"}, {\"f7\": \"planscheme\"},"
                + "{\"set\": \"costaccount\", \"value\": 302}, {\"f7\": \"costcenterf\"}, {\"f7\": \"subcostcenterf\"},"
                + "{\"set\": \"costaccount\", \"value\": null}, {\"f7\": \"beginperiod\"}, {\"f7\": \"costcenterf\"},"
                + "{\"set\": \"accountorg\", \"value\": null}, {\"f7\": \"manuorgf\"}, {\"f7\": \"beginperiod\"}," + PLAN + "{\"f7\": \"beginperiod\"},"
                + "{\"set\": \"planscheme\", \"value\": null}, {\"f7\": \"beginperiod\"}");
        // After benefcsorgduty [4], the sub cost-center filter keeps duty 4 within org 100.
        // Account 302 adds CC-B-AUX(704) and widens that filter to org 101. In plan mode the
        // period picker lists the scheme's periods, 412 to 502.
        for (String line : new String[]{"lists: ORG-A(100), ORG-B(101)", "lists: CA-MAIN(300), CA-NOCUR(301), CA-GRP(302)",
                "lists: MF-1(200), MF-2(201)", "lists: 2024-01(501), 2024-02(502), 2024-03(503)", "lists: CC-AUX1(700), CC-AUX2(703)\n",
                "filters=[accountorg in (100L), orgduty in (4L)]\n  lists: CC-BAS1(701)", "lists: PS-2024(600), PS-OFF(601)",
                "lists: CC-AUX1(700), CC-AUX2(703), CC-B-AUX(704)", "filters=[accountorg in (100L, 101L), orgduty in (4L)]",
                "tip: 请选择核算组织。", "tip: 请填写“成本账簿”。\n  picker cancelled", "tip: 请填写“核算组织”。\n  picker cancelled",
                "lists: 2023-12(412), 2024-01(501), 2024-02(502)", "tip: 请先选择计划方案。\n  picker cancelled"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    void hideColumns() throws Exception {
        // The first query merges periods; the second turns merging off and switches to account
        // 303.
        String out = run(OPEN + "{\"set\": \"periodmerge\", \"value\": true}, {\"query\": true},"
                + "{\"set\": \"periodmerge\", \"value\": false}, {\"set\": \"costaccount\", \"value\": 303}, {\"query\": true}");
        // Merging hides the period column and leaves the manufacturing-org columns shown.
        assertTrue(out.contains("columns: period \"期间\" text hidden; manuorg \"生产组织\" basedata; manuorgnumber \"生产组织编码\" text; "), out);
        // With account 303 the period shows again and the manufacturing-org columns are hidden.
        assertTrue(out.contains("columns: period \"期间\" text; manuorg \"生产组织\" basedata hidden; manuorgnumber \"生产组织编码\" text hidden;"), out);
    }

    @Test
    void blankRepeatedValues() throws Exception {
        // mergesame blanks cells that repeat the row above within one period.
        String out = run(OPEN + "{\"set\": \"beginperiod\", \"value\": 502}, {\"set\": \"mergesame\", \"value\": true}, {\"query\": true}");
        assertTrue(out.contains("2024年2期 | 200 | MF-1 | 700 | direct | FY01 | 电费 | 850 | 1000.0000000000 |"), out);
        // The second row of the same bill blanks the period, the factory id and center 700, but
        // keeps MF-1, the allocation type and the expense labels.
        assertTrue(out.contains("\n |  | MF-1 |  | direct | FY01 | 电费 | 850 |  |  |  |  | CC-BAS1 | 701 |"), out);
        // The 703 row keeps its factory and center because they change, but its period repeats and
        // is blanked.
        assertTrue(out.contains("\n | 201 | MF-2 | 703 | mutual |"), out);
        // A new period starts a row shown in full.
        assertTrue(out.contains("\n2024年3期 | 200 | MF-1 | 700 | direct |"), out);
    }
}
