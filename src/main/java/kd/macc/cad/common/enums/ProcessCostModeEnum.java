/*
 * Gives each work-in-process costing mode a stored string code, read through getValue; there is no
 * other logic.
 */
package kd.macc.cad.common.enums;

/** How a cost account costs work in process: not by process, by cost center (成本中心参与在产分摊), or by process (核算工序成本). */
public enum ProcessCostModeEnum {
    NONE("0"), COSTCENTER("1"), PROCESS("2");

    private final String value;

    ProcessCostModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
