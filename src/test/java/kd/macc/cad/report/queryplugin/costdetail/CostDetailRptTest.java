/*
 * Drives the cost detail report through the form host with scripted open, set, f7 and query steps,
 * and checks the text transcript. run wraps the steps in a JSON array and replays them against
 * costdetail.json. OPEN opens the form in app sca first, so the defaults it fills (org 100,
 * account 300, periods 502) are in place before the later set, f7 and query steps act on them.
 * Each test starts a new HostRun, so form state carries over only within one script.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the form host on costdetail.json: org 100 (current org) with main account 300 (current period
 * 2024-02), 301 (policy without currency) and profit-center account 302 (current period 2024-03); material allocations
 * of cost objects 20/21 in cost centers 700/701 and profit centers 800/801, one fee allocation (15), one aca bill (44).
 */
class CostDetailRptTest {
    static final String OPEN = "{\"open\": {\"appId\": \"sca\"}}, ";
    /**
     * This is the header line that the form host prints before the data rows of each query result,
     * so an expected block can be anchored to the start of one result.
     */
    static final String ROWS = "periodname | costobjectname | materialname | auxpty | profitcentername | costcentername | submaterialname | subauxpty | subunit | qty | amount\n";

    static String run(String steps) throws Exception {
        // The "update view" lines are stripped so that expected blocks of value and data lines can
        // be matched as one unbroken run of text.
        return new HostRun("costdetail.json", "CostDetailRpt").run("[" + steps + "]").replaceAll("  update view \\w+\n", "");
    }

    @Test
    void queryDetailRowsWithSubtotalsSorted() throws Exception {
        // The first query covers end period 503 with four key columns. The form is then reopened
        // in app aca on account 300 and queried again, and the second result is the one checked at
        // the end.
        String out = run(OPEN + "{\"set\": \"endperiod\", \"value\": 503},"
                + "{\"set\": \"showkeycols\", \"value\": \"costobjectname,profitcentername,costcentername,submaterialname,\"}, {\"query\": true},"
                + "{\"open\": {\"appId\": \"aca\"}}, {\"set\": \"costaccount\", \"value\": 300}, {\"query\": true}");
        // Subtotals nest from the innermost key column outwards. 一车间 under 利润中心甲 is 20 + 15 = 35,
        // where the 15 is the fee line with no material. 利润中心甲 is 8 + 35 = 43. 成本对象A is 30 + 43 =
        // 73. The 2024-02 total is 5 + 73 = 78, and the 2024-03 row comes after that total.
        assertTrue(out.contains(ROWS
                + "2024年2期 | 成本对象B |  |  | 利润中心甲 | 一车间 | 材料Y |  |  | 1 | 5\n"
                + " |  |  |  |  | 小计 |  |  |  |  | 5\n"
                + " |  |  |  | 小计 |  |  |  |  |  | 5\n"
                + " | 小计 |  |  |  |  |  |  |  |  | 5\n"
                + "2024年2期 | 成本对象A |  |  | 利润中心乙 | 二车间 | 材料X |  |  | 3 | 30\n"
                + " |  |  |  |  | 小计 |  |  |  |  | 30\n"
                + " |  |  |  | 小计 |  |  |  |  |  | 30\n"
                + "2024年2期 | 成本对象A |  |  | 利润中心甲 | 二车间 | 材料X |  |  | 1 | 8\n"
                + " |  |  |  |  | 小计 |  |  |  |  | 8\n"
                + "2024年2期 | 成本对象A |  |  | 利润中心甲 | 一车间 | 材料X |  |  | 2 | 20\n"
                + "2024年2期 | 成本对象A |  |  | 利润中心甲 | 一车间 |  |  |  |  | 15\n"
                + " |  |  |  |  | 小计 |  |  |  |  | 35\n"
                + " |  |  |  | 小计 |  |  |  |  |  | 43\n"
                + " | 小计 |  |  |  |  |  |  |  |  | 73\n"
                + "合计 |  |  |  |  |  |  |  |  |  | 78\n"
                + "2024年3期 | 成本对象A |  |  | 利润中心甲 | 一车间 | 材料X |  |  | 1 | 10\n"), out);
        // The aca query yields one line for 2024-02 whose amount equals its total, 59, with no
        // subtotal lines between them.
        assertTrue(out.contains(ROWS + "2024年2期 |  |  |  |  |  |  |  |  | 4 | 59\n合计 |  |  |  |  |  |  |  |  |  | 59\n"), out);
    }

