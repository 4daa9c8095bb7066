/*
 * Holds a shared constant of the cad module, with a single static field.
 */
package kd.macc.cad.common.constants;

public class CommonConstant {
    /** The virtual cost type of the summary-extension entries (cad_costtype), never offered in cost-type pickers. */
    public static final Long ACA_COST_TYPE_ID = 1L;
}
