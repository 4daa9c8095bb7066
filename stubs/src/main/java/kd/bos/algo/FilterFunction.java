// Stand-in of the platform's row filter function.
package kd.bos.algo;

public interface FilterFunction {
    boolean test(Row row);
}
