/*
 * Drives CompStdCostCtRpt through HostRun and compares the results of cost type A with those of
 * compare type B. Every run opens under app sca with the param calcrecord R9, and AB selects types
 * 11 and 12. A script of set, f7, click, close and query steps is replayed, and the transcript is
 * searched for rows, column groups, refusal tips, field cascades, picker filters and log lines.
 * The expected rows show quantity difference, price difference, total difference and rate, with
 * subtotals per product, per product group and, when the work centre is shown, per process.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the form host and the framework pipeline on compstdcostct.json: calculating cost types STD-A (11)
 * and STD-B (12), simulated SIM-1 (13), USD-T (14, other currency), PCT-T (15, app pct), ACA (1); effective results of
 * products P1 (RM1, RM2 and 60 minutes of resource RES1 per side) and P2 (RM1), all in process 10/20 of WC1.
 */
class CompStdCostCtRptTest {
    /**
     * Ends with a comma and a space so that further steps can follow directly.
     */
    static final String AB = "{\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"costtype_b\", \"value\": 12}, ";

    static String run(String steps) throws Exception {
        // The calcrecord open param becomes the default value of calcrecord_a.
        return new HostRun("compstdcostct.json", "CompStdCostCtRpt").run("[{\"open\": {\"appId\": \"sca\", \"params\": {\"calcrecord\": \"R9\"}}}, " + steps + "]");
    }

    @Test
    void comparesAWithBWithProductAndGroupSubtotals() throws Exception {
        String out = run(AB + "{\"query\": true}, {\"set\": \"onlyshowsum\", \"value\": true}, {\"query\": true}");
        // The E02 row has quantity 1→2 at price 60, so the quantity difference is (2-1)*60 = 60,
        // the price difference is 0, the total is 60 and the rate is 60/60 = 100%. The first E01
        // row has quantity 2 and price 10→12, giving a price difference of 4 and a rate of 4/20 =
        // 20%. The second E01 row gives 2.5/5 = 50%. The P1 subtotal is 60+20+5 = 85 against
        // 120+24+7.5 = 151.5, and its rate is left blank.
        assertTrue(out.contains("FG | 成品 | P1 | P1名 | 小计 |  |  |  |  |  |  |  | 85 |  |  |  | 151.5000000000 | 62.50000000000000000000 | 4.00000000000000000000 |  |\n"
                + "FG | 成品 | P1 | P1名 | E02 | 人工 | 452 | 直接人工 |  |  | 1.0000000000 | 60.0000000000 | 60 |  | 2.0000000000 | 60.0000000000 | 120 | 60.00000000000000000000 | 0.00000000000000000000 | 60 | 100.0000000000\n"
                + "FG | 成品 | P1 | P1名 | E01 | 材料 | 451 | 直接材料 |  |  | 2 | 10.0000000000 | 20 |  | 2 | 12.0000000000 | 24 | 0.0000000000 | 4.0000000000 | 4 | 20.0000000000\n"
                + "FG | 成品 | P1 | P1名 | E01 | 材料 | 451 | 直接材料 |  |  | 1 | 5.0000000000 | 5 |  | 1.5000000000 | 5.0000000000 | 7.5000000000 | 2.50000000000000000000 | 0.00000000000000000000 | 2.5000000000 | 50.0000000000\n"
                + "FG | 成品 | 小计 |  |  |  |  |  |  |  |  |  | 95 |  |  |  | 162.5000000000 | 62.50000000000000000000 | 5.00000000000000000000 |  |\n(7 rows)"), out);
        // With onlyshowsum only subtotal rows remain. P2 goes from 10 to 11 through a price
        // difference of 1. The group subtotal is 85+10 = 95 against 151.5+11 = 162.5, with a price
        // difference of 4+1 = 5.
        assertTrue(out.contains("FG | 成品 | P2 | P2名 | 小计 |  |  |  |  |  |  |  | 10 |  |  |  | 11 | 0.0000000000 | 1.0000000000 |  |\n"
                + "FG | 成品 | P1 | P1名 | 小计 |  |  |  |  |  |  |  | 85 |  |  |  | 151.5000000000 | 62.50000000000000000000 | 4.00000000000000000000 |  |\n"
                + "FG | 成品 | 小计 |  |  |  |  |  |  |  |  |  | 95 |  |  |  | 162.5000000000 | 62.50000000000000000000 | 5.00000000000000000000 |  |\n(3 rows)"), out);
    }

