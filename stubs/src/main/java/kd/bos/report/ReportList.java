// Stand-in of the platform's report grid control (reportlistap).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import reporthost.FormView;

public class ReportList extends Control {
    private final ReportModel model = new ReportModel();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public ReportList(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public ReportModel getReportModel() {
        return model;
    }
}
