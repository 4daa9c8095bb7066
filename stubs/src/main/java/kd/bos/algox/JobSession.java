// Stand-in of an algox job: every transform runs at once in memory, so commit has nothing left to run.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {
    private final Map<String, DataSetX> outputs = new HashMap<>();

    public DataSetX fromInput(Input in) {
        if (in instanceof DataSetInput) {
            return new DataSetX(this, ((DataSetInput) in).getDataSet().copy());
        }
        OrmInput orm = (OrmInput) in;
        return new DataSetX(this, QueryServiceHelper.queryDataSet(orm.getAlgoKey(), orm.getEntityName(),
                orm.getSelectFields(), orm.getFilters(), null));
    }

    void output(DataSetX data, DataSetOutput out) {
        outputs.put(out.getId(), data);
    }

    /**
     * Ignores timeout and unit; the platform's commit runs the job, waiting at most that long.
     */
    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        return outputs.get(outputId).toDataSet();
    }
}
