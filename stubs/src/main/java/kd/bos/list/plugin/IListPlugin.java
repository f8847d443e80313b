/*
 * Stand-in for the platform's list plugin contract: the list hooks the host
 * (kd.bos.mvc.FormHost) calls while it builds the list and when the user acts on it.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin extends IFormPlugin {

    default void filterContainerInit(FilterContainerInitArgs e) {
    }

    default void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs e) {
    }

    /** The F7 of a filter column opens: its filters (the event names the column's field). */
    default void filterColumnSetFilter(SetFilterEvent e) {
    }

    /** The F7 of a filter panel field opens. */
    default void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent e) {
    }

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

    /** A tree list builds the filter of its focused node. */
    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    default void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }
}
