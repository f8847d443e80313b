/*
 * Stand-in for the platform container control: it keeps its collapsed state and caption, and its
 * child controls (metadata "form.control.key.items=key1,key2"), from which controls can be deleted.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        setState("caption", caption == null ? null : caption.getLocaleValue());
    }

    /** The child controls, in metadata order. */
    @SuppressWarnings("unchecked")
    public List<Control> getItems() {
        List<Control> items = (List<Control>) getState().get("items");
        if (items == null) {
            items = new ArrayList<>();
            String keys = EntityMetadataCache.getControlProperty(view.getFormShowParameter().getFormId(), key, "items");
            if (keys != null) {
                for (String child : keys.split(",")) {
                    items.add(view.getControl(child.trim()));
                }
            }
            setState("items", items);
        }
        return items;
    }

    /** Removes child controls from the page. */
    @SuppressWarnings("unchecked")
    public void deleteControls(String... keys) {
        List<String> deleted = (List<String>) getState().computeIfAbsent("deleted", k -> new ArrayList<String>());
        for (String child : keys) {
            deleted.add(child);
        }
    }
}
