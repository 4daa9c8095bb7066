/*
 * Runs the logarithm query plugins and CollectionCheckRptQuery through the report host on
 * logarithm-data.json and compares the whole printed output with expected tables. Each call to run
 * builds one script with a query step per filter addition, and runThree applies the three-step
 * pattern shared by the per-entity tests. The text is compared exactly, so row order, headers,
 * blank cells and the row-count line all matter.
 */
package kd.macc.cad.report.queryplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import reporthost.HostRun;

/**
 * Through the host on logarithm-data.json: per collection entity, bill 1 matches (source type X,
 * transaction type 5), bill 2 matches with no source bill, bills 3-6 are of another org, another manufacturing org,
 * the day after the range and unaudited, bill 7 has another source bill type or transaction type. Completion bills
 * FO-A1/FO-A2 (app aca) and the completion-in bills MI-1/MI-2 serve the cost-center and warehouse-point rules.
 */
class LogarithmQueryPluginsTest {
    /**
     * Both range ends are inclusive: bills dated 2024-03-01 and 2024-03-31 are listed. Additions
     * start with a comma because they are appended inside this object.
     */
    private static final String FILTER = "\"org\": 100, \"mulbizorg\": [201], \"startdate\": \"2024-03-01\", "
            + "\"enddate\": \"2024-03-31\", \"appnum\": \"sca\"";

    /** Runs one query step per filter addition and returns what the host prints. */
    private static String run(String report, String... filterAdditions) throws Exception {
        StringBuilder steps = new StringBuilder();
        for (String add : filterAdditions) {
            // No comma comes before the first step, and each step's filter is FILTER plus the
            // addition, closed by the braces of filter, query and step.
            steps.append(steps.length() == 0 ? "" : ",").append("{\"query\": {\"filter\": {").append(FILTER).append(add).append("}}}");
        }
        // The data file is found on the test class path and written into the script's data field
        // as an absolute path.
        File data = new File(LogarithmQueryPluginsTest.class.getResource("/logarithm-data.json").toURI());
        String script = "{\"data\": \"" + data.getAbsolutePath() + "\", \"report\": \"" + report + "\", \"steps\": [" + steps + "]}";
        return HostRun.script(script, null);
    }

    /** All matching bills, then sourcebill X with transaction type 5, then sourcebill given empty. */
    private static String runThree(String report, String sourceBill) throws Exception {
        // The second addition narrows FILTER to one source bill type and transaction type 5. The
        // third passes an empty source bill type, which selects the bills without a source bill.
        return run(report, "", ", \"sourcebill\": \"" + sourceBill + "\", \"transactiontypeid\": 5", ", \"sourcebill\": \"\"");
    }

    @Test
    void collectionCheckCountsTargetBillsPerSourceBill() throws Exception {
        // Each source bill gets one row per target bill type. MO-001 has a target of each type
        // (tarnum 1, diffnum 0); MO-005 has none, so its target is blank and diffnum is 1.
        assertEquals("""
                query CollectionCheckRptQuery
                targetbilltype | sourcebilltype | srcbillno | tarbillno | tarnum | diffnum
                A | pom_mftorder | MO-001 | CO-1 | 1 | 0
                A | pom_mftorder | MO-005 |  | 0 | 1
                B | pom_mftorder | MO-001 | PO-1 | 1 | 0
                B | pom_mftorder | MO-005 |  | 0 | 1
                (4 rows)
                """, run("CollectionCheckRptQuery", ", \"multargetbill\": [\"A\", \"B\"]"));
    }

    @Test
    void costObjectLogarithm() throws Exception {
        // Unfiltered, bills 1, 2 and 7 pass and bills 3 to 6 drop out. CO-7 has another source
        // bill type and transaction type 6, so only the second query removes it, and the empty
        // source type leaves just CO-2.
        assertEquals("""
                query CostObjectLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                CO-1 | ORG-A | MO-1 | 2024-03-31 | pom_mftorder | MO-001 | 5
                CO-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                CO-7 | ORG-A | MO-1 | 2024-03-10 | om_mftorder | MO-009 | 6
                (3 rows)
                query CostObjectLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                CO-1 | ORG-A | MO-1 | 2024-03-31 | pom_mftorder | MO-001 | 5
                (1 rows)
                query CostObjectLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                CO-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                (1 rows)
                """, runThree("CostObjectLogarithmQueryPlugin", "pom_mftorder"));
    }

    @Test
    void factoutputLogarithm() throws Exception {
        // Same three steps with manufacturing completion-in bills as sources; FO-7's source type
        // differs, so the source filter drops it.
        assertEquals("""
                query FactoutputLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                FO-1 | ORG-A | MO-1 | 2024-03-31 | im_mdc_mftmanuinbill | MO-001 | 5
                FO-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                FO-7 | ORG-A | MO-1 | 2024-03-10 | im_mdc_omcmplinbill | MO-009 | 6
                (3 rows)
                query FactoutputLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                FO-1 | ORG-A | MO-1 | 2024-03-31 | im_mdc_mftmanuinbill | MO-001 | 5
                (1 rows)
                query FactoutputLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                FO-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                (1 rows)
                """, runThree("FactoutputLogarithmQueryPlugin", "im_mdc_mftmanuinbill"));
    }

