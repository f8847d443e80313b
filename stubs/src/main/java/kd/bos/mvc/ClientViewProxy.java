/*
 * Stand-in for the platform's client view proxy of one view: an entry grid's state is what its
 * grid control holds (kd.bos.form.control.EntryGrid); property values pushed to a control and the
 * client's state of controls are kept.
 */
package kd.bos.mvc;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryState;
import kd.bos.mvc.form.FormView;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;
    private final java.util.Map<String, Object> entryProperties = new java.util.HashMap<>();
    private final java.util.List<Object[]> actions = new java.util.ArrayList<>();
    private final java.util.Map<String, java.util.Map<String, Object>> controlMetaStates = new java.util.HashMap<>();

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        return ((AbstractGrid) view.getControl(entryKey)).getEntryState();
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        entryProperties.put(key + "." + property, value);
    }

    @Override
    public java.util.Map<String, Object> getControlMetaState(String key) {
        return controlMetaStates.get(key);
    }

    /** The client keeps state of a kind of control (as it does for the embedded forms it shows). */
    public void setControlMetaState(String key, java.util.Map<String, Object> state) {
        controlMetaStates.put(key, state);
    }

    /** The last value pushed for a control's property. */
    public Object getEntryProperty(String key, String property) {
        return entryProperties.get(key + "." + property);
    }

    @Override
    public void addAction(String action, Object params) {
        actions.add(new Object[] {action, params});
    }

    /** The actions sent, each as {name, params}, in order. */
    public java.util.List<Object[]> getActions() {
        return actions;
    }
}
