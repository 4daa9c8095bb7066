/*
 * Drives StandardMacQueryRptPlugin, and in some tests the cad_finalstdrpt form, through the form
 * host on stdmac.json. Each check reads the printed trace of value changes, show and hide calls,
 * picker filters, popups, refusals and query rows. run builds a fresh HostRun per call and keeps
 * its FormSession in a static field, so tests that call beforeQuery directly do so after run. Most
 * scripts start from SIM, which opens under app sca and selects cost type 11; the others open
 * without a cost type to reach the tips that ask for one. Output is matched by fragments, so a
 * check fixes the lines inside one fragment and their order, not the whole trace.
 */
package kd.macc.cad.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.report.ReportQueryParam;
import org.junit.jupiter.api.Test;
import reporthost.FormSession;
import reporthost.HostRun;

/**
 * Through the form host on stdmac.json: simulated cost type 11 (products 1001 with route R-A and cost BOM,
 * 1002 with a programmed route and a manufacturing BOM, purchased part 1004), cost type 12 updated by period
 * (yearly periods 501-504), cost type 13 by date (created by org 101, whose sca parameter saves by sub-element).
 */
class StandardMacQueryRptTest {
    /**
     * Ends in a comma and a space so a caller's steps can be concatenated directly after it.
     */
    static final String SIM = "{\"open\": {\"appId\": \"sca\"}}, {\"set\": \"costtype\", \"value\": 11}, ";
    static FormSession session;

    /**
     * The steps string is wrapped in brackets as given, so it must carry its own open step, either
     * literally or through SIM.
     */
    static String run(String form, String steps) throws Exception {
        HostRun run = new HostRun("stdmac.json", form);
        session = run.session;
        return run.run("[" + steps + "]");
    }

    /**
     * Defaults to the StandardMacQueryRptPlugin form; the cad_finalstdrpt tests pass their form
     * explicitly.
     */
    static String run(String steps) throws Exception {
        return run("StandardMacQueryRptPlugin", steps);
    }

