/*
 * Drives CompProcessCostRptPlugin through HostRun with a JSON script of open, set, f7 and query
 * steps, then searches the text transcript for expected rows, column definitions, tips, picker
 * filters and field changes. Every run first opens the form under app sca, and CO1 selects cost
 * object 1. The tests check the standard-against-actual figures and their differences, the
 * refusals, the defaults on open, the cascades when one filter clears dependent ones, the picker
 * restrictions and the query log.
 */
package kd.macc.cad.report.queryplugin.compprocesscost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the form host and the framework pipeline on compprocesscost.json: org 100 (multi-factory, plant 200),
 * account 300 (current period 2024-03, standard cost type 20), cost objects CO-001 (product 800, output 10), its
 * by-product CO-002 (801, output 5) and CO-003 (results only in 2024-02); at most 2 cost objects per query.
 */
class CompProcessCostRptTest {
    /**
     * A script fragment that ends with a comma and a space, so that it can be put directly in
     * front of further steps.
     */
    static final String CO1 = "{\"set\": \"costobject\", \"value\": [1]}, ";

    static String run(String steps) throws Exception {
        return new HostRun("compprocesscost.json", "CompProcessCostRptPlugin").run("[{\"open\": {\"appId\": \"sca\"}}, " + steps + "]");
    }

    @Test
    void standardAgainstActualPerProcessWithByProductsSorted() throws Exception {
        String out = run(CO1 + "{\"set\": \"showkeycols\", \"value\": \",elementname,processseq,\"}, {\"query\": true}");
        // The product row divides amount by quantity: 600/15 = 40 and 700/15 = 46.6666666667. Its
        // difference is 700-600 = 100, and its rate is 100/600 = 16.67%. The first detail row
        // gives 470-400 = 70, a rate of 70/400 = 17.5%, and an actual price of 470/26.
        assertTrue(out.contains("产品行 |  |  |  | 800 | 主产品 | 1 |  |  |  |  |  |  |  |  |  | 15 | 40.0000000000 | 600.0000000000 | 15 | 46.6666666667 | 700.0000000000 | 100.0000000000 | 16.6666666667\n"
                + "明细行 | MF-1 | 一厂 | 2024年3期 | 800 | 主产品 | 1 | CO-001 | 主产品对象 | WC-01 | 装配中心 | RT-01 | 1 | 71 | 直接材料 |  | 20 | 20.0000000000 | 400.0000000000 | 26.0 | 18.0769230769 | 470.0000000000 | 70.0000000000 | 17.5000000000\n"
                + "明细行 | MF-1 | 一厂 | 2024年3期 | 800 | 主产品 | 1 | CO-001 | 主产品对象 | WC-01 | 装配中心 | RT-01 | 1 | 72 | 直接人工 |  | 10 | 20.0000000000 | 200.0000000000 | 10.0 | 23.0000000000 | 230.0000000000 | 30.0000000000 | 15.0000000000\n(3 rows)"), out);
    }

    @Test
    void diffRateAtTheDatabaseScale() throws Exception {
        String out = run("{\"set\": \"costobject\", \"value\": [1, 2]}, {\"set\": \"showkeycols\", \"value\": \",elementname,processseq,\"}, {\"query\": true}");
        // With the by-product included, the product row compares 650 with 600, a difference of 50
        // and a rate of 50/600 = 8.33%. The material row compares 420 with 400, a difference of 20
        // and a rate of 5%.
        assertTrue(out.contains("| 600.0000000000 | 10 | 65.0000000000 | 650.0000000000 | 50.0000000000 | 8.3333333333\n"), out);
        assertTrue(out.contains("| 400.0000000000 | 21.0 | 20.0000000000 | 420.0000000000 | 20.0000000000 | 5.0000000000\n"), out);
        // The by-product's standard amount is 0, so its difference is the full 50 and its rate
        // shows 0 rather than a division by zero.
        assertTrue(out.contains("| 副产品对象 | WC-01 | 装配中心 | RT-01 | 1 | 71 | 直接材料 |  | 0 | 0 | 0 | 5 | 10.0000000000 | 50.0000000000 | 50.0000000000 | 0\n"), out);
    }

    @Test
    void twoCostObjectsOfOneProductCountOnce() throws Exception {
        String out = run("{\"set\": \"costobject\", \"value\": [1, 3]}, {\"set\": \"showkeycols\", \"value\": \",elementname,processseq,\"}, {\"query\": true}");
        // CO-001 and CO-003 share product 800, yet the product row has the same figures as with
        // CO-001 alone, so the product's output is not counted twice.
        assertTrue(out.contains("| 15 | 40.0000000000 | 600.0000000000 | 15 | 46.6666666667 | 700.0000000000 | 100.0000000000 | 16.6666666667\n"), out);
    }

    @Test
    void groupsStandardActualAndDifferenceColumnsWithScales() throws Exception {
        String out = run(CO1 + "{\"query\": true}");
        assertTrue(out.contains("periodname \"期间\" text hidden;") && out.contains("currency \"币别\" basedata;"), out);
        // Quantities use scale 3, prices scale 4, and amounts and rates scale 2, in three column
        // groups.
        assertTrue(out.contains("stdcosttypegroup \"标准成本\" [std_qty \"标准数量\" decimal scale=3, std_price \"标准单价\" decimal scale=4, "
                + "std_totalprice \"标准金额\" decimal scale=2]; actcosttypegroup \"实际成本\" [act_qty \"实际数量\" decimal scale=3, "
                + "act_price \"实际单价\" decimal scale=4, act_totalprice \"实际金额\" decimal scale=2]; diffgroup \"差异\" "
                + "[diff_compare \"差异金额\" decimal scale=2, diff_rate \"差异率%\" decimal scale=2]\n"), out);
    }

