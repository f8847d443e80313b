/*
 * Stand-in for the platform control: a keyed part of a form view that keeps its own state (visible, enable, listeners, a value set on it).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();
    private final Map<String, Object> state = new HashMap<>();

    public Control() {
    }

    public void setView(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public boolean isVisible() {
        return ((kd.bos.mvc.form.FormView) view).isVisible(key);
    }

    public void setEnable(String ctlKey, boolean enable, int rowIndex) {
        view.setEnable(enable, rowIndex, ctlKey);
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    /** Drops the listeners, as a new request starts with none until plugins register theirs. */
    public void clearListeners() {
        listeners.clear();
    }

    /** The listeners of one kind that plugins registered on this control. */
    public <T> List<T> getListeners(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object listener : listeners) {
            if (kind.isInstance(listener)) {
                found.add(kind.cast(listener));
            }
        }
        return found;
    }

    /** Named state this control was told (a text, a caption, a property of a column). */
    public Map<String, Object> getState() {
        return state;
    }

    public void setState(String name, Object value) {
        state.put(name, value);
    }
}
