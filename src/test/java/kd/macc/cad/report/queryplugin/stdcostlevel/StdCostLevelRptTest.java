/*
 * Drives the standard cost level report through the form host and the framework pipeline on
 * stdcostlevel.json, checking rendered rows, column definitions, value cascades, picker lists and
 * refusals. Most tests start with the P1 prefix, which sets cost type 11, product 801 and material
 * classification standard 730148448254487552. They then add further set, filter and query steps.
 * Each run starts a new host, so tests share nothing but the data file.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the form host and the framework pipeline on stdcostlevel.json: simulated cost type SIM (11), calculating
 * STD (12, by date) and STDP (13, by period), ACA (1) and OTHER (14, app pct); product P1 = 2 A + 60 minutes of RES1,
 * A = 3 B + 20 minutes of RES1 (B bought from suppliers S1/S2), product P2 = 1 B; tracked results: Q2 (track T1 on SIM)
 * with two resource lines, Q3 (track T2 on STD) reached through its source keycol K-Q3-SRC (S1 = 3 R1 + RS-LAB, R2, RS-LAB).
 */
class StdCostLevelRptTest {
    /**
     * A query is refused when any of these three values is missing, so the prefix fills all three
     * before the steps a test adds.
     */
    static final String P1 = "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"mulmaterial\", \"value\": [801]}, "
            + "{\"set\": \"materialgrpstd\", \"value\": 730148448254487552}, ";

    static String run(String steps) throws Exception {
        return new HostRun("stdcostlevel.json", "StdCostLevelRptPlugin").run("[" + steps + "]");
    }

    @Test
    void levelsInTreeOrderWithSubtotalPerProduct() throws Exception {
        // Products 801 and 802 are queried together, and each product's subtotal row comes before
        // its detail rows.
        String out = run(P1 + "{\"set\": \"mulmaterial\", \"value\": [801, 802]}, {\"query\": true}");
        // P1's total is 30 + 80 = 110. The 60 minutes of RES1 is quantity 1 at 30, and A is 2 × 40
        // = 80. At level 2, 2 A need 40 minutes, shown as 0.6666666667, for 20. They also need 2 ×
        // 3 = 6 B at 10, which is 60, and 20 + 60 is A's 80. The price 29.9999999985 is 20 divided
        // by the rounded quantity.
        assertTrue(out.contains("P1 | 产品一 | M-P1 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | BOM-P1 | 1 | 0 |  | 110\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 1 | 801 | 产品一 | 3001 | FG | 成品 | 402 | E02 | 452 | SE02 | RES1 | 工时 |  |  | 10 | BOM-P1 | 1.0000000000 | 1.0000000000 | 30.0000000000 | 30\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 1 | 801 | 产品一 | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | A | 半成品A | M-A |  | 61 | BOM-P1 | 2 | 2 | 40.0000000000 | 80\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 2 | 811 | 半成品A | 3002 | RM | 原料 | 402 | E02 | 452 | SE02 | RES1 | 工时 |  |  | 10 | BOM-A | 0.6666666667 | 0.6666666667 | 29.9999999985 | 20\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 2 | 811 | 半成品A | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | B | 原料B | M-B |  | 61 | BOM-A | 6 | 6 | 10.0000000000 | 60\n"
                + "P2 | 产品二 | M-P2 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 1 | 0 |  | 5\n"
                + "P2 | 产品二 | M-P2 |  |  |  |  |  |  | 1 | 802 | 产品二 | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | B | 原料B | M-B |  | 61 |  | 1 | 1 | 5.0000000000 | 5\n(7 rows)"), out);
    }

