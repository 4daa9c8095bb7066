/*
 * Prepares the data sources for a report that compares standard costs of two cost types, A and B,
 * and shapes its columns. During context setup it records which key columns the user chose and
 * adds the grouping columns. For each side whose cost type is a calculating one, it also queries
 * material cost info and stores the ids, tracked key columns and matching simulated cost type in
 * the shared parameter object. The block-modification step reads those values to filter or drop
 * each source block, depending on whether A and B are simulated or calculating. Later callbacks
 * register row transforms that share the same parameter object, and the column builder hides
 * helper columns and nests the figures under cost type, compared cost type and difference groups.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CompStdCostCtRptSourceCf implements IReportDataHandle {
	private final Log logger = LogFactory.getLog(CompStdCostCtRptSourceCf.class);

	/**
	 * Report parameters taken from the context in setupCtx and then filled in further by
	 * getMatInfos. Every later callback reads this field and hands it to the row transforms, so
	 * setupCtx has to run before any of them or it stays null.
	 */
	private CompStdCostCtRptParam param;

	// 成本类型字段
	private static final List<String> COSTTYPE_GROUP = Lists.newArrayList("costbomcode", "qty", "price", "stdprice");

	// 比较成本类型字段
	private static final List<String> CPCOSTTYPE_GROUP = Lists.newArrayList("costbomcodecp", "qtycp", "pricecp", "stdpricecp");

	// 差异字段
	private static final List<String> DIFF_GROUP = Lists.newArrayList("qtydiff", "pricediff", "stdpricediff", "diffrate");

	// 隐藏字段
	private static final List<String> hideProps = Lists.newArrayList("countline", "datatype", "currency", "productgroup", "product",
			 "keycol", "materialgroup", "submaterial", "subkeycol", "submaterialcode", "submaterialname", "subresource", "subresourcecode",
			"subresourcename", "costtype", "calcrecord", "srctype", "calcdate", "keycol", "linetype", "workcenter", "processroute",
			"processrouteid", "element", "modelnum", "currency", "effectdate", "expdate", "subauxpty",
			"subprojectnumber", "subwbs", "subconfiguredcode", "sublot", "subtracknumber", "configuredcode", "modelnum", "tracknumber",
			"projectnumber", "wbs", "lot", "auxpty", "unit", "processrouterowid", "bomid", "costbom");

	// 隐藏字段：物料组
	private static final List<String> hideMatGrpProps = Lists.newArrayList("materialgroupcode", "materialgroupname");
	// 隐藏字段：物料
	private static final List<String> hideMatProps = Lists.newArrayList("submatreslcode", "submatreslname");
	// 隐藏字段：非工序
	private static final List<String> hideProcessProps = Lists.newArrayList("workcentercode", "workcentername", "processroutecode",
			"processroutename", "processseq", "operationno", "operation", "operationname", "operationdesc", "workstation");

	// 字段属性：价格字段
	private static final List<String> priceProps = Lists.newArrayList("price", "pricecp", "stdprice", "stdpricecp", "qtydiff", "pricediff", "stdpricediff");
	// 字段属性：数量字段
	private static final List<String> qtyProps = Lists.newArrayList("qty", "qtycp");

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		logger.info("开始设置上下文");
		// The parameter must be read first because configKeyCols stores the original key columns
		// into it. getMatInfos then writes the A and B material cost ids and tracked key columns
		// that modifyBlocks later uses to pick and filter blocks.
		param = (CompStdCostCtRptParam) ctx.getParam(CompStdCostCtRptParam.class.getName());
		ctx.setShowBlockEntity(false);
		// 设置分组
		configKeyCols(ctx);
		// Queries cad_matcostinfo only for a side whose cost type is calculating; a simulated side
		// leaves its ids and key columns in the parameter untouched.
		getMatInfos(param);
	}

	/**
	 * 记录原始展示字段，并追加分组字段
	 */
	private void configKeyCols(ReportDataCtx ctx) {
		Set<String> showKeyCols = ctx.getShowKeyCols();
		// The copy is taken before the grouping columns are added below, because buildShowColumn
		// checks against it to decide which helper columns stay visible. Copying afterwards would
		// make every grouping column look user-chosen, so those in the hide lists would no longer
		// be hidden.
		Set<String> originShowKeys = new HashSet<>(10);
		originShowKeys.addAll(showKeyCols);
		param.setOriginShowKeyCols(originShowKeys);
		// 分组字段
		List<String> groupCols = Lists.newArrayList(
				// 表头分组字段
				"costtype", "productgroup", "product", "element", "workcenter", "processroute", "processrouteid", "modelnum",
				"keycol", "materialgroup", "materialgroupcode", "materialgroupname", "submaterial", "subkeycol", "submaterialcode", "submaterialname",
			    "subresource", "subresourcecode", "subresourcename", "submatreslcode", "submatreslname",
				"countline", "linetype", "calcdate", "srctype", "calcrecord",
				// 业务字段,这里隐藏，后面还需要查询
				"costbom", "currency", "effectdate", "expdate", "subauxpty", "subprojectnumber", "subwbs",
				"subconfiguredcode", "sublot", "subtracknumber", "datatype", "configuredcode", "tracknumber",
				"projectnumber", "wbs", "lot", "auxpty", "unit", "processrouterowid", "bomid", "costbomcode", "costbomcodecp");

		// Adds the grouping fields to the set the context returned and writes it back, so rows are
		// grouped on all of them even when the user picked fewer; a field present in both lists is
		// kept once by the set.
		showKeyCols.addAll(groupCols);
		ctx.setShowKeyCols(showKeyCols);
	}

	/**
	 * 按成本类型属性调整各数据块的过滤条件，或移除不需要的数据块：
	 * cad_calcsimulationresult
	 * cad_calceffectiveresult
	 * cad_trackstdcalcresult
	 * cad_calcpurprices
	 * cad_purprices
	 */
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		logger.info("修改固定数据块");
		// An explicit iterator is used so that blocks not needed for the current A/B combination
		// can be removed from the collector while looping; a removed block is not loaded at all.
		Iterator<SrcBlockConf> selectBlockOr = blockCollector.iterator();
		while (selectBlockOr.hasNext()) {
			SrcBlockConf blockConf = selectBlockOr.next();
			String srcEntity = blockConf.getSrcEntity();
			QFilter dataFs = blockConf.getDataFs();
			// A block without its own filter starts from an always-true condition so the
			// conditions below can be chained onto it with and.
			if (dataFs == null) {
				dataFs = new QFilter("1", "=", 1);
			}
			if (!CadEmptyUtils.isEmpty(param.getProductIds())) {
				// When products are selected, the material condition is built through the helper
				// with a batch size of 20000 rather than as one plain in-condition.
				QFilter productQf = InFilterHelper.getQFilterByBachSize("material", new ArrayList<>(param.getProductIds()), "in", 20000);
				dataFs = dataFs.and(productQf);
			}
			// The four cost type conditions are created fresh for every block, so
			// calculation-record or matcostid conditions added to them for one block never carry
			// over to the next. The sim filters use the simulated cost types that getMatInfos
			// looked up for calculating sides.
			QFilter aFilter = new QFilter("costtype", "=", param.getCostTypeIdA());
			QFilter bFilter = new QFilter("costtype", "=", param.getCostTypeIdB());
			QFilter simFilterA = new QFilter("costtype", "=", param.getSimCosttypeIdA());
			QFilter simFilterB = new QFilter("costtype", "=", param.getSimCosttypeIdB());
			// A side counts as tracked only when its set of tracked key columns is not empty;
			// getMatInfos fills that set from rows with a track number, and only for calculating
			// sides.
			boolean isEmptyTrackNumberA = CadEmptyUtils.isEmpty(param.getTrackKeyColsA());
			boolean isEmptyTrackNumberB = CadEmptyUtils.isEmpty(param.getTrackKeyColsB());
			// Simulation results: with both sides simulated, each side keeps either rows of its
			// named calculation record or rows with calcrecord 0, and the two are ored. With both
			// calculating the block is dropped, and with one simulated side only that side's
			// condition applies. Example: A simulated with record name R1 and B simulated with
			// none gives (costtype A and calcrecord.name R1) or (costtype B and calcrecord 0).
			if ("cad_calcsimulationresult".equals(srcEntity)) {
				dataFs = dataFs.and(new QFilter("bom", ">=", 0L));
				if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA())) {
						aFilter = aFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameA()));
					} else {
						aFilter = aFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
						bFilter = bFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameB()));
					} else {
						bFilter = bFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					dataFs = dataFs.and(aFilter.or(bFilter));
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					selectBlockOr.remove();
					continue;
				}  else if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA())) {
						aFilter = aFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameA()));
					} else {
						aFilter = aFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					dataFs = dataFs.and(aFilter);
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
						bFilter = bFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameB()));
					} else {
						bFilter = bFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					dataFs = dataFs.and(bFilter);
				}
			}
			// Effective results serve calculating sides only, so both simulated drops the block.
			// Otherwise a calculating side without tracked material contributes its cost type,
			// narrowed to its matcostid list when that list is not empty, and a tracked side is
			// left out.
			if ("cad_calceffectiveresult".equals(srcEntity)) {
				if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					selectBlockOr.remove();
					continue;
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					// Both calculating: the untracked sides are ored together; if both sides are
					// tracked the block is dropped, and their tracked key columns are loaded
					// through the cad_trackstdcalcresult block instead.
					if (isEmptyTrackNumberA && isEmptyTrackNumberB) {
						if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsA())) {
							aFilter = aFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsA()));
						}
						if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsB())) {
							bFilter = bFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsB()));
						}
						dataFs = dataFs.and(aFilter.or(bFilter));
					} else if (isEmptyTrackNumberA && !isEmptyTrackNumberB) {
						if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsA())) {
							aFilter = aFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsA()));
						}
						dataFs = dataFs.and(aFilter);
					} else if (!isEmptyTrackNumberA && isEmptyTrackNumberB) {
						if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsB())) {
							bFilter = bFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsB()));
						}
						dataFs = dataFs.and(bFilter);
					} else {
						selectBlockOr.remove();
						continue;
					}
				}  else if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					// Mixed case: only the calculating side B can come from this block, and it is
					// skipped when B has tracked material.
					if (!isEmptyTrackNumberB) {
						selectBlockOr.remove();
						continue;
					} else {
						if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsB())) {
							bFilter = bFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsB()));
						}
						dataFs = dataFs.and(bFilter);
					}
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					// Mirror of the case above with A and B swapped.
					if (!isEmptyTrackNumberA) {
						selectBlockOr.remove();
						continue;
					} else {
						if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsA())) {
							aFilter = aFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsA()));
						}
						dataFs = dataFs.and(aFilter);
					}
				}
			}
			// Tracking results are split into two blocks by the srctype default value. The block
			// with srctype S (matched case-insensitively) serves the tracked key columns of
			// calculating sides, and the other block serves simulated sides.
			if ("cad_trackstdcalcresult".equals(srcEntity)) {
				Map<String, Object> defVals = blockConf.getDefVals();
				boolean isSrcKeyColSrc = false;
				if (defVals != null && defVals.get("srctype") != null) {
					String srcType = (String) defVals.get("srctype");
					isSrcKeyColSrc = "S".equalsIgnoreCase(srcType);
				}
				dataFs = dataFs.and(new QFilter("bomid", ">=", 0L));
				// 追踪计算结果记录有效期
				if (param.getQueryDate() != null) {
					dataFs = dataFs.and(new QFilter("effectdate", "<=", param.getQueryDate()));
					dataFs = dataFs.and(new QFilter("expdate", ">", param.getQueryDate()).or(new QFilter("expdate", "is null", null)));
				} else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0L) {
					Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
					if (periodtime != null) {
						Date startDate = periodtime[0];
						Date endDate = periodtime[1];
						QFilter filter1 = new QFilter("effectdate", "<=", endDate).and(new QFilter("expdate", ">", startDate).or(new QFilter("expdate", "is null", null)));
						dataFs = dataFs.and(filter1);
					}
				}
				// Both simulated, non-S block: when both sides name a calculation record the block
				// is not needed; when only one side names one, only the other side's cost type is
				// loaded here; with no record names both cost types go into one in-condition.
				if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					if (isSrcKeyColSrc) {
						selectBlockOr.remove();
						continue;
					} else {
						// a、b都指定了计算方案时不加载该数据块，只指定一方时取另一方的成本类型
						if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA()) && !CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
							selectBlockOr.remove();
							continue;
						} else if (CadEmptyUtils.isEmpty(param.getCalcRecordNameA()) && !CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
							dataFs = dataFs.and(aFilter);
						} else if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA()) && CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
							dataFs = dataFs.and(bFilter);
						} else {
							List<Long> costTypeIds = new ArrayList<>(Arrays.asList(param.getCostTypeIdA(), param.getCostTypeIdB()));
							dataFs = dataFs.and(new QFilter("costtype", "in", costTypeIds));
						}
					}
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					// Both calculating: only the S block is used. It reads each tracked side's
					// simulated cost type limited to that side's tracked key columns, and it is
					// dropped when neither side has tracked material.
					if (!isSrcKeyColSrc) {
						selectBlockOr.remove();
						continue;
					} else {
						if (isEmptyTrackNumberA && isEmptyTrackNumberB) {
							selectBlockOr.remove();
							continue;
						} else if (isEmptyTrackNumberA && !isEmptyTrackNumberB) {
							dataFs = dataFs.and(simFilterB);
							//增加keycol限制
							dataFs = dataFs.and(new QFilter("keycol", "in", param.getTrackKeyColsB()));
						} else if (!isEmptyTrackNumberA && isEmptyTrackNumberB) {
							dataFs = dataFs.and(simFilterA);
							//增加keycol限制
							dataFs = dataFs.and(new QFilter("keycol", "in", param.getTrackKeyColsA()));
						} else {
							// Each simulated cost type is paired with its own key columns before
							// the two are ored, so A's key columns never select rows of B's
							// simulated cost type.
							simFilterA = simFilterA.and(new QFilter("keycol", "in", param.getTrackKeyColsA()));
							simFilterB = simFilterB.and(new QFilter("keycol", "in", param.getTrackKeyColsB()));
							dataFs = dataFs.and(simFilterA.or(simFilterB));
						}
					}
				}  else if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					// A simulated, B calculating: the non-S block supplies A unless A names a
					// calculation record, for which this block has no condition. The S block
					// supplies B's tracked key columns under B's simulated cost type and is
					// dropped when B has none.
					if (!isSrcKeyColSrc) {
						// bom源不能选计算方案
						if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA())) {
							selectBlockOr.remove();
							continue;
						}
						dataFs = dataFs.and(aFilter);
					} else {
						if (isEmptyTrackNumberB) {
							selectBlockOr.remove();
							continue;
						} else {
							dataFs = dataFs.and(simFilterB);
							//增加keycol限制
							dataFs = dataFs.and(new QFilter("keycol", "in", param.getTrackKeyColsB()));
						}
					}
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					// Mirror of the case above with A and B swapped.
					if (!isSrcKeyColSrc) {
						// bom源不能选计算方案
						if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
							selectBlockOr.remove();
							continue;
						}
						dataFs = dataFs.and(bFilter);
					} else {
						if (isEmptyTrackNumberA) {
							selectBlockOr.remove();
							continue;
						} else {
							dataFs = dataFs.and(simFilterA);
							//增加keycol限制
							dataFs = dataFs.and(new QFilter("keycol", "in", param.getTrackKeyColsA()));
						}
					}
				}
			}
			// Calculated purchase prices are skipped whenever materials or material groups are
			// chosen. Otherwise the calculation-record handling matches the simulation-result
			// block, including dropping the block when both sides are calculating.
			if ("cad_calcpurprices".equals(srcEntity)) {
				// 指定物料或者物料组时不加载计算采购价格
				if (!CadEmptyUtils.isEmpty(param.getMulmaterial()) || !CadEmptyUtils.isEmpty(param.getMulmaterialGrp())) {
					selectBlockOr.remove();
					continue;
				}
				if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA())) {
						aFilter = aFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameA()));
					} else {
						aFilter = aFilter.and(new QFilter("calcrecord", "=", 0L));
					}

					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
						bFilter = bFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameB()));
					} else {
						bFilter = bFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					dataFs = dataFs.and(aFilter.or(bFilter));
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					selectBlockOr.remove();
					continue;
				}  else if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameA())) {
						aFilter = aFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameA()));
					} else {
						aFilter = aFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					dataFs = dataFs.and(aFilter);
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					if (!CadEmptyUtils.isEmpty(param.getCalcRecordNameB())) {
						bFilter = bFilter.and(new QFilter("calcrecord.name", "=", param.getCalcRecordNameB()));
					} else {
						bFilter = bFilter.and(new QFilter("calcrecord", "=", 0L));
					}
					dataFs = dataFs.and(bFilter);
				}
			}
			// Purchase prices are skipped for chosen materials or groups and when both sides are
			// simulated. Each calculating side contributes its cost type, narrowed by its
			// matcostid list when that list is not empty, and the two sides are ored when both are
			// calculating.
			if ("cad_purprices".equals(srcEntity)) {
				// 指定物料或者物料组时不加载采购价格
				if (!CadEmptyUtils.isEmpty(param.getMulmaterial()) || !CadEmptyUtils.isEmpty(param.getMulmaterialGrp())) {
					selectBlockOr.remove();
					continue;
				}
				if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					selectBlockOr.remove();
					continue;
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					if(!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsA())) {
						aFilter = aFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsA()));
					}
					if(!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsB())) {
						bFilter = bFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsB()));
					}
					dataFs = dataFs.and(aFilter.or(bFilter));
				}  else if (param.getSimA().equals(CostTypePtyEnum.SIMULATED.getValue()) && param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
					if(!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsB())) {
						bFilter = bFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsB()));
					}
					dataFs = dataFs.and(bFilter);
				} else if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue()) && param.getSimB().equals(CostTypePtyEnum.SIMULATED.getValue())) {
					if(!CadEmptyUtils.isEmpty(param.getMatCostInfoIdsA())) {
						aFilter = aFilter.and(new QFilter("matcostid", "in", param.getMatCostInfoIdsA()));
					}
					dataFs = dataFs.and(aFilter);
				}
			}
			// getDataFs is read again here to check the block's own original filter; setDataFs is
			// called only when the block came without one.
			if (blockConf.getDataFs() == null) {
				blockConf.setDataFs(dataFs);
			}
		}
	}

	/**
	 * Fills the parameter with what modifyBlocks needs for each calculating side: its simulated
	 * cost type, the ids of material cost info rows without a track number, and the key columns of
	 * rows that have one. Both halves differ only in their A/B getters and setters, so a change to
	 * one must be repeated in the other.
	 */
	private void getMatInfos(CompStdCostCtRptParam param) {
		logger.info("查询物料标准信息开始");
		// A为计算类成本类型时查询物料成本信息
		if (param.getSimA().equals(CostTypePtyEnum.CALCULATING.getValue())) {
			List<QFilter> filters = new ArrayList<>(16);
			filters.add(new QFilter("costtype", "=", param.getCostTypeIdA()));
			// 取对应的模拟成本类型
			List<Long> mnCostType = CostTypeHelper.getMnCostByHs(param.getCostTypeIdA());
			if (!CadEmptyUtils.isEmpty(mnCostType)) {
				param.setSimCosttypeIdA(mnCostType.get(0));
			}
			if (!CadEmptyUtils.isEmpty(param.getProductIds())) {
				QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("material", new ArrayList<>(param.getProductIds()), "in",
						20000);
				filters.add(matIdQFilter);
			}
			List<Long> configuredCodeIds = param.getConfiguredCodeIds();
			if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
				filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
			}
			List<Long> trackNumberIds = param.getTrackNumberIds();
			if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
				filters.add(new QFilter("tracknumber", "in", trackNumberIds));
			}
			List<Long> projectNumberIds = param.getProjectNumberIds();
			if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
				filters.add(new QFilter("project", "in", projectNumberIds));
			}
			List<Long> wbsIds = param.getWbsIds();
			if (!CadEmptyUtils.isEmpty(wbsIds)) {
				filters.add(new QFilter("keycolid.wbs", "in", wbsIds));
			}
			String lots = param.getLots();
			if (!CadEmptyUtils.isEmpty(lots)) {
				// Lots arrive as one comma-separated string, so "L1,L2" becomes the two values L1
				// and L2; split does not trim surrounding spaces.
				filters.add(new QFilter("lot", "in", lots.split(",")));
			}
			Date date = param.getQueryDate();
			// 按查询日期或查询期间筛选有效期
			if (param.getQueryDate() != null) {
				filters.add(new QFilter("effectdate", "<=", date));
				filters.add(new QFilter("expdate", ">", date));
			} else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0L) {
				Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
				if (periodtime != null) {
					filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
				}
			}
			String queryFileds = "id,material,keycol,tracknumber";
			ORM orm = new ORMImpl();
			// Results are ordered by keycol; only id, keycol and tracknumber are read below.
			DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
			Set<Long> matCostInfoIds = new HashSet<>(16);
			Set<String> trackKeyCols = new HashSet<>(16);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long tracknumber = row.getLong("tracknumber");
				// A row without a track number, as judged by CadEmptyUtils, is kept by id and
				// later narrows the matcostid filters. A row with one contributes its keycol,
				// which drives the tracking block and its keycol conditions; duplicate key columns
				// collapse in the set.
				if (CadEmptyUtils.isEmpty(tracknumber)) {
					matCostInfoIds.add(row.getLong("id"));
				} else {
					trackKeyCols.add(row.getString("keycol"));
				}
			}
			// Both sets are replaced on each call even when empty, and an empty tracked set is
			// what makes modifyBlocks treat the side as untracked.
			param.setMatCostInfoIdsA(matCostInfoIds);
			param.setTrackKeyColsA(trackKeyCols);
			logger.info("查询物料标准信息结束");
		}

		// Same steps for side B; both halves run when both cost types are calculating.
		if (param.getSimB().equals(CostTypePtyEnum.CALCULATING.getValue())) {
			List<QFilter> filters = new ArrayList<>(16);
			filters.add(new QFilter("costtype", "=", param.getCostTypeIdB()));
			// 取对应的模拟成本类型
			List<Long> mnCostType = CostTypeHelper.getMnCostByHs(param.getCostTypeIdB());
			if (!CadEmptyUtils.isEmpty(mnCostType)) {
				param.setSimCosttypeIdB(mnCostType.get(0));
			}
			if (!CadEmptyUtils.isEmpty(param.getProductIds())) {
				QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("material", new ArrayList<>(param.getProductIds()), "in",
						20000);
				filters.add(matIdQFilter);
			}
			List<Long> configuredCodeIds = param.getConfiguredCodeIds();
			if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
				filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
			}
			List<Long> trackNumberIds = param.getTrackNumberIds();
			if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
				filters.add(new QFilter("tracknumber", "in", trackNumberIds));
			}
			List<Long> projectNumberIds = param.getProjectNumberIds();
			if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
				filters.add(new QFilter("project", "in", projectNumberIds));
			}
			List<Long> wbsIds = param.getWbsIds();
			if (!CadEmptyUtils.isEmpty(wbsIds)) {
				filters.add(new QFilter("keycolid.wbs", "in", wbsIds));
			}
			String lots = param.getLots();
			if (!CadEmptyUtils.isEmpty(lots)) {
				filters.add(new QFilter("lot", "in", lots.split(",")));
			}
			Date date = param.getQueryDate();
			// 按查询日期或查询期间筛选有效期
			if (param.getQueryDate() != null) {
				filters.add(new QFilter("effectdate", "<=", date));
				filters.add(new QFilter("expdate", ">", date));
			} else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0L) {
				Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
				if (periodtime != null) {
					filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
				}
			}
			String queryFileds = "id,material,keycol,tracknumber";
			ORM orm = new ORMImpl();
			DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
			Set<Long> matCostInfoIds = new HashSet<>(16);
			Set<String> trackKeyCols = new HashSet<>(16);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long tracknumber = row.getLong("tracknumber");
				if (CadEmptyUtils.isEmpty(tracknumber)) {
					matCostInfoIds.add(row.getLong("id"));
				} else {
					trackKeyCols.add(row.getString("keycol"));
				}
			}
			param.setMatCostInfoIdsB(matCostInfoIds);
			param.setTrackKeyColsB(trackKeyCols);
			logger.info("查询物料标准信息结束");
		}
	}

	/**
	 * 多个数据块union完成后执行，可处理数据块
	 */
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		logger.info("transFormAfterUnion多个数据块union完成后执行，处理数据块");
		// Registers the transform that runs on the union of all loaded blocks; it receives both
		// the shared parameter and the context.
		transCollector.add(new HandleRow(param, ctx));
	}

	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		logger.info("transFormAfterGroup，数据分组后处理");
		// No transform is added after grouping; the method only logs the grouping columns that
		// configKeyCols extended.
		logger.info("成本分析综合表分组字段：{}", ctx.getShowKeyCols());
	}

	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		logger.info("transFormAfterAddSumRow，合计行处理");
		// Registers the custom total-row transform, which works from the shared parameter.
		transCollector.add(new DiyTotalRow(param));
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		// The final result transform also receives the shared parameter, so it sees the values
		// that getMatInfos stored.
		transCollector.add(new DealResultRow(param));
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Keeps the interface's default handling of big-table columns.
		IReportDataHandle.super.handleBigtableCols(repoColFilter, ctx);
	}

	/**
	 * 调整展示列：隐藏字段、设置数量和价格格式，并归入成本类型、比较成本类型和差异分组
	 */
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		logger.info("展示列调整开始");
		// Three column groups are created; their captions come from localized resources, and their
		// field keys identify the groups in the report.
		ReportColumnGroup costTypeGroup = new ReportColumnGroup();
		costTypeGroup.setCaption(new LocaleString(ResManager.loadKDString("成本类型", "CompStdCostCtRptSourceCf_0", "macc-cad-report", new Object[0])));
		costTypeGroup.setFieldKey("costtypegroup");
		ReportColumnGroup cpCostTypeGroup = new ReportColumnGroup();
		cpCostTypeGroup.setCaption(new LocaleString(ResManager.loadKDString("比较成本类型", "CompStdCostCtRptSourceCf_1", "macc-cad-report", new Object[0])));
		cpCostTypeGroup.setFieldKey("stdcosttypegroup");
		ReportColumnGroup diffGroup = new ReportColumnGroup();
		diffGroup.setCaption(new LocaleString(ResManager.loadKDString("差异", "CompStdCostCtRptSourceCf_2", "macc-cad-report", new Object[0])));
		diffGroup.setFieldKey("diffgroup");

		Iterator<AbstractReportColumn> iterator = cols.iterator();
		while (iterator.hasNext()) {
			// Every incoming column must be a ReportColumn, because a column group already in the
			// list would make this cast throw.
			ReportColumn repCol = (ReportColumn)iterator.next();
			String fieldKey = repCol.getFieldKey();
			// A helper column is hidden only if the user did not originally pick it. The check
			// uses the snapshot from configKeyCols rather than the extended key set, which would
			// count every added grouping column as chosen.
			if (hideProps.contains(fieldKey) && !param.getOriginShowKeyCols().contains(fieldKey)) {
				repCol.setHide(true);
			}
			if (!param.getOriginShowKeyCols().contains(fieldKey) && hideMatProps.contains(fieldKey)) {
				repCol.setHide(true);
			}
			if (!param.getOriginShowKeyCols().contains(fieldKey) && hideMatGrpProps.contains(fieldKey)) {
				repCol.setHide(true);
			}
			if (!param.getOriginShowKeyCols().contains(fieldKey) && hideProcessProps.contains(fieldKey)) {
				repCol.setHide(true);
			}
			// Quantity columns take their unit from submatunit and price-like columns, including
			// the three differences, take theirs from currency, and both get their field type set
			// accordingly.
			if (qtyProps.contains(fieldKey)) {
				repCol.setZeroShow(false);
				repCol.setHideSingleColumnRow(false);
				repCol.setFieldType("qty");
				repCol.setMeasureUnitField("submatunit");
				repCol.setNoDisplayScaleZero(false);
			}
			if (priceProps.contains(fieldKey)) {
				repCol.setZeroShow(false);
				repCol.setFieldType("price");
				repCol.setHideSingleColumnRow(false);
				repCol.setNoDisplayScaleZero(false);
				repCol.setCurrencyField("currency");
			}
			// Figure columns are moved out of the flat list into their group. The three group
			// lists share no key, so at most one iterator.remove runs per column; a second remove
			// on the same element would throw IllegalStateException.
			if (COSTTYPE_GROUP.contains(fieldKey)) {
				/*
				 * 当选择了工序时，“BOM类型”字段请隐藏，反之不隐藏;
				 */
				if (param.getOriginShowKeyCols().contains("workcentercode") && "costbomcode".equals(fieldKey)) {
					repCol.setHide(true);
					continue;
				}
				costTypeGroup.getChildren().add(repCol);
				iterator.remove();
			}

			if (CPCOSTTYPE_GROUP.contains(fieldKey)) {
				/*
				 * 当选择了工序时，“BOM类型”字段请隐藏，反之不隐藏;
				 */
				if (param.getOriginShowKeyCols().contains("workcentercode") && "costbomcodecp".equals(fieldKey)) {
					repCol.setHide(true);
					continue;
				}
				cpCostTypeGroup.getChildren().add(repCol);
				iterator.remove();
			}
			if (DIFF_GROUP.contains(fieldKey)) {
				diffGroup.getChildren().add(repCol);
				iterator.remove();
			}
		}
		// The groups are appended after all remaining flat columns, in the order cost type,
		// compared cost type and difference, and the same list object is returned.
		cols.add(costTypeGroup);
		cols.add(cpCostTypeGroup);
		cols.add(diffGroup);
		return cols;
	}

}
