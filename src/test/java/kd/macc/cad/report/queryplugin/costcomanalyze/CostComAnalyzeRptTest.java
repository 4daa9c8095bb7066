/*
 * Runs the cost composition analysis report from end to end by feeding a JSON script to the report
 * host and matching substrings of the text it renders. run reads example/costcomanalyze.json and
 * passes its content to HostRun.script together with the script's own folder, so data files the
 * script names resolve next to it. Each test calls run again, so no output is shared between
 * tests.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import reporthost.HostRun;

/**
 * Through the report host on the script example/costcomanalyze.json (data costcomanalyze.json): app sca, org
 * 100, account 300, period 2024-03; product P1 with effective standard cost 30 (RM1 2 x 10, RM2 1 x 10; an expired record
 * of 25 is not in force) and actual results in 2024-03, 2024-02, 2023-03 and 2023-02, a zero RM3 line, and P2 outside the
 * chosen materials.
 */
class CostComAnalyzeRptTest {
    static String run() throws Exception {
        File script = new File("example/costcomanalyze.json");
        return HostRun.script(Files.readString(script.toPath()), script.getAbsoluteFile().getParentFile());
    }

    @Test
    void standardVersusActualOverSixWindowsWithTotalRow() throws Exception {
        String out = run();
        // The P1 product row holds standard cost 30 and then five actual groups as quantity, unit
        // cost and amount. The current period is 10 at 32.00, giving 320. The previous period is 5
        // at 30.00, giving 150. The same period last year is 4 at 28.00, giving 112. The year to
        // date adds 2024-03 and 2024-02: 15 units for 470, and 470 / 15 = 31.33. The prior-year
        // total is 6 units for 166, and 166 / 6 = 27.67.
        assertTrue(out.contains("0 |  | 3001 | FG | P1 | M-P1 | 1 | 1 | 物料 | 产品级 | P1 | 61 | 801 | 0 | 0 | 0 | 0 |  | 0 |  | 801 | 0 | 0 | 0 | 0 |  | 0 | "
                + "1 | 30 | 30 | 1.00 | 10 | 32.00 | 32.00 | 320 | 1.00 | 5 | 30.00 | 30.00 | 150 | 1.00 | 4 | 28.00 | 28.00 | 112 | "
                + "1.00 | 15 | 31.33 | 31.33 | 470 | 1.00 | 6 | 27.67 | 27.67 | 166 |"), out);
        // RM1's unit price comes from the rounded per-unit figures, not from the totals. Year to
        // date, 31 / 15 = 2.067 and 310 / 15 = 20.667, and 20.667 / 2.067 gives 9.999, where 310 /
        // 31 would give 10. Prior year, 17.667 / 2.000 gives 8.834, where 106 / 12 would give
        // 8.833.
        assertTrue(out.contains(" | RM1 | 62 | 801 | 0 | 0 | 0 | 0 |  | 0 |  | 811 | 0 | 0 | 0 | 0 |  | 0 | 2 | 10.000 | 20 | 2.100 | 21 | 10.000 | 21.000 | 210 | "
                + "2.000 | 10 | 10.000 | 20.000 | 100 | 2.000 | 8 | 9.000 | 18.000 | 72 | 2.067 | 31 | 9.999 | 20.667 | 310 | 2.000 | 12 | 8.834 | 17.667 | 106 |"), out);
        assertTrue(out.contains("\n0 |  | 0 |  |  |  | 1 | 1 | 合计 |  |  | 61 | 0 | 0 | 0 | 0 | 0 |  | 0 |  | 0 | 0 | 0 | 0 | 0 |  | 0 | 0 | 0 | 30 | 0 | 0 | 0 | 32.00 | 320 |"), out);
        assertTrue(out.indexOf("| RM2 |") < out.indexOf("| RM1 |") && out.indexOf("| RM1 |") < out.indexOf("合计"), out);
        // Only four rows remain, P1, RM2, RM1 and the total, because the all-zero RM3 line and
        // product P2 are both dropped.
        assertTrue(!out.contains("RM3") && !out.contains("P2") && out.contains("(4 rows)"), out);
    }

    @Test
    void buildsTheSixColumnGroups() throws Exception {
        String out = run();
        assertTrue(out.contains("manuorg \"生产组织\" basedata hidden, ") && out.contains("material \"物料\" basedata hidden, ")
                && out.contains("groupnum \"产品分类编码\" text, "), out);
        assertTrue(out.contains("stdgroup \"标准成本\" [qty \"用量\" qty unit=submatunit, price \"单价\" price currency=currency, "
                + "stdprice \"标准成本\" price currency=currency], curgroup \"本期实际\" [curqty "), out);
        assertTrue(out.contains("cursumamt \"总成本\" amount currency=currency], pregroup \"上期实际\" [")
                && out.contains("preyeargroup \"上年同期实际\" [") && out.contains("curyearsumgroup \"本年累计实际\" [")
                && out.contains("preyearsumgroup \"上年累计实际\" [preyearallqty "), out);
    }
}
