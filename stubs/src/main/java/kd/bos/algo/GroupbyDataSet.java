// Stand-in of the platform's GroupbyDataSet: aggregate builder over a grouped DataSet.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet avg(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunctionWithCollector f);
}
