/*
 * Drives the cost-center allocation form through MfgAuxAllocRptTest.run on mfgalloc.json, sharing
 * that class's static session. Steps are built as strings: set makes one step ending in ", ", run
 * strips a trailing comma so a list may end with set, and check asserts that each fragment
 * appears. The form has no data side, so each query step brings its own rows, either none or a few
 * given ones. That makes the tests look at defaults, cascades, refusals, pickers, hidden columns
 * and merging, not at queried data.
 */
package kd.macc.cad.report.formplugin;

import static kd.macc.cad.report.formplugin.MfgAuxAllocRptTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import org.junit.jupiter.api.Test;

/**
 * Through the form host on mfgalloc.json (the report has no data side: a query shows the rows the
 * step gives). Fee allocation bills for the hidden-column rule: period 2024-02 allocated (status 2), 2024-03 not.
 */
class MfgCostcenterAllocRptTest {
    static final String ECA = "{\"open\": {\"appId\": \"eca\"}}, ";
    static final String SCA = "{\"open\": {\"appId\": \"sca\"}}, ";
    static final String PLAN = "{\"open\": {\"appId\": \"sca\", \"params\": {\"isplandata\": \"true\"}}}";
    /**
     * A query with no rows still runs the checks that come before the query and the column setup.
     */
    static final String QUERY = "{\"query\": true, \"rows\": []}";

    static String run(String steps) throws Exception {
        // The regex removes a trailing comma and any whitespace after it, so the array never ends
        // in ", ]".
        return MfgAuxAllocRptTest.run("MfgCostcenterAllocRptPlugin", steps.replaceAll(",\\s*$", ""));
    }

    /**
     * value is inserted raw as JSON: null, numbers and arrays go in as they are, while text must
     * carry its own quotes, as in "\",A,\"" for the allocation type ",A,".
     */
    static String set(String key, Object value) {
        return "{\"set\": \"" + key + "\", \"value\": " + value + "}, ";
    }

