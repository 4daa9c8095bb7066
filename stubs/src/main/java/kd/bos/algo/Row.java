// Stand-in of the platform's Row: read access to one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    Object get(int index);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Integer getInteger(String field);
}
