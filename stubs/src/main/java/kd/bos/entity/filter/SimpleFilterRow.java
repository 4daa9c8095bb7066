// Stand-in of the platform's filter-grid row.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private final String fieldName;

    public SimpleFilterRow(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
