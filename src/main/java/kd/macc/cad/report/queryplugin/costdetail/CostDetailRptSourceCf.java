/*
 * Configures the report engine for the cost detail report. setupCtx must run first, because it
 * loads the CostDetailRptParam that later steps read and widens the shown key columns.
 * modifyBlocks adds filters to each source block from that parameter and removes the allocation
 * block that does not match the app number. The transform hooks add row handling after union,
 * subtotal rows after the sum row, and the final sort. buildShowColumn hides internal columns and
 * formats quantity and amount.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本明细表
 *
 */
public class CostDetailRptSourceCf implements IReportDataHandle
{
	private final Log logger = LogFactory.getLog(CostDetailRptSourceCf.class);
	private CostDetailRptParam costDetailRptParam;
	/**
	 * Id and control columns that stay as grouping keys but are hidden from the user.
	 */
	private static final List<String> hideProps = Lists.newArrayList(new String[] { "period", "costobject",
			"profitcenter", "costcenter", "submaterial", "material", "orderby", "currency", "linetype" });

	public void setupCtx(ReportDataCtx ctx)
	{
		logger.info("开始设置上下文");
		this.costDetailRptParam = ((CostDetailRptParam) ctx.getParam(CostDetailRptParam.class.getName()));
		ctx.setShowBlockEntity(false);
		configKeyCols(ctx);
	}

