// Stand-in of the platform's DateTimeEdit field editor.
package kd.bos.form.field;

import reporthost.FormView;

public class DateTimeEdit extends FieldEdit {
    public DateTimeEdit(String key, FormView view) {
        super(key, view);
    }
}
