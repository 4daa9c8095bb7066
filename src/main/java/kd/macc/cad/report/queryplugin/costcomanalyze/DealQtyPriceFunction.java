/*
 * Works out per-unit quantities, amounts and prices for each reduced group of cost rows over five
 * periods: current, previous, previous year, current year to date and previous year to date. The
 * first pass buffers the rows, collects sub-material ids unless the report shows only groups, and
 * records the cumulative quantities of datatype "1" rows under a key of material attributes plus
 * keycolid. The unit precision and base unit of those sub-materials are then loaded. The second
 * pass divides each row's cumulative values by the datatype-1 quantity of its key, or by its own
 * quantity when it is itself datatype 1, and fills the sub-material unit.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class DealQtyPriceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 8889163174115273970L;

	/**
	 * Input schema, also the output schema; indices are resolved by name on each reduce call.
	 */
	private RowMeta srcMeta;

	/**
	 * Its isOnlyShowGroup flag decides whether sub-material columns, precision and units are used
	 * at all.
	 */
	private CostComAnalyzeRptParam costComAnalyzeRptParam;

	public DealQtyPriceFunction(RowMeta rowMeta, CostComAnalyzeRptParam costComAnalyzeRptParam)
    {
    	srcMeta = rowMeta;
		this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	/**
	 * Reads a decimal column and turns null into zero, so the stored quantities are never null.
	 */
	private BigDecimal getBigDcimalNotnull(RowX rowx, int qtyindex) {
		BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
		if(bigDecimal == null) {
			bigDecimal = BigDecimal.ZERO;
		}
		return bigDecimal;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> targetRows = new ArrayList<>(10);
		int materialIndex = this.srcMeta.getFieldIndex("material");
		int configuredcodeIndex = this.srcMeta.getFieldIndex("configuredcode");
		int tracknumberIndex = this.srcMeta.getFieldIndex("tracknumber");
		int projectIndex = this.srcMeta.getFieldIndex("project");
		int wbsIndex = this.srcMeta.getFieldIndex("wbs");
		int keyColIdIndex = this.srcMeta.getFieldIndex("keycolid");
		int auxptyIndex = this.srcMeta.getFieldIndex("auxpty");
		int stdprice = this.srcMeta.getFieldIndex("stdprice");
		int priceIndex = this.srcMeta.getFieldIndex("price");
		int qtyIndex = this.srcMeta.getFieldIndex("qty");
		int curqtyIndex = this.srcMeta.getFieldIndex("curqty");
		int cursumqtyIndex = this.srcMeta.getFieldIndex("cursumqty");
		int curpriceIndex = this.srcMeta.getFieldIndex("curprice");
		int curamtIndex = this.srcMeta.getFieldIndex("curamt");
		int cursumamtIndex = this.srcMeta.getFieldIndex("cursumamt");
		int preqtyIndex = this.srcMeta.getFieldIndex("preqty");
		int presumqtyIndex = this.srcMeta.getFieldIndex("presumqty");
		int prepriceIndex = this.srcMeta.getFieldIndex("preprice");
		int preamtIndex = this.srcMeta.getFieldIndex("preamt");
		int presumamtIndex = this.srcMeta.getFieldIndex("presumamt");
		int preyearqtyIndex = this.srcMeta.getFieldIndex("preyearqty");
		int preyearsumqtyIndex = this.srcMeta.getFieldIndex("preyearsumqty");
		int preyearpriceIndex = this.srcMeta.getFieldIndex("preyearprice");
		int preyearamtIndex = this.srcMeta.getFieldIndex("preyearamt");
		int preyearsumamtIndex = this.srcMeta.getFieldIndex("preyearsumamt");
		int curyearallqtyIndex = this.srcMeta.getFieldIndex("curyearallqty");
		int curyearallsumqtyIndex = this.srcMeta.getFieldIndex("curyearallsumqty");
		int curyearallpriceIndex = this.srcMeta.getFieldIndex("curyearallprice");
		int curyearallamtIndex = this.srcMeta.getFieldIndex("curyearallamt");
		int curyearallsumamtIndex = this.srcMeta.getFieldIndex("curyearallsumamt");
		int preyearallqtyIndex = this.srcMeta.getFieldIndex("preyearallqty");
		int preyearallsumqtyIndex = this.srcMeta.getFieldIndex("preyearallsumqty");
		int preyearallpriceIndex = this.srcMeta.getFieldIndex("preyearallprice");
		int preyearallamtIndex = this.srcMeta.getFieldIndex("preyearallamt");
		int preyearallsumamtIndex = this.srcMeta.getFieldIndex("preyearallsumamt");

		int datatypeIndex = this.srcMeta.getFieldIndex("datatype");
		// Cumulative quantities of datatype-1 rows per key, one map per period; they are the
		// divisors for all other rows of the same key.
		Map<String,BigDecimal> mainMateialCurQtyMap = new HashMap<>(16);
		Map<String,BigDecimal> mainMateialPreQtyMap = new HashMap<>(16);
		Map<String,BigDecimal> mainMateialPreYearQtyMap = new HashMap<>(16);
		Map<String,BigDecimal> mainMateialCurYearAllQtyMap = new HashMap<>(16);
		Map<String,BigDecimal> mainMateialPreYearAllQtyMap = new HashMap<>(16);
		// Stays -1 when only groups are shown; every later use of it sits under the same flag
		// check.
		int submaterialIndex = -1;
		if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
			submaterialIndex = this.srcMeta.getFieldIndex("submaterial");
		}
		Set<Long> matIds = new HashSet<>(10);

		// All rows must be read before any is computed, because a datatype-1 row may come after
		// the rows that divide by its quantity.
		for (RowX r : iterable) {
			String datatype = r.getString(datatypeIndex);
			targetRows.add(r);
			if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
				matIds.add(r.getLong(submaterialIndex));
			}

			if (!"1".equals(datatype)) {
				continue;
			}

			Long material = r.getLong(materialIndex);
			Long configuredcode = r.getLong(configuredcodeIndex);
			Long tracknumber = r.getLong(tracknumberIndex);
			Long project = r.getLong(projectIndex);
			Long wbs = r.getLong(wbsIndex);
			Long auxpty = r.getLong(auxptyIndex);
			Long keycolid = r.getLong(keyColIdIndex);
			// Unlike the keys built elsewhere, this one also includes keycolid, so quantities are
			// matched per key column as well.
			String key = material + "@" + configuredcode + "@" + tracknumber +"@" + project + "@" + wbs + "@" + auxpty + "@" + keycolid;
			mainMateialCurQtyMap.put(key, getBigDcimalNotnull(r,cursumqtyIndex));
			mainMateialPreQtyMap.put(key, getBigDcimalNotnull(r,presumqtyIndex));
			mainMateialPreYearQtyMap.put(key, getBigDcimalNotnull(r,preyearsumqtyIndex));
			mainMateialCurYearAllQtyMap.put(key, getBigDcimalNotnull(r,curyearallsumqtyIndex));
			mainMateialPreYearAllQtyMap.put(key, getBigDcimalNotnull(r,preyearallsumqtyIndex));
		}
		Map<Long, Long> matAndBaseUnitMap = new HashMap<>(16);
		// Fills the base unit map as a side effect and returns the unit precision per
		// sub-material.
		Map<Long, Integer> matAndPrecision = getMatAndPrecision(matIds, matAndBaseUnitMap);
		for (RowX row : targetRows) {
			String datatype = row.getString(datatypeIndex);
			// Precision 10 is used when only groups are shown or when the sub-material has no
			// precision that CadEmptyUtils counts as non-empty.
			int precision = 10;
			if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
				long subMaterial = row.get(submaterialIndex) == null? 0L : row.getLong(submaterialIndex);
				precision = !CadEmptyUtils.isEmpty(matAndPrecision.get(subMaterial)) ? matAndPrecision.get(subMaterial) : 10;
			}

			// A datatype-1 row is divided by its own quantity. With cursumqty 4 and cursumamt 100,
			// curqty becomes 1, curamt 25 and curprice 25 / 1 = 25; a zero quantity makes all
			// three zero.
			if ("1".equals(datatype)) {
				BigDecimal curSumQty = row.getBigDecimal(cursumqtyIndex);
				BigDecimal curSumAmt = row.getBigDecimal(cursumamtIndex);
				row.set(curqtyIndex, divide(curSumQty,curSumQty, precision));
				row.set(curamtIndex, divide(curSumQty,curSumAmt, precision));
				// The price is computed from the values just written, so it must follow the
				// quantity and amount columns.
				row.set(curpriceIndex, divide(row.getBigDecimal(curqtyIndex),row.getBigDecimal(curamtIndex), precision));
				BigDecimal preSumQty = row.getBigDecimal(presumqtyIndex);
				BigDecimal preSumAmt = row.getBigDecimal(presumamtIndex);
				row.set(preqtyIndex, divide(preSumQty,preSumQty, precision));
				row.set(preamtIndex, divide(preSumQty,preSumAmt, precision));
				row.set(prepriceIndex, divide(row.getBigDecimal(preqtyIndex),row.getBigDecimal(preamtIndex), precision));
				BigDecimal preYearSumQty = row.getBigDecimal(preyearsumqtyIndex);
				BigDecimal preYearSumAmt = row.getBigDecimal(preyearsumamtIndex);
				row.set(preyearqtyIndex, divide(preYearSumQty,preYearSumQty, precision));
				row.set(preyearamtIndex, divide(preYearSumQty,preYearSumAmt,precision));
				row.set(preyearpriceIndex, divide(row.getBigDecimal(preyearqtyIndex),row.getBigDecimal(preyearamtIndex), precision));

				BigDecimal curYearAllSumQty = row.getBigDecimal(curyearallsumqtyIndex);
				BigDecimal curYearAllSumAmt = row.getBigDecimal(curyearallsumamtIndex);
				row.set(curyearallqtyIndex, divide(curYearAllSumQty,curYearAllSumQty, precision));
				row.set(curyearallamtIndex, divide(curYearAllSumQty,curYearAllSumAmt,precision));
				row.set(curyearallpriceIndex, divide(row.getBigDecimal(curyearallqtyIndex),row.getBigDecimal(curyearallamtIndex), precision));

				BigDecimal preYearAllSumQty = row.getBigDecimal(preyearallsumqtyIndex);
				BigDecimal preYearAllSumAmt = row.getBigDecimal(preyearallsumamtIndex);
				row.set(preyearallqtyIndex, divide(preYearAllSumQty,preYearAllSumQty, precision));
				row.set(preyearallamtIndex, divide(preYearAllSumQty,preYearAllSumAmt, precision));
				row.set(preyearallpriceIndex, divide(row.getBigDecimal(preyearallqtyIndex),row.getBigDecimal(preyearallamtIndex), precision));

				if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
					// The unit is looked up by the row's material, while the map was filled only
					// for ids taken from the sub-material column.
					row.set(this.srcMeta.getFieldIndex("submatunit"), matAndBaseUnitMap.get(row.getLong(materialIndex)));
				}
			} else {
				// Other rows are divided by the datatype-1 quantity of the same key; if no such
				// row exists the map gives null, which divide treats as zero, so the results are
				// zero.
				Long material = row.getLong(materialIndex);
				Long configuredcode = row.getLong(configuredcodeIndex);
				Long tracknumber = row.getLong(tracknumberIndex);
				Long project = row.getLong(projectIndex);
				Long wbs = row.getLong(wbsIndex);
				Long auxpty = row.getLong(auxptyIndex);
				Long keycolid = row.getLong(keyColIdIndex);
				String key = material + "@" + configuredcode + "@" + tracknumber +"@" + project + "@" + wbs + "@" + auxpty + "@" + keycolid;
				// Price is stdprice divided by qty, e.g. stdprice 30 and qty 3 give 10.
				row.set(priceIndex, divide(row.getBigDecimal(qtyIndex),row.getBigDecimal(stdprice), precision));

				BigDecimal curSumQty = row.getBigDecimal(cursumqtyIndex);
				BigDecimal curSumAmt = row.getBigDecimal(cursumamtIndex);
				// With datatype-1 cursumqty 4, this row's cursumqty 10 and cursumamt 200, curqty
				// is 2.5, curamt 50 and curprice 50 / 2.5 = 20. The other four periods follow the
				// same pattern.
				row.set(curqtyIndex, divide(mainMateialCurQtyMap.get(key),curSumQty, precision));
				row.set(curamtIndex, divide(mainMateialCurQtyMap.get(key),curSumAmt,precision));
				row.set(curpriceIndex, divide(row.getBigDecimal(curqtyIndex),row.getBigDecimal(curamtIndex), precision));

				BigDecimal preSumQty = row.getBigDecimal(presumqtyIndex);
				BigDecimal preSumAmt = row.getBigDecimal(presumamtIndex);
				row.set(preqtyIndex, divide(mainMateialPreQtyMap.get(key),preSumQty, precision));
				row.set(preamtIndex, divide(mainMateialPreQtyMap.get(key),preSumAmt, precision));
				row.set(prepriceIndex, divide(row.getBigDecimal(preqtyIndex),row.getBigDecimal(preamtIndex), precision));

				BigDecimal preYearSumQty = row.getBigDecimal(preyearsumqtyIndex);
				BigDecimal preYearSumAmt = row.getBigDecimal(preyearsumamtIndex);
				row.set(preyearqtyIndex, divide(mainMateialPreYearQtyMap.get(key), preYearSumQty, precision));
				row.set(preyearamtIndex, divide(mainMateialPreYearQtyMap.get(key),preYearSumAmt,precision));
				row.set(preyearpriceIndex, divide(row.getBigDecimal(preyearqtyIndex),row.getBigDecimal(preyearamtIndex), precision));

				BigDecimal curYearAllSumQty = row.getBigDecimal(curyearallsumqtyIndex);
				BigDecimal curYearAllSumAmt = row.getBigDecimal(curyearallsumamtIndex);
				row.set(curyearallqtyIndex, divide(mainMateialCurYearAllQtyMap.get(key), curYearAllSumQty, precision));
				row.set(curyearallamtIndex, divide(mainMateialCurYearAllQtyMap.get(key), curYearAllSumAmt, precision));
				row.set(curyearallpriceIndex, divide(row.getBigDecimal(curyearallqtyIndex),row.getBigDecimal(curyearallamtIndex), precision));

				BigDecimal preYearAllSumQty = row.getBigDecimal(preyearallsumqtyIndex);
				BigDecimal preYearAllSumAmt = row.getBigDecimal(preyearallsumamtIndex);
				row.set(preyearallqtyIndex, divide(mainMateialPreYearAllQtyMap.get(key),preYearAllSumQty, precision));
				row.set(preyearallamtIndex, divide(mainMateialPreYearAllQtyMap.get(key),preYearAllSumAmt, precision));
				row.set(preyearallpriceIndex, divide(row.getBigDecimal(preyearallqtyIndex),row.getBigDecimal(preyearallamtIndex), precision));

				if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
					// The sub-material's base unit is preferred; rows without a sub-material fall
					// back to the unit looked up by their material.
					if(!CadEmptyUtils.isEmpty(row.getLong(submaterialIndex))){
						row.set(this.srcMeta.getFieldIndex("submatunit"), matAndBaseUnitMap.get(row.getLong(submaterialIndex)));
					}else{
						row.set(this.srcMeta.getFieldIndex("submatunit"), matAndBaseUnitMap.get(row.getLong(materialIndex)));
					}

				}
			}


			// Every buffered row is emitted; this function only fills columns and drops no rows.
			collector.collect(row);
		}
	}

	/**
	 * 计算 value2 / value1，value1 为空或零时返回零
	 */
	private BigDecimal divide(BigDecimal value1, BigDecimal value2, int precision) {
		if (value1 == null) {
			value1 = BigDecimal.ZERO;
		}
		if (value2 == null) {
			value2 = BigDecimal.ZERO;
		}
		if (value1.compareTo(BigDecimal.ZERO) == 0) {
			return value1;
		}
		return value2.divide(value1, precision, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Reads the base unit of each material whose masterid is in the set and joins it to that
	 * unit's precision. Materials whose unit has no match in the join are missing from both maps,
	 * so callers fall back to their defaults.
	 */
	private Map<Long, Integer> getMatAndPrecision(Set<Long> matIds, Map<Long, Long> matAndBaseUnitMap) {
		QFilter matFilter = new QFilter("masterid","in",matIds);
		DataSet materialDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_material", "masterid as materialid," +
				"baseunit as unitid,baseunit.name as unit", new QFilter[] { matFilter }, null);
		// The unit query has no filter; the inner join removes units that no material uses.
		DataSet unitDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_measureunits",
				"id as unitid,precision", null,null);
		DataSet dataSet = materialDataSet.join(unitDataSet, JoinType.INNER).on("unitid", "unitid")
				.select(new String[]{ "materialid","unitid","precision"}).finish();
		// 保存物料ID、精度
		Map<Long,Integer> matAndPrecision = new HashMap<>(16);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			if (row == null) {
				continue;
			}
			// For each material only the first joined row is kept, both for its precision and for
			// its base unit.
			if (!matAndPrecision.containsKey(row.getLong("materialid"))) {
				matAndPrecision.put(row.getLong("materialid"), row.getInteger("precision"));
			}
			if (!matAndBaseUnitMap.containsKey(row.getLong("materialid"))) {
				matAndBaseUnitMap.put(row.getLong("materialid"), row.getLong("unitid"));
			}
		}
		// The joined set and both source sets are closed after the rows are read.
		dataSet.close();
		materialDataSet.close();
		unitDataSet.close();
		return matAndPrecision;
	}
}
