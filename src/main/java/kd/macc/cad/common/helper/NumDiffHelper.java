/*
 * Builds a data set that compares, for each requested target bill type, every matching source bill
 * with the audited target bills collected from it. getNumDiff maps each trimmed code through
 * targetEntity and takes the source bill types configured by OldCollectConfigHelper.getInnerSys,
 * narrowed to the parameter's bill types. It picks the source date field with sourceDateField. For
 * each source bill it queries the target entity by source type and number, status C, org and,
 * through LogarithmHelper.filterCostCenter, cost center. Each result becomes one row shaped by
 * META, and all rows are held in memory until the DataSet is built at the end.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Number differences (对数) between the source bills loaded by LogarithmHelper.queryObjSourceBill and each target
 * bill type: one row per target bill type and source bill of a type configured for that target entity, with the
 * audited target bills of the org and its handed cost centers collected from it (tarbillno, tarnum) and
 * diffnum = 1 - tarnum.
 */
public final class NumDiffHelper {
    /**
     * The column order here must match the Object[] built in getNumDiff; tarnum and diffnum are
     * LongType, so the row supplies boxed long values for them.
     */
    private static final RowMeta META = new RowMeta(new Field[] {
        new Field("targetbilltype", DataType.StringType), new Field("sourcebilltype", DataType.StringType),
        new Field("srcbillno", DataType.StringType), new Field("tarbillno", DataType.StringType),
        new Field("tarnum", DataType.LongType), new Field("diffnum", DataType.LongType)});

    private NumDiffHelper() {
    }

    public static DataSet getNumDiff(LogarithmParam param, String[] targetBills) {
        List<Object[]> rows = new ArrayList<>();
        for (String bill : targetBills) {
            // Codes are trimmed so that a list split from " A, C" still matches the switch in
            // targetEntity. An unknown code gives a null entity and is skipped without producing a
            // row.
            String targetBill = bill.trim();
            String entity = targetEntity(targetBill, param.getAppnum());
            if (entity == null) {
                continue;
            }
            Set<String> billTypes = OldCollectConfigHelper.getInnerSys(param.getOrgId(), entity, param.getAppnum());
            // retainAll narrows the set from getInnerSys in place. That method builds a new
            // LinkedHashSet on each call, so config order is kept and nothing shared changes. An
            // empty intersection produces no rows for this target.
            billTypes.retainAll(param.getBillTypes());
            // With the warehouse point, the sources of actual output are those audited in the range.
            String dateField = sourceDateField(param, targetBill);
            for (String billType : billTypes) {
                // With bizdate, the source bills are taken by the ids in param.getEntryIds()
                // rather than by a date range. Only the auditdate case goes through
                // LogarithmHelper.sourceBillFilter.
                QFilter srcFilter = "bizdate".equals(dateField) ? new QFilter("id", "in", param.getEntryIds())
                        : LogarithmHelper.sourceBillFilter(param, dateField);
                for (DynamicObject src : QueryServiceHelper.query(billType, "billno", srcFilter.toArray(), "billno")) {
                    String billno = src.getString("billno");
                    QFilter tarFilter = new QFilter("srcbilltype", "=", billType);
                    // Cost objects keep the source bill number in srcbillnumber; planned output bills have accountorg.
                    tarFilter.and(new QFilter("A".equals(targetBill) ? "srcbillnumber" : "srcbillno", "=", billno));
                    tarFilter.and(new QFilter("billstatus", "=", "C"));
                    tarFilter.and(new QFilter("B".equals(targetBill) ? "accountorg" : "org", "=", param.getOrgId()));
                    LogarithmHelper.filterCostCenter(param, entity, tarFilter);
                    List<String> tarBillnos = new ArrayList<>();
                    for (DynamicObject tar : QueryServiceHelper.query(entity, "billno", tarFilter.toArray(), "billno")) {
                        tarBillnos.add(tar.getString("billno"));
                    }
                    // tarnum counts the matched target bills, so diffnum is 0 for exactly one, 1
                    // for none and negative for several. For example, two target bills give tarnum
                    // 2, diffnum -1 and tarbillno "X1,X2", joined in billno order.
                    long tarnum = tarBillnos.size();
                    rows.add(new Object[] {targetBill, billType, billno, String.join(",", tarBillnos), tarnum, 1 - tarnum});
                }
            }
        }
        // The data set is named after this class and built from the buffered rows. With no rows it
        // is empty but still carries META.
        return Algo.create(NumDiffHelper.class.getName()).createDataSet(rows.iterator(), META);
    }

    /** The date field of the source bills of a target bill type: auditdate for actual output (C) at the warehouse point. */
    public static String sourceDateField(LogarithmParam param, String targetBill) {
        // The null check guards the boxed flag: a null or false flag, or any target other than C,
        // gives bizdate.
        return param.getIsWareHousePoint() != null && param.getIsWareHousePoint() && "C".equals(targetBill) ? "auditdate" : "bizdate";
    }

    /** The entity of a target bill type (A-F); the material bills of app sca are sca_*, of other apps aca_*. */
    public static String targetEntity(String targetBill, String appnum) {
        // Only targets E and F depend on appnum. The comparison ignores case, so "SCA" also
        // selects sca_, and a null appnum selects aca_.
        String matPrefix = "sca".equalsIgnoreCase(appnum) ? "sca_" : "aca_";
        // targetBill must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (targetBill) {
            case "A": return "cad_costobject";
            case "B": return "cad_plannedoutputbill";
            case "C": return "cad_factnedoutputbill";
            case "D": return "sca_resourceuse";
            case "E": return matPrefix + "matusecollect";
            case "F": return matPrefix + "matalloc";
            default: return null;
        }
    }
}
