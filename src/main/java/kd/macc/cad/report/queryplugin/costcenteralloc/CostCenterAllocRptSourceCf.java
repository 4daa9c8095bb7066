/*
 * Plugs the cost center allocation report into the report template. setupCtx reads the
 * CostCenterAllocRptParam from the context, appends fixed query filters built from it and extends
 * the grouping key columns. After the data blocks are unioned, HandleRow groups by those key
 * columns and sums the three allocation figures; at the sum-row stage, CostCenterAllocSumRow
 * appends one subtotal row per period; the result stage hands off to CostCenterAllocResultRow with
 * the stored parameters. setupCtx must run first, since getFixedFilter and transformResult read
 * the rptParam field it sets.
 */
package kd.macc.cad.report.queryplugin.costcenteralloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心费用分配统计报表数据处理
 */
public class CostCenterAllocRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(CostCenterAllocRptSourceCf.class);

    // 查询参数
    private CostCenterAllocRptParam rptParam;

    /**
     * Dimensions that have a companion number column; dealDimension adds, for example,
     * costcenternum only when costcenter is already a shown key column.
     */
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "material", "benefcostcenter");

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // 从上下文中读取查询参数
        rptParam = (CostCenterAllocRptParam) ctx.getParam(CostCenterAllocRptParam.class.getName());
        // 不显示单据体
        ctx.setShowBlockEntity(false);
        // Filters already in the context are kept and the report's own are appended, so an earlier
        // filter list is not replaced.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        dealDimension(ctx);
    }

    /**
     * 查询固定条件
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>();
        Long orgId = rptParam.getOrg();
        // A missing org, cost book or period bound becomes 0 rather than dropping the condition;
        // the two period filters together select the inclusive range from beginPeriod to
        // endPeriod.
        QFilter orgQf = new QFilter("org", "=", orgId == null ? 0L : orgId);
        commonFilters.add(orgQf);

        Long costAccount = rptParam.getCostAccount();
        QFilter costAccountQf = new QFilter("costaccount", "=", costAccount == null ? 0L : costAccount);
        commonFilters.add(costAccountQf);

        Long beginperiod = rptParam.getBeginPeriod();
        QFilter beginperiodQf = new QFilter("period", ">=", beginperiod == null ? 0L : beginperiod);
        commonFilters.add(beginperiodQf);

        Long endperiod = rptParam.getEndPeriod();
        QFilter endperiodQf = new QFilter("period", "<=", endperiod == null ? 0L : endperiod);
        commonFilters.add(endperiodQf);

        Set<Long> costcenters = rptParam.getCostcenters();
        // Null or empty ID sets add no filter, meaning every cost center, material or beneficiary
        // cost center matches.
        if (!CadEmptyUtils.isEmpty(costcenters)) {
            QFilter costcenterQf = new QFilter("costcenter", "in", costcenters);
            commonFilters.add(costcenterQf);
        }

        Set<Long> materialIds = rptParam.getMaterials();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            QFilter matQf = new QFilter("material", "in", materialIds);
            commonFilters.add(matQf);
        }

        Set<Long> benefCostcenters = rptParam.getBenefCostcenters();
        if (!CadEmptyUtils.isEmpty(benefCostcenters)) {
            // The beneficiary cost center sits on the entry rows, so this filter uses the
            // entryentity path.
            QFilter benefCostcenterQf = new QFilter("entryentity.benefcostcenter", "in", benefCostcenters);
            commonFilters.add(benefCostcenterQf);
        }

        return commonFilters;
    }


    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("处理数据块数据");
        transCollector.add(new HandleRow(ctx));
    }

    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterAddSumRow，合计行处理");
        transCollector.add(new CostCenterAllocSumRow(ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transformResult，结果处理");
        transCollector.add(new CostCenterAllocResultRow(rptParam, ctx));
    }

    /**
     * The key columns set here are the groupBy keys in HandleRow and the columns cleared in
     * subtotal rows, so each one added here splits the summed rows further.
     */
    private void dealDimension(ReportDataCtx ctx) {
        for (String field : ADD_NUM_FIELDS) {
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "num");
            }
        }
        ctx.getShowKeyCols().add("org");
        ctx.getShowKeyCols().add("costaccount");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("period");
        ctx.getShowKeyCols().add("costcenterallocbillno");
        ctx.getShowKeyCols().add("biztype");
        ctx.getShowKeyCols().add("costdriver");
        ctx.getShowKeyCols().add("returnitem");
        // Product group and base unit are added as keys only when material is a shown dimension.
        if (ctx.getShowKeyCols().contains("material")) {
            ctx.getShowKeyCols().add("productgroup");
            ctx.getShowKeyCols().add("baseunit");
        }
        ctx.getShowKeyCols().add("datatype");
    }

    /**
     * Every column must be a ReportColumn for the cast to succeed; all show zeros with their
     * scale, the allocation bill number becomes a link and allocvalue shows 10 decimal places.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            repCol.setNoDisplayScaleZero(false);
            if ("costcenterallocbillno".equals(fieldKey)) {
                repCol.setHyperlink(true);
            }
            if ("allocvalue".equals(fieldKey)) {
                repCol.setScale(10);
            }
        }
        return cols;
    }

}
