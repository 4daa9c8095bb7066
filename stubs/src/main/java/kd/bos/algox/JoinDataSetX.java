// Stand-in: a pending algox join; select() runs it on the kd.bos.algo join and gives the joined DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        JoinDataSet join = left.ds.join(right.ds, type);
        for (String[] k : keys) {
            join = join.on(k[0], k[1]);
        }
        return left.derive(join.select(leftFields, rightFields).finish());
    }
}