    @Test
    void processSubtotalsWhenWorkCentreShown() throws Exception {
        String out = run(AB + "{\"set\": \"showkeycols\", \"value\": \"workcentercode,\"}, {\"query\": true}");
        // Showing workcentercode adds process subtotals. Process 10 holds the two E01 rows: 20+5 =
        // 25 against 24+7.5 = 31.5. Process 20 holds the E02 row: 60 against 120.
        assertTrue(out.contains("FG | 成品 | P1 | P1名 | WC1 | 车间一 |  |  | 10 | 0010 |  |  |  |  | 小计 |  |  |  |  |  |  | 25 |  |  | 31.5000000000 | 2.50000000000000000000 | 4.00000000000000000000 |  |\n"), out);
        assertTrue(out.contains("FG | 成品 | P1 | P1名 | WC1 | 车间一 |  |  | 20 | 0020 |  |  |  |  | 小计 |  |  |  |  |  |  | 60 |  |  | 120 |"), out);
    }

    @Test
    void materialOrGroupKeepsTheVersionsHoldingIt() throws Exception {
        // First filters by material 811, then clears it and filters by material group 3002
        // instead; each filter gets its own query.
        String out = run(AB + "{\"set\": \"mulmaterial\", \"value\": [811]}, {\"query\": true}, {\"set\": \"mulmaterial\", \"value\": []}, "
                + "{\"set\": \"mulmaterialgroup\", \"value\": [3002]}, {\"query\": true}");
        String rm1 = "FG | 成品 | P1 | P1名 | E01 | 材料 | 451 | 直接材料 |  |  | 2 | 10.0000000000 | 20 |  | 2 | 12.0000000000 | 24 |";
        assertTrue(out.contains("FG | 成品 | P2 | P2名 | E01 | 材料 | 451 | 直接材料 |  |  | 1 | 10.0000000000 | 10 |  | 1 | 11.0000000000 | 11 |"), out);
        // The material filter gives 5 rows, including P2's row and P1's price 10→12 row.
        assertTrue(out.contains(rm1) && out.contains("(5 rows)"), out);
        // The group filter gives 6 rows, in which the price 10→12 row is followed by P1's price-5
        // row.
        assertTrue(out.contains(rm1 + " 0.0000000000 | 4.0000000000 | 4 | 20.0000000000\nFG | 成品 | P1 | P1名 | E01 | 材料 | 451 | 直接材料 |  |  | 1 | 5.0000000000 | 5 |  |")
                && out.contains("(6 rows)"), out);
    }

    @Test
    void columnGroups() throws Exception {
        String out = run(AB + "{\"query\": true}, {\"set\": \"showkeycols\", \"value\": \"workcentercode,\"}, {\"query\": true}");
        assertTrue(out.contains("costtypegroup \"成本类型\" [costbomcode \"BOM编码\" text, qty \"用量\" qty unit=submatunit, price \"单价\" price currency=currency,"), out);
        assertTrue(out.contains("stdcosttypegroup \"比较成本类型\" [costbomcodecp \"BOM编码\" text, qtycp"), out);
        // The total difference is in the stdpricediff column, and the rate is a plain decimal with
        // no scale.
        assertTrue(out.contains("diffgroup \"差异\" [qtydiff \"量差\" price currency=currency, pricediff \"价差\" price currency=currency, "
                + "stdpricediff \"标准成本差异\" price currency=currency, diffrate \"差异率(%)\" decimal]"), out);
        // Group and BOM code columns are hidden when they are not selected to be shown.
        assertTrue(out.contains("materialgroupcode \"物料分类编码\" text hidden;") && out.contains("costbomcode \"BOM编码\" text hidden;"), out);
    }

    @Test
    void refusals() throws Exception {
        // Each refused query is followed by the change that lets the next check run. The order is
        // A empty, B empty, B=14 with another currency, B=13 with no date, B=12 with no period, no
        // product standard, and no material standard.
        String out = run("{\"query\": true}, {\"set\": \"costtype_a\", \"value\": 11}, {\"query\": true}, {\"set\": \"costtype_b\", \"value\": 14}, {\"query\": true},"
                + "{\"set\": \"costtype_b\", \"value\": 13}, {\"set\": \"querydate\", \"value\": null}, {\"query\": true}, {\"set\": \"costtype_b\", \"value\": 12},"
                + "{\"set\": \"queryperiod\", \"value\": null}, {\"query\": true}, {\"set\": \"productgrpstd\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"productgrpstd\", \"value\": 9001}, {\"set\": \"materialgrpstd\", \"value\": null}, {\"query\": true}");
        for (String tip : new String[]{"查询失败，“成本类型”不能为空。", "查询失败，“比较成本类型”不能为空。", "成本类型币种不一致，不能查询。", "请填写“查询日期”。",
                "请填写“查询期间”。", "请输入物料分类标准-产品。", "请输入物料分类标准。"}) {
            assertTrue(out.contains("tip: " + tip + "\n  query refused"), tip + "\n" + out);
        }
        // No step in the script produced a result table.
        assertFalse(out.contains("rows)"), out);
    }