    /** Material-use collections come only from the issue/return/feed bill types, so none lacks a source bill type. */
    @Test
    void matUseCollectLogarithm() throws Exception {
        // MU-7 comes from a feed order, another allowed bill type, and is listed unfiltered; the
        // empty-source query then has nothing to return.
        assertEquals("""
                query MatUseCollectLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                MU-1 | ORG-A | MO-1 | 2024-03-31 | im_materialreqoutbill | MO-001 | 5
                MU-7 | ORG-A | MO-1 | 2024-03-10 | im_mdc_mftfeedorder | MO-009 | 6
                (2 rows)
                query MatUseCollectLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                MU-1 | ORG-A | MO-1 | 2024-03-31 | im_materialreqoutbill | MO-001 | 5
                (1 rows)
                query MatUseCollectLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                (0 rows)
                """, runThree("MatUseCollectLogarithmQueryPlugin", "im_materialreqoutbill"));
    }

    @Test
    void plannedOutputLogarithm() throws Exception {
        // This entity is dated by bizdate, not bookdate. PO-7 shares the source type pom_mftorder,
        // so the second query drops it on transaction type 6 alone.
        assertEquals("""
                query PlannedOutputLogarithmQueryPlugin
                billno | org | manuorg | bizdate | sourcebilltype | srcbillno | transactiontype
                PO-1 | ORG-A | MO-1 | 2024-03-31 | pom_mftorder | MO-001 | 5
                PO-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                PO-7 | ORG-A | MO-1 | 2024-03-10 | pom_mftorder | MO-009 | 6
                (3 rows)
                query PlannedOutputLogarithmQueryPlugin
                billno | org | manuorg | bizdate | sourcebilltype | srcbillno | transactiontype
                PO-1 | ORG-A | MO-1 | 2024-03-31 | pom_mftorder | MO-001 | 5
                (1 rows)
                query PlannedOutputLogarithmQueryPlugin
                billno | org | manuorg | bizdate | sourcebilltype | srcbillno | transactiontype
                PO-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                (1 rows)
                """, runThree("PlannedOutputLogarithmQueryPlugin", "pom_mftorder"));
    }

    @Test
    void resourceUseLogarithm() throws Exception {
        // As with planned output, RU-7 has the same source type and is dropped only by its
        // transaction type.
        assertEquals("""
                query ResourceUseLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                RU-1 | ORG-A | MO-1 | 2024-03-31 | sfc_resourcereport | MO-001 | 5
                RU-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                RU-7 | ORG-A | MO-1 | 2024-03-10 | sfc_resourcereport | MO-009 | 6
                (3 rows)
                query ResourceUseLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                RU-1 | ORG-A | MO-1 | 2024-03-31 | sfc_resourcereport | MO-001 | 5
                (1 rows)
                query ResourceUseLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                RU-2 | ORG-A | MO-1 | 2024-03-01 |  |  |
                (1 rows)
                """, runThree("ResourceUseLogarithmQueryPlugin", "sfc_resourcereport"));
    }

    /**
     * App aca (its appnum overrides FILTER's): FO-A1 and FO-A2 both come from MI-2, but FO-A2's cost center CC-2
     * (duty 5) is not one of the org's, so neither the list nor the reconciliation counts it.
     */
    @Test
    void billsOfCostCentersNotTheOrgsAreLeftOut() throws Exception {
        // The two runs are separate host scripts whose outputs are concatenated; both use app aca,
        // so FO-A1 is the only target of MI-2 in either output.
        assertEquals("""
                query FactoutputLogarithmQueryPlugin
                billno | org | manuorg | bookdate | sourcebilltype | srcbillno | transactiontype
                FO-A1 | ORG-A | MO-1 | 2024-03-10 | im_mdc_mftmanuinbill | MI-2 | 5
                (1 rows)
                query CollectionCheckRptQuery
                targetbilltype | sourcebilltype | srcbillno | tarbillno | tarnum | diffnum
                C | im_mdc_mftmanuinbill | MI-2 | FO-A1 | 1 | 0
                (1 rows)
                """, run("FactoutputLogarithmQueryPlugin", ", \"appnum\": \"aca\"")
                + run("CollectionCheckRptQuery", ", \"appnum\": \"aca\", \"multargetbill\": [\"C\"]"));
    }

    /** App sca books at the warehouse point: actual-output sources count by audit date (MI-1), not by bizdate (MI-2). */
    @Test
    void collectionCheckDatesActualOutputSourcesByAuditAtTheWarehousePoint() throws Exception {
        // Under app sca, MI-1 is listed as a source with a blank target, giving tarnum 0 and
        // diffnum 1, while MI-2 does not appear.
        assertEquals("""
                query CollectionCheckRptQuery
                targetbilltype | sourcebilltype | srcbillno | tarbillno | tarnum | diffnum
                C | im_mdc_mftmanuinbill | MI-1 |  | 0 | 1
                (1 rows)
                """, run("CollectionCheckRptQuery", ", \"multargetbill\": [\"C\"]"));
    }
}
