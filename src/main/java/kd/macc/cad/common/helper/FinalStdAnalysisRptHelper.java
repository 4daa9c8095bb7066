/*
 * Turns the final standard-cost analysis filter panel into a FinalStdAnalysisRptParam and builds
 * result filters for either side of the comparison. getRptParam must run first, because
 * getCommonFiltersBy reads the two cost types and the dimension id lists it stored. Both methods
 * reuse MacRptHelper's ids and resultFilters, so this report and the product standard-cost query
 * narrow results in the same way.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;

/** Parameter and result filters of the final standard-cost analysis (cost type A against B). */
public class FinalStdAnalysisRptHelper {

    /** The parameter read from the query's filter panel; without a classification standard, the default one (730148448254487552, no classification). */
    public static FinalStdAnalysisRptParam getRptParam(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        FinalStdAnalysisRptParam param = new FinalStdAnalysisRptParam();
        param.setCostType_a(filter.getDynamicObject("costtype_a"));
        param.setCostType_b(filter.getDynamicObject("costtype_b"));
        param.setMaterial(filter.getDynamicObject("querymat"));
        // The sub-material flag goes into setDateial, the setter MacRptHelper fills from its
        // isdetail box.
        param.setDateial(filter.getBoolean("issubmaterial"));
        param.setShowgroup(filter.getBoolean("showgroup"));
        param.setShowsum(filter.getBoolean("showsum"));
        param.setShowProcess(filter.getBoolean("showprocessinfo"));
        DynamicObject standard = filter.getDynamicObject("materialgrpstd");
        // An unset classification standard falls back to the standard record with this fixed id,
        // read through the cache rather than queried each time.
        param.setMaterialgrpstd(standard != null ? standard : BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard"));
        param.setMulmaterialgroup(filter.getDynamicObjectCollection("mulmaterialgroup"));
        param.setMulgroupmaterial(filter.getDynamicObjectCollection("mulgroupmaterial"));
        param.setCalcRecordAName(filter.getString("calcrecord_a"));
        param.setCalcRecordBName(filter.getString("calcrecord_b"));
        // Each multi-select becomes a list of fbasedataid values; an unset selection gives an
        // empty list, which resultFilters then skips.
        param.setConfiguredCodeIds(MacRptHelper.ids(filter.getDynamicObjectCollection("mulconfiguredcode")));
        param.setTrackNumberIds(MacRptHelper.ids(filter.getDynamicObjectCollection("multracknumber")));
        param.setProjectNumberIds(MacRptHelper.ids(filter.getDynamicObjectCollection("mulprojectnumber")));
        param.setWbsIds(MacRptHelper.ids(filter.getDynamicObjectCollection("mulwbs")));
        param.setLots(filter.getString("mullot"));
        param.setQueryDate(filter.getDate("querydate"));
        DynamicObject period = filter.getDynamicObject("queryperiod");
        // With no period chosen the param's period id stays null rather than 0.
        param.setQueryPeriodId(period == null ? null : period.getLong("id"));
        return param;
    }

    /**
     * Results of side A or B: that side's cost type (a calculating type's tracked results are stored under its
     * simulated type, which the caller adds), narrowed by the chosen configured codes, track numbers, projects,
     * WBS and lots.
     */
    public static List<QFilter> getCommonFiltersBy(FinalStdAnalysisRptParam param, String category, boolean isAnalogCost) {
        // Any category other than "A" selects side B, so "B", null or any other text all read cost
        // type B; the chosen cost type must be set, since its id is read directly.
        DynamicObject costType = "A".equals(category) ? param.getCostType_a() : param.getCostType_b();
        return MacRptHelper.resultFilters(costType.getLong("id"), param.getConfiguredCodeIds(), param.getTrackNumberIds(),
                param.getProjectNumberIds(), param.getWbsIds(), param.getLots());
    }
}
