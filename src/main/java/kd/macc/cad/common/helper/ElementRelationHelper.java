/*
 * Builds material-picker filter lists from a cost type: the version overload first takes the
 * org-use filter from the date overload, then appends an id condition for the version's material,
 * so both conditions apply together.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Material picker filters derived from a cost type. */
public class ElementRelationHelper {

    /** Materials the cost type's creating org may use; with a material version, only that version's material. */
    public static List<QFilter> getMatFiltersBy(DynamicObject costType, DynamicObject materialVersion) {
        // The cast picks the Date overload; the list it returns is a fresh mutable ArrayList, so
        // the version condition can be appended to it.
        List<QFilter> filters = getMatFiltersBy(costType, (Date) null);
        if (materialVersion != null) {
            filters.add(new QFilter("id", "=", materialVersion.getLong("material")));
        }
        return filters;
    }

    /** Materials the cost type's creating org may use (the date does not narrow them); no cost type, no narrowing. */
    public static List<QFilter> getMatFiltersBy(DynamicObject costType, Date date) {
        List<QFilter> filters = new ArrayList<>();
        // A one-element org list makes getBaseFilter return just the creating org's material
        // control filter.
        if (costType != null) filters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(costType.getLong("createorg"))));
        return filters;
    }
}
