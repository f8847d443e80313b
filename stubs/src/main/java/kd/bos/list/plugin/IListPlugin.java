/*
 * Stand-in for the platform's list plugin contract: the list hooks the host
 * (kd.bos.mvc.FormHost) calls while it builds the list and when the user acts on it.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin extends IFormPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    default void beforePackageData(BeforePackageDataEvent e) {
    }

    default void packageData(PackageDataEvent e) {
    }

    default void listRowClick(ListRowClickEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs e) {
    }
}
