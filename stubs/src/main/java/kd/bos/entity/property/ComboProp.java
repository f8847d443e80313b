/*
 * Stand-in for the platform's combo property, with the items named in metadata.properties
 * ("combo:value=Label|value=Label").
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String items) {
        super(name, "combo");
        for (String item : items.split("\\|")) {
            if (!item.isEmpty()) {
                String[] pair = item.split("=", 2);
                comboItems.add(new ValueMapItem(null, pair[0], new LocaleString(pair.length > 1 ? pair[1] : pair[0])));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public String getItemByName(Object value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(String.valueOf(value))) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
