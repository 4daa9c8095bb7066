/*
 * Drives CostCenterAllocRpt through HostRun with JSON steps and checks the transcript. The checks
 * cover the grouped rows with per-period totals, the column definitions, refusals of incomplete
 * filters, defaults, cascades between org, account and periods, picker filters, hyperlinks that
 * open source bills, and the query log. Every run first opens the form under app sca.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the form host and the framework pipeline on costcenteralloc.json: org 100, main account 300
 * (current period 2024-03), bills CCA-001 (2024-02, cost center 700, material 800, two entries), CCA-002 (2024-02,
 * 700, material 801), CCA-003 (2024-03, 701, 800), CCA-004 (2024-01) and CCA-005 (org 101).
 */
class CostCenterAllocRptTest {
    /**
     * The end period defaults to 2024-03, so starting in 2024-02 takes in CCA-001, CCA-002 and
     * CCA-003, but not the January bill or the bill of org 101.
     */
    static final String FROM_FEB = "{\"set\": \"beginperiod\", \"value\": 502}, ";

    static String run(String steps) throws Exception {
        return new HostRun("costcenteralloc.json", "CostCenterAllocRpt").run("[{\"open\": {\"appId\": \"sca\"}}, " + steps + "]");
    }

    @Test
    void groupsByShownColumnsWithPeriodTotalsSorted() throws Exception {
        String out = run(FROM_FEB + "{\"set\": \"showkeycols\", \"value\": \"costcenter,material,\"}, {\"query\": true}");
        // Each period lists its bills and then a total row. The 2024-02 total is count 2, quantity
        // 1+5 = 6, amount 10+50 = 60 and value 0.05+0.3234567891 = 0.3734567891. In 2024-03 the
        // total equals the single bill.
        assertTrue(out.contains("100 | 300 | 1 | 502 | CCA-002 |  | A | 1 |  | CC-A | 700 | M-2 | 801 | 900 | 950 |  |  |  |  |  |  |  |  | 1 | 1.0000000000 | 10.0000000000 | 0.0500000000\n"
                + "100 | 300 | 1 | 502 | CCA-001 |  | A | 1 |  | CC-A | 700 | M-1 | 800 | 900 | 950 |  |  |  |  |  |  |  |  | 1 | 5.0000000000 | 50.0000000000 | 0.3234567891\n"
                + "100 | 300 | 1 | 502 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 2 | 6.0000000000 | 60.0000000000 | 0.3734567891\n"
                + "100 | 300 | 1 | 503 | CCA-003 |  | A | 1 |  | CC-B | 701 | M-1 | 800 | 900 | 950 |  |  |  |  |  |  |  |  | 1 | 4.0000000000 | 40.0000000000 | 1.0000000000\n"
                + "100 | 300 | 1 | 503 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 2 | 4.0000000000 | 40.0000000000 | 1.0000000000\n(5 rows)"), out);
    }

    @Test
    void billNoLinksAndValueHasTenDecimals() throws Exception {
        String out = run("{\"query\": true}");
        assertTrue(out.contains("costcenterallocbillno \"分配单号\" text link;"), out);
        assertTrue(out.contains("allocvalue \"分配值\" decimal scale=10\n"), out);
        // The value column keeps its 10 decimals and is not flagged to drop trailing zeros.
        assertFalse(out.contains("noScaleZero"), out);
    }

    @Test
    void refusesIncompleteFilterAndPassesTheSelections() throws Exception {
        String out = run(FROM_FEB + "{\"set\": \"mulcostcenter\", \"value\": [701]}, {\"set\": \"mulmaterial\", \"value\": [800]},"
                + "{\"set\": \"mulbenefcostcenter\", \"value\": [702]}, {\"query\": true},"
                + "{\"set\": \"endperiod\", \"value\": null}, {\"query\": true}, {\"set\": \"beginperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"costaccount\", \"value\": null}, {\"query\": true}, {\"set\": \"org\", \"value\": null}, {\"query\": true}");
        // Filtering by cost center 701, material 800 and beneficiary 702 leaves only CCA-003 plus
        // its period total.
        assertTrue(out.contains("| 503 | CCA-003 |") && !out.contains("CCA-001") && out.contains("(2 rows)"), out);
        // Fields are checked in order: the end period first, then the begin period, the account
        // and the org.
        assertTrue(out.contains("refused: 请选择“结束期间”。\n== set beginperiod = null\n  value beginperiod = null\n== query\n"
                + "  refused: 请选择“开始期间”。\n"), out);
        assertTrue(out.contains("== query\n  refused: 请选择“成本账簿”。\n"), out);
        assertTrue(out.contains("== query\n  refused: 请选择“核算组织”。\n"), out);
    }

    @Test
    void defaultsOrgAccountCurrencyAndPeriods() throws Exception {
        String out = run("{\"query\": true}");
        // Opening fills org, account, currency and then the current period as both begin and end.
        assertTrue(out.contains("== open CostCenterAllocRpt app=sca\n  value org = ORG-A(100)\n  value costaccount = CA-MAIN(300)\n"
                + "  value currency = CNY(1)\n  update view currency\n  value beginperiod = 2024-03(503)\n"
                + "  value endperiod = 2024-03(503)\n"), out);
    }