    static void check(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + "\n" + out);
        }
    }

    @Test
    void prepareQuery() throws Exception {
        List<String> seen = new ArrayList<>();
        // Each iteration starts a fresh run, so session is the one just opened: eca (after an f7
        // on planscheme) gives "eca false", and plan mode gives "sca true".
        for (String open : new String[]{ECA + "{\"f7\": \"planscheme\"}", PLAN}) {
            run(open);
            MfgCostcenterAllocRptPlugin plugin = new MfgCostcenterAllocRptPlugin();
            plugin.setView(session.getView());
            ReportQueryParam param = new ReportQueryParam();
            plugin.beforeQuery(param);
            seen.add(param.getFilter().getString("appnum") + " " + param.getCustomParam().get("isplandata"));
        }
        assertEquals(List.of("eca false", "sca true"), seen);
    }

    @Test
    void nameExportFile() throws Exception {
        check(run(SCA + "{\"export\": true}"), "== export\n  export names: [MfgCostcenterAllocRptPlugin, 成本中心分配表（计划）]\n");
    }

    @Test
    void defaultFilterOnOpen() throws Exception {
        // Under eca, the allocation type offers A, C and D and planscheme is hidden. Under plan
        // mode it offers A, B and C, scheme 600 is picked with period 501, and planscheme becomes
        // required.
        check(run(ECA + PLAN), "value accountorg = ORG-A(100)\n  value costaccount = CA-MAIN(300)\n  value currency = CNY(1)",
                "value beginperiod = 2024-03(503)\n  value endperiod = 2024-03(503)", "hide planscheme\n  show pmanuorg\n"
                        + "  hide sycostcenter\n  hide costcentertype\n  combo items allocmold: [A=非生产分配, C=基本生产分配, D=成本中心内分配]",
                "value planscheme = PS-2024(600)\n  value beginperiod = 2024-01(501)\n  value endperiod = 2024-01(501)",
                "show planscheme\n  must input planscheme: true", "combo items allocmold: [A=非生产分配, B=辅助生产分配, C=基本生产分配]");
    }

    @Test
    void cascadeOrgAccountSchemeCurrencyPeriods() throws Exception {
        // Account 301 has no currency, and clearing the org also clears the account and periods.
        // In plan mode, account 303 switches the scheme to PS-B(602) and its period 412; setting
        // scheme 600 moves the periods back to 501.
        check(run(SCA + set("costaccount", 301) + set("accountorg", null) + PLAN + ", " + set("costaccount", 303)
                        + set("planscheme", 600)),
                "value costaccount = CA-NOCUR(301)\n  value currency = null\n  update view currency\n  value beginperiod = 2024-02(502)",
                "value accountorg = null\n  value costaccount = null\n  value beginperiod = null\n  value endperiod = null\n  hide pmanuorg",
                "value costaccount = CA-B(303)\n  value planscheme = PS-B(602)\n  value beginperiod = 2023-12(412)\n  value endperiod = 2023-12(412)",
                "hide pmanuorg\n== set planscheme = 600\n  value planscheme = PS-2024(600)\n  value beginperiod = 2024-01(501)");
    }

    @Test
    void allocationTypeAndBeneficiaryRules() throws Exception {
        // Type A alone hides carrymtd, makes it optional and shows showbenefcostcenter. A,C shows
        // carrymtd as required and defaults it to A. Turning on showbenefcostcenter shows the
        // beneficiary pickers. costcentersum turns showbenefcostcenter off, empties the types and
        // hides the pickers. Type D shows carrymtd and hides showbenefcostcenter.
        check(run(ECA + set("allocmold", "\",A,\"") + set("allocmold", "\",A,C,\"") + set("showbenefcostcenter", true)
                        + set("costcentertype", "[4]") + set("costcentersum", true) + set("allocmold", "\",D,\"")),
                "value allocmold = ,A,\n  hide carrymtd\n  must input carrymtd: false\n  show showbenefcostcenter",
                "show carrymtd\n  must input carrymtd: true\n  value carrymtd = A", "value showbenefcostcenter = true\n  show sycostcenter\n  show costcentertype",
                "value costcentersum = true\n  value showbenefcostcenter = false\n  value costcentertype = []\n  hide sycostcenter\n  hide costcentertype",
                "value allocmold = ,D,\n  show carrymtd\n  must input carrymtd: true\n  hide showbenefcostcenter");
    }

    @Test
    void refuseInvalidQuery() throws Exception {
        // Each query follows one more cleared field: currency (account 301), allocation type,
        // period, account, org, and then plan scheme in plan mode.
        String out = run(SCA + set("allocmold", "\",D,\"") + set("costaccount", 301) + QUERY + ", " + set("allocmold", null) + QUERY + ", "
                + set("beginperiod", null) + QUERY + ", " + set("costaccount", null) + QUERY + ", " + set("accountorg", null) + QUERY + ", "
                + PLAN + ", " + set("planscheme", null) + QUERY);
        for (String tip : new String[]{"“币种”为空,请检查成本账簿是否关联币种。", "请输入分配类型", "“核算期间”不能为空。", "请填写“成本账簿”。",
                "请输入核算组织", "“计划方案”不能为空。"}) {
            check(out, "tip: " + tip + "\n  query refused");
        }
    }

    @Test
    void restrictPickers() throws Exception {
        // The pcostcenter picker is refused until an allocation type is set; after A,C it is
        // limited to enabled centers of org 100.
        check(run(ECA + "{\"f7\": \"pcostcenter\"}, " + set("allocmold", "\",A,C,\"") + "{\"f7\": \"pcostcenter\"}, {\"f7\": \"accountorg\"}, "
                        + "{\"f7\": \"costaccount\"}, {\"f7\": \"pmanuorg\"}, {\"f7\": \"beginperiod\"}, {\"f7\": \"planscheme\"}, "
                        + set("costcentertype", "[4]") + "{\"f7\": \"sycostcenter\"}, " + set("costaccount", null) + "{\"f7\": \"sycostcenter\"}, "
                        + set("accountorg", null) + "{\"f7\": \"pmanuorg\"}, " + PLAN + ", " + set("planscheme", null) + "{\"f7\": \"beginperiod\"}"),
                "tip: 请选择分配类型。\n  picker cancelled", "filters=[(accountorg = 100L) and (enable = '1'), orgduty in (1, 2, 3, 4, 6)]\n"
                        + "  lists: CC-BAS1(701), CC-ADM(702)", "lists: ORG-A(100), ORG-B(101)", "filters=[id in (300L)]",
                "filters=[id in (200L, 201L), id in (200L, 201L)]", "lists: 2024-01(501), 2024-02(502), 2024-03(503)",
                "lists: PS-2024(600), PS-OFF(601)", "filters=[accountorg in (100L), orgduty in (4L)]\n  lists: CC-BAS1(701)",
                "tip: 请填写“成本账簿”。\n  picker cancelled", "tip: 请选择核算组织。\n  picker cancelled", "tip: 请先选择计划方案。\n  picker cancelled");
    }

    @Test
    void hideColumns() throws Exception {
        // The third run reopens under eca with A,C, cost-center summing and merged periods, which
        // hides the period, expense and beneficiary columns.
        String out = run(SCA + set("allocmold", "\",D,\"") + set("beginperiod", 502) + QUERY + ", " + set("endperiod", 502) + QUERY + ", "
                + ECA + set("allocmold", "\",A,C,\"") + set("costcentersum", true) + set("periodmerge", true) + QUERY);
        // With type D over 2024-02 to 2024-03, the unabsorbed-difference column is shown;
        // narrowing the range to the allocated 2024-02 hides it.
        check(out, "targetexpenseitem \"目标费用项目编码\" text hidden; targetexpenseitemname \"目标费用项目\" text hidden; element \"成本要素编码\" text; "
                        + "elementname \"成本要素\" text; subelement \"子要素编码\" text; subelementname \"子要素\" text; unabsorbeddiff \"未吸收差异\" decimal\n",
                "subelementname \"子要素\" text; unabsorbeddiff \"未吸收差异\" decimal hidden\n",
                "columns: org \"核算组织\" text; account \"成本账簿\" text; period \"期间\" text hidden; manuorg \"生产组织编码\" text; "
                        + "manuorgname \"生产组织\" text; costcenter \"成本中心编码\" text; costcentername \"成本中心\" text; "
                        + "expenseitemnumber \"费用项目编码\" text hidden; expenseitem \"费用项目\" text hidden; costdriver \"成本动因\" text hidden; "
                        + "qty \"动因数量\" decimal hidden; amount \"分配金额\" decimal; benefcostcenter \"受益成本中心编码\" text hidden");
    }

    @Test
    void blankRepeatedValuesWhenMerging() throws Exception {
        // The two %s slots take the cost center and the amount; every row shares the same org,
        // account, period and expense item.
        String row = "{\"org\": \"ORG-A\", \"account\": \"CA-MAIN\", \"period\": \"2024-03\", \"costcenter\": \"%s\", \"expenseitem\": \"电费\", \"amount\": %s}";
        // With mergesame on three given rows, the second CC-ADM row keeps only its amount of 50.
        // The CC-BAS1 row keeps its center and expense item, while the org, account and period
        // that repeat are blanked.
        check(run(ECA + set("allocmold", "\",C,\"") + set("mergesame", true) + "{\"query\": true, \"rows\": ["
                        + String.format(row, "CC-ADM", 100) + ", " + String.format(row, "CC-ADM", 50) + ", " + String.format(row, "CC-BAS1", 70) + "]}"),
                "ORG-A | CA-MAIN | 2024-03 |  |  | CC-ADM |  |  | 电费 |  |  | 100 |", "\n |  |  |  |  |  |  |  |  |  |  | 50 |",
                "\n |  |  |  |  | CC-BAS1 |  |  | 电费 |  |  | 70 |");
    }
}
