// Stand-in of the platform's TextEdit field editor.
package kd.bos.form.field;

import reporthost.FormView;

public class TextEdit extends FieldEdit {
    public TextEdit(String key, FormView view) {
        super(key, view);
    }
}