    @Test
    void cascades() throws Exception {
        String out = run("{\"set\": \"showkeycols\", \"value\": \"auxpty,\"}, {\"set\": \"endperiod\", \"value\": 501},"
                + "{\"set\": \"beginperiod\", \"value\": 502}, {\"set\": \"costaccount\", \"value\": 302}, {\"set\": \"org\", \"value\": 101}");
        // Showing auxpty puts material in front of it among the shown columns.
        assertTrue(out.contains("value showkeycols = material,auxpty,\n"), out);
        // An end period before the begin period pulls the begin period back to it, and a begin
        // period after the end period pushes the end period forward.
        assertTrue(out.contains("value endperiod = 2024-01(501)\n  value beginperiod = 2024-01(501)\n"), out);
        assertTrue(out.contains("value beginperiod = 2024-02(502)\n  value endperiod = 2024-02(502)\n"), out);
        // Changing the account refreshes currency and clears both periods; changing the org picks
        // that org's account CA-B.
        assertTrue(out.contains("value costaccount = CA-GRP(302)\n  update view currency\n  value beginperiod = null\n  value endperiod = null\n"), out);
        assertTrue(out.contains("value org = ORG-B(101)\n  value costaccount = CA-B(303)\n"), out);
    }

    @Test
    void restrictsThePickers() throws Exception {
        String out = run("{\"f7\": \"org\"}, {\"f7\": \"costaccount\"}, {\"f7\": \"beginperiod\"}, {\"set\": \"beginperiod\", \"value\": 502},"
                + "{\"f7\": \"endperiod\"}, {\"f7\": \"mulcostcenter\"}, {\"f7\": \"mulbenefcostcenter\"}, {\"f7\": \"mulmaterial\"},"
                + "{\"set\": \"costaccount\", \"value\": 302}, {\"f7\": \"mulcostcenter\"}, {\"set\": \"costaccount\", \"value\": null},"
                + "{\"f7\": \"beginperiod\"}, {\"set\": \"org\", \"value\": null}, {\"f7\": \"mulmaterial\"}");
        assertTrue(out.contains("filters=[id in (100L, 101L)]"), out);
        assertTrue(out.contains("lists: CA-MAIN(300), CA-GRP(302)"), out);
        assertTrue(out.contains("filters=[periodtype = 1L, isadjustperiod = false]\n  lists: 2024-01(501), 2024-02(502), 2024-03(503)"), out);
        // Once a begin period is chosen, the end picker adds id >= that period.
        assertTrue(out.contains("filters=[id >= 502L, periodtype = 1L, isadjustperiod = false]\n  lists: 2024-02(502), 2024-03(503)"), out);
        // The selected cost center picker excludes org duties 4 and 5, while the beneficiary
        // picker does not.
        assertTrue(out.contains("filters=[(accountorg = 100L) and (enable = '1'), not (orgduty in (4L, 5L))]\n  lists: CC-C(702)"), out);
        assertTrue(out.contains("filters=[(accountorg = 100L) and (enable = '1')]\n  lists: CC-A(700), CC-B(701), CC-C(702)"), out);
        assertTrue(out.contains("params={isShowAllNoOrg=true}"), out);
        // With account 302 the cost center picker takes in orgs 101 and 100.
        assertTrue(out.contains("filters=[(accountorg in (101L, 100L)) and (enable = '1'), not (orgduty in (4L, 5L))]"), out);
        assertTrue(out.contains("== f7 beginperiod\n  tip: 请选择“成本账簿”。\n  picker cancelled"), out);
        assertTrue(out.contains("== f7 mulmaterial\n  tip: 请选择“核算组织”。\n  picker cancelled"), out);
    }

    @Test
    void opensTheAllocationOrCollectionBill() throws Exception {
        String out = run(FROM_FEB + "{\"set\": \"showkeycols\", \"value\": \"material,matcollectbillno,\"}, {\"query\": true},"
                + "{\"hyperlink\": \"costcenterallocbillno\", \"row\": 0}, {\"hyperlink\": \"matcollectbillno\", \"row\": 0},"
                + "{\"hyperlink\": \"matcollectbillno\", \"row\": 1}");
        // Row 0's allocation bill opens as pk 2. Row 0 has no collection bill, so its link opens
        // nothing, and row 1 opens collection bill 1200.
        assertTrue(out.contains("row 0\n  open bill cad_costcenteralloc show=MainNewTabPage status=VIEW params={viewOnly=view} pk=2 billStatus=VIEW\n"
                + "== hyperlink matcollectbillno row 0\n== hyperlink matcollectbillno row 1\n"
                + "  open bill aca_matusecollect show=MainNewTabPage status=VIEW params={viewOnly=view} pk=1200 billStatus=VIEW"), out);
    }

    @Test
    void logsEachQuery() throws Exception {
        String out = run("{\"query\": true}");
        // The log object is sca_matallocrpt.
        assertTrue(out.contains("== query\n  log: user=1 app=sca obj=sca_matallocrpt org=100 op=查询: 查询成功\n"), out);
    }
}
