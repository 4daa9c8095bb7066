/*
 * Maps the two cost type kinds to their stored codes; helpers compare the type column against
 * getValue().
 */
package kd.macc.cad.common.enums;

/** Property of a cost type (cad_costtype.type). */
public enum CostTypePtyEnum {
    /**
     * Only SIMULATED's code is compared in the helpers here.
     */
    SIMULATED("1"), CALCULATING("2");

    private final String value;

    CostTypePtyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