    @Test
    void processModeInTreeOrderAndProcessFilter() throws Exception {
        // The first query shows supplier and process columns. The second repeats it with a process
        // filter processseq = 10.
        String out = run(P1 + "{\"set\": \"showsuppier\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true}, {\"query\": true}, "
                + "{\"filterRows\": \"commonfs\", \"entity\": \"cad_stdcostlevelrptsource\", \"rows\": [{\"field\": \"processseq\", \"compare\": \"=\", \"value\": \"10\"}]}, {\"query\": true}");
        String sub = "P1 | 产品一 | M-P1 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 1 | 0 |  | 110\n";
        String a = "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 1 | 801 | 产品一 | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | A | 半成品A | M-A |  | 61 | RT-P1 | 路线一 | 10 | 0010 |  |  | 装配 |  | 701 | WC1 |  |  |  |  | 2 | 2 | 40 | 80\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 2 | 811 | 半成品A | 3002 | RM | 原料 | 402 | E02 | 452 | SE02 | RES1 | 工时 |  |  | 10 |  |  | 10 | 0010 |  |  | 装配 |  | 701 | WC1 |  |  |  |  | 0.6666666667 | 0.6666666667 | 30.0000000000 | 20\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 2 | 811 | 半成品A | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | B | 原料B | M-B |  | 61 | RT-P1 | 路线一 | 10 | 0010 |  |  | 装配 |  | 701 | WC1 | 91 | 供应商一 | 60 | 9.5000000000 | 6 | 6 | 10 | 60\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 2 | 811 | 半成品A | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | B | 原料B | M-B |  | 61 | RT-P1 | 路线一 | 10 | 0010 |  |  | 装配 |  | 701 | WC1 | 92 | 供应商二 | 40 | 10.7500000000 | 0 | 0 | 10 | 0\n";
        assertTrue(out.contains(sub + a + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 1 | 801 | 产品一 | 3001 | FG | 成品 | 402 | E02 | 452 | SE02 | RES1 | 工时 |  |  | 10 |  |  | 20 | 0020 |"), out);
        // After the process filter only the four operation-10 rows remain, yet the subtotal still
        // reads 110.
        assertTrue(out.contains(sub + a + "(5 rows)"), out);
    }

    @Test
    void calculatingCostTypeByDate() throws Exception {
        // Under STD by date, P1 is 30 + 100 = 130: A costs 50 and needs 10 B at 10. There is no
        // level-2 RES1 row here.
        String out = run(P1 + "{\"set\": \"costtype\", \"value\": 12}, {\"query\": true}");
        assertTrue(out.contains("P1 | 产品一 | M-P1 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | BOM-P1 | 1 | 0 |  | 130\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 1 | 801 | 产品一 | 3001 | FG | 成品 | 402 | E02 | 452 | SE02 | RES1 | 工时 |  |  | 10 | BOM-P1 | 1.0000000000 | 1.0000000000 | 30.0000000000 | 30\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 1 | 801 | 产品一 | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | A | 半成品A | M-A |  | 61 | BOM-P1 | 2 | 2 | 50.0000000000 | 100\n"
                + "P1 | 产品一 | M-P1 |  |  |  |  |  |  | 2 | 811 | 半成品A | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 | B | 原料B | M-B |  | 61 | BOM-A | 10 | 10 | 10.0000000000 | 100\n(4 rows)"), out);
    }

    @Test
    void calculatingCostTypeWithPurchasedProduct() throws Exception {
        // The purchased material B, queried alone, gives a subtotal of 12 and one element row of 1
        // × 12, with no component or BOM.
        String out = run(P1 + "{\"set\": \"costtype\", \"value\": 12}, {\"set\": \"mulmaterial\", \"value\": [812]}, {\"query\": true}");
        assertTrue(out.contains("B | 原料B | M-B |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 0 | 0 |  | 12\n"
                + "B | 原料B | M-B |  |  |  |  |  |  | 1 | 812 | 原料B | 3002 | RM | 原料 | 401 | E01 | 451 | SE01 |  |  |  |  |  |  | 1 | 1 | 12.0000000000 | 12\n(2 rows)"), out);
    }

    @Test
    void trackNumberOnSimulatedTypeListsEachResourceLine() throws Exception {
        // Track 81 lists each of Q2's resource lines: RS-SET 2 × 5 = 10 and RS-OTH 10 × 3 = 30,
        // for a subtotal of 40.
        String out = run(P1 + "{\"set\": \"mulmaterial\", \"value\": [803]}, {\"set\": \"multracknumber\", \"value\": [81]}, {\"query\": true}");
        assertTrue(out.contains("Q2 | 跟踪产品二 | M-Q2 |  |  | 81 |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 1 | 0 |  | 40\n"
                + "Q2 | 跟踪产品二 | M-Q2 |  |  | 81 |  |  |  | 1 | 803 | 跟踪产品二 |  |  |  | 403 | E03 | 453 | SE03 | RS-SET | 调机 |  |  | 9 |  | 2 | 2 | 5.0000000000 | 10\n"
                + "Q2 | 跟踪产品二 | M-Q2 |  |  | 81 |  |  |  | 1 | 803 | 跟踪产品二 |  |  |  | 403 | E03 | 453 | SE03 | RS-OTH | 其他 |  |  | 9 |  | 10 | 10 | 3.0000000000 | 30\n(3 rows)"), out);
    }

    @Test
    void sourceTrackOnCalculatingTypeInTreeOrder() throws Exception {
        String out = run(P1 + "{\"set\": \"costtype\", \"value\": 12}, {\"set\": \"mulmaterial\", \"value\": [804]}, {\"set\": \"multracknumber\", \"value\": [82]}, {\"query\": true}");
        // Field 19 of a row split on " | " is the component code, empty on the subtotal row.
        List<String> lines = out.lines().filter(l -> l.startsWith("Q3 | ")).map(l -> l.split(" \\| ")[19]).toList();
        // Each component's own children follow it before its next sibling: S1, then its R1 and
        // RS-LAB, then R2 and RS-LAB at the top level.
        assertEquals(List.of("", "S1", "R1", "RS-LAB", "R2", "RS-LAB"), lines, out);
        assertTrue(out.contains("| 2 | 804 | 跟踪产品三 |  |  |  | 403 | E03 | 453 | SE03 | RS-LAB | 人工 |  |  | 9 |  | 1.0000000000 | 1.0000000000 | 8.0000000000 | 8\n"), out);
    }

    @Test
    void columnsHiddenPerMode() throws Exception {
        // Three queries run: the default, then with showgroup, then STD with showsuppier. Each one
        // prints its own columns line.
        String out = run(P1 + "{\"query\": true}, {\"set\": \"showgroup\", \"value\": true}, {\"query\": true}, "
                + "{\"set\": \"costtype\", \"value\": 12}, {\"set\": \"showsuppier\", \"value\": true}, {\"query\": true}");
        List<String> cols = out.lines().filter(l -> l.startsWith("  columns: ")).toList();
        assertEquals(3, cols.size(), out);
        // By default the parent name is shown, the supplier is hidden, quantity has scale 10 and
        // price has scale 4.
        assertTrue(cols.get(0).contains("parentmat_ref_name \"父项物料名称\" text; ") && cols.get(0).contains("supplier \"供应商\" basedata hidden")
                && cols.get(0).contains("qty \"用量\" decimal scale=10;") && cols.get(0).contains("price \"单价\" price scale=4 currency=currency;"), cols.get(0));
        // Showing groups hides quantity and work center.
        assertTrue(cols.get(1).contains("qty \"用量\" decimal hidden") && cols.get(1).contains("workcenter \"工作中心\" basedata hidden"), cols.get(1));
        // Under STD the supplier column stays hidden even with showsuppier on.
        assertTrue(cols.get(2).contains("supplier \"供应商\" basedata hidden") && cols.get(2).contains("bomnum \"BOM编码\" text;"), cols.get(2));
    }

    @Test
    void refusalsAndParameter() throws Exception {
        // Each query adds one missing piece: cost type, then product under cost type 13, then
        // classification standard, then a process filter mixed with a material filter. Finally the
        // filter is cleared and period 204, which has no dates, is chosen.
        String out = run("{\"query\": true}, {\"set\": \"costtype\", \"value\": 13}, {\"query\": true}, {\"set\": \"mulmaterial\", \"value\": [801]}, "
                + "{\"query\": true}, {\"set\": \"materialgrpstd\", \"value\": 730148448254487552}, "
                + "{\"filterRows\": \"commonfs\", \"entity\": \"cad_stdcostlevelrptsource\", \"rows\": [{\"field\": \"processseq\", \"compare\": \"=\", \"value\": \"10\"}, "
                + "{\"field\": \"materialnum\", \"compare\": \"=\", \"value\": \"P1\"}]}, {\"query\": true}, "
                + "{\"filterRows\": \"commonfs\", \"entity\": \"cad_stdcostlevelrptsource\", \"rows\": []}, {\"set\": \"queryperiod\", \"value\": 204}, {\"query\": true}");
        assertTrue(out.contains("== query\n  tip: 请填写“成本类型”。\n  query refused\n"), out);
        assertTrue(out.contains("== query\n  tip: “产品”不能为空。\n  query refused\n"), out);
        assertTrue(out.contains("== query\n  tip: 请输入物料分类标准。\n  query refused\n"), out);
        assertTrue(out.contains("== query\n  tip: 工序过滤条件不能与其他过滤条件同时存在。\n  query refused\n"), out);
        // The period without dates is refused by the query itself rather than by a tip.
        assertTrue(out.contains("== query\n  refused: 该期间未维护相应的开始和结束日期，请检查。\n"), out);
    }

    @Test
    void queryTakesCurrencyAndClearsDateOfSimulatedType() throws Exception {
        String out = run(P1 + "{\"set\": \"querydate\", \"value\": \"2024-03-15\"}, {\"query\": true}");
        // Under a simulated cost type the query date is cleared as the query runs.
        assertTrue(out.contains("== query\n  value querydate = null\n"), out);
    }

    @Test
    void defaultsOnOpenAndSearchFromParamLink() throws Exception {
        String out = run("{\"open\": {\"appId\": \"sca\"}}");
        assertTrue(out.contains("  value showdetail = true\n  show qcalcrecord\n  show showsuppier, showworkcenter\n  hide queryperiod\n  hide querydate\n"), out);
        // Opening in aca with a param JSON fills the values and runs a search at once. The result
        // is P2's single B line, 1 × 5 = 5.
        out = run("{\"open\": {\"appId\": \"aca\", \"params\": {\"param\": \"{\\\"costtype\\\": 11, \\\"materialgrpstd\\\": 730148448254487552, "
                + "\\\"mulmaterial\\\": [802], \\\"mulconfiguredcode\\\": [72]}\", \"calcrecord\": \"\"}}}");
        assertTrue(out.contains("value costtype = SIM(11)") && out.contains("value mulmaterial = [P2(802)]")
                && out.contains("hide mulconfiguredcode, multracknumber"), out);
        assertTrue(out.contains("  value qcalcrecord = \n") && out.contains("| B | 原料B | M-B |  | 61 |  | 1 | 1 | 5.0000000000 | 5\n(2 rows)"), out);
    }

    @Test
    void optionsFollowTheCostType() throws Exception {
        String out = run("{\"set\": \"costtype\", \"value\": 12}, {\"set\": \"costtype\", \"value\": 13}, {\"set\": \"costtype\", \"value\": 11}");
        // Type 12, dated, hides the calc record and the supplier and work center switches, shows
        // querydate and fills it. Type 13, by period, shows queryperiod and clears querydate.
        assertTrue(out.contains("== set costtype = 12\n  value costtype = STD(12)\n  value currency = CNY(1)\n  hide qcalcrecord\n  hide showsuppier, showworkcenter\n"
                + "  hide queryperiod\n  show querydate\n  value querydate = "), out);
        assertTrue(out.contains("  hide qcalcrecord\n  hide showsuppier, showworkcenter\n  show queryperiod\n  hide querydate\n  value querydate = null\n"), out);
        assertTrue(out.contains("== set costtype = 11\n  value costtype = SIM(11)\n  show qcalcrecord\n  show showsuppier, showworkcenter\n  hide queryperiod\n  hide querydate\n"), out);
    }

    @Test
    void cascadesAndExclusiveSwitches() throws Exception {
        String out = run("{\"set\": \"showprocessinfo\", \"value\": true}, {\"set\": \"showworkcenter\", \"value\": false}, {\"set\": \"showsum\", \"value\": true}, "
                + "{\"set\": \"showsum\", \"value\": false}, {\"set\": \"showgroup\", \"value\": true}, {\"set\": \"showsuppier\", \"value\": true}, "
                + "{\"set\": \"mulmaterialgroup\", \"value\": [3001]}, {\"set\": \"mulgroupmaterial\", \"value\": [801]}, {\"set\": \"materialgrpstd\", \"value\": 9001}, "
                + "{\"set\": \"mulmaterial\", \"value\": [801]}, {\"set\": \"mulconfiguredcode\", \"value\": [71]}, {\"set\": \"mulmaterial\", \"value\": []}");
        // Process info and work center switch each other: on turns the other on, and off turns the
        // other off.
        assertTrue(out.contains("== set showprocessinfo = true\n  value showprocessinfo = true\n  value showworkcenter = true\n"), out);
        assertTrue(out.contains("== set showworkcenter = false\n  value showworkcenter = false\n  value showprocessinfo = false\n"), out);
        // Turning showsum on clears showdetail and disables four switches, and turning it off
        // enables them again.
        assertTrue(out.contains("  value showdetail = false\n  disable showgroup, showdetail, showworkcenter, showprocessinfo\n== set showsum = false\n"
                + "  value showsum = false\n  enable showgroup, showdetail, showworkcenter, showprocessinfo\n"), out);
        assertTrue(out.contains("== set showgroup = true\n  value showgroup = true\n"), out);
        // Showing suppliers turns grouping off.
        assertTrue(out.contains("== set showsuppier = true\n  value showsuppier = true\n  value showgroup = false\n"), out);
        // Changing the classification standard clears the chosen groups and their materials.
        assertTrue(out.contains("  value materialgrpstd = STD-ORG(9001)\n  value mulmaterialgroup = []\n  value mulgroupmaterial = []\n"), out);
        // Clearing the products also clears their configured codes.
        assertTrue(out.contains("== set mulmaterial = []\n  value mulmaterial = []\n  value mulconfiguredcode = []\n"), out);
    }

    @Test
    void costTypePicker() throws Exception {
        String out = run("{\"f7\": \"costtype\"}");
        // Only 11, 12 and 13 are listed, so ACA (1) and OTHER (14) from the data are left out.
        assertTrue(out.contains("  lists: SIM(11), STD(12), STDP(13)\n"), out);
    }

    @Test
    void productPicker() throws Exception {
        String out = run("{\"set\": \"costtype\", \"value\": 11}, {\"f7\": \"mulmaterial\"}");
        // The product picker is opened with isShowAllNoOrg=true.
        assertTrue(out.contains("params={isShowAllNoOrg=true}") && out.contains("  lists: P1(801), P2(802), A(811), B(812), Q2(803), Q3(804), S1(821), R1(822), R2(823)\n"), out);
    }

    @Test
    void periodPicker() throws Exception {
        String out = run("{\"f7\": \"queryperiod\"}, {\"set\": \"costtype\", \"value\": 13}, {\"f7\": \"queryperiod\"}");
        // Without a by-period cost type the period picker is cancelled. Under type 13 it lists 201
        // and 204.
        assertTrue(out.contains("== f7 queryperiod\n  picker cancelled\n") && out.contains("  lists: 2024-03(201), NODATE(204)\n"), out);
    }

    @Test
    void classificationPickers() throws Exception {
        String out = run("{\"f7\": \"materialgrpstd\"}, {\"f7\": \"mulmaterialgroup\"}, {\"f7\": \"mulgroupmaterial\"}, {\"set\": \"costtype\", \"value\": 11}, "
                + "{\"f7\": \"materialgrpstd\"}, {\"set\": \"materialgrpstd\", \"value\": 730148448254487552}, {\"f7\": \"mulmaterialgroup\"}, "
                + "{\"set\": \"mulmaterialgroup\", \"value\": [3002]}, {\"f7\": \"mulgroupmaterial\"}");
        // The standard and group-material pickers need a cost type, and the group picker needs a
        // standard.
        assertTrue(out.contains("== f7 materialgrpstd\n  tip: 请输入成本类型。\n"), out);
        assertTrue(out.contains("== f7 mulmaterialgroup\n  tip: 请选择物料分类标准。\n"), out);
        assertTrue(out.contains("== f7 mulgroupmaterial\n  tip: 请输入成本类型。\n"), out);
        assertTrue(out.contains("  lists: STD-DEF(730148448254487552), STD-ORG(9001)\n") && out.contains("  lists: FG(3001), RM(3002)\n")
                && out.contains("  lists: A(811), B(812)\n"), out);
    }

    @Test
    void configuredCodePicker() throws Exception {
        String out = run("{\"set\": \"mulmaterial\", \"value\": [801]}, {\"f7\": \"mulconfiguredcode\"}");
        // Only product 801's configured code is listed.
        assertTrue(out.contains("  lists: CFG-P1(71)\n"), out);
    }

    @Test
    void lotNumbersAndCalcRecord() throws Exception {
        // The lot dialog returns newline-separated text confirmed with btnok. The calc record
        // needs a cost type and returns R1.
        String out = run("{\"click\": \"qcalcrecord\"}, {\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": {\"content\": \"L1\\nL2\", \"operateType\": \"btnok\"}}, "
                + "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"mulmaterial\", \"value\": [801]}, {\"click\": \"qcalcrecord\"}, {\"close\": \"qcalcrecord\", \"value\": \"R1\"}");
        assertTrue(out.contains("== click qcalcrecord\n  tip: 请输入成本类型。\n"), out);
        // Lots entered on separate lines are stored joined by commas.
        assertTrue(out.contains("open sca_billnos caption=批号 show=Modal target=mullot") && out.contains("value mullot = L1,L2\n"), out);
        // The calc record dialog receives the cost type and the chosen product ids.
        assertTrue(out.contains("open cad_stdcalcrecord_text show=Modal callback=qcalcrecord params={costTypeId=11, materialIds=[801]}")
                && out.contains("value qcalcrecord = R1\n"), out);
    }

    @Test
    void dateAndAcaColumns() throws Exception {
        String out = run(P1 + "{\"set\": \"costtype\", \"value\": 12}, {\"query\": true}, {\"set\": \"querydate\", \"value\": null}, {\"query\": true}");
        List<String> cols = out.lines().filter(l -> l.startsWith("  columns: ")).toList();
        // Under STD the effect date column appears only when querydate is empty. configuredcode
        // shows in sca and not in aca.
        assertTrue(!cols.get(0).contains("effectdate") && cols.get(1).contains("effectdate \"生效日期\"") && cols.get(0).contains("configuredcode"), out);
        out = run("{\"open\": {\"appId\": \"aca\"}}, " + P1 + "{\"query\": true}");
        assertFalse(out.lines().filter(l -> l.startsWith("  columns: ")).findFirst().get().contains("configuredcode"), out);
    }

    @Test
    void longFilterSummaryTruncated() throws Exception {
        // 110 copies of "801, 802" give 220 product ids.
        String products = String.join(", ", Collections.nCopies(110, "801, 802"));
        String out = run(P1 + "{\"set\": \"mulmaterial\", \"value\": [" + products + "]}, {\"query\": true}");
        // substring(10) drops the 10-character prefix "  filter: ".
        String filter = out.lines().filter(l -> l.startsWith("  filter: ")).findFirst().get().substring(10);
        assertTrue(filter.startsWith("costtype: SIM(11); currency: CNY(1); 产品：[P1(801), P2(802), P1(801)"), filter);
        // The summary is cut to 1996 characters and ends with "), ……".
        assertEquals(1996, filter.length());
        assertTrue(filter.endsWith("), ……"), filter);
    }

    @Test
    void queryIsLogged() throws Exception {
        String out = run(P1 + "{\"query\": true}");
        assertTrue(out.contains("  log: user=1 app=sca obj=cad_stdcostlevelrpt org=100 op=查询: 查询成功\n"), out);
    }
}
