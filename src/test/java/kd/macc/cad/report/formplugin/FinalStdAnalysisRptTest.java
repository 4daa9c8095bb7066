/*
 * Drives cad_finalstdanalysisrpt through HostRun on the finalstd.json fixture and compares two
 * cost types side by side. Each test replays JSON steps (open, set, query, f7, click, close) and
 * searches the transcript for exact fragments, often including the following lines, so output
 * order matters. The tests cover subtotal and element rows with differences, sub-material and
 * process detail, refusals, defaults from drill-in parameters, which period, date or calc-record
 * fields each cost-type pair needs, cascading clears, mutually exclusive switches, picker filters
 * and popups, column layout and logging.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the form host on finalstd.json: simulated cost types 11 and 15 (1001 on both sides, 1002 and the
 * purchased part 1004 only on 11, 1005 only on 15), 16 in another currency, 12 and 18 updated by period, 13 by date
 * (created by org 101, whose sca parameter saves items by sub-element); 1001's BOM setting on 11 names 1002 as co-product.
 */
class FinalStdAnalysisRptTest {
    /**
     * Opens sca and sets the simulated pair 11 and 15. The trailing ", " lets callers append more
     * steps, and run supplies the enclosing brackets.
     */
    static final String SIM = "{\"open\": {\"appId\": \"sca\"}}, {\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"costtype_b\", \"value\": 15}, ";

    /**
     * Creates a new host for every call and wraps all steps in one array, so a test's steps share
     * state only within a single call.
     */
    static String run(String steps) throws Exception {
        return new HostRun("finalstd.json", "cad_finalstdanalysisrpt").run("[" + steps + "]");
    }

