// Stand-in of the platform's report grid column.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hide;
    private boolean hyperlink;
    private boolean freeze;
    private boolean zeroShow;
    private boolean noDisplayScaleZero;
    private boolean hideSingleColumnRow;
    private int scale = -1;
    private String currencyField;
    private String measureUnitField;

    public ReportColumn(String fieldKey, String caption, String fieldType) {
        setFieldKey(fieldKey);
        setCaption(new LocaleString(caption));
        this.fieldType = fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    @Override
    public String toString() {
        return getFieldKey() + " \"" + getCaption() + "\"" + (fieldType == null ? "" : " " + fieldType)
                + (hide ? " hidden" : "") + (hyperlink ? " link" : "") + (freeze ? " frozen" : "")
                + (zeroShow ? " zeroShow" : "") + (noDisplayScaleZero ? " noScaleZero" : "")
                + (hideSingleColumnRow ? " hideSingleRow" : "") + (scale >= 0 ? " scale=" + scale : "")
                + (currencyField == null ? "" : " currency=" + currencyField)
                + (measureUnitField == null ? "" : " unit=" + measureUnitField);
    }
}
