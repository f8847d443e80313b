/*
 * Stand-in for the platform's anchor bar control: it keeps the anchor items a plugin adds.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    private final List<AnchorItems> items = new ArrayList<>();

    public void addItems(List<AnchorItems> anchorItems) {
        items.addAll(anchorItems);
    }

    public List<AnchorItems> getItems() {
        return items;
    }
}
