/*
 * Builds the completed-output collection difference report from posted output bills. query first
 * calls init, which fills the shared logarithmParam with the org, the selected business orgs, the
 * app number, the collection period and the org's cost centers from the report filter. queryData
 * then turns that state into a bill filter and hands it to LogarithmHelper, which returns the
 * DataSet. When the filter carries a source bill item, query narrows that DataSet to one source
 * bill type and transaction type before returning it.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class FactoutputLogarithmQueryPlugin extends AbstractReportListDataPlugin {


    private static final Log logger = LogFactory.getLog(FactoutputLogarithmQueryPlugin.class);

    /**
     * Per-instance query state: init writes it and queryData reads it, so init has to run before
     * queryData in each query call.
     */
    private LogarithmParam logarithmParam = new LogarithmParam();

    /**
     * Builds a DataSet algorithm key from the class name and a method, e.g.
     * "kd.macc.cad.report.queryplugin.FactoutputLogarithmQueryPlugin.queryData".
     */
    protected String getAlgoKey(String methodName){
        return this.getClass().getName() + "." + methodName;
    }
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable{
        logger.info("完工产量归集差异表查询开始！");
        FilterInfo filterInfo = reportQueryParam.getFilter();
        init(filterInfo);
        DataSet dataSet = queryData();
        // The source bill item acts only as a switch; when it is present, its value and the
        // transaction type id decide which rows of the finished DataSet are kept.
        FilterItemInfo filterInfo1=filterInfo.getFilterItem("sourcebill");
        if(filterInfo1!=null){
            //输出条件单据字段分录条件
            String sourcebilltype = filterInfo.getString("sourcebill");
            Long transactiontypeid = filterInfo.getLong("transactiontypeid");
            Map<String, Object> filterParams = new HashMap<>(2);
            filterParams.put("sourcebillvalue", sourcebilltype);
            String field1 = "sourcebilltype = sourcebillvalue";
            // The transaction type id is concatenated straight into the expression, while the
            // source bill type is bound through filterParams as sourcebillvalue.
            String field2 =  "transactiontype = "+transactiontypeid+"";
            // An empty source bill type matches rows whose sourcebilltype is null instead of
            // comparing against an empty value.
            if(CadEmptyUtils.isEmpty(sourcebilltype)){
                field1= "sourcebilltype = null";
            }
            // A null or empty transaction type keeps rows where transactiontype is null or 0, so
            // both forms of "unset" match.
            if(CadEmptyUtils.isEmpty(transactiontypeid)){
                field2= "(transactiontype = null or transactiontype = 0)";
            }
            return dataSet.filter(field1+" and "+field2, filterParams);

        }
        logger.info("完工产量归集差异表查询结束！");
        return dataSet;
    }

    private void init(FilterInfo filterInfo){
        DynamicObject org = filterInfo.getDynamicObject("org");
        logarithmParam.setOrgId(org.getLong("id"));
        DynamicObjectCollection dynamicObjectCollection = filterInfo.getDynamicObjectCollection("mulbizorg");
        List<Long> longs = logarithmParam.getBizorgIds();
        // When the list is reused it is cleared first, so business org ids from an earlier query
        // on this instance do not pile up.
        if(longs ==null){
            longs = new ArrayList<>(10);
        }else if(longs.size()>0){
            longs.clear();
        }

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            longs.add(dynamicObject.getLong("id"));
        }
        // The app number defaults to an empty string when the filter has none, and queryData
        // compares appnum against whatever value is set here.
        String appnum="";
        if(StringUtils.isNotEmpty(filterInfo.getString("appnum"))){
            appnum= filterInfo.getString("appnum");
        }
        logarithmParam.setAppnum(appnum);

        //设置归集周期的开始时间和结束时间
        Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
        logarithmParam.setStartDate(queryTime.get("startDate"));
        logarithmParam.setEndDate(queryTime.get("endDate"));

        //设置核算成本中心
        List<Long> costCenterByOrg = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[]{4L});
        logarithmParam.setCostCenterIds(costCenterByOrg);
    }

    private DataSet queryData(){
        QFilter qFilter = new QFilter("org", "=", logarithmParam.getOrgId());
        qFilter.and(new QFilter("billstatus","=","C"));
        qFilter.and(new QFilter("manuorg","in",logarithmParam.getBizorgIds()));
        // The book date range is half-open: the start date is included and the end date is
        // excluded.
        qFilter.and(new QFilter("bookdate",">=",logarithmParam.getStartDate()));
        qFilter.and(new QFilter("bookdate","<",logarithmParam.getEndDate()));
        qFilter.and(new QFilter("completetype","in",new String[] {"WIPCOMPELETE","WIPCOMPELETEBACK","PRODUCTCOMPELETE","PRODUCTCOMPELETEBACK","WWGRK","CONFIG"}));
        qFilter.and(new QFilter("appnum","=", logarithmParam.getAppnum()));

        // Gets the set of inner systems configured for this org, the output bill entity and the
        // app number; the helper receives this set together with the bill filter.
        Set<String> innerSys = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), "cad_factnedoutputbill", logarithmParam.getAppnum());
        DataSet dataSet = LogarithmHelper.getFactoutputLogarithm(logarithmParam, qFilter, getAlgoKey("queryData"), "cad_factnedoutputbill", innerSys);

        return dataSet;
    }
}
