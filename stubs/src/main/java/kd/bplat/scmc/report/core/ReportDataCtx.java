// Stand-in of the report framework: the context of one report run.
package kd.bplat.scmc.report.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ReportDataCtx {
    private static final Log LOG = LogFactory.getLog(ReportDataCtx.class);
    private final Map<String, Object> params;
    private final JobSession currentJob;
    private Set<String> showKeyCols;
    private List<QFilter> fixedFs;

    public ReportDataCtx(Map<String, Object> params, Set<String> showKeyCols, JobSession currentJob) {
        this.params = params;
        this.showKeyCols = showKeyCols;
        this.currentJob = currentJob;
    }

    public Object getParam(String key) { return params.get(key); }
    public Set<String> getShowKeyCols() { return showKeyCols; }
    public void setShowKeyCols(Set<String> showKeyCols) { this.showKeyCols = showKeyCols; }
    /** The stand-in never adds a block-entity column, so hiding it changes nothing. */
    public void setShowBlockEntity(boolean showBlockEntity) {}
    public List<QFilter> getFixedFs() { return fixedFs; }
    public void setFixedFs(List<QFilter> fixedFs) { this.fixedFs = fixedFs; }
    public JobSession getCurrentJob() { return currentJob; }
    public void logInfo(String msg) { LOG.info(msg); }
}