    @Test
    void refusesNoCostObjectTooManyAndNoOrg() throws Exception {
        // Three queries are refused in turn: one with no cost object, one with three objects
        // against a limit of 2, and one after the org is cleared, when building the query
        // parameters fails.
        String out = run("{\"query\": true}, {\"set\": \"costobject\", \"value\": [1, 2, 3]}, {\"query\": true}, "
                + CO1 + "{\"set\": \"org\", \"value\": null}, {\"query\": true}");
        assertTrue(out.contains("== query\n  tip: 成本核算对象为必录。\n  query refused\n"), out);
        assertTrue(out.contains("== query\n  tip: 所选成本核算对象数量超过限制。\n  query refused\n"), out);
        assertTrue(out.contains("== query\n  tip: 构建查询参数失败。\n  query refused\n"), out);
    }

    @Test
    void defaultsOrgAccountPeriodAndCurrency() throws Exception {
        String out = run("{\"f7\": \"org\"}");
        // Opening fills org, account, current period and currency in that order and shows manuorg
        // for the multi-factory org; f7 org only comes after these lines.
        assertTrue(out.contains("== open CompProcessCostRptPlugin app=sca\n  value org = ORG-A(100)\n  value costaccount = CA-MAIN(300)\n"
                + "  value period = 2024-03(503)\n  value currency = CNY(1)\n  update view costaccount\n  show manuorg\n  update view org\n"
                + "  disable materialgrpstd\n  show manuorg\n"), out);
    }

    @Test
    void cascadesAndMandatoryShowColumns() throws Exception {
        // Setting a period clears the chosen cost objects; clearing the account also clears
        // period, cost objects and currency.
        String out = run(CO1 + "{\"set\": \"showkeycols\", \"value\": \",elementname,\"}, "
                + "{\"set\": \"showkeycols\", \"value\": \"materialgroupname,materialname\"}, {\"set\": \"period\", \"value\": 502}, "
                + CO1 + "{\"set\": \"costaccount\", \"value\": null}, {\"set\": \"org\", \"value\": 101}");
        // Whatever the user picks, costobjectname, periodname and productname are appended.
        // materialgrpstd is enabled only when a material column is shown.
        assertTrue(out.contains("value showkeycols = elementname,costobjectname,periodname,productname,\n  update view showkeycols\n  disable materialgrpstd"), out);
        assertTrue(out.contains("value showkeycols = costobjectname,materialname,materialgroupname,periodname,productname,\n"
                + "  update view showkeycols\n  enable materialgrpstd"), out);
        assertTrue(out.contains("value period = 2024-02(502)\n  value costobject = []\n"), out);
        assertTrue(out.contains("value costaccount = null\n  value period = null\n  value costobject = []\n  value currency = null\n"), out);
        // Switching to org 101 hides manuorg, which org 100 showed.
        assertTrue(out.contains("value org = ORG-B(101)\n  update view costaccount\n  hide manuorg\n"), out);
    }

    @Test
    void restrictsOrgAccountPlantAndPeriodPickers() throws Exception {
        String out = run("{\"f7\": \"org\"}, {\"f7\": \"costaccount\"}, {\"f7\": \"manuorg\"}, {\"f7\": \"period\"}, "
                + "{\"set\": \"costaccount\", \"value\": null}, {\"f7\": \"period\"}, {\"set\": \"org\", \"value\": null}, {\"f7\": \"manuorg\"}");
        assertTrue(out.contains("picker list bos_org filters=[id in (100L)]\n  lists: ORG-A(100)\n"), out);
        assertTrue(out.contains("picker list cal_bd_costaccount filters=[id in (300L)]\n  lists: CA-MAIN(300)\n"), out);
        assertTrue(out.contains("picker list bos_org filters=[id in (200L)]\n  lists: MF-1(200)\n"), out);
        // The period picker has no tip and lists only period type 1, here 2024-02 and 2024-03.
        assertTrue(out.contains("picker list bd_period filters=[periodtype = 1L]\n  lists: 2024-02(502), 2024-03(503)\n"), out);
        assertTrue(out.contains("== f7 period\n  tip: 请选择成本账簿。\n  picker cancelled\n"), out);
        // With no account the period picker is cancelled with a tip, and with no org the same
        // happens to the plant picker.
        assertTrue(out.contains("== f7 manuorg\n  tip: 请选择核算组织。\n  picker cancelled\n"), out);
    }

    @Test
    void costObjectPickerListsObjectsWithPostedResults() throws Exception {
        // The cost object picker lists only objects with results in the chosen period: 2024-03
        // offers 1 and 2, 2024-02 offers only 3, and with no period it is cancelled.
        String out = run("{\"f7\": \"costobject\"}, {\"set\": \"period\", \"value\": 502}, {\"f7\": \"costobject\"}, "
                + "{\"set\": \"period\", \"value\": null}, {\"f7\": \"costobject\"}");
        assertTrue(out.contains("picker list cad_costobject filters=[id in (1L, 2L)]\n  lists: 主产品对象(1), 副产品对象(2)\n"), out);
        assertTrue(out.contains("picker list cad_costobject filters=[id in (3L)]\n  lists: 未核算对象(3)\n"), out);
        assertTrue(out.contains("== f7 costobject\n  tip: 请选择核算期间。\n  picker cancelled\n"), out);
    }

    @Test
    void logsEachQuery() throws Exception {
        String out = run(CO1 + "{\"query\": true}");
        // Each successful query writes one log line with user, app, the cad_compprocesscostrpt
        // object, the org and the operation.
        assertTrue(out.contains("== query\n  log: user=1 app=sca obj=cad_compprocesscostrpt org=100 op=查询: 查询成功\n"), out);
    }
}
