// Stand-in of the platform's combo field editor.
package kd.bos.form.field;

import java.util.List;

import reporthost.FormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        // This stub only records the items on the host view, unlike the platform control, which
        // sends them to the page.
        view.record("combo items " + getKey() + ": " + items);
    }
}