    @Test
    void formatAndHideColumns() throws Exception {
        String out = run(OPEN + "{\"query\": true}");
        // Id columns are hidden basedata and their display names are separate text columns.
        assertTrue(out.contains("columns: period \"期间\" basedata hidden; periodname \"期间\" text; costobject \"成本对象\" basedata hidden;"), out);
        // Quantity is formatted by the subunit column and amount by the currency column, and the
        // helper columns orderby and linetype stay hidden.
        assertTrue(out.contains("qty \"数量\" qty unit=subunit; amount \"金额\" amount currency=currency; currency \"币别\" basedata hidden;"
                + " orderby \"排序\" text hidden; linetype \"行类型\" text hidden"), out);
    }

    @Test
    void refuseAndBuildParam() throws Exception {
        // Five queries run in a row. They have no start period, then no end period, then account
        // 301 whose policy has no currency, then no account, and finally account 302 with
        // profit-center group 900 before narrowing to profit center 801, cost center 701 and
        // material 1.
        String out = run(OPEN + "{\"set\": \"startperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"startperiod\", \"value\": 502}, {\"set\": \"endperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"costaccount\", \"value\": 301}, {\"set\": \"endperiod\", \"value\": 502}, {\"query\": true},"
                + "{\"set\": \"costaccount\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"org\", \"value\": 100}, {\"set\": \"costaccount\", \"value\": 302}, {\"set\": \"mulprofitcentergroup\", \"value\": [900]},"
                + "{\"set\": \"showkeycols\", \"value\": \"profitcentername,costcentername,materialname,\"}, {\"query\": true},"
                + "{\"set\": \"mulprofitcenter\", \"value\": [801]}, {\"set\": \"mulcostcenter\", \"value\": [701]},"
                + "{\"set\": \"mulmaterial\", \"value\": [1]}, {\"query\": true}");
        assertTrue(out.contains("refused: 请选择起始期间。\n"), out);
        assertTrue(out.contains("refused: 请选择截止期间。\n"), out);
        assertTrue(out.contains("refused: 成本账簿未维护币种。\n"), out);
        assertTrue(out.contains("refused: 请填写“成本账簿”。\n"), out);
        // Under profit-center group 900 and account 302, with key columns profit center, cost
        // center and material, 产品A shows 7 in 一车间 for 2024-03.
        assertTrue(out.contains(ROWS + "2024年3期 |  | 产品A |  | 利润中心甲 | 一车间 |  |  |  | 1 | 7\n"), out);
        assertTrue(out.contains(ROWS + "2024年3期 |  | 产品A |  | 利润中心乙 | 二车间 |  |  |  | 1 | 12\n"), out);
        // No result row in the whole transcript ends with an amount of 6.
        assertFalse(out.contains("| 6\n"), out);
    }

    @Test
    void defaultsOnOpen() throws Exception {
        // Opening in sca fills org, main account 300, its currency and both periods from the
        // account's current period 502. The second open, in aca, is checked separately from the
        // text after "app=aca".
        String out = run(OPEN + "{\"open\": {\"appId\": \"aca\"}}");
        assertTrue(out.contains("== open CostDetailRpt app=sca\n  value org = ORG-A(100)\n  value costaccount = CA-MAIN(300)\n"
                + "  value currency = CNY(1)\n"), out);
        assertTrue(out.contains("  value startperiod = 2024-02(502)\n"), out);
        assertTrue(out.contains("  value endperiod = 2024-02(502)\n"), out);
        String aca = out.substring(out.indexOf("app=aca"));
        // In aca the org default is still set, but no cost account is chosen automatically.
        assertTrue(aca.contains("value org = ORG-A(100)") && !aca.contains("value costaccount = CA"), aca);
    }

