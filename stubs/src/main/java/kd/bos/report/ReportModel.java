// Stand-in of the platform's report grid model: the rows of the last query and its parameter.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;

public class ReportModel {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ReportQueryParam queryParam;

    public void setData(ReportQueryParam queryParam, DynamicObjectCollection rows) {
        this.queryParam = queryParam;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }
}
