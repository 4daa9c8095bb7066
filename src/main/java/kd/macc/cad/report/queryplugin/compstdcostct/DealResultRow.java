/*
 * Sorts the finished report data set. The first keys are product group, product descending and key
 * column. Operation fields follow when the originally shown columns include workcentercode;
 * otherwise sub-material fields follow. countline comes last. The transform reads only
 * originShowKeyCols from the parameter object given to the constructor.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class DealResultRow implements IDataTransform {

    private CompStdCostCtRptParam compStdCostCtRptParam;

    public DealResultRow(CompStdCostCtRptParam compStdCostCtRptParam) {
        this.compStdCostCtRptParam = compStdCostCtRptParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // Capacity 10 is only a starting size; the list grows past it when the work-center keys
        // are added.
        List<String> orderByField = new ArrayList<String>(10);
        orderByField.add("productgroup");
        // The " desc" suffix reverses this key alone. Keys without a suffix use the data set's
        // default order.
        orderByField.add("product desc");
        orderByField.add("keycol");
        // 显示工作中心时按工序信息排序，否则按子级物料信息排序
        if (compStdCostCtRptParam.getOriginShowKeyCols().contains("workcentercode")) {
            orderByField.add("workcenter");
            orderByField.add("processroute");
            orderByField.add("processseq");
            orderByField.add("operationno");
            orderByField.add("operation");
            orderByField.add("operationdesc");
            orderByField.add("workstation");
        }else {
            orderByField.add("materialgroup");
            orderByField.add("submaterial");
            orderByField.add("subkeycol");
            orderByField.add("subresource");
        }

        if (compStdCostCtRptParam.getOriginShowKeyCols().contains("workcentercode")) {
            orderByField.add("workcenter");
            orderByField.add("processroute");
            orderByField.add("processseq");
            orderByField.add("operationno");
            orderByField.add("operation");
            orderByField.add("operationdesc");
            orderByField.add("workstation");
        }

        // As the last key it only breaks ties. CombineTotalFunction writes 0 into it on every row
        // it merges.
        orderByField.add("countline");


        return srcData.orderBy(orderByField.toArray(new String[0]));
    }
}
