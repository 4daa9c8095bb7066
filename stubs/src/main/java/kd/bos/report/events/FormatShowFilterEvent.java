// Stand-in of the platform's event to format the shown filter text.
package kd.bos.report.events;

import java.util.EventObject;

public class FormatShowFilterEvent extends EventObject {
    private String text;

    public FormatShowFilterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getFormatedFilterString() {
        return text;
    }

    public void setFormatedFilterString(String text) {
        this.text = text;
    }
}
