// Stand-in's form host: opens a report's form plugins on a view and model built from its descriptor, carries out
// user steps and prints what the view shows after each (tips, forms opened, visibility, enable, field values,
// the operation log, refusals, the grid's columns and rows).
//
// Steps (JSON objects, run in order):
//   {"open": {"appId": "sca", "params": {...}}}  open the report with an app id and custom params (drill-in;
//                                                 yyyy-MM-dd strings become dates); without it the first step
//                                                 opens it with the descriptor's appId
//   {"open": {"shown": true}}                    drill in: open the report form last shown by the view, with its
//                                                 custom params, in the same app (later steps go to it)
//   {"set": "forg", "value": 100}                set a filter field (basedata: id; mulbasedata: [ids]; others: value)
//   {"f7": "fcostaccount"}                       open the field's F7 picker: beforeF7Select, then the list's filters
//                                                 and the rows of the field's entity that pass them
//   {"click": "calcrecord"}                      click a control
//   {"query": true, "rows": [{...}]}             query (rows: the result when the report has no data side)
//   {"hyperlink": "billno", "row": 0}            click a hyperlink cell of the grid
//   {"close": "<actionId>", "value": ...}        close the child form opened with that callback, returning the value
//   {"filterRows": "commonfs", "entity": "cad_x", "rows": [{"field": "processseq", "compare": "=", "value": 1}]}
//                                                fill a filter grid; queries then carry its rows, ANDed, as the
//                                                common filter of that entity
//   {"export": true}                             export the grid: each form plugin's setExcelName gets a list holding
//                                                 the report's name (caption, else form id); prints the names
// A step whose work throws a business exception prints "refused: <message>", any other exception "error: <exception>";
// the next step runs either way.
package reporthost;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormSession {
    private Descriptor desc;
    private final PrintStream out;
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private FormView view;
    private FormModel model;
    private final Map<String, QFilter> commonFilters = new LinkedHashMap<>();

    public FormSession(Descriptor desc, PrintStream out) {
        this.desc = desc;
        this.out = out;
    }

    public FormView getView() {
        return view;
    }

    public FormModel getModel() {
        return model;
    }

    /** Opens the report: creates its form plugins and runs initialize .. afterBindData. */
    public void open(String appId, Map<String, Object> customParams) {
        ReportShowParameter sp = new ReportShowParameter();
        sp.setFormId(desc.formId);
        sp.setAppId(appId == null ? desc.appId : appId);
        sp.setCaption(desc.caption);
        sp.setCustomParams(customParams);
        Map<String, String> types = new LinkedHashMap<>();
        desc.fields.forEach(f -> types.put(f.key, f.type));
        desc.controls.forEach(c -> types.put(c.key, c.type));
        view = new FormView(sp, types);
        model = new FormModel(desc.entity == null ? desc.formId : desc.entity, desc.fields, view);
        view.setModel(model);
        view.setSearchAction(() -> query(null));
        plugins.clear();
        commonFilters.clear();
        for (String cls : desc.formPlugins) {
            try {
                AbstractReportFormPlugin p = (AbstractReportFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(view);
                model.addListener(p::propertyChanged);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create form plugin " + cls, e);
            }
        }
        out.println("== open " + desc.formId + " app=" + sp.getAppId() + (sp.getCustomParams().isEmpty() ? "" : " params=" + FormModel.show(sp.getCustomParams())));
        EventObject e = new EventObject(view);
        guarded(() -> {
            each(AbstractReportFormPlugin::initialize);
            each(p -> p.registerListener(e));
            each(p -> p.afterCreateNewData(e));
            each(p -> p.beforeBindData(e));
            each(p -> p.afterBindData(e));
        });
    }

    @SuppressWarnings("unchecked")
    public void run(List<Map<String, Object>> steps) {
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> s = steps.get(i);
            if (s.containsKey("open")) {
                Map<String, Object> o = (Map<String, Object>) s.get("open");
                if (Boolean.TRUE.equals(o.get("shown"))) {
                    drill();
                } else {
                    Map<String, Object> params = new LinkedHashMap<>();
                    ((Map<String, Object>) o.getOrDefault("params", Map.of())).forEach((k, v) -> params.put(k,
                            v instanceof String && ((String) v).matches("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d:\\d\\d)?") ? Values.toDate(v) : v));
                    open((String) o.get("appId"), params);
                }
                continue;
            }
            if (view == null) {
                open(null, null);
            }
            if (s.containsKey("set")) {
                out.println("== set " + s.get("set") + " = " + s.get("value"));
                guarded(() -> model.setValue((String) s.get("set"), s.get("value")));
            } else if (s.containsKey("f7")) {
                f7((String) s.get("f7"));
            } else if (s.containsKey("click")) {
                out.println("== click " + s.get("click"));
                guarded(() -> ((Control) view.getControl((String) s.get("click"))).click());
            } else if (s.containsKey("query")) {
                query((List<Map<String, Object>>) s.get("rows"));
            } else if (s.containsKey("hyperlink")) {
                hyperlink((String) s.get("hyperlink"), ((Number) s.getOrDefault("row", 0L)).intValue());
            } else if (s.containsKey("close")) {
                close((String) s.get("close"), s.get("value"));
            } else if (s.containsKey("filterRows")) {
                FilterGrid grid = view.getControl((String) s.get("filterRows"));
                grid.getRows().clear();
                QFilter all = null;
                for (Map<String, Object> r : (List<Map<String, Object>>) s.get("rows")) {
                    grid.getRows().add(new SimpleFilterRow((String) r.get("field")));
                    QFilter q = new QFilter((String) r.get("field"), (String) r.get("compare"), r.get("value"));
                    all = all == null ? q : all.and(q);
                }
                commonFilters.put((String) s.get("entity"), all);
            } else if (s.containsKey("export")) {
                out.println("== export");
                List<String> names = new ArrayList<>(List.of(desc.caption == null ? desc.formId : desc.caption));
                guarded(() -> {
                    each(p -> p.setExcelName(names));
                    out.println("  export names: " + names);
                });
            } else {
                throw new IllegalArgumentException("unknown step " + s);
            }
        }
    }

    private void drill() {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof ReportShowParameter) {
                String appId = view.getFormShowParameter().getAppId();
                desc = Descriptor.load(shown.get(i).getFormId());
                open(shown.get(i).getAppId() == null ? appId : shown.get(i).getAppId(), shown.get(i).getCustomParams());
                return;
            }
        }
        throw new IllegalStateException("no report form was shown to drill into");
    }

    private void f7(String key) {
        out.println("== f7 " + key);
        Descriptor.Field field = desc.field(key);
        BasedataEdit edit = view.getControl(key);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(field == null ? null : field.entity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, key, lsp);
        guarded(() -> {
            for (BeforeF7SelectListener l : edit.getF7Listeners()) {
                l.beforeF7Select(evt);
            }
            flush();
            if (evt.isCancel()) {
                out.println("  picker cancelled");
                return;
            }
            out.println("  picker " + lsp);
            if (lsp.getBillFormId() == null) {
                throw new IllegalStateException("F7 field " + key + " names no entity in the report descriptor");
            }
            List<QFilter> filters = lsp.getListFilterParameter().all();
            filters.removeIf(java.util.Objects::isNull);
            StringJoiner rows = new StringJoiner(", ");
            for (DynamicObject o : QueryServiceHelper.query(lsp.getBillFormId(), "id", filters.toArray(new QFilter[0]))) {
                rows.add(FormModel.show(DataStore.get().object(lsp.getBillFormId(), o.get("id"))));
            }
            out.println("  lists: " + rows);
        });
    }

    /** Runs a query as the filter panel's search button does. */
    public void query(List<Map<String, Object>> scriptRows) {
        out.println("== query");
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        for (Descriptor.Field f : desc.fields) {
            Object v = model.getValue(f.key); // multi-basedata as the script path gives it: null when empty
            filter.addFilterItem(f.key, v instanceof DynamicObjectCollection ? ReportHost.value(f, ((DynamicObjectCollection) v).isEmpty() ? null
                    : ((DynamicObjectCollection) v).stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(java.util.stream.Collectors.toList())) : v);
        }
        filter.getCommFilter().putAll(commonFilters);
        plugins.forEach(p -> p.setQueryParam(param));
        guarded(() -> {
            for (AbstractReportFormPlugin p : plugins) {
                if (!p.verifyQuery(param)) {
                    flush();
                    out.println("  query refused");
                    return;
                }
            }
            each(p -> p.beforeQuery(param));
            DynamicObjectCollection rows = desc.dataPlugin != null || desc.dataHandle != null
                    ? rows(DataSide.query(desc, param)) : rows(scriptRows);
            each(p -> p.afterQuery(param));
            List<AbstractReportColumn> cols = desc.dataHandle != null ? FrameworkRunner.lastColumns() : new ArrayList<>();
            desc.columns.forEach(c -> cols.add(column(c)));
            CreateColumnEvent ce = new CreateColumnEvent(view, cols);
            each(p -> p.afterCreateColumn(ce));
            each(p -> p.processRowData("reportlistap", rows, param));
            ReportList list = view.getControl("reportlistap");
            list.getReportModel().setData(param, rows);
            StringJoiner shown = new StringJoiner("; ");
            for (Descriptor.Field f : desc.fields) {
                Object v = model.getValue(f.key);
                if (v != null && !"".equals(v) && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                    shown.add((f.caption == null ? f.key + ": " : f.caption + "：") + FormModel.show(v));
                }
            }
            FormatShowFilterEvent fe = new FormatShowFilterEvent(view, shown.toString());
            each(p -> p.formatDisplayFilterField(fe));
            flush();
            out.println("  filter: " + fe.getFormatedFilterString());
            printGrid(cols, rows);
        });
    }

    private void hyperlink(String field, int row) {
        out.println("== hyperlink " + field + " row " + row);
        ReportList list = view.getControl("reportlistap");
        if (row >= list.getReportModel().getRowCount()) {
            throw new IllegalArgumentException("the grid has " + list.getReportModel().getRowCount() + " rows, no row " + row);
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(list, field, row);
        guarded(() -> {
            for (HyperLinkClickListener l : list.getHyperListeners()) {
                l.hyperLinkClick(evt);
            }
        });
    }

    private void close(String actionId, Object value) {
        out.println("== close " + actionId + " returning " + value);
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shown.get(i).getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId())) {
                shown.remove(i);
                guarded(() -> ((AbstractReportFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, actionId, value)));
                return;
            }
        }
        throw new IllegalArgumentException("no open form with callback " + actionId);
    }

    private DynamicObjectCollection rows(DataSet ds) {
        List<Map<String, Object>> maps = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                m.put(names[i], r.get(i));
            }
            maps.add(m);
        }
        return rows(maps);
    }

    /** Grid rows: a basedata column's id becomes the row object of the column's entity; id 0 (no row) reads as null. */
    private DynamicObjectCollection rows(List<Map<String, Object>> maps) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> m : maps == null ? List.<Map<String, Object>>of() : maps) {
            DynamicObject o = new DynamicObject(desc.entity, m);
            for (Descriptor.Column c : leaves(desc.dataHandle != null ? FrameworkRunner.reportFields(desc) : desc.columns, new ArrayList<>())) {
                Object v = o.getValues().get(c.key);
                if (c.entity != null && v != null && !(v instanceof DynamicObject)) {
                    o.set(c.key, "0".equals(v.toString()) ? null : DataStore.get().object(new DataStore.Ref(c.entity, v)));
                }
            }
            rows.add(o);
        }
        return rows;
    }

    private static AbstractReportColumn column(Descriptor.Column c) {
        if ("group".equals(c.type)) {
            ReportColumnGroup g = new ReportColumnGroup();
            g.setFieldKey(c.key);
            g.setCaption(new LocaleString(c.caption));
            c.children.forEach(ch -> g.getChildren().add(column(ch)));
            return g;
        }
        ReportColumn rc = new ReportColumn(c.key, c.caption, c.type);
        rc.setHide(c.hide);
        return rc;
    }

    private static List<Descriptor.Column> leaves(List<Descriptor.Column> cols, List<Descriptor.Column> out) {
        for (Descriptor.Column c : cols) {
            if (c.children.isEmpty()) {
                out.add(c);
            }
            leaves(c.children, out);
        }
        return out;
    }

    private void printGrid(List<AbstractReportColumn> cols, DynamicObjectCollection rows) {
        List<ReportColumn> leaves = new ArrayList<>();
        StringJoiner all = new StringJoiner("; ");
        leaves(cols, leaves, all);
        if (!cols.isEmpty()) {
            out.println("  columns: " + all);
        }
        List<String> keys = new ArrayList<>();
        leaves.stream().filter(c -> !c.isHide()).forEach(c -> keys.add(c.getFieldKey()));
        if (keys.isEmpty() && !rows.isEmpty()) {
            keys.addAll(rows.get(0).getValues().keySet());
        }
        List<Object[]> table = new ArrayList<>();
        for (DynamicObject r : rows) {
            table.add(keys.stream().map(k -> r.getValues().get(k)).toArray());
        }
        RowPrinter.print(keys.toArray(new String[0]), table, out);
    }

    private static void leaves(List<AbstractReportColumn> cols, List<ReportColumn> leaves, StringJoiner all) {
        for (AbstractReportColumn c : cols) {
            all.add(c.toString());
            if (c instanceof ReportColumnGroup) {
                StringJoiner ignored = new StringJoiner("");
                leaves(((ReportColumnGroup) c).getChildren(), leaves, ignored);
            } else {
                leaves.add((ReportColumn) c);
            }
        }
    }

    private void each(Consumer<AbstractReportFormPlugin> call) {
        for (AbstractReportFormPlugin p : new ArrayList<>(plugins)) {
            call.accept(p);
        }
    }

    /** Runs a step's work; a business exception is what the user sees as an error message, any other is printed as an error. */
    private void guarded(Runnable work) {
        try {
            work.run();
        } catch (KDBizException e) {
            flush();
            out.println("  refused: " + e.getMessage());
        } catch (RuntimeException e) {
            flush();
            out.println("  error: " + e);
        }
        flush();
    }

    private void flush() {
        view.drain().forEach(l -> out.println("  " + l));
        for (AppLogInfo log : ServiceFactory.LOGGED) {
            out.println("  log: " + log);
        }
        ServiceFactory.LOGGED.clear();
    }
}
