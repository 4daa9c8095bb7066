/*
 * Accumulates the quantities of one process step for the period, then derives its ending balance.
 * The identity fields are fixed by the constructor. The quantities start at zero. The opening
 * quantity is set once through setStartqty, and every other quantity grows by addQty, which can be
 * called once per source record. getEndqty combines both kinds each time it is called, so it
 * reflects every add made so far. costobjectQty is a live map that callers fill themselves; it
 * keeps the insertion order.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One process (工序) of a cost object's production order with its quantities in the period. costobjectQty maps each
 * cost object completed at this process (the owner and its joint/by-products) to {transferred qty, completed qty}.
 */
public class ProcessStructInfo {
    private Long costcenterId;
    private Long workCenterId;
    private String processseq;
    private String oprno;
    private Long mftorderentryid;
    private Long srcprocessid;
    /**
     * Not touched by addQty: only setStartqty changes it, so it must be set separately, and
     * setting it twice replaces the first value rather than adding to it.
     */
    private BigDecimal startqty = BigDecimal.ZERO;
    private BigDecimal startAdjQty = BigDecimal.ZERO;
    private BigDecimal currQty = BigDecimal.ZERO;
    private BigDecimal qualifyqty = BigDecimal.ZERO;
    private BigDecimal scrapqty = BigDecimal.ZERO;
    private BigDecimal endAdjQty = BigDecimal.ZERO;
    private BigDecimal factQty = BigDecimal.ZERO;
    /**
     * Keyed by cost object id; LinkedHashMap keeps the cost objects in the order callers add them.
     * The getter returns this same map.
     */
    private final Map<Long, BigDecimal[]> costobjectQty = new LinkedHashMap<>();

    /**
     * The identity values cannot change after construction; only the quantities can.
     */
    public ProcessStructInfo(Long costcenterId, Long workCenterId, String processseq, String oprno, Long mftorderentryid,
            Long srcprocessid) {
        this.costcenterId = costcenterId;
        this.workCenterId = workCenterId;
        this.processseq = processseq;
        this.oprno = oprno;
        this.mftorderentryid = mftorderentryid;
        this.srcprocessid = srcprocessid;
    }

    /** Adds one period's quantities of the process to this info. */
    public void addQty(BigDecimal startAdj, BigDecimal curr, BigDecimal qualify, BigDecimal scrap, BigDecimal endAdj,
            BigDecimal fact) {
        // Each argument must be non-null, because BigDecimal.add throws on null. If one argument
        // throws, the quantities added before it stay added. Two calls with a current quantity of
        // 5 each leave currQty at 10.
        startAdjQty = startAdjQty.add(startAdj);
        currQty = currQty.add(curr);
        qualifyqty = qualifyqty.add(qualify);
        scrapqty = scrapqty.add(scrap);
        endAdjQty = endAdjQty.add(endAdj);
        factQty = factQty.add(fact);
    }

    public Long getCostcenterId() {
        return costcenterId;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public String getProcessseq() {
        return processseq;
    }

    public String getOprno() {
        return oprno;
    }

    public Long getMftorderentryid() {
        return mftorderentryid;
    }

    public Long getSrcprocessid() {
        return srcprocessid;
    }

    public BigDecimal getStartqty() {
        return startqty;
    }

    public void setStartqty(BigDecimal startqty) {
        this.startqty = startqty;
    }

    public BigDecimal getStartAdjQty() {
        return startAdjQty;
    }

    public BigDecimal getCurrQty() {
        return currQty;
    }

    public BigDecimal getQualifyqty() {
        return qualifyqty;
    }

    public BigDecimal getScrapqty() {
        return scrapqty;
    }

    public BigDecimal getEndAdjQty() {
        return endAdjQty;
    }

    public BigDecimal getFactQty() {
        return factQty;
    }

    /** Ending quantity: opening + opening adjustment + input - transferred - scrapped - completed + ending adjustment. */
    public BigDecimal getEndqty() {
        // Example: opening 10, opening adjustment 2, input 50, transferred 40, scrapped 3,
        // completed 5, ending adjustment 1 gives 10+2+50-40-3-5+1 = 15. The result is recomputed
        // on every call and never stored.
        return startqty.add(startAdjQty).add(currQty).subtract(qualifyqty).subtract(scrapqty).subtract(factQty).add(endAdjQty);
    }

    public Map<Long, BigDecimal[]> getCostobjectQty() {
        return costobjectQty;
    }
}
