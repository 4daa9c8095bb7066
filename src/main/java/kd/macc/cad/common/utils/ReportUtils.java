/*
 * Post-processes report rows in place for display, blanking cells that repeat the row above so
 * that each group shows its value once. Blocks only form when the rows are already sorted by the
 * key fields in the order given.
 */
package kd.macc.cad.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Report row post-processing.
 */
public class ReportUtils {

    /**
     * Blanks repeated values so grouped rows read as one block. The key fields are compared with the
     * previous row in their order; a clear field is blanked when it and every key field before it repeat
     * (a clear field that is no key field, when all key fields repeat).
     */
    public static void clearFileNameValue(String[] keyFields, DynamicObjectCollection rowData, String[] clearFields) {
        List<String> keys = Arrays.asList(keyFields);
        Object[] prev = null;
        for (DynamicObject row : rowData) {
            Object[] cur = new Object[keyFields.length];
            for (int i = 0; i < keyFields.length; i++) {
                Object value = row.get(keyFields[i]);
                // Reference fields are compared by primary key, so two loaded objects for the same
                // record count as equal.
                cur[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            int same = 0;
            // same counts the leading key fields equal to the previous row; with keys [org,
            // material], an equal org and a different material give same = 1.
            while (prev != null && same < cur.length && Objects.equals(prev[same], cur[same])) {
                same++;
            }
            for (String field : clearFields) {
                int pos = keys.indexOf(field);
                // In that example the clear field org is blanked (position 0 < 1), material is
                // kept, and a non-key clear field is kept because not every key repeats. The first
                // row is never blanked.
                if (prev != null && (pos < 0 ? same == cur.length : pos < same)) {
                    row.set(field, null);
                }
            }
            // cur was read before any blanking, so a blanked cell does not break the match for the
            // next row.
            prev = cur;
        }
    }
}
