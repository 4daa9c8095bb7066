/*
 * Keeps only the rows that belong to one comparison side, A or B, chosen by the letter given at
 * construction; any other letter rejects every row. A row belongs to the side in either of two
 * cases. In the first, its costtype is that side's cost type and its srctype is not "S"; when both
 * sides share one cost type, its calcrecord must also equal the side's record name. In the second,
 * its srctype is "S" and its costtype equals the side's simulated cost type.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class CostTypeFilterFunction extends FilterFunction {
    private CompStdCostCtRptParam compStdCostCtRptParam;

    private String costType;

    public CostTypeFilterFunction(CompStdCostCtRptParam compStdCostCtRptParam ,String costType){
        this.compStdCostCtRptParam = compStdCostCtRptParam;
        this.costType = costType;
    }

    public boolean test(RowX row) {
        // Indices are looked up from the source meta on every row tested.
        Long costTypeId = row.getLong(this.getSourceRowMeta().getFieldIndex("costtype"));
        String srcType = row.getString(this.getSourceRowMeta().getFieldIndex("srctype"));
        String calcRecordName = row.getString(this.getSourceRowMeta().getFieldIndex("calcrecord"));
        // A null calcrecord becomes empty so the equals below can run; it then matches only an
        // empty record name.
        if(calcRecordName == null) {
            calcRecordName = "";
        }
        if("A".equals(costType)){
            //如果是同成本类型，过滤实际测算结果；如果是不同成本类型，取测算的数据
            if(costTypeId.equals(compStdCostCtRptParam.getCostTypeIdA()) && !srcType.equals("S")){
                //如果是同成本类型
                if(compStdCostCtRptParam.getCostTypeIdA().equals(compStdCostCtRptParam.getCostTypeIdB())){
                    if(compStdCostCtRptParam.getCalcRecordNameA().equals(calcRecordName)){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return true;
                }
            }else{//模拟计划成本
                // Also reached for a row of the side's own cost type whose srctype is "S". Such a
                // row passes only if the simulated id matches.
                return costTypeId.equals(compStdCostCtRptParam.getSimCosttypeIdA()) && srcType.equals("S");
            }
        }else if("B".equals(costType)){
            //如果是同成本类型，过滤实际测算结果；如果是不同成本类型，取测算的数据
            if(costTypeId.equals(compStdCostCtRptParam.getCostTypeIdB()) && !srcType.equals("S")){
                //如果是同成本类型
                if(compStdCostCtRptParam.getCostTypeIdA().equals(compStdCostCtRptParam.getCostTypeIdB())){
                    if(compStdCostCtRptParam.getCalcRecordNameB().equals(calcRecordName)){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return true;
                }
            }else{//模拟计划成本
                return costTypeId.equals(compStdCostCtRptParam.getSimCosttypeIdB()) && srcType.equals("S");
            }
        }else{
            return false;
        }
    }
}
