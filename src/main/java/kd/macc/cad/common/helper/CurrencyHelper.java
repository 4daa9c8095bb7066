/*
 * Has no logic of its own: it forwards the account to CalcRptHelper, where the policy lookup and
 * the rule that turns 0 into null live.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** Currency of a cost account. */
public class CurrencyHelper {

    /** The currency id of the account's calculation policy (as CalcRptHelper.getCurrency); null when none. */
    public static Object getCurrency(DynamicObject costAccount) {
        return CalcRptHelper.getCurrency(costAccount);
    }
}
