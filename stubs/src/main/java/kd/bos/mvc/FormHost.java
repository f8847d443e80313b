/*
 * Stand-in for the host platform's part: it opens a form or list for a FormShowParameter with
 * the plugins given, calls them in the platform's order (setView, initialize, registerListener,
 * with a list's plugins also hearing its main toolbar "toolbarap"; preOpenForm,
 * loadCustomControlMetas, createNewData/afterCreateNewData (no change events while the new data
 * is made), load/afterLoadData, or for a copy ("iscopy") the source's data without ids and
 * afterCopyData; beforeBindData, the list's filter/columns/provider/rows/
 * packageData, afterBindData), and offers the user's actions: set a field, click a control or a
 * toolbar item, run an operation, open and pick from an F7, switch a list grid's view, turn a
 * list's page, click a tree list's node, click a hyperlink, answer a message box, add or delete entry rows, close a
 * page (a child's returned data goes to its parent's closedCallBack). Each user action is a
 * request of its own: the page's plugins are made anew, initialised and register their listeners
 * again before it, so a plugin keeps between actions only what it puts in the page cache, the
 * model or the controls.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormHost {

    private static FormHost current;

    private final Map<String, FormView> pages = new LinkedHashMap<>();
    private int nextPage;

    public FormHost() {
        current = this;
    }

    /** The host of this process: the last one made. */
    public static FormHost current() {
        if (current == null) {
            current = new FormHost();
        }
        return current;
    }

    public FormView getView(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    /** Opens a form, bill or list for the parameter, with these plugins, in the platform's order. */
    @SuppressWarnings("unchecked")
    public <V extends FormView> V open(FormShowParameter parameter, IFormPlugin... plugins) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page-" + (++nextPage));
        }
        if (parameter.getParentPageId() != null) {
            // A page shown by another gets its custom params as the client sends them: JSON, a
            // data entity arriving as a JSON object of its values.
            parameter.getCustomParams().replaceAll((k, v) -> v instanceof DynamicObject ? sentAsJson((DynamicObject) v, 0) : v);
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView(this, (ListShowParameter) parameter);
        } else if (parameter instanceof BillShowParameter) {
            view = new BillView(this, parameter);
        } else {
            view = new FormView(this, parameter);
        }
        view.setModel(new FormDataModel(view.getEntityId(), view));
        pages.put(parameter.getPageId(), view);
        for (IFormPlugin plugin : plugins) {
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        view.startRequest();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            if (preOpen.getCancelMessage() != null) {
                view.showErrorNotification(preOpen.getCancelMessage());
            }
            pages.remove(parameter.getPageId());
            return (V) view;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        view.fire(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> meta : metas.getItems()) {
            // the view keeps each control meta built at run time under its id
            view.updateControlMetadata(String.valueOf(meta.get("id")), meta);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        FormDataModel model = (FormDataModel) view.getModel();
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
                new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        view.fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        if (pk == null) {
            BizDataEventArgs create = new BizDataEventArgs(view);
            view.fire(p -> p.createNewData(create));
            if (create.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) create.getDataEntity());
            }
            // as on the platform, values set while the new data is created fire no change events
            model.beginInit();
            try {
                view.fire(p -> p.afterCreateNewData(new EventObject(view)));
            } finally {
                model.endInit();
            }
        } else if (Boolean.TRUE.equals(parameter.getCustomParam("iscopy")) && !(view instanceof ListView)) {
            // a copy opens the source's data as a new bill (no ids); afterCopyData follows
            model.load(pk);
            DynamicObject copy = model.getDataEntity();
            copy.set("id", null);
            for (Object value : copy.getValues().values()) {
                if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                        row.set("id", null);
                    }
                }
            }
            copy.getDataEntityState().setFromDatabase(false);
            view.fire(p -> p.afterCopyData(new EventObject(view)));
        } else {
            model.load(pk);
            view.fire(p -> p.afterLoadData(new EventObject(view)));
        }
        view.bindData(() -> {
            if (view instanceof ListView) {
                ((ListView) view).build();
            }
        });
        return (V) view;
    }

    private static com.alibaba.fastjson.JSONObject sentAsJson(DynamicObject object, int depth) {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            Object item = value.getValue();
            if (item instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) item) {
                    rows.add(depth < 3 ? sentAsJson(row, depth + 1) : row.getPkValue());
                }
                item = rows;
            } else if (item instanceof DynamicObject) {
                item = depth < 3 ? sentAsJson((DynamicObject) item, depth + 1) : ((DynamicObject) item).getPkValue();
            } else if (item instanceof kd.bos.dataentity.entity.LocaleString) {
                item = item.toString();
            }
            json.put(value.getKey(), item);
        }
        return json;
    }

    /** Whether a callback's plugin (the object or its class name) is this plugin of the page. */
    private static boolean samePlugin(Object target, IFormPlugin plugin) {
        return target == plugin || target != null && (target.getClass() == plugin.getClass()
                || plugin.getClass().getName().equals(target));
    }

    /** A user action starts a new request on the view: its plugins are made anew. */
    private static void request(IFormView view) {
        ((FormView) view).newRequest();
    }

    /** Called by a view when it has closed: its close callback goes to the parent's plugin. */
    public void closed(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        CloseCallBack callBack = parameter.getCloseCallBack();
        FormView parent = getView(parameter.getParentPageId());
        if (callBack == null || parent == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData());
        parent.newRequest();
        for (IFormPlugin plugin : new ArrayList<>(parent.getPlugins())) {
            if (samePlugin(callBack.getPlugin(), plugin)) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The user types or picks a value into a header field. */
    public void setValue(IFormView view, String key, Object value) {
        request(view);
        view.getModel().setValue(key, value);
    }

    /** The user types or picks a value into a cell of an entry row. */
    public void setValue(IFormView view, String key, Object value, int row) {
        request(view);
        view.getModel().setValue(key, value, row);
    }

    /** The user clicks a control: beforeClick, then click, on the listeners registered on it. */
    public void click(IFormView view, String key) {
        request(view);
        Control control = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : control.getListeners(ClickListener.class)) {
            listener.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener listener : control.getListeners(ClickListener.class)) {
                listener.click(new EventObject(control));
            }
        }
    }

    /** The user clicks a toolbar item: beforeItemClick, itemClick, then its operation if it has one. */
    public OperationResult clickItem(IFormView view, String toolbarKey, String itemKey, String operationKey) {
        request(view);
        Control toolbar = view.getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        for (ItemClickListener listener : toolbar.getListeners(ItemClickListener.class)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return null;
        }
        for (ItemClickListener listener : toolbar.getListeners(ItemClickListener.class)) {
            listener.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey));
        }
        return operationKey == null ? null : view.invokeOperation(operationKey);
    }

    /** The user runs an operation (a toolbar button bound to it). */
    public OperationResult operate(IFormView view, String operateKey) {
        request(view);
        return view.invokeOperation(operateKey);
    }

    /** The user selects list rows by primary key; the plugins hear listRowClick. */
    public void select(ListView view, Object... pks) {
        request(view);
        view.select(pks);
        ListSelectedRow row = view.getCurrentSelectedRowInfo();
        kd.bos.list.events.ListRowClickEvent event = new kd.bos.list.events.ListRowClickEvent(view,
                row == null ? -1 : row.getRowKey(), row);
        view.fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).listRowClick(event);
            }
        });
    }

    /** The user turns a list to a page (from 0). */
    public void turnPage(ListView view, int pageIndex) {
        request(view);
        view.showPage(pageIndex);
    }

    /** The user clicks a node of a tree list's tree: the plugins build the node's filter and the list reloads. */
    public void clickTreeNode(ListView view, String nodeId) {
        request(view);
        view.focusTreeNode(nodeId);
    }

    /** The user switches the view of a list grid (say to "cardview"); its listeners hear activeView. */
    public void activeView(IFormView view, String key, String activeView) {
        request(view);
        Control control = view.getControl(key);
        for (kd.bos.form.control.events.ActiveViewListener listener
                : control.getListeners(kd.bos.form.control.events.ActiveViewListener.class)) {
            listener.activeView(new kd.bos.form.control.events.ActiveViewEvent(control, activeView));
        }
    }

    /**
     * The user opens the F7 of a base-data field: beforeF7Select runs, then the picked entity's
     * base-data controller (if metadata names one) builds the picker's core filter; the event
     * holds the picker's filters.
     */
    public BeforeF7SelectEvent openF7(IFormView view, String key, int row) {
        request(view);
        Control control = view.getControl(key);
        IDataEntityProperty property = view.getModel().getProperty(key);
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setLookUp(true);
        picker.setParentPageId(view.getPageId());
        if (property instanceof BasedataProp) {
            picker.setBillFormId(((BasedataProp) property).getBaseEntityId());
            picker.setMultiSelect(property instanceof MulBasedataProp);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, picker);
        for (BeforeF7SelectListener listener : control.getListeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        String controller = picker.getBillFormId() == null ? null
                : kd.bos.entity.EntityMetadataCache.getBaseDataController(picker.getBillFormId());
        if (controller != null && !event.isCancel()) {
            // the base-data controller of the picked entity builds the picker's core filter
            kd.bos.form.field.events.BaseDataCustomControllerEvent core = new kd.bos.form.field.events.BaseDataCustomControllerEvent(
                    control, picker);
            try {
                ((kd.bos.base.AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance())
                        .buildBaseDataCoreFilter(core);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            for (QFilter filter : core.getQfilters()) {
                if (!picker.getListFilterParameter().getQFilters().contains(filter)) {
                    picker.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
        return event;
    }

    /** The rows the F7 offers: the base entity's stored rows that pass every filter set on it. */
    public List<DynamicObject> f7Rows(BeforeF7SelectEvent event) {
        ListShowParameter picker = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().allFilters());
        filters.addAll(event.getCustomQFilters());
        Control control = (Control) event.getSource();
        if (control instanceof kd.bos.form.field.BasedataEdit) {
            kd.bos.form.field.BasedataEdit edit = (kd.bos.form.field.BasedataEdit) control;
            filters.addAll(edit.getQFilters());
            if (edit.getQFilter() != null) {
                filters.add(edit.getQFilter());
            }
        }
        return Store.load(picker.getBillFormId(), filters.toArray(new QFilter[0]), null);
    }

    /** The user picks rows in the F7: the field takes them, then afterF7Select runs. */
    public void pickF7(IFormView view, String key, int row, Object... ids) {
        request(view);
        IDataEntityProperty property = view.getModel().getProperty(key);
        Object value = property instanceof MulBasedataProp ? ids : ids.length == 0 ? null : ids[0];
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            view.getModel().setValue(key, value, row);
        }
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Object id : ids) {
            picked.add(new ListSelectedRow(id));
        }
        Control control = view.getControl(key);
        for (AfterF7SelectListener listener : control.getListeners(AfterF7SelectListener.class)) {
            listener.afterF7Select(new AfterF7SelectEvent(control, picked, row));
        }
    }

    /** The user opens a list row's bill: beforeShowBill may change or cancel it, then the list shows it. */
    public BillShowParameter showBill(ListView view, Object pk) {
        request(view);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(view.getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent event = new kd.bos.list.events.BeforeShowBillFormEvent(view, parameter);
        view.fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeShowBill(event);
            }
        });
        if (!event.isCancel()) {
            view.showForm(parameter);
        }
        return parameter;
    }

    /** The user clicks a hyperlink: a list cell, or a field or entry cell of a form. */
    public void hyperLink(IFormView view, String key, int row) {
        request(view);
        HyperLinkClickEvent event = new HyperLinkClickEvent(view, key, row);
        if (view instanceof ListView) {
            kd.bos.dataentity.entity.DynamicObjectCollection rows = ((ListView) view).getRows();
            ListSelectedRow clicked = row >= 0 && row < rows.size() ? new ListSelectedRow(rows.get(row).getPkValue()) : null;
            if (clicked != null) {
                clicked.setRowKey(row);
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(
                    new kd.bos.form.events.BillListHyperLinkClickEvent(view, key, row, clicked));
            ((ListView) view).fire(p -> {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).billListHyperLinkClick(args);
                }
            });
            return;
        }
        for (Control control : ((FormView) view).getCreatedControls().values().toArray(new Control[0])) {
            for (HyperLinkClickListener listener : control.getListeners(HyperLinkClickListener.class)) {
                if (control.getKey().equals(key) || view.getModel().getDataEntityType().getEntryOf(key) != null
                        && control.getKey().equals(view.getModel().getDataEntityType().getEntryOf(key))) {
                    listener.hyperLinkClick(event);
                }
            }
        }
    }

    /** The user opens the F7 of a list filter column: filterColumnSetFilter gives the picker's filters. */
    public kd.bos.form.events.SetFilterEvent filterColumnF7(ListView view, String fieldName) {
        request(view);
        kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(view, fieldName, new ArrayList<>());
        view.fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterColumnSetFilter(event);
            }
        });
        return event;
    }

    /** The user opens the F7 of a field of the list's filter panel. */
    public kd.bos.form.field.events.BeforeFilterF7SelectEvent filterContainerF7(ListView view, String fieldName) {
        request(view);
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(view, fieldName);
        view.fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).filterContainerBeforeF7Select(event);
            }
        });
        return event;
    }

    /** The user answers the last confirm box the view showed; its callback goes to the plugins. */
    public void answer(IFormView view, MessageBoxResult result) {
        request(view);
        List<FormView.Confirm> confirms = ((FormView) view).getConfirms();
        FormView.Confirm confirm = confirms.get(confirms.size() - 1);
        if (confirm.listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, confirm.listener.getCallBackId(), result, confirm.customValue);
        for (IFormPlugin plugin : new ArrayList<>(((FormView) view).getPlugins())) {
            if (confirm.listener.getPlugin() == null || samePlugin(confirm.listener.getPlugin(), plugin)) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** The user adds a row to an entry; the model fires afterAddRow. */
    public int addEntryRow(IFormView view, String entryKey) {
        request(view);
        return view.getModel().createNewEntryRow(entryKey);
    }

    /** The user deletes entry rows: beforeDeleteRow may stop it, afterDeleteRow follows. */
    public boolean deleteEntryRows(IFormView view, String entryKey, int... rows) {
        request(view);
        IDataEntityProperty property = view.getModel().getProperty(entryKey);
        EntryProp entry = property instanceof EntryProp ? (EntryProp) property
                : new EntryProp(entryKey, view.getModel().getEntryEntity(entryKey).getDynamicObjectType());
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        ((FormView) view).fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return false;
        }
        view.getModel().deleteEntryRows(entryKey, rows);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rows);
        ((FormView) view).fire(p -> p.afterDeleteRow(after));
        return true;
    }

    /** The client sends a custom event of a control. */
    public void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        request(view);
        CustomEventArgs args = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        ((FormView) view).fire(p -> p.customEvent(args));
    }

    /** The user closes the page. */
    public void close(IFormView view) {
        request(view);
        view.close();
    }
}
