/*
 * Drives the product info report through the form host and inspects both the transcript and the
 * query parameter that the plugin builds. run makes a new HostRun on productinfo.json and stores
 * its FormSession in the static session field, so a test can read the report list control after
 * the steps have run. session is overwritten on every run, so it must be read before the next run
 * call.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.report.ReportList;
import kd.macc.cad.common.constants.ProductInfoRptParam;
import org.junit.jupiter.api.Test;
import reporthost.FormSession;
import reporthost.HostRun;

/**
 * Through the form host on productinfo.json: current org 100 (multi-factory, plants 200/201) with main
 * account 300 (current period 2024-03) and 301 (no policy), org 101 (one plant, no account), org 102 (multi-factory,
 * no plant); cost centers 700/701 (duty 4) and 702 (duty 5) of org 100, 710/711 of org 101.
 */
class ProductInfoRptPluginTest {
    private static final String OPEN = "{\"open\": {\"appId\": \"sca\"}}, ";
    /**
     * This holds the session of the latest run only. Tests read it right after calling run to
     * reach the report list control.
     */
    private static FormSession session;

    private static String run(String steps) throws Exception {
        HostRun run = new HostRun("productinfo.json", "ProductInfoRptPlugin");
        session = run.session;
        return run.run("[" + steps + "]");
    }

