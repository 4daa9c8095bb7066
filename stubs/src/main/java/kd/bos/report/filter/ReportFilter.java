// Stand-in of the platform's filter panel control (reportfilterap): search() runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import reporthost.FormView;

public class ReportFilter extends Control {
    public ReportFilter(String key, FormView view) {
        super(key, view);
    }

    public void search() {
        view.search();
    }
}
