// Stand-in of the platform's report show parameter.
package kd.bos.report;

import java.util.StringJoiner;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import reporthost.FormModel;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;
    private boolean hasRight;

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("report " + super.toString()).append(hasRight ? " hasRight" : "");
        if (queryParam != null) {
            StringJoiner items = new StringJoiner(", ", "{", "}");
            queryParam.getFilter().getFilterItems().forEach(i -> items.add(i.getPropName() + "=" + FormModel.show(i.getValue())));
            part(sb, "filter", items);
            part(sb, "queryParams", queryParam.getCustomParam().isEmpty() ? null : queryParam.getCustomParam());
        }
        return sb.toString();
    }
}