    @Test
    void queryRowsWithSubtotalsProcessSubtotalsBomAndRouteNames() throws Exception {
        // The last column tells the row kind: 2 for a product subtotal, 1 for a process subtotal,
        // 0 for an element row. With process info on, 1002 shows its programmed route PF-B and
        // 1001 its route R-A with operation and work center. Purchased part 1004 has blank route
        // columns, and its subtotal is followed directly by its material row.
        String out = run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1001, 1002, 1004]}, {\"set\": \"showprocessinfo\", \"value\": true}, {\"query\": true}");
        assertTrue(out.contains("1004 |  | 0 |  |  |  |  |  |  |  |  | 0 |  |  |  | 0 | 小计 |  |  | 件 | 3.5000000000 | 10 | 2\n"
                + "1004 |  | 0 |  |  |  |  |  |  |  |  |  |  |  |  |  | 材料 | 直接材料 |  |  | 3.5000000000 | 10 | 0\n"
                + "1002 |  | 0 |  |  |  |  |  |  |  |  | 0 |  |  |  | 0 | 小计 |  |  | 件 | 40 | 10 | 2\n"
                + "1002 |  | 0 |  |  |  |  | PF-B | 程控工艺 | 1 | 20 | 82 | 喷涂 | WC01 | 装配中心 | 0 | 小计 |  |  | 件 | 40 | 10 | 1\n"
                + "1002 |  | 0 |  |  |  |  | PF-B | 程控工艺 | 1 | 20 | 82 | 喷涂 | WC01 | 装配中心 | 0 | 材料 | 直接材料 |  |  | 40 | 10 | 0\n"
                + "1001 |  | 0 | 1201 |  |  |  |  |  |  |  | 0 |  |  |  | 0 | 小计 |  |  | 件 | 160 | 10 | 2\n"
                + "1001 |  | 0 | 1201 |  |  |  | R-A | 装配路线 | 1 | 0010 | 81 | 装配 | WC01 | 装配中心 | 0 | 小计 |  |  | 件 | 160 | 10 | 1\n"), out);
        // Without process info a BOM column replaces the route columns: the manufacturing BOM
        // MBOM-B for 1002 and the cost BOM CBOM-A for 1001.
        out = run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1001, 1002]}, {\"query\": true}");
        assertTrue(out.contains("1002 |  | 0 |  |  |  |  | MBOM-B | 小计 |  |  | 件 | 40 | 10 | 2\n"
                + "1001 |  | 0 | 1201 |  |  |  | CBOM-A | 材料 | 直接材料 |  |  | 100 | 10 | 0\n"
                + "1001 |  | 0 | 1201 |  |  |  | CBOM-A | 人工 | 直接人工 |  |  | 60 | 10 | 0\n"), out);
        assertFalse(out.contains("999") || out.contains("| 90 |"), out);
    }

    @Test
    void refuseInvalidQueries() throws Exception {
        // The steps add the cost type, then clear and restore the two group standards in turn. The
        // five queries therefore reach five different refusals: no cost type, no product or
        // product group, and three combinations of missing group standards.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"query\": true}, {\"set\": \"costtype\", \"value\": 11}, {\"query\": true},"
                + "{\"set\": \"productgrpstd\", \"value\": null}, {\"query\": true}, {\"set\": \"materialgrpstd\", \"value\": null}, {\"query\": true},"
                + "{\"set\": \"productgrpstd\", \"value\": 800}, {\"query\": true}");
        assertTrue(out.contains("tip: 请输入成本类型。\n  query refused"), out);
        assertTrue(out.contains("tip: “物料分类-产品”和“产品”不能同时为空。\n  query refused"), out);
        assertTrue(out.contains("tip: 请输入“物料基本分类标准”的“产品”。\n  query refused"), out);
        assertTrue(out.contains("tip: “物料分类标准-组件”、“物料分类标准-产品”不能为空。\n  query refused"), out);
        assertTrue(out.contains("tip: “物料分类标准-组件”不能为空。\n  query refused"), out);
    }

    @Test
    void prepareQuery() throws Exception {
        // The matIds open parameter and auxprop 5 are the values beforeQuery has to carry into the
        // filter.
        run("{\"open\": {\"appId\": \"sca\", \"params\": {\"matIds\": \"[1002]\"}}}, {\"set\": \"costtype\", \"value\": 11}, {\"set\": \"auxprop\", \"value\": 5}");
        // Set directly on the model, so the later assertNull shows that beforeQuery clears the
        // query date under cost type 11.
        session.getModel().setValue("querydate", new java.util.Date());
        StandardMacQueryRptPlugin plugin = new StandardMacQueryRptPlugin();
        plugin.setView(session.getView());
        ReportQueryParam param = new ReportQueryParam();
        // Added with a null value, so the check shows beforeQuery replaces it with the model's
        // auxprop rather than keeping what the param held.
        param.getFilter().addFilterItem("auxprop", null);
        param.getFilter().addFilterItem("costtype", session.getModel().getValue("costtype"));
        plugin.beforeQuery(param);
        assertEquals(5L, param.getFilter().getFilterItem("auxprop").getValue());
        assertEquals("[1002]", param.getFilter().getString("matIds"));
        assertNull(session.getModel().getValue("querydate"));
        // By the time the query is prepared, the data entity carries currency 10, the value seen
        // in the currency column of the query rows.
        assertEquals(10L, session.getModel().getDataEntity().getLong("currency"));
    }

    @Test
    void defaultsOnOpenAndFromDrillThrough() throws Exception {
        // Drill-through parameters arrive as JSON array strings and preset products, configured
        // codes, track numbers and the calc record. With products preset, the query passes even
        // after the product group standard is cleared.
        String out = run("{\"open\": {\"appId\": \"sca\", \"params\": {\"matIds\": \"[1002]\", \"configuredCodeIds\": \"[1202]\", \"trackNumberIds\": \"[1301]\", \"calcrecord\": \"REC-1\"}}},"
                + "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"productgrpstd\", \"value\": null}, {\"query\": true},"
                + "{\"open\": {\"appId\": \"aca\"}}");
        assertTrue(out.contains("value mulmaterial = [B-200(1002)]\n  value mulconfiguredcode = [CFG-B(1202)]\n  value multracknumber = [TR-1(1301)]\n"
                + "  value calcrecord = REC-1\n"), out);
        // Opening fills both group standards with JBFL, refreshing the productgrpstd control in
        // between.
        assertTrue(out.contains("value productgrpstd = JBFL(730148448254487552)\n  update view productgrpstd\n  value materialgrpstd = JBFL(730148448254487552)"), out);
        assertTrue(out.contains("op=查询: 查询成功") && !out.contains("refused"), out);
        assertTrue(out.contains("hide mulconfiguredcode, multracknumber"), out);
    }

    @Test
    void periodDateOrCalcRecordPerCostType() throws Exception {
        // Cost type 11 shows the calc record. Type 12, updated by period, shows the query period
        // and defaults it to 502. Type 13, by date, clears the period and shows the date with a
        // value.
        String out = run(SIM + "{\"set\": \"costtype\", \"value\": 12}, {\"set\": \"costtype\", \"value\": 13}");
        assertTrue(out.contains("show calcrecord\n  hide queryperiod\n  hide querydate\n"), out);
        assertTrue(out.contains("hide calcrecord\n  show queryperiod\n  value queryperiod = 2026(502)\n  hide querydate\n"), out);
        assertTrue(out.contains("hide calcrecord\n  hide queryperiod\n  value queryperiod = null\n  show querydate\n  value querydate = "), out);
    }

    @Test
    void detailOptionsForSubElementCostTypesOnFinalStdRpt() throws Exception {
        // Only on cad_finalstdrpt do the two cost types switch isdetail and showgroup between
        // shown-and-true and hidden-and-false; the default form prints no isdetail line at all.
        String out = run("cad_finalstdrpt", "{\"open\": {\"appId\": \"sca\"}}, {\"set\": \"costtype\", \"value\": 12}, {\"set\": \"costtype\", \"value\": 13}");
        assertTrue(out.contains("value isdetail = true\n  show isdetail, showgroup"), out);
        assertTrue(out.contains("value isdetail = false\n  hide isdetail, showgroup"), out);
        assertFalse(run(SIM + "{\"set\": \"costtype\", \"value\": 13}").contains("isdetail"));
    }

    @Test
    void cascadeClears() throws Exception {
        // Each step sets a field whose change clears the fields below it. A version fills its
        // material 1001; emptying the products empties the configured codes. A new material
        // standard empties material groups and grouped materials, a new product standard empties
        // product groups, and a new cost type clears the calc record.
        String out = run(SIM + "{\"set\": \"calcrecord\", \"value\": \"REC-1\"}, {\"set\": \"version\", \"value\": 1101}, {\"set\": \"mulconfiguredcode\", \"value\": [1201]},"
                + "{\"set\": \"mulmaterial\", \"value\": []}, {\"set\": \"mulmaterialgroup\", \"value\": [812]}, {\"set\": \"mulgroupmaterial\", \"value\": [1003]},"
                + "{\"set\": \"materialgrpstd\", \"value\": 800}, {\"set\": \"mulproductgroup\", \"value\": [810]}, {\"set\": \"productgrpstd\", \"value\": 800}, {\"set\": \"costtype\", \"value\": 12}");
        assertTrue(out.contains("value version = V1(1101)\n  value mulmaterial = [A-100(1001)]"), out);
        // The next step header right after the cleared configured codes shows that emptying the
        // products touches nothing else.
        assertTrue(out.contains("value mulmaterial = []\n  value mulconfiguredcode = []\n== set"), out);
        assertTrue(out.contains("value materialgrpstd = CPFL(800)\n  value mulmaterialgroup = []\n  value mulgroupmaterial = []"), out);
        assertTrue(out.contains("value productgrpstd = CPFL(800)\n  value mulproductgroup = []"), out);
        assertTrue(out.contains("value costtype = HSP(12)\n  value calcrecord = null"), out);
    }

    @Test
    void exclusiveSwitches() throws Exception {
        // The display switches exclude each other: showgroup turns off isdetail, and showsum turns
        // off showgroup and showprocessinfo. Turning showprocessinfo back on then turns off
        // showsum.
        String out = run(SIM + "{\"set\": \"isdetail\", \"value\": true}, {\"set\": \"showgroup\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true},"
                + "{\"set\": \"showsum\", \"value\": true}, {\"set\": \"showprocessinfo\", \"value\": true}");
        assertTrue(out.contains("value showgroup = true\n  value isdetail = false\n== set showprocessinfo"), out);
        assertTrue(out.contains("value showsum = true\n  value showgroup = false\n  value showprocessinfo = false\n== set showprocessinfo = true\n  value showprocessinfo = true\n  value showsum = false"), out);
    }

    @Test
    void costTypePicker() throws Exception {
        // Cost type 13 is left out of the picker list.
        assertTrue(run(SIM + "{\"f7\": \"costtype\"}").contains("lists: SIM(11), HSP(12)\n"));
    }

    @Test
    void productPicker() throws Exception {
        // Three picker calls. With no cost type the picker is cancelled with a tip. Under cost
        // type 13 the ids are fixed to 1005. Under 11 with product group 811 it gets
        // isShowAllNoOrg and lists 1002 and 1003.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"mulmaterial\"}, {\"set\": \"costtype\", \"value\": 13}, {\"f7\": \"mulmaterial\"},"
                + "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"productgrpstd\", \"value\": 800}, {\"set\": \"mulproductgroup\", \"value\": [811]}, {\"f7\": \"mulmaterial\"}");
        assertTrue(out.contains("tip: 请填写“成本类型”。\n  picker cancelled"), out);
        assertTrue(out.contains("filters=[id in (1005L)]\n  lists: F-500(1005)\n"), out);
        assertTrue(out.contains("params={isShowAllNoOrg=true}") && out.contains("lists: B-200(1002), S-300(1003)\n"), out);
    }

    @Test
    void versionPicker() throws Exception {
        // The version list is filtered to the selected materials, so only 1002's version V2
        // appears.
        assertTrue(run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1002]}, {\"f7\": \"version\"}").contains("filters=[material in (1002L)]\n  lists: V2(1102)"));
    }

    @Test
    void queryPeriodPicker() throws Exception {
        // With no cost type the period picker is cancelled without a tip; under cost type 12 it
        // lists the four yearly periods.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"queryperiod\"}, {\"set\": \"costtype\", \"value\": 12}, {\"f7\": \"queryperiod\"}");
        assertTrue(out.contains("== f7 queryperiod\n  picker cancelled\n"), out);
        assertTrue(out.contains("lists: 2025(501), 2026(502), 2027(503), 2028(504)\n"), out);
    }

    @Test
    void standardPickers() throws Exception {
        // The standard pickers also need a cost type; under 13 the product standard list has JBFL
        // and FCFL but not CPFL(800).
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"materialgrpstd\"}, {\"set\": \"costtype\", \"value\": 13}, {\"f7\": \"productgrpstd\"}");
        assertTrue(out.contains("tip: 请填写“成本类型”。\n  picker cancelled"), out);
        assertTrue(out.contains("lists: JBFL(730148448254487552), FCFL(801)\n"), out);
    }

    @Test
    void groupPickers() throws Exception {
        // The group picker passes the org and the chosen standard as parameters and narrows the
        // ids to that standard's groups 810 and 811. Without a standard it is cancelled with a
        // tip.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"f7\": \"mulproductgroup\"}, {\"set\": \"productgrpstd\", \"value\": null}, {\"f7\": \"mulproductgroup\"},"
                + "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"materialgrpstd\", \"value\": 800}, {\"f7\": \"mulmaterialgroup\"}");
        assertTrue(out.contains("== f7 mulproductgroup\n  tip: 请填写“成本类型”。"), out);
        assertTrue(out.contains("tip: 请选择物料分类标准。\n  picker cancelled"), out);
        assertTrue(out.contains("params={useOrgs=[100], groupStandard=800} filters=[id in (810L, 811L)]\n  lists: P1(810), P2(811)"), out);
    }

    @Test
    void groupedMaterialPicker() throws Exception {
        // Without a material standard all four products are listed, purchased L-400 included; with
        // standard 800, L-400 drops out.
        String out = run(SIM + "{\"f7\": \"mulgroupmaterial\"}, {\"set\": \"materialgrpstd\", \"value\": 800}, {\"f7\": \"mulgroupmaterial\"}");
        assertTrue(out.contains("lists: A-100(1001), B-200(1002), S-300(1003), L-400(1004)\n"), out);
        assertTrue(out.contains("lists: A-100(1001), B-200(1002), S-300(1003)\n"), out);
    }

    @Test
    void configuredCodePicker() throws Exception {
        // Configured codes are listed for all products first, then narrowed to CFG-B once product
        // 1002 is chosen.
        String out = run(SIM + "{\"f7\": \"mulconfiguredcode\"}, {\"set\": \"mulmaterial\", \"value\": [1002]}, {\"f7\": \"mulconfiguredcode\"}");
        assertTrue(out.contains("lists: CFG-A(1201), CFG-B(1202)\n") && out.contains("lists: CFG-B(1202)\n"), out);
    }

    @Test
    void lotPopup() throws Exception {
        // Three closes: btnok with newline-separated content is stored comma-joined as L1,L2,
        // btncancel leaves the field unchanged, and a plain string is stored as given.
        String out = run(SIM + "{\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": {\"content\": \"L1\\nL2\", \"operateType\": \"btnok\"}},"
                + "{\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": {\"content\": \"L3\", \"operateType\": \"btncancel\"}}, {\"click\": \"mullot\"}, {\"close\": \"mullot\", \"value\": \"L4\"}");
        assertTrue(out.contains("open sca_billnos caption=批号 show=Modal target=mullot status=EDIT callback=mullot params={params=null}"), out);
        assertTrue(out.contains("value mullot = L1,L2") && !out.contains("L3\n  value") && out.contains("value mullot = L4"), out);
    }

    @Test
    void calcRecordPopup() throws Exception {
        // The calc record popup needs a cost type, and it receives the cost type and selected
        // material ids as parameters. The record returned on close then drives the query: 1001's
        // subtotal is 77 with REC-1, against 160 with no record in the first test.
        String out = run("{\"open\": {\"appId\": \"sca\"}}, {\"click\": \"calcrecord\"}, {\"set\": \"costtype\", \"value\": 11}, {\"set\": \"mulmaterial\", \"value\": [1001]},"
                + "{\"click\": \"calcrecord\"}, {\"close\": \"calcrecord\", \"value\": \"REC-1\"}, {\"query\": true}");
        assertTrue(out.contains("== click calcrecord\n  tip: 请填写“成本类型”。"), out);
        assertTrue(out.contains("open cad_stdcalcrecord_text show=Modal callback=calcrecord params={costTypeId=11, materialIds=[1001]}"), out);
        assertTrue(out.contains("value calcrecord = REC-1") && out.contains("| CBOM-A | 小计 |  |  | 件 | 77 | 10 | 2\n"), out);
    }

    @Test
    void drillToCalculationResults() throws Exception {
        // The material hyperlink opens the simulation result list for cost type 11 and the
        // effective result list for cost type 12, each filtered by that cost type and the row's
        // material.
        String out = run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1001]}, {\"query\": true}, {\"hyperlink\": \"material\", \"row\": 0},"
                + "{\"set\": \"costtype\", \"value\": 12}, {\"query\": true}, {\"hyperlink\": \"material\", \"row\": 0}");
        assertTrue(out.contains("open list cad_calcsimulationresult show=MainNewTabPage filters=[costtype = 11L, material = 1001L]"), out);
        assertTrue(out.contains("open list cad_calceffectiveresult show=MainNewTabPage filters=[costtype = 12L, material = 1001L]"), out);
    }

    @Test
    void columnsPerDisplayMode() throws Exception {
        // The three expected headers are the detail layout with quantities and prices, and the
        // process layout with effect and expiry dates. The third is a plain layout without product
        // group, configured code or track number columns, the last two missing after the new open
        // under app aca.
        String out = run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1001]}, {\"set\": \"isdetail\", \"value\": true}, {\"query\": true},"
                + "{\"set\": \"showprocessinfo\", \"value\": true}, {\"set\": \"costtype\", \"value\": 13}, {\"set\": \"isdetail\", \"value\": false}, {\"query\": true}, {\"open\": {\"appId\": \"aca\"}},"
                + "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"mulmaterial\", \"value\": [1001]}, {\"query\": true}");
        assertTrue(out.contains("productgroup | material | matvers | auxproperty | configuredcode | tracknumber | project | lot | bomnumber | element | subelement | materialgroup | matandrestype | matandres | submaterial | resource | datatype | calcbasis | baseunit | qty | price | stdprice | currencyfield | summary\n"), out);
        assertTrue(out.contains("material | matvers | auxproperty | configuredcode | tracknumber | project | lot | routenumber | routename | processseq | operationno | operation | operationdesc | workcenter | workcentername | workstation | element | subelement | calcbasis | baseunit | stdprice | currencyfield | effectdate | expdate | summary\n"), out);
        assertTrue(out.contains("material | matvers | auxproperty | project | lot | bomnumber | element | subelement | calcbasis | baseunit | stdprice | currencyfield | summary\n"), out);
    }

    @Test
    void mergedProductFieldsAndUnits() throws Exception {
        // With mergesame, the product columns are filled on the first row of the BOM only, and
        // later rows leave them blank. Each element row keeps its own unit, and the subtotal's
        // standard price is 100 + 60 = 160.
        String out = run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1001]}, {\"set\": \"isdetail\", \"value\": true}, {\"set\": \"mergesame\", \"value\": true}, {\"query\": true}");
        assertTrue(out.contains(" | 1001 |  | 0 | 1201 |  |  |  | CBOM-A | 材料 | 直接材料 | 812 | bd_material | 1003 | 1003 |  |  |  | 千克 | 2 | 50.0000000000 | 100 | 10 | 0\n"
                + " |  |  |  |  |  |  |  | CBOM-A | 人工 | 直接人工 |  | mpdm_resources | 51 |  | 51 | 4 | 001 | 小时 | 2 | 30.0000000000 | 60 | 10 | 0\n"
                + " |  |  |  |  |  |  |  | CBOM-A | 小计 |  |  |  | 0 |  |  |  |  |  | 0 | 0.0000000000 | 160 | 10 | 2\n"), out);
    }

    @Test
    void purchasedPartTakesTheProductUnit() throws Exception {
        // In detail mode the purchased part's material row carries the product's unit and quantity
        // 1.
        String out = run(SIM + "{\"set\": \"mulmaterial\", \"value\": [1004]}, {\"set\": \"isdetail\", \"value\": true}, {\"query\": true}");
        assertTrue(out.contains("\n | 1004 |  | 0 |  |  |  |  |  | 材料 | 直接材料 |  | bd_material | 0 |  |  |  |  | 件 | 1 | "), out);
    }

    @Test
    void operationLog() throws Exception {
        // The operation log names cad_finalstdrpt when that form runs the query.
        assertTrue(run("cad_finalstdrpt", SIM + "{\"set\": \"mulmaterial\", \"value\": [1001]}, {\"query\": true}")
                .contains("log: user=1 app=sca obj=cad_finalstdrpt org=100 op=查询: 查询成功"));
    }
}
