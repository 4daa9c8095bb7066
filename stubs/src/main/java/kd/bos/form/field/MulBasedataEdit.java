// Stand-in of the platform's multi-basedata field editor.
package kd.bos.form.field;

import reporthost.FormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, FormView view) {
        super(key, view);
    }
}
