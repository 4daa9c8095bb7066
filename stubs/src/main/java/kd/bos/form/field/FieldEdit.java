// Stand-in of the platform's field editor base.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import reporthost.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        // This stub only records the flag on the host view, unlike the platform control, which
        // marks the field as required on the page.
        view.record("must input " + getKey() + ": " + mustInput);
    }
}
