// Stand-in of the platform's combo item.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * No getters here, unlike the platform's ComboItem.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
