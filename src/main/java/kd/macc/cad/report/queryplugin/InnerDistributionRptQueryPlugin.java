/*
 * Produces the internal allocation detail report from manufacturing fee allocation bills, adding
 * subtotal and grand-total rows. getQueryFilter turns the report filter into QFilters.
 * getMoreSelectValue reads the ids from its multi-select items. query fetches detail rows, builds
 * subtotal rows, tags every row with sunhand, finalsort and profitsort, and unions all rows using
 * one field order. It then drops rows that are zero in every amount, sorts with
 * getOrderByFileName, and passes each period's rows to SameBillNoSumAmountFunction. The report has
 * two layouts: one per period and one that sums across periods, chosen by the sumbyperiod flag.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 描述:内部分摊明细表查询插件
 *
 */
public class InnerDistributionRptQueryPlugin extends AbstractReportListDataPlugin {

    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) {
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> qFilters = getQueryFilter(filter);
        // sumbyperiod can be null; everywhere below, null is treated the same as false.
        Boolean sumByPeriod = (Boolean) CalcRptHelper.getFilterItemValue(filter, "sumbyperiod");
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory((Long) filter.getDynamicObject("costaccount").getPkValue());
        String queryFileNames;
        // With multiple factories enabled, the manufacturing org number and name are selected.
        // Otherwise empty strings fill those columns, so both layouts keep the same field list.
        if (isMulFactory) {
            queryFileNames = "id,billno,costaccount,costaccount.accountcosttype accountcosttype,period.id periodId,"
                    + "period.name period,manuorg.number manuorgnum, manuorg.name manuorgname,productgroup, "
                    + "benefcostcenter benefcostcenterid,benefcostcenter.number as benefcostcenter ,benefcostcenter.name as costcentername, "
                    + "profitcenter.number as profitcenternum,profitcenter.name as profitcentername, element,"
                    + "subelement.number subelement,subelement.name subelementname,allocexpenseitem expenseitem,amount sumamount,"
                    + "entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,"
                    + "case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt ,0 unocamt ,entryentity.id entryid";
        } else {
            queryFileNames = "id,billno,costaccount,costaccount.accountcosttype accountcosttype,period.id periodId,period.name period, "
                    + "''  manuorgnum, ''  manuorgname,productgroup, "
                    + "benefcostcenter benefcostcenterid,benefcostcenter.number as benefcostcenter ,benefcostcenter.name as costcentername, "
                    + "profitcenter.number as profitcenternum,profitcenter.name as profitcentername, element,"
                    + "subelement.number subelement,subelement.name subelementname,allocexpenseitem expenseitem,amount sumamount,"
                    + "entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,"
                    + "case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt ,0 unocamt ,entryentity.id entryid";
        }

        // The allocated amount reads as 0 unless the bill's allocstatus is '2'. unocamt is a 0
        // placeholder that the grouping step recomputes.
        DataSet mfgFeeAllDataDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("query"), "cad_mfgfeeallocco", queryFileNames,
                qFilters.toArray(new QFilter[0]), null);
        // 说明查询条件没有结果，直接将空的dataset返回
        if (mfgFeeAllDataDataSet.isEmpty()) {
            return mfgFeeAllDataDataSet;
        }
        // The key includes the bill id, so each group holds the entry rows of a single bill.
        List<String> groupByFields = Lists.newArrayList(new String[] {"accountcosttype", "costaccount", "periodId",
                "period", "manuorgnum", "manuorgname", "profitcenternum", "profitcentername", "benefcostcenterid",
                "benefcostcenter", "costcentername", "element", "subelement", "subelementname", "id", "productgroup"});
        // In the summed-across-periods layout, dropping the period fields merges one bill's rows
        // from several periods into one group.
        if (sumByPeriod != null && sumByPeriod) {
            groupByFields.remove("periodId");
            groupByFields.remove("period");
        }

        // 从查询到的明细中，按字段得到最细粒度的小计
        DataSet goupbyDataSet = mfgFeeAllDataDataSet.copy().groupBy(groupByFields.toArray(new String[0])).sum("allocamt").avg("sumamount").finish()
                .addField("sumamount-allocamt ", "unocamt");

        DataSet smallSumDataSet;
        String[] fieldNames;
        // In the summed layout, sunhand 'A' rows are subtotals per cost center and element, 'C'
        // rows per profit center, and 'B' rows per cost center. finalsort and profitsort then
        // place them among the detail rows.
        if (sumByPeriod != null && sumByPeriod) {
            smallSumDataSet = goupbyDataSet.groupBy(new String[] {"costaccount", "manuorgnum", "manuorgname",
                    "productgroup", "profitcenternum", "profitcentername", "benefcostcenterid", "benefcostcenter",
                    "costcentername", "element"})
                    .sum("allocamt").sum("sumamount").sum("unocamt").finish()
                    .addNullField(new String[] {"periodId", "period", "costobject", "material", "auxpty", "id",
                            "subelement", "subelementname", "billno", "expenseitem"})
                    .addField("'A'", "sunhand").addField("1", "finalsort").addField("1", "profitsort");
            // Profit-center subtotals exist only for rows whose cost account type is 'C'. max
            // picks one benefcostcenterid so the row sorts next to that profit center's cost
            // centers.
            DataSet smallSumProfitDataSet = goupbyDataSet.filter("accountcosttype='C'")
                    .groupBy(new String[] {"costaccount", "manuorgnum", "manuorgname",
                            "productgroup", "profitcenternum", "profitcentername"})
                    .sum("allocamt").sum("sumamount").max("benefcostcenterid").finish()
                    .select("costaccount,profitcenternum,profitcentername,benefcostcenterid,'' benefcostcenter,'' costcentername,"
                            + "0 element,'' subelement,'' subelementname,allocamt,sumamount,sumamount-allocamt unocamt,0L  periodId,"
                            + "'' period,'' manuorgnum,'' manuorgname,productgroup, 0 costobject, 0 material,0 auxpty,1 id,'' billno,"
                            + "0L expenseitem")
                    .addField("'C'", "sunhand").addField("2", "finalsort").addField("1", "profitsort");
            DataSet smallSumCenterDataSet = goupbyDataSet.groupBy(new String[] {"costaccount", "manuorgnum", "manuorgname",
                    "productgroup", "benefcostcenterid", "benefcostcenter", "costcentername", "profitcenternum", "profitcentername"})
                    .sum("allocamt").sum("sumamount").finish()
                    .select("costaccount,profitcenternum,profitcentername,benefcostcenterid,benefcostcenter,costcentername,0 element,"
                            + "'' subelement,'' subelementname,allocamt,sumamount,sumamount-allocamt unocamt,0L  periodId,'' period,"
                            + "'' manuorgnum,'' manuorgname,productgroup, 0 costobject, 0 material,0 auxpty,1 id,'' billno,0L expenseitem")
                    .addField("'B'", "sunhand").addField("1", "finalsort").addField("2", "profitsort");
            // The 'A' row layout becomes the common field order. Each union input is selected into
            // that order because union joins the inputs column for column.
            fieldNames = smallSumDataSet.getRowMeta().getFieldNames();

            smallSumDataSet = smallSumDataSet.union(smallSumProfitDataSet.select(fieldNames))
                    .union(smallSumCenterDataSet.select(fieldNames));
        } else {
            // In the per-period layout, 'A' rows subtotal each period and cost center, 'B' rows
            // each period and profit center, and 'C' rows each period as a whole.
            smallSumDataSet = goupbyDataSet.groupBy(
                            new String[] {"costaccount", "periodId", "period", "manuorgnum", "manuorgname",
                                    "productgroup", "profitcenternum", "profitcentername", "benefcostcenterid", "benefcostcenter",
                                    "costcentername"})
                    .sum("allocamt").sum("sumamount").sum("unocamt").finish().addNullField(
                            new String[] {"costobject", "material", "auxpty", "id", "subelement", "subelementname", "element",
                                    "billno", "expenseitem"})
                    .addField("'A'", "sunhand").addField("1", "finalsort").addField("1", "profitsort");
            // Type 'C' cost accounts are the only source of profit-center subtotals here as well,
            // and the unused descriptive fields are filled with nulls.
            DataSet smallSumProfitDataSet = goupbyDataSet.filter("accountcosttype='C'").groupBy(
                            new String[] {"costaccount", "periodId", "period", "manuorgnum", "manuorgname", "productgroup",
                                    "profitcenternum", "profitcentername"})
                    .sum("allocamt").sum("sumamount").sum("unocamt").max("benefcostcenterid").finish()
                    .addNullField(
                            new String[] {"costobject", "material", "auxpty", "id", "subelement", "subelementname", "element",
                                    "benefcostcenter", "costcentername", "billno", "expenseitem"})
                    .addField("'B'", "sunhand").addField("1", "finalsort").addField("2", "profitsort");
            DataSet smallSumPeriodDataSet = goupbyDataSet.groupBy(new String[] {"costaccount", "periodId", "period"})
                    .sum("allocamt").sum("sumamount").finish()
                    .select("costaccount,periodId,period,'' manuorgnum,'' manuorgname,0L productgroup,'' profitcenternum,'' profitcentername,"
                            + "0L benefcostcenterid, '' benefcostcenter,'' costcentername,0 element,'' subelement,'' subelementname,"
                            + "allocamt,sumamount,sumamount-allocamt unocamt,0 costobject, 0 material,0 auxpty,1 id,'' billno,0L expenseitem")
                    .addField("'C'", "sunhand").addField("2", "finalsort").addField("1", "profitsort");
            // Here the period subtotal defines the field order, so the 'A' and 'B' sets are
            // selected into it before the union.
            fieldNames = smallSumPeriodDataSet.getRowMeta().getFieldNames();

            smallSumDataSet = smallSumDataSet.select(fieldNames)
                    .union(smallSumProfitDataSet.select(fieldNames)).union(smallSumPeriodDataSet);
        }

        // A single grand-total row over all groups, marked 'D' with finalsort 3. Its periodId of
        // 999999999 sorts it after periods with smaller ids in the per-period layout.
        DataSet sumDataSet = goupbyDataSet.groupBy().sum("allocamt").sum("sumamount").finish()
                .select("0L costaccount,999999999L periodId,'' period,'' manuorgnum,'' manuorgname,0L productgroup,"
                        + "'' profitcenternum,'' profitcentername,0L benefcostcenterid, '' benefcostcenter,'' costcentername,"
                        + "0 element,'' subelement,'' subelementname,allocamt,sumamount,sumamount-allocamt unocamt,0 costobject,"
                        + " 0 material,0 auxpty,1 id,'' billno,0L expenseitem")
                .addField("'D'", "sunhand").addField("3", "finalsort").addField("1", "profitsort");
        // Detail rows get a null sunhand and sort weights of 1, so they line up with the subtotal
        // rows that share their keys.
        mfgFeeAllDataDataSet = mfgFeeAllDataDataSet.addNullField("sunhand").addField("1", "finalsort").addField("1", "profitsort");
        mfgFeeAllDataDataSet = mfgFeeAllDataDataSet.select(fieldNames).union(smallSumDataSet)
                .union(sumDataSet.select(fieldNames));
        // 过滤掉金额、已分摊金额、未分摊金额都为0的行
        mfgFeeAllDataDataSet = mfgFeeAllDataDataSet.filter(
                "(sumamount is not null and sumamount!=0) or (allocamt is not null and allocamt!=0) or (unocamt is not null and unocamt!=0)");
        mfgFeeAllDataDataSet = mfgFeeAllDataDataSet.orderBy(getOrderByFileName(sumByPeriod));

        // 按期间分组处理同一单据的金额
        mfgFeeAllDataDataSet = mfgFeeAllDataDataSet.groupBy(new String[] {"periodId"}).
                reduceGroup(new SameBillNoSumAmountFunction(mfgFeeAllDataDataSet.getRowMeta()));

        return mfgFeeAllDataDataSet;
    }

    /**
     * In the summed layout, costaccount sorts descending, which puts the grand-total row
     * (costaccount 0) after rows with larger account ids. In the per-period layout, periodId
     * leads, with finalsort next so each period's subtotal follows its rows.
     */
    private String[] getOrderByFileName(Boolean sumByPeriod) {
        return (sumByPeriod != null && sumByPeriod) ? new String[] {"costaccount desc", "profitcenternum", "profitcentername", "benefcostcenterid", "finalsort",
                "profitsort", "benefcostcenter", "costcentername", "element", "sunhand", "subelement", "sumamount", "periodId",
                "costobject", "manuorgnum", "manuorgname", "id"}
                : new String[] {"periodId", "finalsort", "manuorgnum", "profitcenternum", "profitcentername", "benefcostcenterid",
                "profitsort", "benefcostcenter", "costcentername", "sunhand", "element", "subelement", "id", "sumamount", "costobject"};
    }

    /**
     * Builds the bill filters. The org, cost account, currency, period range and app number are
     * always applied; the business org, profit center, cost center, element and sub-element
     * filters are added only when their conditions hold.
     */
    private List<QFilter> getQueryFilter(FilterInfo filter) {
        String appId = filter.getString("appnum");
        ArrayList<QFilter> qFilters = new ArrayList<>();

        // 核算组织
        DynamicObject accountorg = filter.getDynamicObject("accountorg");
        qFilters.add(new QFilter("org.id", "=", accountorg.getPkValue()));
        // 成本账簿
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount.id", "=", costaccount.getPkValue()));
        // Hands the filter list to GroupCostHelper along with the org and cost account ids, after
        // those two conditions have been added.
        GroupCostHelper.resetOrgCostAccountFilter(qFilters, "org", Long.parseLong(accountorg.getPkValue().toString()),
                "costaccount", Long.parseLong(costaccount.getPkValue().toString()));
        // 核算币别
        DynamicObject currency = filter.getDynamicObject("currency");
        qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        // 期间，按照起止期间获取所有期间，还需要加上期初、期末期间
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        DynamicObject endperiod = filter.getDynamicObject("endperiod");
        // Adds the begin and end period ids on top of the ids the helper returns for that range,
        // so both boundary periods are always in the "in" list.
        List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginperiod, endperiod);
        start2EndAllPeriodIds.add(beginperiod.getPkValue());
        start2EndAllPeriodIds.add(endperiod.getPkValue());
        qFilters.add(new QFilter("period", "in", start2EndAllPeriodIds));

        // 业务组织
        DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("manuorg");
        // Selected business orgs restrict the bills directly. When none are given and the
        // accounting org uses multiple factories, bills are limited to the production orgs the
        // user has permission for under this entity and app.
        if (manuorg != null) {
            List<Object> collect =
                    manuorg.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("manuorg", "in", collect));
        } else {
            // 业务组织未输入，需要检查核算组织是否启用了多工厂，如果启用了，需要过滤报告权限
            String entityId = filter.getString("entityId");
            if (accountorg != null) {
                long orgId = accountorg.getLong("id");
                boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if (enableMulFactory) {
                    qFilters.add(new QFilter("manuorg", "in",
                            ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), entityId, appId)));
                }
            }

        }
        // 利润中心，如果核算成本类型为利润中心，则需要关联利润中心
        if (costaccount != null && "C".equals(costaccount.getString("accountcosttype"))) {
            List<Long> profitcenterIds = getMoreSelectValue(filter, "profitcenter");
            if (!CadEmptyUtils.isEmpty(profitcenterIds)) {
                qFilters.add(new QFilter("profitcenter", "in", profitcenterIds));
            } else {
                // 按照利润中心组获取利润中心
                List<Long> profitcenterGroupIds = getMoreSelectValue(filter, "mulprofitcentergroup");
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(
                        Collections.singleton(accountorg.getLong("id")), profitcenterGroupIds == null ? null
                                : new HashSet<Long>(profitcenterGroupIds));
                qFilters.add(new QFilter("profitcenter", "in", ids));
            }
        }

        // 受益成本中心
        List<Long> costcenterId = getMoreSelectValue(filter, "costcenter");
        // The cost center, element and sub-element filters are optional and are skipped when
        // nothing is selected.
        if (!CollectionUtils.isEmpty(costcenterId)) {
            qFilters.add(new QFilter("benefcostcenter", "in", costcenterId));
        }
        // 成本要素
        List<Long> elementId = getMoreSelectValue(filter, "felement");
        if (!CollectionUtils.isEmpty(elementId)) {
            qFilters.add(new QFilter("element", "in", elementId));
        }
        // 成本子目
        List<Long> subelementId = getMoreSelectValue(filter, "fsubelement");
        if (!CollectionUtils.isEmpty(subelementId)) {
            qFilters.add(new QFilter("subelement", "in", subelementId));
        }

        qFilters.add(new QFilter("appnum", "=", appId));
        return qFilters;
    }

    /**
     * Returns null when the filter has no such item, and a possibly empty list of ids otherwise;
     * callers check for both.
     */
    private List<Long> getMoreSelectValue(FilterInfo filter, String filedName) {
        DynamicObjectCollection subelement = filter.getDynamicObjectCollection(filedName);
        if (subelement == null) {
            return null;
        }
        return subelement.stream().map(o -> (o.getLong("id"))).collect(Collectors.toList());
    }
}