	private void configKeyCols(ReportDataCtx ctx)
	{
		// These keys are always added, so period, currency, line type and order survive grouping
		// for the subtotal and sort steps.
		List<String> groupCols = Lists.newArrayList(new String[] { "period", "periodname", "orderby", "currency",
				"linetype" });
		Set<String> showKeyCols = ctx.getShowKeyCols();
		showKeyCols.addAll(groupCols);

		// A shown name column pulls in its id column, so groups split by id and the subtotal and
		// sort transforms can read it.
		if (showKeyCols.contains("costcentername"))
		{
			showKeyCols.add("costcenter");
		}
		if (showKeyCols.contains("profitcentername"))
		{
			showKeyCols.add("profitcenter");
		}
		// Showing either the cost object name or auxpty adds both the cost object and its material
		// as keys.
		if ((showKeyCols.contains("costobjectname")) || (showKeyCols.contains("auxpty")))
		{
			showKeyCols.add("costobject");
			showKeyCols.add("material");
		}
		if (showKeyCols.contains("subauxpty"))
		{
			showKeyCols.add("submaterial");
		}
		ctx.setShowKeyCols(showKeyCols);
	}

	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx)
	{
		logger.info("修改固定数据块");
		Iterator<SrcBlockConf> selectBlockOr = blockCollector.iterator();
		String appNum = this.costDetailRptParam.getAppNum();
		while (selectBlockOr.hasNext())
		{
			SrcBlockConf blockConf = selectBlockOr.next();
			String srcEntity = blockConf.getSrcEntity();
			QFilter dataFs = blockConf.getDataFs();
			List<QFilter> qFilters = new ArrayList<>();
			// A block with no filter of its own gets a period filter plus org and cost-account
			// filters. A block that already has a filter keeps it and only gets the
			// entity-specific conditions below.
			if (dataFs == null)
			{
				dataFs = new QFilter("period", "in", this.costDetailRptParam.getPeriodIdSet());
				qFilters.add(new QFilter("org.id", "=", this.costDetailRptParam.getOrg()));
				qFilters.add(new QFilter("costaccount.id", "=", this.costDetailRptParam.getCostAccountId()));
			}
			if ("sca_matalloc".equals(srcEntity))
			{
				// Only entries with a nonzero quantity or a nonzero amount are kept.
				QFilter qtyOrAmountFilter = new QFilter("entryentity.qty", "!=", Integer.valueOf(0)).or(
						new QFilter("entryentity.amount", "!=", Integer.valueOf(0)));
				dataFs.and(qtyOrAmountFilter);
				// This block is kept only when the app number is "sca"; otherwise it is removed
				// and the loop moves on.
				if (!"sca".equals(appNum))
				{
					selectBlockOr.remove();
					continue;
				}
				if (this.costDetailRptParam.isProfitCenterCostAccount().booleanValue())
				{
					dataFs.and(new QFilter("profitcenter", "in", this.costDetailRptParam.getProfitCenterIds()));
				}
				// An empty or missing id set adds no condition, so every cost center passes.
				if (!CadEmptyUtils.isEmpty(this.costDetailRptParam.getCostCenterIds()))
				{
					dataFs.and(new QFilter("costcenter", "in", this.costDetailRptParam.getCostCenterIds()));
				}
				if (!CadEmptyUtils.isEmpty(this.costDetailRptParam.getMaterialIds()))
				{
					dataFs.and(new QFilter("entryentity.costobejctentry.material", "in", this.costDetailRptParam
							.getMaterialIds()));
				}
			}
			if ("aca_matalloc".equals(srcEntity))
			{
				QFilter qtyOrAmountFilter = new QFilter("entryentity.qty", "!=", Integer.valueOf(0)).or(
						new QFilter("entryentity.amount", "!=", Integer.valueOf(0)));
				dataFs.and(qtyOrAmountFilter);
				// This is the reverse of the sca_matalloc rule: the block is dropped exactly when
				// the app number is "sca".
				if ("sca".equals(appNum))
				{
					selectBlockOr.remove();
					continue;
				}
				if (this.costDetailRptParam.isProfitCenterCostAccount().booleanValue())
				{
					dataFs.and(new QFilter("profitcenter", "in", this.costDetailRptParam.getProfitCenterIds()));
				}
				if (!CadEmptyUtils.isEmpty(this.costDetailRptParam.getCostCenterIds()))
				{
					dataFs.and(new QFilter("costcenter", "in", this.costDetailRptParam.getCostCenterIds()));
				}
				if (!CadEmptyUtils.isEmpty(this.costDetailRptParam.getMaterialIds()))
				{
					dataFs.and(new QFilter("entryentity.costobejctentry.material", "in", this.costDetailRptParam
							.getMaterialIds()));
				}
			}
			if ("cad_mfgfeeallocco".equals(srcEntity))
			{
				dataFs.and(new QFilter("entryentity.allocamt", "!=", Integer.valueOf(0)));
				if (this.costDetailRptParam.isProfitCenterCostAccount().booleanValue())
				{
					dataFs.and(new QFilter("profitcenter", "in", this.costDetailRptParam.getProfitCenterIds()));
				}
				if (!CadEmptyUtils.isEmpty(this.costDetailRptParam.getCostCenterIds()))
				{
					// Fee allocation filters on the benefiting cost center and on the entry's
					// material, unlike the matalloc blocks.
					dataFs.and(new QFilter("benefcostcenter", "in", this.costDetailRptParam.getCostCenterIds()));
				}
				if (!CadEmptyUtils.isEmpty(this.costDetailRptParam.getMaterialIds()))
				{
					dataFs.and(new QFilter("entryentity.material", "in", this.costDetailRptParam.getMaterialIds()));
				}
				// The helper gets the collected org and cost-account filters before the loop below
				// and-s them in.
				GroupCostHelper.resetOrgCostAccountFilter(qFilters, "org", this.costDetailRptParam.getOrg(),
						"costaccount", this.costDetailRptParam.getCostAccountId());
			}
			for (QFilter qFilter : qFilters)
			{
				dataFs.and(qFilter);
			}
			// Only a newly built filter is stored here. An existing filter is not set back, so its
			// added conditions rely on and() changing it in place.
			if (blockConf.getDataFs() == null)
			{
				blockConf.setDataFs(dataFs);
			}
		}
	}

	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx)
	{
		logger.info("transFormAfterUnion多个数据块union完成后执行，处理数据块");
		// HandleRow runs once every block has been unioned.
		transCollector.add(new HandleRow(ctx));
	}

	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx)
	{
	}

	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx)
	{
		logger.info("transFormAfterAddSumRow，合计行处理");
		// DiyTotalRow shares the parameter, so it runs with the settings loaded in setupCtx.
		transCollector.add(new DiyTotalRow(this.costDetailRptParam, ctx));
	}

	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx)
	{
		transCollector.add(new DealResultRow(ctx));
	}

	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx)
	{
		IReportDataHandle.super.handleBigtableCols(repoColFilter, ctx);
	}

	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx)
	{
		logger.info("展示列调整开始");
		for (Iterator iterator = cols.iterator(); iterator.hasNext();)
		{
			// Each entry is cast to ReportColumn, so every column passed in must be one.
			AbstractReportColumn abcol = (AbstractReportColumn) iterator.next();
			ReportColumn repCol = (ReportColumn) abcol;
			String fieldKey = repCol.getFieldKey();

			if (hideProps.contains(fieldKey))
			{
				repCol.setHide(true);
			}
			// Quantity gets its field type, subunit as its unit column and display flags for zeros
			// and scale; amount below gets currency as its currency column.
			if ("qty".equals(fieldKey))
			{
				repCol.setZeroShow(false);
				repCol.setHideSingleColumnRow(false);
				repCol.setFieldType("qty");
				repCol.setMeasureUnitField("subunit");
				repCol.setNoDisplayScaleZero(false);
			}
			if ("amount".equals(fieldKey))
			{
				repCol.setZeroShow(false);
				repCol.setFieldType("amount");
				repCol.setHideSingleColumnRow(false);
				repCol.setNoDisplayScaleZero(false);
				repCol.setCurrencyField("currency");
			}
		}
		return cols;
	}
}
