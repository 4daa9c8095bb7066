/*
 * Replaces a row's product id and cost object number with the values that the parameter's
 * side-to-main maps give for them. Keys missing from either map are left as they are, and the row
 * schema is unchanged.
 */
package kd.macc.cad.report.queryplugin.compprocesscost.function;

import java.util.HashMap;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.report.queryplugin.compprocesscost.CompareProcessCostReportParam;

public class DealSideProductFunction extends MapFunction {
	
	private CompareProcessCostReportParam param;

    public DealSideProductFunction(CompareProcessCostReportParam param) {
        this.param = param;
    }
    @Override
    public RowX map(RowX row) {
        // Both maps are read from the parameter on every row. The two lookups are independent, so
        // a row can have only its product, only its number, or both rewritten.
        HashMap<String,String> side2MainCostObject = param.getSide2MainCostObject();
        HashMap<Long, Long> side2MainProduct = param.getSide2MainProduct();
        
        Long product = row.getLong(sourceRowMeta.getFieldIndex("product"));
        String costObjectNumber = row.getString(sourceRowMeta.getFieldIndex("costobjectnumber"));
        if (side2MainProduct.containsKey(product)) {
            row.set(sourceRowMeta.getFieldIndex("product"), side2MainProduct.get(product));
        }
        if (side2MainCostObject.containsKey(costObjectNumber)) {
            row.set(sourceRowMeta.getFieldIndex("costobjectnumber"), side2MainCostObject.get(costObjectNumber));
        }

        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

}
