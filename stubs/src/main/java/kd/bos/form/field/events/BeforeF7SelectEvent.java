// Stand-in of the platform's before-F7 event: the field, the list to open, and the cancel flag.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final ListShowParameter showParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String field, ListShowParameter showParameter) {
        super(source);
        this.property = () -> field;
        this.showParameter = showParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return showParameter;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