    @Test
    void periodWithoutDatesRefused() throws Exception {
        String out = run(AB + "{\"set\": \"queryperiod\", \"value\": 204}, {\"query\": true}");
        // Period 204 is offered by the picker but has no start and end dates, so the query is
        // refused.
        assertTrue(out.contains("该期间未维护“开始日期”和“结束日期”，请检查。"), out);
        assertFalse(out.contains("rows)"), out);
    }

    @Test
    void defaultsOnOpen() throws Exception {
        String out = run("{\"query\": true}");
        // Both classification standards default to STD-DEF, calcrecord_a takes R9 from the open
        // params, and eight product and element columns are shown by default.
        assertTrue(out.contains("  value productgrpstd = STD-DEF(730148448254487552)\n  update view productgrpstd\n"
                + "  value materialgrpstd = STD-DEF(730148448254487552)\n  update view materialgrpstd\n  value calcrecord_a = R9\n"
                + "  value showkeycols = elementname,productcode,productgroupname,subelement,productgroupcode,elementcode,productname,subelementname,\n"), out);
    }

    @Test
    void periodOrDatePerCostType() throws Exception {
        String out = run("{\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"costtype_b\", \"value\": 12}, {\"set\": \"costtype_b\", \"value\": 13}");
        // Type 11 alone hides both queryperiod and querydate and makes neither required.
        assertTrue(out.contains("== set costtype_a = 11\n  value costtype_a = STD-A(11)\n  hide calcrecord_a\n  show calcrecord_b\n  hide queryperiod\n"
                + "  must input queryperiod: false\n  hide querydate\n  must input querydate: false\n"), out);
        // Compare type 12 shows queryperiod, makes it required and defaults it to 2024-03(201).
        assertTrue(out.contains("  show queryperiod\n  must input queryperiod: true\n  value queryperiod = 2024-03(201)\n  hide querydate\n"), out);
        // Compare type 13 clears and hides queryperiod and instead shows and requires querydate.
        assertTrue(out.contains("  hide calcrecord_a\n  show calcrecord_b\n  hide queryperiod\n  must input queryperiod: false\n  value queryperiod = null\n"
                + "  show querydate\n  must input querydate: true\n  value querydate = "), out);
    }

    @Test
    void showColumnsNormalised() throws Exception {
        String out = run("{\"set\": \"showkeycols\", \"value\": \"operationno,\"}, {\"set\": \"showkeycols\", \"value\": \"workcentercode,workcentername,"
                + "processroutecode,processroutename,processseq,operationno,operation,operationname,operationdesc,\"}, {\"set\": \"onlyshowsum\", \"value\": true}");
        Set<Set<String>> values = new HashSet<>();
        // Collects the distinct column sets that showkeycols takes; each set is split after the
        // 22-character prefix.
        out.lines().filter(l -> l.startsWith("  value showkeycols = ")).forEach(l -> values.add(Set.of(l.substring(22).split(","))));
        Set<String> defaults = Set.of("productgroupcode", "productgroupname", "productcode", "productname", "elementcode", "elementname", "subelement", "subelementname");
        Set<String> all = new HashSet<>(defaults);
        all.addAll(List.of("workcentercode", "workcentername", "processroutecode", "processroutename", "processseq", "operationno", "operation",
                "operationname", "operationdesc", "workstation"));
        // Four distinct sets appear, among them the defaults alone and the full process set. The
        // full set includes workstation, which was never passed in.
        assertTrue(values.contains(all) && values.contains(defaults) && values.size() == 4, out);
    }

