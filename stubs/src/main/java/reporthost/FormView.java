// Stand-in's report view: holds the controls, the model and the show parameter, and records what it is told.
package reporthost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;

public class FormView implements IReportView {
    private final ReportShowParameter showParameter;
    private final Map<String, String> controlTypes;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> lines = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private FormModel model;
    private Runnable searchAction = () -> record("search");

    /** controlTypes: control key -> type (field types of the descriptor, or reportlist/reportfilter/filtergrid). */
    public FormView(ReportShowParameter showParameter, Map<String, String> controlTypes) {
        this.showParameter = showParameter;
        this.controlTypes = controlTypes;
        controlTypes.putIfAbsent("reportlistap", "reportlist");
        controlTypes.putIfAbsent("reportfilterap", "reportfilter");
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public void setSearchAction(Runnable searchAction) {
        this.searchAction = searchAction;
    }

    public void search() {
        searchAction.run();
    }

    public void record(String line) {
        lines.add(line);
    }

    /** The lines recorded since the last call. */
    public List<String> drain() {
        List<String> out = new ArrayList<>(lines);
        lines.clear();
        return out;
    }

    public List<FormShowParameter> getShownForms() {
        return shown;
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void updateView(String key) {
        record("update view " + key);
    }

    /**
     * Only records a show or hide line, as setEnable below does for enable and disable; no control
     * changes state, unlike the platform's view, which changes the controls on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        record((Boolean.TRUE.equals(visible) ? "show " : "hide ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record((Boolean.TRUE.equals(enable) ? "enable " : "disable ") + String.join(", ", keys));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * Only records the parameter and appends it to the shown list; no form opens and none of its
     * plugins run, unlike the platform's view, which opens the form on the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
        record("open " + parameter);
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::create);
    }

    private Control create(String key) {
        String type = controlTypes.get(key);
        if (type == null) {
            throw new IllegalStateException("control " + key + " is not in the report descriptor; known: " + controlTypes.keySet());
        }
        switch (type) {
            case "basedata": return new BasedataEdit(key, this);
            case "mulbasedata": return new MulBasedataEdit(key, this);
            case "combo": case "mulcombo": return new ComboEdit(key, this);
            case "date": return new DateTimeEdit(key, this);
            case "text": return new TextEdit(key, this);
            case "reportlist": return new ReportList(key, this);
            case "reportfilter": return new ReportFilter(key, this);
            case "filtergrid": return new FilterGrid(key, this);
            case "checkbox": case "integer": case "decimal": return new FieldEdit(key, this);
            default: return new Control(key, this);
        }
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }
}
