/*
 * Collapses each group of rows passed to reduce into one subtotal row. The row keeps the group's
 * descriptive columns and sums its cost columns. reduce looks up each column position once from
 * the source row meta, then scans the rows. For each descriptive field (product group, currency,
 * keycol, product, work center, process route, operation, work station and their codes and names)
 * it keeps the first value found. It adds up every non-null stdprice, stdpricecp, qtydiff and
 * pricediff. The result goes into a fresh row tagged with countline -1, linetype "1" and a
 * localized subtotal label in the elementcode column, and exactly one row is emitted per call.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessGrpTotalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8889186174115273908L;


    /**
     * Emits one row per call whatever the group size. If the iterable yields no rows, that row
     * still goes out with null ids, empty strings and zero totals.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX smallDiyTotalRow = null;
        // Positions are resolved against the source meta and used both to read input rows and to
        // write the output row. That only works because getResultRowMeta returns this same meta.
        int productgroupIndex = this.getSourceRowMeta().getFieldIndex("productgroup");
        int productgroupcodeIndex = this.getSourceRowMeta().getFieldIndex("productgroupcode");
        int productgroupnameIndex = this.getSourceRowMeta().getFieldIndex("productgroupname");
        int currencyIndex = this.getSourceRowMeta().getFieldIndex("currency");
        int keycolIndex = this.getSourceRowMeta().getFieldIndex("keycol");
        int productIndex = this.getSourceRowMeta().getFieldIndex("product");
        int productcodeIndex = this.getSourceRowMeta().getFieldIndex("productcode");
        int productnameIndex = this.getSourceRowMeta().getFieldIndex("productname");
        int modelnumIndex = this.getSourceRowMeta().getFieldIndex("modelnum");
        int workcenterIndex = this.getSourceRowMeta().getFieldIndex("workcenter");
        int workcentercodeIndex = this.getSourceRowMeta().getFieldIndex("workcentercode");
        int workcenternameIndex = this.getSourceRowMeta().getFieldIndex("workcentername");
        int processrouteIndex = this.getSourceRowMeta().getFieldIndex("processroute");
        int processroutecodeIndex = this.getSourceRowMeta().getFieldIndex("processroutecode");
        int processroutenameIndex = this.getSourceRowMeta().getFieldIndex("processroutename");
        int processseqIndex = this.getSourceRowMeta().getFieldIndex("processseq");
        int operationnoIndex = this.getSourceRowMeta().getFieldIndex("operationno");
        int operationIndex = this.getSourceRowMeta().getFieldIndex("operation");
        int operationnameIndex = this.getSourceRowMeta().getFieldIndex("operationname");
        int operationdescIndex = this.getSourceRowMeta().getFieldIndex("operationdesc");
        int workstationIndex = this.getSourceRowMeta().getFieldIndex("workstation");
        int stdpriceIndex = this.getSourceRowMeta().getFieldIndex("stdprice");
        int stdpricecpIndex = this.getSourceRowMeta().getFieldIndex("stdpricecp");
        int qtydiffIndex = this.getSourceRowMeta().getFieldIndex("qtydiff");
        int pricediffIndex = this.getSourceRowMeta().getFieldIndex("pricediff");
        int countlineIndex = this.getSourceRowMeta().getFieldIndex("countline");
        // The elementcode column is never read from the rows; its index is only the place where
        // the subtotal label is written.
        int countIndex = this.getSourceRowMeta().getFieldIndex("elementcode");
        int linetypeIndex = this.getSourceRowMeta().getFieldIndex("linetype");
        // Id fields start null and text fields start empty so the loop's checks can tell whether a
        // value has already been taken.
        Long productgroup = null;
        String productgroupcode = "";
        String productgroupname = "";
        Long product = null;
        String productcode = "";
        String productname = "";
        Long currency = null;
        String keycol = "";
        String modelnum= "";
        Long workcenter = null;
        String workcentercode = "";
        String workcentername = "";

        Long processroute = null;
        String processroutecode = "";
        String processroutename = "";
        String processseq = "";
        String operationno = "";
        Long operation = null;
        String operationname = "";
        String operationdesc = "";
        Long workstation = null;

        // Totals start at zero, so a group whose amounts are all null reports 0 rather than null.
        BigDecimal stdpriceTotal = BigDecimal.ZERO;
        BigDecimal stdpricecpTotal = BigDecimal.ZERO;
        BigDecimal qtydiffTotal = BigDecimal.ZERO;
        BigDecimal pricediffTotal = BigDecimal.ZERO;

        for (RowX rowX : iterable) {
            // First value wins: each field is read row by row only until it holds a non-null value
            // (for text, one CadEmptyUtils.isEmpty rejects). Later rows cannot change it, so if
            // rows disagree on a field such as workcenter, the subtotal shows the earliest row's
            // value.
            if (productgroup == null) {
                productgroup = rowX.getLong(productgroupIndex);
            }
            if (CadEmptyUtils.isEmpty(productgroupcode)) {
                productgroupcode = rowX.getString(productgroupcodeIndex);
            }
            if (CadEmptyUtils.isEmpty(productgroupname)) {
                productgroupname = rowX.getString(productgroupnameIndex);
            }
            if (currency == null) {
                currency = rowX.getLong(currencyIndex);
            }
            if (CadEmptyUtils.isEmpty(keycol)) {
                keycol = rowX.getString(keycolIndex);
            }

            if (product == null) {
                product = rowX.getLong(productIndex);
            }
            if (CadEmptyUtils.isEmpty(productcode)) {
                productcode = rowX.getString(productcodeIndex);
            }
            if (CadEmptyUtils.isEmpty(productname)) {
                productname = rowX.getString(productnameIndex);
            }
            if (CadEmptyUtils.isEmpty(modelnum)) {
                modelnum = rowX.getString(modelnumIndex);
            }
            if (workcenter == null) {
                workcenter = rowX.getLong(workcenterIndex);
            }
            if (CadEmptyUtils.isEmpty(workcentercode)) {
                workcentercode = rowX.getString(workcentercodeIndex);
            }
            if (CadEmptyUtils.isEmpty(workcentername)) {
                workcentername = rowX.getString(workcenternameIndex);
            }

            if (processroute == null) {
                processroute = rowX.getLong(processrouteIndex);
            }
            if (CadEmptyUtils.isEmpty(processroutecode)) {
                processroutecode = rowX.getString(processroutecodeIndex);
            }
            if (CadEmptyUtils.isEmpty(processroutename)) {
                processroutename = rowX.getString(processroutenameIndex);
            }
            if (CadEmptyUtils.isEmpty(processseq)) {
                processseq = rowX.getString(processseqIndex);
            }
            if (CadEmptyUtils.isEmpty(operationno)) {
                operationno = rowX.getString(operationnoIndex);
            }
            if (operation == null) {
                operation = rowX.getLong(operationIndex);
            }
            if (CadEmptyUtils.isEmpty(operationname)) {
                operationname = rowX.getString(operationnameIndex);
            }
            if (CadEmptyUtils.isEmpty(operationdesc)) {
                operationdesc = rowX.getString(operationdescIndex);
            }
            if (workstation == null) {
                workstation = rowX.getLong(workstationIndex);
            }

            // Null amounts are skipped rather than added. For example, stdprice values 10, null
            // and 5.5 across three rows give stdpriceTotal 15.5.
            BigDecimal stdprice = rowX.getBigDecimal(stdpriceIndex);
            if (stdprice != null) {
                stdpriceTotal = stdpriceTotal.add(stdprice);
            }
            BigDecimal stdpricecp = rowX.getBigDecimal(stdpricecpIndex);
            if (stdpricecp != null) {
                stdpricecpTotal = stdpricecpTotal.add(stdpricecp);
            }
            BigDecimal qtydiff = rowX.getBigDecimal(qtydiffIndex);
            if (qtydiff != null) {
                qtydiffTotal = qtydiffTotal.add(qtydiff);
            }
            BigDecimal pricediff = rowX.getBigDecimal(pricediffIndex);
            if (pricediff != null) {
                pricediffTotal = pricediffTotal.add(pricediff);
            }
        }

        // The array is sized from the result meta, which is the source meta, so every index found
        // above is in range. Any column not set below stays null in the emitted row.
        smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);

        smallDiyTotalRow.set(productgroupIndex,productgroup);
        smallDiyTotalRow.set(productgroupcodeIndex,productgroupcode);
        smallDiyTotalRow.set(productgroupnameIndex,productgroupname);
        smallDiyTotalRow.set(currencyIndex,currency);
        smallDiyTotalRow.set(keycolIndex,keycol);

        smallDiyTotalRow.set(productIndex,product);
        smallDiyTotalRow.set(productcodeIndex,productcode);
        smallDiyTotalRow.set(productnameIndex,productname);
        smallDiyTotalRow.set(modelnumIndex,modelnum);

        smallDiyTotalRow.set(workcenterIndex,workcenter);
        smallDiyTotalRow.set(workcentercodeIndex,workcentercode);
        smallDiyTotalRow.set(workcenternameIndex,workcentername);


        smallDiyTotalRow.set(processrouteIndex,processroute);
        smallDiyTotalRow.set(processroutecodeIndex,processroutecode);
        smallDiyTotalRow.set(processroutenameIndex,processroutename);
        smallDiyTotalRow.set(processseqIndex,processseq);
        smallDiyTotalRow.set(operationnoIndex,operationno);
        smallDiyTotalRow.set(operationIndex,operation);
        smallDiyTotalRow.set(operationnameIndex,operationname);
        smallDiyTotalRow.set(operationdescIndex,operationdesc);

        smallDiyTotalRow.set(workstationIndex,workstation);
        smallDiyTotalRow.set(stdpriceIndex,stdpriceTotal);
        smallDiyTotalRow.set(stdpricecpIndex,stdpricecpTotal);
        smallDiyTotalRow.set(qtydiffIndex,qtydiffTotal);
        smallDiyTotalRow.set(pricediffIndex,pricediffTotal);
        // countline -1 tags this as the process-level subtotal. The other two subtotal functions
        // in this package write 1 and -2, so the three kinds of rows carry distinct countline
        // values.
        smallDiyTotalRow.set(countlineIndex,-1);
        // linetype "1" is written by all three subtotal functions.
        smallDiyTotalRow.set(linetypeIndex,"1");
        // The label is loaded from the macc-cad-report resources under key
        // ProcessGrpTotalFunction_0, with the given text as the default. It lands in the
        // elementcode column, not a numeric one.
        smallDiyTotalRow.set(countIndex, ResManager.loadKDString("小计","ProcessGrpTotalFunction_0",
                "macc-cad-report", new Object[0]));

        collector.collect(smallDiyTotalRow);

    }

    /**
     * Returning the source meta gives output rows exactly the input columns, which is what lets
     * reduce write with the source indexes.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
