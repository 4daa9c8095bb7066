// Stand-in of the platform's report data plugin base: query() returns the report rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Called by the host before query(). */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
