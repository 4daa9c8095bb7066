// Stand-in of the platform's Collector for ReduceGroupFunctionWithCollector.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