    @Test
    void cascadesAndExclusiveSwitches() throws Exception {
        String out = run("{\"set\": \"mulproductgroup\", \"value\": [3001]}, {\"set\": \"mulproduct\", \"value\": [801]}, {\"set\": \"productgrpstd\", \"value\": 9001},"
                + "{\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"onlyshowsum\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true},"
                + "{\"set\": \"issubmaterial\", \"value\": true}, {\"set\": \"onlyshowgroup\", \"value\": true}");
        // Changing the product standard clears the chosen product groups and products.
        assertTrue(out.contains("value productgrpstd = STD-ORG(9001)\n  value mulproductgroup = []\n  value mulproduct = []\n"), out);
        assertTrue(out.contains("value costtype_a = STD-A(11)\n") && out.contains("value calcrecord_a = null\n"), out);
        assertTrue(out.contains("value showprocessinfo = true\n  value onlyshowsum = false\n"), out);
        // showprocessinfo switches onlyshowsum off, and onlyshowgroup switches issubmaterial off.
        assertTrue(out.contains("value onlyshowgroup = true\n  value issubmaterial = false\n"), out);
    }

    @Test
    void costTypePickersNeverOfferAca() throws Exception {
        String out = run("{\"f7\": \"costtype_b\"}");
        // Type 1 is excluded by id and type 15 by the appnum filter, so 1 and 15 are missing from
        // the list although they are among the candidate ids.
        assertTrue(out.contains("filters=[((appnum = 'sca') and (id != 1L)) and (id in (1L, 11L, 12L, 13L, 14L, 15L))]\n"
                + "  lists: STD-A(11), STD-B(12), SIM-1(13), USD-T(14)\n"), out);
    }

    @Test
    void queryPeriodPicker() throws Exception {
        String out = run("{\"f7\": \"queryperiod\"}, {\"set\": \"costtype_a\", \"value\": 11}, {\"f7\": \"queryperiod\"}");
        assertTrue(out.contains("== f7 queryperiod\n  picker cancelled\n"), out);
        // Without cost type A the period picker is cancelled with no tip. Once A is set it lists
        // the non-adjusting periods of type 1, including 204, which has no dates.
        assertTrue(out.contains("filters=[isadjustperiod = false, periodtype = 1L]\n  lists: 2024-03(201), 2024-02(202), 2024-NODATE(204)\n"), out);
    }

    @Test
    void classificationPickers() throws Exception {
        String out = run("{\"f7\": \"productgrpstd\"}, {\"set\": \"costtype_a\", \"value\": 11}, {\"f7\": \"materialgrpstd\"}, {\"f7\": \"mulmaterial\"},"
                + "{\"set\": \"productgrpstd\", \"value\": null}, {\"f7\": \"mulproductgroup\"}, {\"set\": \"productgrpstd\", \"value\": 9001},"
                + "{\"f7\": \"mulproductgroup\"}, {\"f7\": \"mulproduct\"}, {\"set\": \"productgrpstd\", \"value\": null}, {\"f7\": \"mulproduct\"}");
        assertTrue(out.contains("== f7 productgrpstd\n  tip: 请填写“成本类型”。\n  picker cancelled\n"), out);
        assertTrue(out.contains("filters=[id in (730148448254487552L, 9001L)]\n  lists: STD-DEF(730148448254487552), STD-ORG(9001)\n"), out);
        assertTrue(out.contains("filters=[id in (801L, 802L, 811L, 812L)]\n  lists: P1(801), P2(802), RM1(811), RM2(812)\n"), out);
        assertTrue(out.contains("== f7 mulproductgroup\n  tip: 请选择物料分类标准。\n  picker cancelled\n"), out);
        // With standard 9001 the group picker passes the org and the standard as params and lists
        // only G-ORG.
        assertTrue(out.contains("params={useOrgs=[100], groupStandard=9001} filters=[id in (3003L)]\n  lists: G-ORG(3003)\n"), out);
        // When standard 9001 is set, the product picker adds a second id filter on top of the
        // material candidates.
        assertTrue(out.contains("filters=[id in (801L, 802L, 811L, 812L), id in (801L)]\n  lists: P1(801)\n"), out);
        // a cleared standard limits nothing
        assertTrue(out.endsWith("== f7 mulproduct\n  picker list bd_material filters=[id in (801L, 802L, 811L, 812L)]\n  lists: P1(801), P2(802), RM1(811), RM2(812)\n"), out);
    }

    @Test
    void picksCalcRecord() throws Exception {
        String out = run("{\"click\": \"calcrecord_a\"}, {\"click\": \"calcrecord_b\"}, " + AB + "{\"click\": \"calcrecord_b\"},"
                + "{\"close\": \"calcrecord_b\", \"value\": {\"content\": \"R1\\nR2\", \"operateType\": \"btnok\"}}");
        // Clicking calcrecord_a needs a cost type and clicking calcrecord_b needs a compare type;
        // both only give a tip.
        assertTrue(out.contains("== click calcrecord_a\n  tip: 请填写“成本类型”。\n== click calcrecord_b\n  tip: 请选择比较成本类型。\n"), out);
        assertTrue(out.contains("open cad_stdcalcrecord_text caption=卷算档案 show=Modal callback=calcrecord_b params={costTypeId=12, materialIds=[]}\n"), out);
        // The record text returned with btnok has its line breaks joined by commas.
        assertTrue(out.contains("value calcrecord_b = R1,R2\n"), out);
    }

    @Test
    void logsEachQuery() throws Exception {
        String out = run(AB + "{\"query\": true}");
        // The log object is cad_finalstdanalysisrpt, not the form name.
        assertTrue(out.contains("log: user=1 app=sca obj=cad_finalstdanalysisrpt org=100 op=查询: 查询成功\n"), out);
    }
}
