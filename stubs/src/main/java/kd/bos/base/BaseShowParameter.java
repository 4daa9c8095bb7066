// Stand-in of the platform's base-data/bill show parameter.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    private String billStatusValue;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatusValue(String billStatusValue) {
        this.billStatusValue = billStatusValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("bill " + super.toString());
        part(sb, "pk", pkId);
        part(sb, "billStatus", billStatusValue);
        return sb.toString();
    }
}