    @Test
    void queryAgainstComparisonCostType() throws Exception {
        // One transcript holds three queries: a plain summary, material 1001 with sub-material
        // detail, and the period-based pair 12 and 18.
        String out = run(SIM + "{\"query\": true}, {\"set\": \"querymat\", \"value\": 1001}, {\"set\": \"issubmaterial\", \"value\": true}, {\"query\": true},"
                + "{\"set\": \"issubmaterial\", \"value\": false}, {\"set\": \"costtype_a\", \"value\": 12}, {\"set\": \"costtype_b\", \"value\": 18}, {\"query\": true}");
        // Each material gets a 小计 row followed by its element rows, and diffcost is cost_a minus
        // cost_b: for 1001, 160 - 150 = 10. A material missing on one side shows 0 in its subtotal
        // and a blank in its element row, so 1005 gives 0 - 25 = -25.
        assertTrue(out.contains("1001 |  | 0 |  |  |  | 小计 |  | 件 | 10 | CBOM-A | 160.0000000000 | CBOM-A | 150.0000000000 | 10.0000000000\n"
                + " |  |  |  |  |  | 材料 | 41 |  | 10 | CBOM-A | 100.0000000000 | CBOM-A | 90.0000000000 | 10.0000000000\n"
                + " |  |  |  |  |  | 人工 | 42 |  | 10 | CBOM-A | 60.0000000000 | CBOM-A | 60.0000000000 | 0.0000000000\n"
                + "1002 |  | 0 |  |  |  | 小计 |  | 件 | 10 | MBOM-B | 40.0000000000 |  | 0 | 40.0000000000\n"
                + " |  |  |  |  |  | 材料 | 41 |  | 10 | MBOM-B | 40.0000000000 |  |  | 40.0000000000\n"
                + "1004 |  | 0 |  |  |  | 小计 |  | 件 | 10 |  | 3.5000000000 |  | 0 | 3.5000000000\n"
                + " |  |  |  |  |  | 材料 | 41 |  | 10 |  | 3.5000000000 |  |  | 3.5000000000\n"
                + "1005 |  | 0 |  |  |  | 小计 |  | 件 | 10 |  | 0 |  | 25.0000000000 | -25.0000000000\n"
                + " |  |  |  |  |  | 材料 | 41 |  | 10 |  |  |  | 25.0000000000 | -25.0000000000\n(9 rows)"), out);
        // Sub-material rows show qty, price and cost on each side. Steel is 2 × 50 = 100 against 2
        // × 45 = 90, giving qty difference 0 and cost difference 10. Labour is 2 × 30 = 60 against
        // 1 × 60 = 60, giving qty difference 1 and cost difference 0.
        assertTrue(out.contains(" | 812 | 材料 | 41 | S-300 | 钢板 |  |  | 件 | 10 | CBOM-A | 2.0000000000 | 50.0000000000 | 100.0000000000 | CBOM-A | 2.0000000000 | 45.0000000000 | 90.0000000000 | 0.0000000000 | 10.0000000000\n"
                + " |  |  |  |  |  |  | 人工 | 42 | RES-H | 人工工时 |  | 3 | 小时 | 10 | CBOM-A | 2.0000000000 | 30.0000000000 | 60.0000000000 | CBOM-A | 1.0000000000 | 60.0000000000 | 60.0000000000 | 1.0000000000 | 0.0000000000\n"), out);
        // A 1002 subtotal follows 1001's detail even though querymat is 1001. Its B side is empty,
        // so the difference equals its A cost of 40.
        assertTrue(out.contains("| 1.0000000000 | 0.0000000000\n1002 |  | 0 |  |  |  |  | 小计 |  |  |  |  |  | 件 | 10 | MBOM-B |  |  | 40.0000000000 |  |  |  | 0 |  | 40.0000000000\n"), out);
        // For the period pair the query period defaults to 2026(502). 170 - 120 = 50, where
        // materials give 110 - 120 = -10 and labour exists only on side A with 60.
        assertTrue(out.contains("queryperiod: 2026(502)") && out.contains("1001 |  | 0 |  |  |  | 小计 |  | 件 | 10 | CBOM-A | 170.0000000000 | CBOM-A | 120.0000000000 | 50.0000000000\n"
                + " |  |  |  |  |  | 材料 | 41 |  | 10 | CBOM-A | 110.0000000000 | CBOM-A | 120.0000000000 | -10.0000000000\n"
                + " |  |  |  |  |  | 人工 | 42 |  | 10 | CBOM-A | 60.0000000000 |  |  | 60.0000000000\n(3 rows)"), out);
    }

    @Test
    void detailWithGroupMaterialsFillsDifferences() throws Exception {
        // Group material 1003 filters the sub-material rows. The query runs once for 1001 and once
        // for 1002.
        String out = run(SIM + "{\"set\": \"querymat\", \"value\": 1001}, {\"set\": \"issubmaterial\", \"value\": true}, {\"set\": \"mulgroupmaterial\", \"value\": [1003]}, {\"query\": true},"
                + "{\"set\": \"querymat\", \"value\": 1002}, {\"set\": \"mulgroupmaterial\", \"value\": [1003]}, {\"query\": true}");
        assertTrue(out.contains(" | 812 | 材料 | 41 | S-300 | 钢板 |  |  | 件 | 10 | CBOM-A | 2.0000000000 | 50.0000000000 | 100.0000000000 | CBOM-A | 2.0000000000 | 45.0000000000 | 90.0000000000 | 0.0000000000 | 10.0000000000\n"), out);
        // 1002 is only on cost type 11: its component row stays though side B has no sub-material
        assertTrue(out.contains(" | 812 | 材料 | 41 | S-300 | 钢板 |  |  | 件 | 10 | MBOM-B | 1.0000000000 | 40.0000000000 | 40.0000000000 |  |  |  |  | 1.0000000000 | 40.0000000000\n"), out);
    }

