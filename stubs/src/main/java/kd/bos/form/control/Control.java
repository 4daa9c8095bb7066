// Stand-in of the platform's control base: a keyed control on a form view, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import reporthost.FormView;

public class Control {
    private final String key;
    protected final FormView view;
    private final List<Consumer<EventObject>> clickListeners = new ArrayList<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(Consumer<EventObject> listener) {
        clickListeners.add(listener);
    }

    public void click() {
        for (Consumer<EventObject> l : clickListeners) {
            l.accept(new EventObject(this));
        }
    }
}
