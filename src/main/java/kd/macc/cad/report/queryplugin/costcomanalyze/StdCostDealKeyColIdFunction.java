/*
 * Sets each row's promatcostid from a map lookup and keeps the row layout unchanged. The lookup
 * key joins the row's material, auxpty, configuredcode, tracknumber, lot, project and wbs with
 * "@".
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 *  标准成本-根据关键因素遍历成品成本主单Id
 */
public class StdCostDealKeyColIdFunction extends MapFunction
{
  private static final long serialVersionUID = 1L;
  private Map<String, Long> keyColIdMatCostInfoIdMap;
  
  public StdCostDealKeyColIdFunction(Map<String, Long> keyColIdMatCostInfoIdMap) {
	  this.keyColIdMatCostInfoIdMap = keyColIdMatCostInfoIdMap;
  }
  
  
  @Override
  public RowMeta getResultRowMeta() {
    return getSourceRowMeta();
  }

  @Override
  public RowX map(RowX rowX)
  {
	Long material = rowX.getLong(getSourceRowMeta().getFieldIndex("material"));
	Long auxpty = rowX.getLong(getSourceRowMeta().getFieldIndex("auxpty"));
	Long configuredcode = rowX.getLong(getSourceRowMeta().getFieldIndex("configuredcode"));
	Long tracknumber = rowX.getLong(getSourceRowMeta().getFieldIndex("tracknumber"));
	String lot = rowX.getString(getSourceRowMeta().getFieldIndex("lot"));
	Long project = rowX.getLong(getSourceRowMeta().getFieldIndex("project"));
	Long wbs = rowX.getLong(getSourceRowMeta().getFieldIndex("wbs"));
	  
	// Null values become the text "null", so material 10 with lot "L1" and all other fields empty
	// gives "10@null@null@null@L1@null@null". The map's keys must be built in the same order and
	// the same way to match.
	String key = material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber + "@" + lot + "@" + project + "@" + wbs;

	int proMatCostIdIndex = getSourceRowMeta().getFieldIndex("promatcostid");
	// A key missing from the map writes null into promatcostid and overwrites any earlier value.
	Long matCostInfoId = keyColIdMatCostInfoIdMap.get(key);
	rowX.set(proMatCostIdIndex,matCostInfoId );
	
	return rowX;
  }

}