    @Test
    void refuseInvalidQueries() throws Exception {
        // Each refused query must print its tip directly before "query refused". The cases are: no
        // cost type, no comparison type, mismatched currencies (16), no classification standard,
        // no period for 12/18, and no date for 12/11.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"query\": true}, {\"set\": \"costtype_a\", \"value\": 11}, {\"query\": true},"
                + "{\"set\": \"costtype_b\", \"value\": 16}, {\"query\": true}, {\"set\": \"costtype_b\", \"value\": 15}, {\"set\": \"materialgrpstd\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"materialgrpstd\", \"value\": 800}, {\"set\": \"costtype_a\", \"value\": 12}, {\"set\": \"costtype_b\", \"value\": 18}, {\"set\": \"queryperiod\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"costtype_b\", \"value\": 11}, {\"set\": \"querydate\", \"value\": null}, {\"query\": true},"
                + "{\"open\": {\"appId\": \"sca\", \"params\": {\"fromType\": \"calc\"}}}, {\"set\": \"costtype_a\", \"value\": 11}, {\"query\": true}, {\"query\": true}");
        for (String tip : new String[]{"查询失败，“成本类型”不能为空。", "查询失败，“比较成本类型”不能为空。", "成本类型币种不一致，不能查询。", "请输入物料分类标准。", "请填写“查询期间”。", "请填写“查询日期”。"}) {
            assertTrue(out.contains("tip: " + tip + "\n  query refused"), tip + "\n" + out);
        }
        // When opened with fromType calc, the first query is refused without a tip, and a repeated
        // query then reports the missing comparison type.
        assertTrue(out.contains("== query\n  query refused\n== query\n  tip: 查询失败，“比较成本类型”不能为空。\n  query refused"), out);
    }

    @Test
    void defaultsOnOpenAndFromSingleIdDrillIn() throws Exception {
        // Drill-in ids arrive as JSON array strings. A single matIds entry sets querymat,
        // configured code, track number and calc record. With two material ids nothing follows the
        // classification-standard update before the next open.
        String out = run("{\"open\": {\"appId\": \"sca\", \"params\": {\"matIds\": \"[1002]\", \"configuredCodeIds\": \"[1202]\", \"trackNumberIds\": \"[1301]\", \"calcrecord\": \"REC-1\"}}},"
                + "{\"open\": {\"appId\": \"sca\", \"params\": {\"matIds\": \"[1001, 1002]\", \"configuredCodeIds\": \"[1202]\"}}}, {\"open\": {\"appId\": \"aca\"}}");
        assertTrue(out.contains("value materialgrpstd = JBFL(730148448254487552)\n  update view materialgrpstd\n  value querymat = B-200(1002)\n"
                + "  value mulconfiguredcode = [CFG-B(1202)]\n  value multracknumber = [TR-1(1301)]\n  value calcrecord_a = REC-1\n== open"), out);
        assertTrue(out.contains("update view materialgrpstd\n== open cad_finalstdanalysisrpt app=aca"), out);
        // The aca app hides the configured-code and tracking-number fields.
        assertTrue(out.contains("update view materialgrpstd\n  hide mulconfiguredcode, multracknumber"), out);
    }

    @Test
    void periodDateOrCalcRecordPerCostTypes() throws Exception {
        // Changing either cost type decides which of calc records, query period and query date are
        // visible and required, as the next four checks trace.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"set\": \"costtype_a\", \"value\": 12}, {\"set\": \"costtype_b\", \"value\": 18}, {\"set\": \"costtype_b\", \"value\": 11},"
                + "{\"set\": \"costtype_a\", \"value\": 15}");
        // With only HSP(12) on side A, calcrecord_a is hidden, calcrecord_b is shown, and both
        // period and date stay hidden and optional.
        assertTrue(out.contains("value costtype_a = HSP(12)\n  hide calcrecord_a\n  show calcrecord_b\n  hide queryperiod\n  must input queryperiod: false\n  hide querydate\n"), out);
        // With both sides updated by period (12 and 18), the period becomes visible and required
        // and defaults to 2026(502).
        assertTrue(out.contains("hide calcrecord_b\n  show queryperiod\n  must input queryperiod: true\n  value queryperiod = 2026(502)\n  hide querydate\n"), out);
        // Pairing period type 12 with simulated 11 clears the period and requires the query date
        // instead.
        assertTrue(out.contains("value costtype_b = SIM(11)\n  hide calcrecord_a\n  show calcrecord_b\n  hide queryperiod\n  must input queryperiod: false\n  value queryperiod = null\n"
                + "  show querydate\n  must input querydate: true\n  value querydate = "), out);
        // With both sides simulated (15 and 11), both calc-record fields show, and the date is
        // cleared and made optional.
        assertTrue(out.contains("value costtype_a = SIM2(15)\n  show calcrecord_a\n  show calcrecord_b\n  hide queryperiod\n  must input queryperiod: false\n  hide querydate\n"
                + "  must input querydate: false\n  value querydate = null\n"), out);
    }

    @Test
    void hideDetailOptionsForSubElementCostTypes() throws Exception {
        // With 13 on side B, issubmaterial and showgroup are hidden, and switching B to 15 shows
        // them again.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"set\": \"costtype_a\", \"value\": 12}, {\"set\": \"costtype_b\", \"value\": 13}, {\"set\": \"costtype_b\", \"value\": 15}");
        assertTrue(out.contains("value querydate = 2026") && out.contains("  hide issubmaterial, showgroup\n== set costtype_b = 15"), out);
        assertTrue(out.trim().endsWith("show issubmaterial, showgroup"), out);
    }

    @Test
    void cascadeClears() throws Exception {
        // Sets calc records, versions, configured codes, groups, standard and track numbers, each
        // followed by a change that must clear dependent fields.
        String out = run(SIM + "{\"set\": \"calcrecord_a\", \"value\": \"REC-1\"}, {\"set\": \"calcrecord_b\", \"value\": \"REC-1\"}, {\"set\": \"costtype_a\", \"value\": 15}, {\"set\": \"costtype_b\", \"value\": 11},"
                + "{\"set\": \"querymatvers\", \"value\": 1102}, {\"set\": \"mulconfiguredcode\", \"value\": [1202]}, {\"set\": \"querymatvers\", \"value\": null},"
                + "{\"set\": \"mulgroupmaterial\", \"value\": [1003]}, {\"set\": \"mulmaterialgroup\", \"value\": [812]}, {\"set\": \"mulgroupmaterial\", \"value\": [1003]}, {\"set\": \"materialgrpstd\", \"value\": 800},"
                + "{\"set\": \"mulgroupmaterial\", \"value\": [1003]}, {\"set\": \"multracknumber\", \"value\": [1301]}, {\"set\": \"mulgroupmaterial\", \"value\": []}");
        // Changing a side's cost type clears that side's calc record.
        assertTrue(out.contains("value calcrecord_a = null\n  show issubmaterial") && out.contains("value calcrecord_b = null\n  show issubmaterial"), out);
        // Picking material version 1102 also sets the material to 1002, and clearing the version
        // clears the material and configured codes.
        assertTrue(out.contains("value querymatvers = V2(1102)\n  value querymat = B-200(1002)\n"), out);
        assertTrue(out.contains("value querymatvers = null\n  value querymat = null\n  value mulconfiguredcode = []\n"), out);
        // Picking a material group clears group materials, changing the classification standard
        // clears both, and clearing group materials also clears track numbers.
        assertTrue(out.contains("value mulmaterialgroup = [M1(812)]\n  value mulgroupmaterial = []\n"), out);
        assertTrue(out.contains("value materialgrpstd = CPFL(800)\n  value mulmaterialgroup = []\n  value mulgroupmaterial = []\n"), out);
        assertTrue(out.contains("== set mulgroupmaterial = []\n  value mulgroupmaterial = []\n  value multracknumber = []\n"), out);
    }

    @Test
    void exclusiveSwitches() throws Exception {
        // Turning on one switch turns off the conflicting ones. issubmaterial and showgroup
        // exclude each other, showsum excludes all three others, and showprocessinfo excludes
        // showsum.
        String out = run(SIM + "{\"set\": \"issubmaterial\", \"value\": true}, {\"set\": \"showgroup\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true},"
                + "{\"set\": \"showsum\", \"value\": true}, {\"set\": \"issubmaterial\", \"value\": true}, {\"set\": \"showsum\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true}");
        assertTrue(out.contains("value showgroup = true\n  value issubmaterial = false\n== set showprocessinfo"), out);
        assertTrue(out.contains("value showsum = true\n  value showgroup = false\n  value showprocessinfo = false\n"), out);
        assertTrue(out.contains("value issubmaterial = true\n  value showsum = false\n"), out);
        assertTrue(out.contains("value showsum = true\n  value issubmaterial = false\n"), out);
        assertTrue(out.trim().endsWith("value showprocessinfo = true\n  value showsum = false"), out);
    }

    @Test
    void costTypePickers() throws Exception {
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"costtype_a\"}, {\"f7\": \"costtype_b\"}");
        // Both cost-type pickers filter on app sca and exclude id 1. The comparison picker is
        // further restricted to an explicit id list, so SIM(11) through HSP2(18) are listed
        // without 13.
        assertTrue(out.contains("== f7 costtype_b\n  picker list cad_costtype filters=[((appnum = 'sca') and (id != 1L)) and (id in (1L, 11L, 12L, 14L, 15L, 16L, 18L))]\n"
                + "  lists: SIM(11), HSP(12), SIM2(15), SIMU(16), HSP2(18)\n"), out);
        assertTrue(out.contains("== f7 costtype_a\n  picker list cad_costtype filters=[((appnum = 'sca') and (id != 1L))"), out);
    }

    @Test
    void materialPicker() throws Exception {
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"set\": \"costtype_a\", \"value\": 13}, {\"f7\": \"querymat\"}, {\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"querymatvers\", \"value\": 1101}, {\"f7\": \"querymat\"}");
        // With cost type 13 the material picker allows only 1005 and shows materials of all orgs.
        // With 11 and version 1101 it intersects type 11's materials with the version's material
        // 1001.
        assertTrue(out.contains("picker list bd_material params={isShowAllNoOrg=true} filters=[id in (1005L)]\n  lists: F-500(1005)\n"), out);
        assertTrue(out.contains("filters=[id in (1001L, 1002L, 1003L, 1004L), id = 1001L]\n  lists: A-100(1001)\n"), out);
    }

    @Test
    void materialVersionPicker() throws Exception {
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"querymatvers\"}, {\"set\": \"querymat\", \"value\": 1002}, {\"f7\": \"querymatvers\"}");
        // The version picker is unfiltered until a material is set and then filters by that
        // material.
        assertTrue(out.contains("filters=[]\n  lists: V1(1101), V2(1102)\n") && out.contains("filters=[material = 1002L]\n  lists: V2(1102)\n"), out);
    }

    @Test
    void queryPeriodPicker() throws Exception {
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"queryperiod\"}, {\"set\": \"costtype_a\", \"value\": 12}, {\"f7\": \"queryperiod\"}");
        // The period picker is cancelled while the cost types need no period. After 12 is set, it
        // lists non-adjustment periods of period type 1.
        assertTrue(out.contains("== f7 queryperiod\n  picker cancelled\n"), out);
        assertTrue(out.contains("filters=[isadjustperiod = false, periodtype = 1L]\n  lists: 2025(501), 2026(502), 2027(503), 2028(504)\n"), out);
    }

    @Test
    void classificationPickers() throws Exception {
        // Classification pickers need a cost type. The group picker also needs a standard. The
        // rest of the script checks how type 13, standard 800 and group 811 narrow each list.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"materialgrpstd\"}, {\"f7\": \"mulgroupmaterial\"}, {\"f7\": \"mulmaterialgroup\"}, {\"set\": \"materialgrpstd\", \"value\": null}, {\"f7\": \"mulmaterialgroup\"},"
                + "{\"set\": \"costtype_a\", \"value\": 13}, {\"f7\": \"materialgrpstd\"}, {\"f7\": \"mulgroupmaterial\"}, {\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"materialgrpstd\", \"value\": 800},"
                + "{\"f7\": \"mulmaterialgroup\"}, {\"set\": \"mulmaterialgroup\", \"value\": [811]}, {\"f7\": \"mulgroupmaterial\"}");
        assertTrue(out.contains("== f7 materialgrpstd\n  tip: 请填写“成本类型”。\n  picker cancelled\n== f7 mulgroupmaterial\n  tip: 请填写“成本类型”。\n  picker cancelled\n"
                + "== f7 mulmaterialgroup\n  tip: 请填写“成本类型”。\n  picker cancelled\n"), out);
        assertTrue(out.contains("tip: 请选择物料分类标准。\n  picker cancelled"), out);
        assertTrue(out.contains("filters=[id in (730148448254487552L, 801L)]\n  lists: JBFL(730148448254487552), FCFL(801)\n"), out);
        assertTrue(out.contains("picker list bd_material filters=[id in (1005L)]\n  lists: F-500(1005)\n"), out);
        // The group picker passes the use org and standard 800 as params and lists groups P1 and
        // P2.
        assertTrue(out.contains("params={useOrgs=[100], groupStandard=800} filters=[id in (810L, 811L)]\n  lists: P1(810), P2(811)\n"), out);
        // Group materials are the intersection of cost type 11's materials with those in group
        // 811.
        assertTrue(out.contains("filters=[id in (1001L, 1002L, 1003L, 1004L), id in (1002L, 1003L)]\n  lists: B-200(1002), S-300(1003)\n"), out);
    }

    @Test
    void configuredCodePicker() throws Exception {
        // The configured-code picker lists all codes until querymat 1001 narrows it to CFG-A.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"mulconfiguredcode\"}, {\"set\": \"querymat\", \"value\": 1001}, {\"f7\": \"mulconfiguredcode\"}");
        assertTrue(out.contains("lists: CFG-A(1201), CFG-B(1202)\n") && out.contains("filters=[id in (1201L)]\n  lists: CFG-A(1201)\n"), out);
    }

    @Test
    void lotPopup() throws Exception {
        // The lot popup joins btnok content lines with commas, ignores btncancel, and accepts a
        // plain string as the value.
        String out = run(SIM + "{\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": {\"content\": \"L1\\nL2\", \"operateType\": \"btnok\"}},"
                + "{\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": {\"content\": \"L3\", \"operateType\": \"btncancel\"}}, {\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": \"L4\"}");
        assertTrue(out.contains("open sca_billnos caption=批号 show=Modal target=mullot status=EDIT callback=mullot params={params=null}"), out);
        assertTrue(out.contains("params={params=L1,L2}") && out.contains("value mullot = L1,L2") && !out.contains("value mullot = L3") && out.contains("value mullot = L4"), out);
    }

    @Test
    void calcRecordPopupForEitherSide() throws Exception {
        // Each calc-record popup first needs its own side's cost type. The popup receives that
        // type id and an empty material list.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"click\": \"calcrecord_a\"}, {\"click\": \"calcrecord_b\"}, {\"set\": \"costtype_a\", \"value\": 11}, {\"set\": \"costtype_b\", \"value\": 15},"
                + "{\"set\": \"querymat\", \"value\": 1001}, {\"click\": \"calcrecord_a\"}, {\"close\": \"calcrecord_a\", \"value\": \"REC-1\"}, {\"click\": \"calcrecord_b\"}, {\"query\": true}");
        assertTrue(out.contains("== click calcrecord_a\n  tip: 请填写“成本类型”。\n== click calcrecord_b\n  tip: 请选择比较成本类型。\n"), out);
        assertTrue(out.contains("open cad_stdcalcrecord_text caption=卷算档案 show=Modal callback=calcrecord_a params={costTypeId=11, materialIds=[]}\n"
                + "== close calcrecord_a returning REC-1\n  value calcrecord_a = REC-1\n"), out);
        assertTrue(out.contains("callback=calcrecord_b params={costTypeId=15, materialIds=[]}"), out);
        // With REC-1 chosen on side A, 1001's cost_a becomes 77 against 150, so the difference is
        // -73.
        assertTrue(out.contains("1001 |  | 0 |  |  |  | 小计 |  | 件 | 10 | CBOM-A | 77.0000000000 | CBOM-A | 150.0000000000 | -73.0000000000\n"), out);
    }

    @Test
    void columnsAndRenamedDifferenceGroup() throws Exception {
        String out = run(SIM + "{\"set\": \"querymat\", \"value\": 1001}, {\"query\": true}, {\"set\": \"showgroup\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true}, {\"query\": true},"
                + "{\"set\": \"issubmaterial\", \"value\": true}, {\"query\": true}");
        // The plain summary columns include BOM numbers for each side.
        assertTrue(out.contains("material | model | auxprop | configuredcode | tracknumber | lot | elementname | subelement | unit | currency | bomnumber_a | cost_a | bomnumber_b | cost_b | diffcost\n"), out);
        // The difference group is captioned 成本差异 by default and 差异 once detail switches are on.
        // diffqty stays hidden until quantities are shown.
        assertTrue(out.contains("diff \"成本差异\" [diffqty \"用量差异\" decimal hidden, diffcost \"成本差异\" decimal]") && out.contains("diff \"差异\" [diffqty"), out);
        // With group and process info on, route, sequence, operation and work-center columns
        // appear, and the BOM-number columns are dropped.
        assertTrue(out.contains("material | model | auxprop | configuredcode | tracknumber | lot | routename | processseq | operationno | operation | oprdescription | workcenter | materialgroup | elementname | subelement | unit | currency | cost_a | cost_b | diffcost\n"
                + "1002 |  | 0 |  |  |  |  |  |  |  |  |  |  | 小计 |  | 件 | 10 | 40.0000000000 | 0 | 40.0000000000\n"
                + " |  |  |  |  |  | 程控工艺 | 1 | 20 | 82 | 喷涂 | 71 | 812 | 材料 | 41 |  | 10 | 40.0000000000 |  | 40.0000000000\n"
                + "1001 |  | 0 |  |  |  |  |  |  |  |  |  |  | 小计 |  | 件 | 10 | 160.0000000000 | 150.0000000000 | 10.0000000000\n"
                + " |  |  |  |  |  | 装配路线 | 1 | 0010 | 81 | 装配 | 71 | 812 | 材料 | 41 |  | 10 | 100.0000000000 | 90.0000000000 | 10.0000000000\n"), out);
        // Sub-material mode adds resource columns and qty/price/cost for each side plus diffqty.
        assertTrue(out.contains("| workcenter | materialgroup | elementname | subelement | matresnumber | matresname | subauxprop | subdatatype | unit | currency | qty_a | price_a | cost_a | qty_b | price_b | cost_b | diffqty | diffcost\n"), out);
        // No route column group or per-side BOM columns may appear in any layout.
        assertFalse(out.contains("route \"") || out.contains("bom_a |"), out);
    }

    @Test
    void operationLog() throws Exception {
        // A successful query logs user, app, form, org and the success operation.
        assertTrue(run(SIM + "{\"query\": true}").contains("log: user=1 app=sca obj=cad_finalstdanalysisrpt org=100 op=查询: 查询成功"));
    }
}