    @Test
    void refuseInvalidQueryAndBuildParam() throws Exception {
        // Five queries are refused in turn, for no account on org 101, no org, account 301 without
        // a currency, no start period and no end period. Then a full query runs with cost centers,
        // book date, update bill, status, subelement and isshowdiff set.
        String out = run(OPEN + "{\"set\": \"org\", \"value\": 101}, {\"query\": true}, {\"set\": \"org\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"org\", \"value\": 100}, {\"set\": \"costaccount\", \"value\": 301}, {\"query\": true},"
                + "{\"set\": \"costaccount\", \"value\": 300}, {\"set\": \"startperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"startperiod\", \"value\": 501}, {\"set\": \"endperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"endperiod\", \"value\": 503}, {\"set\": \"mulcostcenter\", \"value\": [700, 701]}, {\"set\": \"bookdate\", \"value\": \"2024-03-31\"},"
                + "{\"set\": \"mulupdatebillno\", \"value\": [1301]}, {\"set\": \"bizstatus\", \"value\": \"B\"}, {\"set\": \"mulsubelement\", \"value\": [950]},"
                + "{\"set\": \"isshowdiff\", \"value\": true}, {\"query\": true}");
        // Each search starts from where the previous tip was found, so the five tips must appear
        // in this order. A missing tip gives -1 and fails the check.
        int at = 0;
        for (String tip : new String[]{"请填写“成本账簿”。", "请填写“核算组织”。", "请输入币种。", "请输入开始期间。", "请输入结束期间"}) {
            at = out.indexOf("tip: " + tip + "\n  query refused", at);
            assertTrue(at > 0, tip + "\n" + out);
        }
        ReportList list = session.getView().getControl("reportlistap");
        // The plugin stores its parameter in the custom param map under the class's full name.
        ProductInfoRptParam p = (ProductInfoRptParam) list.getReportModel().getReportQueryParam().getCustomParam().get(ProductInfoRptParam.class.getName());
        // List.equals compares boxed values, so the int literal 2 requires getAmtPrecision to
        // return Integer, while the L literals require Long ids. Currency 1 comes from account
        // 300.
        assertEquals(List.of(100L, 300L, 1L, 2, 501L, 503L, "B", true), List.of(p.getOrgId(), p.getCostAccountId(), p.getCurrencyId(),
                p.getAmtPrecision(), p.getStartPeriodId(), p.getEndPeriodId(), p.getBizStatus(), p.getIsShowDiff()));
        assertEquals(List.of(List.of(700L, 701L), List.of(1301L), List.of(950L)), List.of(p.getCostCenterIds(), p.getUpdateBillIds(), p.getSubElementIds()));
        assertEquals("2024-03-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getBookDate()));
        // Multi-selects left empty stay null rather than becoming empty lists.
        assertTrue(p.getManuOrgIds() == null && p.getElementIds() == null && p.getCostObjectIds() == null, out);
    }

    @Test
    void defaultsOnNewReport() throws Exception {
        String out = run("{\"open\": {\"appId\": \"sca\"}}");
        // Org 100 is multi-factory, so the plant selector mulmanuorg is shown. The account,
        // currency and both periods come from account 300's current period, 503.
        assertTrue(out.startsWith("== open ProductInfoRptPlugin app=sca\n  value org = ORG-A(100)\n  show mulmanuorg\n  value costaccount = CA-MAIN(300)\n"
                + "  value currency = CNY(1)\n  value startperiod = 2024-03(503)\n  value endperiod = 2024-03(503)\n"), out);
        assertTrue(out.contains("show mulmanuorg"), out);
        // A plain open only fills defaults and does not run a query.
        assertFalse(out.contains("== query"), out);
    }

    @Test
    void openPrefilledFromListLinkAndSearch() throws Exception {
        // The parameter arrives as a JSON string under the class name. The filter line shows that
        // a search ran, with currency derived from account 300 and isshowdiff defaulting to false.
        String out = run("{\"open\": {\"appId\": \"sca\", \"params\": {\"" + ProductInfoRptParam.class.getName()
                + "\": \"{\\\"orgId\\\":100,\\\"costAccountId\\\":300,\\\"startPeriodId\\\":501,\\\"endPeriodId\\\":502,\\\"updateBillIds\\\":[1301]}\"}}}");
        assertTrue(out.contains("  filter: org: ORG-A(100); costaccount: CA-MAIN(300); currency: CNY(1); startperiod: 2024-01(501); "
                + "endperiod: 2024-02(502); mulupdatebillno: [CU-2(1301)]; isshowdiff: false\n"), out);
    }

    @Test
    void cascadeOrgAccountCurrencyPeriods() throws Exception {
        String out = run(OPEN + "{\"set\": \"org\", \"value\": 101}, {\"set\": \"org\", \"value\": 100}, {\"set\": \"costaccount\", \"value\": 301},"
                + "{\"set\": \"costaccount\", \"value\": null}");
        // Org 101 has one plant and no account, so mulmanuorg is hidden and account, currency and
        // both periods are cleared.
        assertTrue(out.contains("== set org = 101\n  value org = ORG-B(101)\n  hide mulmanuorg\n  value costaccount = null\n  value currency = null\n"
                + "  value startperiod = null\n  value endperiod = null\n"), out);
        assertTrue(out.contains("== set org = 100\n  value org = ORG-A(100)\n  show mulmanuorg\n  value costaccount = CA-MAIN(300)\n  value currency = CNY(1)\n"
                + "  value startperiod = 2024-03(503)\n  value endperiod = 2024-03(503)\n"), out);
        // Account 301 has no policy, so its currency is cleared.
        assertTrue(out.contains("== set costaccount = 301\n  value costaccount = CA-NOPOL(301)\n  value currency = null\n  update view"), out);
        // Clearing the account also clears both periods.
        assertTrue(out.contains("== set costaccount = null\n  value costaccount = null\n  value startperiod = null\n  value endperiod = null\n"), out);
    }

    @Test
    void restrictPickers() throws Exception {
        String out = run(OPEN + "{\"f7\": \"costaccount\"}, {\"f7\": \"mulmanuorg\"}, {\"f7\": \"mulcostcenter\"}, {\"set\": \"endperiod\", \"value\": 502},"
                + "{\"f7\": \"startperiod\"}, {\"set\": \"startperiod\", \"value\": 502}, {\"f7\": \"endperiod\"}, {\"f7\": \"mulcostobject\"},"
                + "{\"f7\": \"mulelement\"}, {\"set\": \"mulmanuorg\", \"value\": [200]}, {\"f7\": \"mulcostcenter\"}, {\"set\": \"mulcostcenter\", \"value\": [700]},"
                + "{\"f7\": \"mulcostobject\"}, {\"set\": \"mulelement\", \"value\": [900]}, {\"f7\": \"mulsubelement\"},"
                + "{\"set\": \"mulsubelement\", \"value\": [951]}, {\"f7\": \"mulelement\"}, {\"set\": \"costaccount\", \"value\": 301}, {\"f7\": \"startperiod\"},"
                + "{\"set\": \"costaccount\", \"value\": null}, {\"f7\": \"endperiod\"}, {\"set\": \"org\", \"value\": 101}, {\"f7\": \"mulcostcenter\"},"
                + "{\"f7\": \"costaccount\"}, {\"set\": \"org\", \"value\": 102}, {\"f7\": \"mulcostcenter\"}, {\"set\": \"org\", \"value\": null},"
                + "{\"f7\": \"costaccount\"}, {\"f7\": \"mulmanuorg\"}, {\"f7\": \"mulcostcenter\"}, {\"f7\": \"mulcostobject\"}");
        // Only the picker lists and tips are kept, stripped of indent, so the text block below
        // compares picker outcomes in order.
        String lists = String.join("\n", out.lines().map(String::strip).filter(l -> l.startsWith("lists") || l.startsWith("tip")).toList());
        // With end period 502 the start picker stops at 502, and with start 502 the end picker
        // begins there. Plant 200 leaves cost centers 700 and 702. Cost center 700 leaves cost
        // object 800, element 900 leaves subelements 950 and 952, and subelement 951 leaves
        // element 901. Org 101 lists only cost center 710 and no account, and org 102 lists no
        // cost center. With no org, four pickers show tips.
        assertEquals("""
                  lists: CA-MAIN(300), CA-NOPOL(301)
                  lists: MF-1(200), MF-2(201)
                  lists: CC-1(700), CC-2(701), CC-AUX(702)
                  lists: 2024-01(501), 2024-02(502)
                  lists: 2024-02(502), 2024-03(503)
                  lists: CO-1(800), CO-2(801)
                  lists: E-MAT(900), E-LAB(901)
                  lists: CC-1(700), CC-AUX(702)
                  lists: CO-1(800)
                  lists: SE-MAT1(950), SE-MAT2(952)
                  lists: E-LAB(901)
                  tip: 请检查“成本账簿”的“核算政策”是否正确。
                  tip: 请填写“成本账簿”。
                  lists: CC-B1(710)
                  lists:
                  lists:
                  tip: 请选择“核算组织”。
                  tip: 请选择“核算组织”。
                  tip: 请选择“核算组织”。
                  tip: 请确认核算组织后再选择。""", lists);
    }

    @Test
    void logEachQuery() throws Exception {
        // The query step supplies its own result rows, so the check covers only the log line and
        // how the rows are rendered.
        String out = run(OPEN + "{\"query\": true, \"rows\": [{\"material\": \"P-1\", \"amount\": 10}]}");
        assertTrue(out.contains("  log: user=1 app=sca obj=cad_productinforpt org=100 op=查询: 产品信息分析表查询\n"), out);
        assertTrue(out.contains("material | amount\nP-1 | 10\n(1 rows)"), out);
    }
}
