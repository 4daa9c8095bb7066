// Stand-in of the platform's report column group.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return getFieldKey() + " \"" + getCaption() + "\" " + children;
    }
}