    @Test
    void cascades() throws Exception {
        String out = run(OPEN + "{\"set\": \"costaccount\", \"value\": 302}, {\"set\": \"mulcostcenter\", \"value\": [700]},"
                + "{\"set\": \"org\", \"value\": 101}, {\"set\": \"mulprofitcenter\", \"value\": [800]},"
                + "{\"set\": \"mulprofitcentergroup\", \"value\": [900]}, {\"set\": \"showkeycols\", \"value\": \"subauxpty,\"},"
                + "{\"set\": \"org\", \"value\": 200}");
        // Picking the profit-center account 302 moves both periods to its own current period, 503.
        assertTrue(out.contains("== set costaccount = 302\n  value costaccount = CA-PC(302)\n  value startperiod = 2024-03(503)\n"
                + "  value endperiod = 2024-03(503)\n"), out);
        // Changing the org clears the chosen cost centers and selects that org's account 303.
        assertTrue(out.contains("== set org = 101\n  value org = ORG-B(101)\n  value mulcostcenter = []\n  value costaccount = CA-B(303)\n"), out);
        // The profit-center group selection survives the group change, but the profit centers
        // picked under it are cleared.
        assertTrue(out.contains("value mulprofitcentergroup = [PG-1(900)]\n  value mulprofitcenter = []\n"), out);
        // Choosing subauxpty as a key column pulls submaterialname into the same setting.
        assertTrue(out.contains("value showkeycols = subauxpty,submaterialname,"), out);
        // an org without a usable account keeps its place when the account is cleared
        assertTrue(out.contains("== set org = 200\n  value org = MF-1(200)\n  value costaccount = null\n  value currency = null\n"), out);
    }

    @Test
    void restrictPickers() throws Exception {
        String out = run(OPEN + "{\"f7\": \"org\"}, {\"f7\": \"costaccount\"}, {\"f7\": \"startperiod\"}, {\"f7\": \"endperiod\"},"
                + "{\"f7\": \"mulcostcenter\"}, {\"f7\": \"mulmaterial\"}, {\"set\": \"mulprofitcentergroup\", \"value\": [901]},"
                + "{\"f7\": \"mulprofitcenter\"}, {\"set\": \"startperiod\", \"value\": null}, {\"f7\": \"endperiod\"},"
                + "{\"set\": \"org\", \"value\": null}, {\"f7\": \"costaccount\"}, {\"f7\": \"startperiod\"}, {\"f7\": \"mulprofitcenter\"}");
        assertTrue(out.contains("lists: ORG-A(100), ORG-B(101)\n"), out);
        assertTrue(out.contains("lists: CA-MAIN(300), CA-NOCUR(301), CA-PC(302)\n"), out);
        // The start-period picker lists only periods of type 1 from 502 up that are not adjusting
        // periods.
        assertTrue(out.contains("filters=[((periodtype = 1L) and (id >= 502L)) and (isadjustperiod = false)]\n  lists: 2024-02(502), 2024-03(503)\n"), out);
        // The end-period picker adds a second id >= 502 taken from the chosen start period.
        assertTrue(out.contains("and (id >= 502L)) and (isadjustperiod = false)) and (id >= 502L)]"), out);
        assertTrue(out.contains("lists: CC-1(700), CC-2(701)\n"), out);
        assertTrue(out.contains("lists: P-A(1), P-B(2), M-X(3), M-Y(4)\n"), out);
        // After group 901 is chosen, the profit-center picker lists only id 801.
        assertTrue(out.contains("picker list bd_profitcenter filters=[id in (801L)]\n"), out);
        // Every picker whose prerequisite is empty shows a tip and is cancelled rather than
        // opened.
        assertTrue(out.contains("tip: 请填写“开始期间”。\n  picker cancelled"), out);
        assertTrue(out.contains("tip: 请先选择核算组织。\n  picker cancelled"), out);
        assertTrue(out.contains("tip: 请填写“成本账簿”。\n  picker cancelled"), out);
        assertTrue(out.contains("tip: 请选择核算组织。\n  picker cancelled"), out);
    }

    @Test
    void logEachQuery() throws Exception {
        String out = run(OPEN + "{\"query\": true}, {\"query\": true}");
        // Splitting with limit -1 keeps the trailing piece, so a length of 3 means exactly two log
        // lines, one for each query.
        assertTrue(out.split("log: user=1 app=sca obj=CostDetailRpt org=100 op=查询: 查询成功\n", -1).length == 3, out);
    }
}
