/*
 * Drives the collection summary report form through HostRun with the collcheck.json fixture, then
 * asserts on its text output. Each output row lists column values separated by " | ". Steps are
 * given as a list of set, open, query, f7 and hyperlink actions. Most tests use a fresh host per
 * run; tests that need drill-in parameters first open the session with them.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/** Collection-quantity reconciliation summary, run through the form host. */
class CollectNumCheckRptPluginTest {
    private static final String FORM = "CollectNumCheckRptPlugin";

    /**
     * A new host per call, so no state carries between runs in one test.
     */
    private static String run(String steps) {
        return new HostRun("collcheck.json", FORM).run(steps);
    }

    /**
     * Each expected line must appear somewhere in the output, and the failure message prints the
     * whole output.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing [" + line + "] in\n" + out);
        }
    }

    @Test
    void queryGivesRowsAndSubtotalPerTargetBill() {
        // The B subtotal sums its rows: 18 source against 10 target gives 8, and 2 source bills
        // against 1 target bill gives 1.
        has(run("[{'set':'multargetbill','value':'A,B,E'},{'query':true}]"),
            "B | pom_mftorder | Production order | 102 | Factory 2 | 8 | 1 | 0 | 0 | 8 | 1 | 2024-03-10 |  | 100 | 11",
            "B |  | 合计 |  |  | 18 | 2 | 10 | 1 | 8 | 1 |  |  | 100 | 11",
            "E | im_materialreqoutbill | Material requisition | 101 | Factory 1 | 4 | 1 | 4 | 1 | 0 | 0 | 2024-03-06 | 2024-03-07 | 100 | 11",
            "(8 rows)");
    }

    @Test
    void sourceEntryCollectedIntoTwoTargetBillsCountsBoth() {
        // Quantities match (6 = 6), but one source bill against two target bills gives a size
        // difference of -1.
        has(run("[{'set':'multargetbill','value':'C'},{'query':true}]"),
            "C | im_mdc_mftmanuinbill | im_mdc_mftmanuinbill | 101 | Factory 1 | 6 | 1 | 6 | 2 | 0 | -1 | 2024-03-15 | 2024-03-17");
    }

    @Test
    void openedDirectlyOnAnAllRoOrgSearchesByEntryIdsButDrillInByDates() {
        // Opened directly, the query searches by entry ids, so no change log rows appear; drilled
        // in with dates, they do, and the source totals grow to 4 and 3.
        String direct = run("[{'set':'multargetbill','value':'A'},{'query':true}]");
        has(direct, "A |  | 合计 |  |  | 2 | 2 | 2 | 2 | 0 | 0");
        assertFalse(direct.contains("pom_xmftorderlog"));
        HostRun run = new HostRun("collcheck.json", FORM);
        run.session.open("sca", Map.of("org", 100L, "costaccount", 11L, "multargetbill", "A", "startdate", "2024-03-01", "enddate", "2024-03-31"));
        String linked = run.run("[{'query':true}]");
        has(linked, "A | pom_xmftorderlog | Production order change log | 101 | Factory 1 | 1 | 1 | 0 | 0 | 1 | 1",
            "A |  | 合计 |  |  | 4 | 3 | 2 | 2 | 2 | 1");
    }

    @Test
    void refusesIncompleteQueriesAndDerivesEntryIds() {
        // Each refusal is produced by leaving out or clearing one required field.
        has(run("[{'query':true}]"), "refused: 请选择成本目标单据。");
        has(run("[{'set':'multargetbill','value':'A'},{'set':'fcostaccount','value':null},{'query':true}]"),
            "refused: 请选择成本账簿。");
        has(run("[{'set':'multargetbill','value':'A'},{'set':'forg','value':null},{'query':true}]"),
            "refused: 请选择核算组织。");
        has(run("[{'set':'multargetbill','value':'A'},{'set':'forg','value':300},{'set':'fcostaccount','value':11},"
            + "{'set':'startdate','value':null},{'query':true}]"), "refused: 请选择日期范围。");
        // With nothing passed in, the entry ids are derived from the query scope.
        has(run("[{'set':'multargetbill','value':'A'},{'query':true}]"), "value entryids = 5011,5021");
    }

    @Test
    void defaultsOnOpenAndFromDrillInParameters() {
        has(run("[{'open':{}}]"), "value forg = ACC1(100)", "value fcostaccount = BK11(11)", "show mulbizorg");
        HostRun run = new HostRun("collcheck.json", FORM);
        // The null inside the passed entryIds is dropped, leaving "11,12,".
        run.session.open("sca", Map.of("org", 200L, "costaccount", 14L, "multargetbill", "C",
                "startdate", "2024-02-12", "enddate", "2024-02-18", "entryIds", "[11,null,12]"));
        has(run.run("[]"),
            "value forg = ACC2(200)", "value fcostaccount = BK14(14)", "value multargetbill = C",
            "value startdate = 2024-02-12", "value enddate = 2024-02-18", "value entryids = 11,12,", "hide mulbizorg");
        has(run("[{'open':{'appId':'pct'}}]"), "items multargetbill");
    }

    @Test
    void dateRangeDefaultsToTheImportScopeAndIsLimitedToIt() {
        // A start date before the allowed scope is moved to its first day with a tip; an end date
        // after it is rejected, keeping the previous value.
        has(run("[{'set':'startdate','value':'2024-02-15'},{'set':'enddate','value':'2024-03-31 18:00:00'},"
            + "{'set':'enddate','value':'2024-04-05'}]"), "value startdate = 2024-03-01",
            "tip: 日期可选范围限制在2024-03-01~2024-03-31之间。", "value enddate = 2024-03-31 18:00:00");
        has(run("[{'open':{'appId':'pct'}}]"), "value startdate = 2024-04-01", "value enddate = 2024-04-30");
    }

    @Test
    void changingOrgOrBookCascades() {
        // The org change clears the book and resets the dates; setting the book resets them again,
        // hence two date pairs.
        has(run("[{'set':'forg','value':200},{'set':'fcostaccount','value':14}]"), "value fcostaccount = null",
            "hide mulbizorg", "value startdate = 2024-02-01", "value enddate = 2024-02-29",
            "value startdate = 2024-02-10", "value enddate = 2024-02-20");
    }

    @Test
    void pickersListOnlyAllowedRows() {
        has(run("[{'f7':'forg'},{'f7':'mulbizorg'},{'f7':'fcostaccount'},{'set':'forg','value':200},{'f7':'fcostaccount'},"
            + "{'set':'forg','value':null},{'f7':'mulbizorg'}]"),
            "lists: ACC1(100), ACC2(200)", "lists: FAC1(101), FAC2(102)", "lists: BK11(11)\n",
            "accountcosttype != 'C']", "lists: BK14(14)", "tip: 请选择核算组织。", "picker cancelled");
    }

    @Test
    void summaryRowDrillsIntoTheDetailReport() {
        HostRun s = new HostRun("collcheck.json", FORM);
        // Clicking srcqty on a summary row opens the detail report with that row's production org
        // and source bill as parameters.
        s.run("[{'set':'multargetbill','value':'B'},{'query':true},{'hyperlink':'srcqty','row':1}]");
        FormShowParameter shown = s.session.getView().getShownForms().get(0);
        assertEquals("cad_collectconcheck", shown.getFormId());
        Map<String, Object> p = shown.getCustomParams();
        assertEquals(102L, p.get("mulbizorg"));
        assertEquals("pom_mftorder", p.get("sourcebill"));
        assertEquals("1", p.get("entryIdSearchType"));
        has(p.toString(), "org=100", "costaccount=11", "multargetbill=B", "entryIds=5011,5021", "showdiffonly=true");
    }

    @Test
    void manuOrgColumnsHiddenUnlessMultiFactory() {
        // With org 200 the manuorg columns are hidden; with the default org 100 they are not.
        has(run("[{'set':'forg','value':200},{'set':'fcostaccount','value':14},{'set':'multargetbill','value':'A'},{'query':true}]"),
            "manuorg \"生产组织\" basedata hidden; manuorgname \"生产组织名称\" text hidden");
        assertFalse(run("[{'set':'multargetbill','value':'A'},{'query':true}]").contains("basedata hidden"));
    }

    @Test
    void eachQueryIsLogged() {
        // Every query writes one log line naming user, app, form, org and operation.
        has(run("[{'set':'multargetbill','value':'A'},{'query':true}]"),
            "log: user=1 app=sca obj=CollectNumCheckRptPlugin org=100 op=查询: 归集对数汇总表");
    }
}
