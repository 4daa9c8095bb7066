// Stand-in of the platform's DataSetOutput: names a job output by a generated id.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private static final AtomicLong SEQ = new AtomicLong();
    private final String id = "output-" + SEQ.incrementAndGet();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
