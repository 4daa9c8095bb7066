// Stand-in: the report's data side, run for a query step.
package reporthost;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public final class DataSide {
    private DataSide() {
    }

    /** Runs the report's data side on the query parameter and returns its rows. */
    public static DataSet query(Descriptor d, ReportQueryParam param) {
        if (d.dataHandle != null) {
            return FrameworkRunner.query(d, param);
        }
        try {
            // A new plugin instance per query, as the platform creates one for each query it runs.
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin)
                    Class.forName(d.dataPlugin).getDeclaredConstructor().newInstance();
            plugin.setQueryParam(param);
            return plugin.query(param, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("report " + d.formId + ": query failed", t);
        }
    }
}
