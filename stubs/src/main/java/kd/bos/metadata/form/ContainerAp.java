/*
 * Stand-in for the platform's designer metadata of a container: a control holding child controls,
 * whose maps go under "items".
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContainerAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    /** A container control holding the run-time controls of the items. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey(getKey());
        List<kd.bos.form.control.Control> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.buildRuntimeControl());
        }
        container.setState("items", children);
        return container;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }
}
