/*
 * Finds which materials are classified under chosen groups of a classification standard, as id
 * sets or datasets. Every lookup shares groupFilters, which fixes the standard and ORs one
 * condition per chosen group, optionally widened to sub-groups by long-number prefix.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Material classification: memberships (bd_materialgroupdetail) of materials in the groups of a standard. */
public class MaterialGroupHelper {

    /** Memberships in the standard, limited to the chosen groups (none: all), with their sub-groups when includeChildren. */
    private static List<QFilter> groupFilters(DynamicObjectCollection groups, boolean includeChildren, DynamicObject standard) {
        List<QFilter> filters = new ArrayList<>();
        // A null standard filters on id 0 rather than dropping the condition, so membership stays
        // tied to one standard.
        filters.add(new QFilter("standard", "=", standard == null ? 0L : standard.getLong("id")));
        if (groups != null && !groups.isEmpty()) {
            QFilter groupFilter = null;
            for (DynamicObject group : groups) {
                long id = group.getLong("fbasedataid");
                QFilter one = new QFilter("group", "=", id);
                if (includeChildren) {
                    // One lookup per chosen group; a group with long number A.B also matches A.B.C
                    // but not A.BC, since the pattern keeps the dot. A group not found matches
                    // only itself.
                    DynamicObject row = QueryServiceHelper.queryOne("bd_materialgroup", "longnumber", new QFilter[]{new QFilter("id", "=", id)});
                    if (row != null) {
                        one.or(new QFilter("group.longnumber", "like", row.getString("longnumber") + ".%"));
                    }
                }
                groupFilter = groupFilter == null ? one : groupFilter.or(one);
            }
            filters.add(groupFilter);
        }
        return filters;
    }

    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean includeChildren, DynamicObject standard) {
        return getClassifiedMaterialId(groups, includeChildren, standard, false);
    }

    /** Ids of the classified materials; with nullWhenNone, null instead of an empty set. */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean includeChildren, DynamicObject standard, boolean nullWhenNone) {
        Set<Long> ids = new HashSet<>();
        // A material in several groups is kept once by the set.
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", groupFilters(groups, includeChildren, standard).toArray(new QFilter[0]))) {
            ids.add(row.getLong("material"));
        }
        // nullWhenNone lets callers tell no match apart by null; otherwise an empty set is
        // returned.
        return ids.isEmpty() && nullWhenNone ? null : ids;
    }

    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean includeChildren, DynamicObject standard) {
        return getClassifiedMaterialDataSet(groups, includeChildren, standard, null);
    }

    /** One row per classified material (of materialIds; null: all): material, materialgroup, materialgroupnumber, materialgroupname; the highest group id wins. */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean includeChildren, DynamicObject standard, Set<Long> materialIds) {
        List<QFilter> filters = groupFilters(groups, includeChildren, standard);
        if (materialIds != null) {
            filters.add(new QFilter("material", "in", materialIds));
        }
        DataSet ds = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "material, group materialgroup, group.number materialgroupnumber, group.name materialgroupname", filters.toArray(new QFilter[0]), null);
        // The copy leaves the base dataset free for the join; grouping keeps each material's
        // largest group id, e.g. a material in groups 5 and 9 keeps 9.
        DataSet top = ds.copy().groupBy(new String[]{"material"}).max("materialgroup").finish();
        // Joining on both material and group keeps only the detail rows whose group is that
        // maximum, selecting just the original columns.
        return ds.join(top).on("material", "material").on("materialgroup", "materialgroup").select(ds.getRowMeta().getFieldNames(), new String[0]).finish();
    }

    /** Classified materials of the standard in the groups (none: all), one row per material. */
    public static DataSet getClassifiedMaterialDataSet(Long groupStandardId, List<Long> groupIds) {
        DynamicObjectCollection groups = new DynamicObjectCollection();
        for (Long id : groupIds == null ? new ArrayList<Long>() : groupIds) {
            DynamicObject group = new DynamicObject("bd_materialgroup");
            // Each id is wrapped as a bd_materialgroup object carrying only fbasedataid, the one
            // field groupFilters reads.
            group.set("fbasedataid", id);
            groups.add(group);
        }
        // A standard id with no record becomes null, which groupFilters turns into standard id 0.
        return getClassifiedMaterialDataSet(groups, false, groupStandardId == null ? null
                : QueryServiceHelper.queryOne("bd_materialgroupstandard", "id", new QFilter[]{new QFilter("id", "=", groupStandardId)}), null);
    }

    /** Filter on longNumberField: the groups' long numbers, with their sub-groups (longnumber.*) when includeChildren. */
    public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean includeChildren, String longNumberField) {
        // An empty groups collection returns null.
        QFilter filter = null;
        for (DynamicObject group : groups) {
            String longNumber = group.getString("longnumber");
            QFilter one = new QFilter(longNumberField, "=", longNumber);
            if (includeChildren) {
                // The ".%" suffix matches sub-groups at any depth without matching sibling numbers
                // that merely share a prefix.
                one.or(new QFilter(longNumberField, "like", longNumber + ".%"));
            }
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }
}
