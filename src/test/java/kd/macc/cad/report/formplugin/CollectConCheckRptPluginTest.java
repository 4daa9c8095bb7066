/*
 * Drives the cad_collectconcheck form through HostRun on the collcheck.json fixture. Each test
 * passes a bracketed script of steps (open, set, query, f7, hyperlink) and checks that the text
 * transcript contains the expected lines. Together the tests cover row output, entry-id derivation
 * for eca, drill-in parameters, refusal messages, per-app defaults, date limits, cascades,
 * pickers, hyperlinks, column layout and logging. Tests that need drill-in parameters build their
 * own HostRun and open the session before running steps.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/** Collection reconciliation detail, cad_collectconcheck, run through the form host. */
class CollectConCheckRptPluginTest {
    private static final String FORM = "cad_collectconcheck";
    private static final String ECA = "[{'open':{'appId':'eca'}},";

    /**
     * Builds a fresh HostRun on every call, so no field values carry over from one call to the
     * next, even within the same test.
     */
    private static String run(String steps) {
        return new HostRun("collcheck.json", FORM).run(steps);
    }

    /**
     * Checks only by substring, so line order and any extra output are not tested. The failure
     * message includes the whole transcript.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing [" + line + "] in\n" + out);
        }
    }

    @Test
    void queryGivesSourceAgainstTargetRows() {
        // Target bill types A, B and E are selected. Each expected line is a whole pipe-separated
        // report row, so adding, removing or reordering a column breaks these checks, as does any
        // change to the row count.
        has(run("[{'set':'multargetbill','value':'A,B,E'},{'query':true}]"),
            "A | pom_mftorder | Production order | MO-001 | 2024-03-05 | 1 |  |  | 0 | 1",
            "B | pom_mftorder | Production order | MO-001 | 2024-03-05 | 5 | PO-001 | 2024-03-06 | 4 | 1",
            "E | im_materialreqoutbill | Material requisition | OUT-001 | 2024-03-06 | 4 | MC-001 | 2024-03-07 | 4 | 0",
            "(9 rows)");
    }

    /** eca, target F: MA-001 (cost object CO-002, probill 5021) and MA-002 (CO-001, 5011) keep only what the ids reach. */
    @Test
    void ecaTargetFListsOnlyWhatTheEntryIdsReach() {
        // Under eca with no entry ids given, the query fills in 5021 itself. Only the row reached
        // through that id (AMC-001 to MA-001) appears, and the other pair must be absent.
        String derived = run(ECA + "{'query':true}]");
        has(derived, "value entryids = 5021", "| AMC-001 |", "| MA-001 |", "(1 rows)");
        assertFalse(derived.contains("AMC-002") || derived.contains("MA-002"));
        // An explicitly set entry id replaces the derived one, which flips the result to the
        // AMC-002 / MA-002 pair.
        String given = run(ECA + "{'set':'entryids','value':'5011'},{'query':true}]");
        has(given, "| AMC-002 |", "| MA-002 |", "(1 rows)");
        assertFalse(given.contains("AMC-001") || given.contains("MA-001"));
    }

    @Test
    void drillInSearchTypeRestrictsToTheGivenEntries() {
        HostRun run = new HostRun("collcheck.json", FORM);
        // Drill-in parameters are passed through session.open before any step runs.
        // entryIdSearchType "1" with entryIds 5011 limits the result to one B row.
        run.session.open("sca", Map.of("org", 100L, "multargetbill", "B",
                "startdate", "2024-03-01", "enddate", "2024-03-31", "entryIds", "5011", "entryIdSearchType", "1"));
        String out = run.run("[{'query':true}]");
        has(out, "value entryids = 5011", "B | pom_mftorder | Production order | MO-001 | 2024-03-05 | 10 | PO-001", "(1 rows)");
    }

    @Test
    void refusesIncompleteQueriesAndDerivesEcaEntryIds() {
        // Each refusal comes from a separate fresh run. A null org is refused before the missing
        // target bill is reported. Org 300 with a null start date reaches the date-range check.
        // Under eca a cleared cost book gives its own message.
        has(run("[{'set':'forg','value':null},{'query':true}]"), "refused: 请选择核算组织。");
        has(run("[{'query':true}]"), "refused: 请选择成本目标单据。");
        has(run("[{'set':'multargetbill','value':'A'},{'set':'forg','value':300},{'set':'startdate','value':null},"
            + "{'query':true}]"), "refused: 请选择日期范围。");
        has(run(ECA + "{'set':'fcostaccount','value':null},{'query':true}]"), "refused: 请填写“成本账簿”。");
        // With a full default eca setup, the query passes the checks and derives entry id 5021.
        has(run(ECA + "{'query':true}]"), "value entryids = 5021");
    }

