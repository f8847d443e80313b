/*
 * Stand-in for the HR layer's base list plugin of HR base data: beyond its platform base it
 * reloads the list.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseList extends kd.bos.list.plugin.AbstractListPlugin {

    /** Reads the list's rows again. */
    protected void reload() {
        ((kd.bos.list.IListView) getView()).refresh();
    }
}
