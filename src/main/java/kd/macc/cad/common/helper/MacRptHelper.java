/*
 * Reads the product standard-cost query panel into a StandardMacRptParam and builds the shared
 * result filters from it. The package-private ids and resultFilters also serve the final standard
 * analysis, so changing them changes both reports.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/** Parameter and result filters of the product standard-cost query. */
public class MacRptHelper {

    /** The parameter read from the query's filter panel; without chosen products, those classified in the chosen product groups. */
    public static StandardMacRptParam getRptParam(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        StandardMacRptParam param = new StandardMacRptParam();
        param.setCostType(filter.getDynamicObject("costtype"));
        // A LinkedHashSet keeps the panel order and drops a product picked twice.
        param.setProducts(new LinkedHashSet<>(ids(filter.getDynamicObjectCollection("mulmaterial"))));
        DynamicObjectCollection productGroups = filter.getDynamicObjectCollection("mulproductgroup");
        // Picked products take priority; groups are used only when no product is picked, read
        // without sub-groups and under the productgrpstd standard.
        if (param.getProducts().isEmpty() && !CadEmptyUtils.isEmpty(productGroups)) {
            // The group-derived set is a HashSet, so its order is not the panel's.
            param.setProducts(MaterialGroupHelper.getClassifiedMaterialId(productGroups, false, filter.getDynamicObject("productgrpstd")));
        }
        param.setDateial(filter.getBoolean("isdetail"));
        param.setShowgroup(filter.getBoolean("showgroup"));
        param.setShowsum(filter.getBoolean("showsum"));
        param.setShowProcess(filter.getBoolean("showprocessinfo"));
        param.setMaterialgrpstd(filter.getDynamicObject("materialgrpstd"));
        param.setMulmaterialgroup(filter.getDynamicObjectCollection("mulmaterialgroup"));
        param.setMulgroupmaterial(filter.getDynamicObjectCollection("mulgroupmaterial"));
        param.setCalcRecordName(filter.getString("calcrecord"));
        param.setConfiguredCodeIds(ids(filter.getDynamicObjectCollection("mulconfiguredcode")));
        param.setTrackNumberIds(ids(filter.getDynamicObjectCollection("multracknumber")));
        param.setProjectNumberIds(ids(filter.getDynamicObjectCollection("mulprojectnumber")));
        param.setWbsIds(ids(filter.getDynamicObjectCollection("mulwbs")));
        param.setLots(filter.getString("mullot"));
        param.setQueryDate(filter.getDate("querydate"));
        DynamicObject period = filter.getDynamicObject("queryperiod");
        param.setQueryPeriodId(period == null ? null : period.getLong("id"));
        return param;
    }

    /** Ids of the rows of a multi-base-data value (fbasedataid); empty for none. */
    static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            // Each row's fbasedataid is the id of the picked base-data record.
            rows.forEach(row -> ids.add(row.getLong("fbasedataid")));
        }
        return ids;
    }

    /** Calculation results of the cost type, narrowed by the chosen configured codes, track numbers, projects, WBS and lots. */
    public static List<QFilter> getCommonFiltersBy(StandardMacRptParam param) {
        return resultFilters(param.getCostTypeId(), param.getConfiguredCodeIds(), param.getTrackNumberIds(),
                param.getProjectNumberIds(), param.getWbsIds(), param.getLots());
    }

    static List<QFilter> resultFilters(Long costTypeId, List<Long> configuredCodeIds, List<Long> trackNumberIds,
            List<Long> projectIds, List<Long> wbsIds, String lots) {
        List<QFilter> filters = new ArrayList<>();
        // The cost type condition is added even when the id is null; every other condition is
        // added only when something was chosen.
        filters.add(new QFilter("costtype", "=", costTypeId));
        addIn(filters, "configuredcode", configuredCodeIds);
        addIn(filters, "tracknumber", trackNumberIds);
        addIn(filters, "project", projectIds);
        addIn(filters, "keycolid.wbs", wbsIds);
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Lots are a comma-separated string split as is, e.g. "L1,L2" gives in [L1, L2]; a
            // space after a comma stays part of the next lot.
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        return filters;
    }

    /** Purchased-part prices: the same narrowing as the calculation results. */
    public static List<QFilter> getOutFiltersBy(StandardMacRptParam param) {
        return getCommonFiltersBy(param);
    }

    private static void addIn(List<QFilter> filters, String field, List<Long> ids) {
        // Null or empty lists add no condition, leaving that dimension unlimited.
        if (!CadEmptyUtils.isEmpty(ids)) {
            filters.add(new QFilter(field, "in", ids));
        }
    }
}