    @Test
    void defaultsPerAppAndDrillInValues() {
        // An open with no appId uses the default app, which hides the source-bill, cost-book and
        // project fields and shows the multi-factory field.
        has(run("[{'open':{}}]"), "hide fsrcbilltype", "hide fcostaccount", "hide fproject, showdiffonly", "show mulbizorg");
        // eca makes the cost book required, defaults it to BK11, and fixes and hides the target
        // bill as F.
        has(run(ECA.replace(",", "]")), "must input fcostaccount: true", "value fcostaccount = BK11(11)",
            "value multargetbill = F", "hide multargetbill");
        has(run("[{'open':{'appId':'pct'}}]"), "items multargetbill");
        HostRun run = new HostRun("collcheck.json", FORM);
        // Drill-in values fill the fields: mulbizorg 102 becomes FAC2, and sourcebill sets and
        // shows fsrcbilltype. The target bill field is disabled, and only MO-002, which has no
        // target quantity, passes the showdiffonly filter.
        run.session.open("sca", Map.of("org", 100L, "costaccount", 11L, "mulbizorg", 102L,
                "multargetbill", "B", "sourcebill", "pom_mftorder", "startdate", "2024-03-01", "enddate", "2024-03-31",
                "showdiffonly", true, "entryIds", "5011,5021"));
        has(run.run("[{'query':true}]"),
            "value mulbizorg = [FAC2(102)]", "value fsrcbilltype = pom_mftorder", "show fsrcbilltype",
            "disable multargetbill", "value showdiffonly = true", "value entryids = 5011,5021",
            "B | pom_mftorder | Production order | MO-002 | 2024-03-10 | 8 |  |  | 0 | 8", "(1 rows)");
    }

    @Test
    void dateRangeDefaultsToTheImportScopeAndIsLimitedToIt() {
        // Switching to org 200 resets the range to that org's import scope, 2024-02-01 to
        // 2024-02-29, and the tip names those limits.
        has(run("[{'set':'forg','value':200},{'set':'enddate','value':'2024-03-05'},{'set':'startdate','value':null}]"),
            "value startdate = 2024-02-01", "value enddate = 2024-02-29", "tip: 日期可选范围限制在2024-02-01~2024-02-29之间。");
        HostRun run = new HostRun("collcheck.json", FORM);
        // A drill-in range of 03-05 to 03-20 becomes the limit itself, so an earlier start of
        // 03-01 is pulled back to 03-05.
        run.session.open("sca", Map.of("org", 100L, "multargetbill", "A", "startdate", "2024-03-05", "enddate", "2024-03-20"));
        has(run.run("[{'set':'startdate','value':'2024-03-01'}]"),
            "value startdate = 2024-03-05", "tip: 日期可选范围限制在2024-03-05~2024-03-20之间。");
    }

    @Test
    void changingOrgCascades() {
        // Changing the org clears the chosen factories and hides that field, resets the start date
        // to the new scope, and empties entryids.
        has(run("[{'set':'mulbizorg','value':[101]},{'set':'entryids','value':'5011'},{'set':'forg','value':200}]"),
            "value mulbizorg = []",
            "hide mulbizorg", "value startdate = 2024-02-01", "value entryids = \n");
    }

    @Test
    void pickersListOnlyAllowedRows() {
        // Org, factory, book and project pickers list only the fixture rows allowed for org 100.
        // Once the org is cleared, the project picker shows a tip and is cancelled.
        has(run("[{'f7':'forg'},{'f7':'mulbizorg'},{'f7':'fcostaccount'},{'f7':'fproject'},{'set':'forg','value':null},"
            + "{'f7':'fproject'}]"), "lists: ACC1(100), ACC2(200)", "lists: FAC1(101), FAC2(102)",
            "lists: BK11(11), BK12(12)", "lists: P1(1)", "tip: 请选择核算组织。", "picker cancelled");
    }

    @Test
    void cellOpensTheSourceOrTargetBill() {
        // Hyperlink row numbers index the result rows of the A,B query. Depending on the row and
        // column clicked, a cost object, change log or planned output bill opens. Only presence is
        // checked, not which click produced which line.
        has(run("[{'set':'multargetbill','value':'A,B'},{'query':true},{'hyperlink':'tarbillno','row':0},"
            + "{'hyperlink':'srcbillno','row':3},{'hyperlink':'tarbillno','row':4},{'hyperlink':'tarbillno','row':1}]"),
            "open bill cad_costobject show=MainNewTabPage status=VIEW pk=801",
            "open bill pom_xmftorderlog show=MainNewTabPage status=VIEW pk=601",
            "open bill cad_plannedoutputbill show=MainNewTabPage status=VIEW pk=901");
        // Under eca the target bill number opens an aca_matalloc record.
        has(run(ECA + "{'query':true},{'hyperlink':'tarbillno','row':0}]"), "open bill aca_matalloc show=MainNewTabPage status=VIEW pk=1101");
    }

    @Test
    void columnsFollowTheApp() {
        // Column descriptors take the form name "caption" type, plus "hidden". The eca layout
        // hides the org id and source audit date and shows book date and project.
        has(run(ECA + "{'query':true}]"), "org \"核算组织\" basedata hidden; orgname \"核算组织\" text",
            "srcauditdate \"源单审核日期\" date hidden", "bookdate \"记账日期\" date; project \"项目\" basedata",
            "Accounting org 1 | F | aca_matusecollect | Material use collection | AMC-001 | 2 | 3 | 30.0000000000 | MA-001 | 2 | 20.0000000000 | 1 | 2024-03-08 | 1");
        // For sca with target E, business object, source amount and book date are hidden, and no
        // hidden manuorg column may appear.
        String sca = run("[{'set':'multargetbill','value':'E'},{'query':true}]");
        has(sca, "bizobject \"业务对象\" basedata hidden", "srcamt \"源单金额\" decimal hidden", "bookdate \"记账日期\" date hidden");
        assertFalse(sca.contains("manuorg \"生产组织\" basedata hidden"));
    }

    @Test
    void eachQueryIsLogged() {
        // Every query writes an operation log entry naming the user, app, form, org and query
        // operation.
        has(run("[{'set':'multargetbill','value':'A'},{'query':true}]"),
            "log: user=1 app=sca obj=cad_collectconcheck org=100 op=查询: 归集对数明细表");
    }
}
