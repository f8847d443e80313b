/*
 * Stand-in for the platform combo editor: it keeps the items a plugin sets.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    @SuppressWarnings("unchecked")
    public List<ComboItem> getComboItems() {
        return (List<ComboItem>) getState().getOrDefault("comboItems", new ArrayList<ComboItem>());
    }

    public void setComboItems(List<ComboItem> items) {
        setState("comboItems", new ArrayList<>(items));
    }
}
