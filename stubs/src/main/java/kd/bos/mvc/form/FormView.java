/*
 * Stand-in for the platform's form view. It keeps what plugins tell it (visible, enable,
 * notifications and messages with their type, confirm boxes with their callbacks, forms shown,
 * data returned to the parent, operations run) so a run or a test can read it back, and it
 * calls the form's plugins through kd.bos.mvc.FormHost. A shown form's date custom params
 * become text, as they do on their way to the page.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.ControlFactory;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.Operations;
import kd.bos.mvc.PageCache;

/**
 * Records what plugins ask of it in lists and maps, and its callers read them back instead of a
 * page showing anything. invokeOperation fires initOperateOption and then beforeDoOperation; a
 * cancel is recorded as a failed run, and otherwise Operations.run does the work before
 * afterDoOperation fires. bindData sets the binding flag while beforeBindData, the given step, the
 * entry-grid rebinds and afterBindData run, so an updateView() made inside that pass does not bind
 * again. Only a view that has been bound once rebinds on updateView(). close fires beforeClosed,
 * stops if a plugin cancels, and otherwise marks the view closed, fires pageRelease and tells the
 * host, once only.
 */
public class FormView extends kd.bos.form.AbstractFormView {

    /** A notification or message the view showed: its kind (tip, error, success, message) and text. */
    public static final class Notice {
        public final String type;
        public final String text;

        Notice(String type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return type + ": " + text;
        }
    }

    /** A confirm box the view showed, with the callback its answer goes to. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttonNames;
        /** The caller's value that comes back with the answer. */
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
            this(message, options, listener, buttonNames, null);
        }

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, Map<Integer, String> buttonNames,
                String customValue) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.buttonNames = buttonNames;
            this.customValue = customValue;
        }
    }

    /**
     * An operation invoked on the view: its key, whether a plugin cancelled it, its result, and the
     * confirm message it was set up with (the run goes on as after the user's yes).
     */
    public static final class OperationRun {
        public final String key;
        public final boolean cancelled;
        public final OperationResult result;
        public final String confirmMessage;

        OperationRun(String key, boolean cancelled, OperationResult result) {
            this(key, cancelled, result, null);
        }

        OperationRun(String key, boolean cancelled, OperationResult result, String confirmMessage) {
            this.key = key;
            this.cancelled = cancelled;
            this.result = result;
            this.confirmMessage = confirmMessage;
        }
    }

    protected final FormHost host;
    protected final FormShowParameter parameter;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<OperationRun> operations = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private IDataModel model;
    private Object returnData;
    private boolean closed;
    private boolean loading;
    private boolean bound;
    private boolean binding;

    public FormView(FormHost host, FormShowParameter parameter) {
        this.host = host;
        this.parameter = parameter;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /**
     * Starts a request as the platform does: each plugin is made anew (a plugin keeps no state
     * from one request to the next but in the page cache and the model), gets the view, and is
     * initialised and registers its listeners again. A plugin with no public no-argument
     * constructor is kept.
     */
    public void newRequest() {
        for (int i = 0; i < plugins.size(); i++) {
            IFormPlugin plugin = plugins.get(i);
            try {
                IFormPlugin fresh = plugin.getClass().getConstructor().newInstance();
                fresh.setView(this);
                plugins.set(i, fresh);
            } catch (ReflectiveOperationException e) {
                continue;
            }
        }
        for (Control control : controls.values()) {
            control.clearListeners();
        }
        startRequest();
    }

    /** Prepares the plugins for a request: initialize, then registerListener. */
    public void startRequest() {
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new java.util.EventObject(this)));
    }

    /** Calls each plugin of the form in order. */
    public void fire(Consumer<IFormPlugin> call) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            call.accept(plugin);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        String entity = EntityMetadataCache.getFormEntity(parameter.getFormId());
        return entity == null ? parameter.getFormId() : entity;
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void cacheFormShowParameter() {
        pageCache.put("formShowParameter", String.valueOf(parameter.getCustomParams()));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : ControlFactory.create(this, key);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            if (item.getKey() != null) {
                if (item.getView() == null) {
                    item.setView(this, item.getKey());
                }
                controls.put(item.getKey(), item);
            }
            if (item instanceof kd.bos.form.container.Container
                    && item.getState().get("items") instanceof List) {
                createControlIndex(((kd.bos.form.container.Container) item).getItems());
            }
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return host.getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return host.getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.getView(pageId);
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return getParentView();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> ControlFactory.service(this, t));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Whether a key is visible: true unless the view was told otherwise. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, value);
        }
    }

    /** Whether a key is enabled: true unless the view was told otherwise. */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    public boolean isEnable(String key, int rowIndex) {
        Boolean row = enable.get(key + "#" + rowIndex);
        return row == null ? isEnable(key) : row;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
        if (bound && !binding && !(this instanceof kd.bos.mvc.list.ListView)) {
            bindData(() -> {
            });
        }
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
        Control control = controls.get(key);
        if (!binding && control instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) control).bindData();
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedKeys.add(key + "#" + rowIndex);
        String entry = model == null ? null : model.getDataEntityType().getEntryOf(key);
        Control control = controls.get(entry == null ? key : entry);
        if (control instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) control).setRowData(rowIndex);
        }
    }

    /**
     * Binds the data to the page as the platform does on open and on updateView(): beforeBindData,
     * the step given (a list builds its rows there), the entry grids bind their rows, afterBindData.
     */
    public void bindData(Runnable between) {
        binding = true;
        try {
            fire(p -> p.beforeBindData(new java.util.EventObject(this)));
            between.run();
            for (Control control : new ArrayList<>(controls.values())) {
                if (control instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) control).bindData();
                }
            }
            fire(p -> p.afterBindData(new java.util.EventObject(this)));
        } finally {
            binding = false;
            bound = true;
        }
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message));
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored here and the notice is only recorded as a tip, whereas the platform
        // keeps the notification on the page for that time.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add(new Notice("success", message));
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // As with tips, the delay is dropped and only a success notice is recorded.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        notices.add(new Notice("message", message));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        notices.add(new Notice(result.isSuccess() ? "success" : "error", result.getMessage()));
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, types, listener, buttonNames);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail text and the confirm type are not kept, so a test cannot read them back; only
        // the message, options, listener and button names are recorded.
        confirms.add(new Confirm(message, options, listener, buttonNames));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirms.add(new Confirm(message, options, listener, buttonNames, customValue));
    }

    @Override
    public void showLoading(LocaleString text) {
        // The text is ignored and only a flag is set; no loading mask is shown.
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void showForm(FormShowParameter shown) {
        if (shown.getParentPageId() == null) {
            shown.setParentPageId(getPageId());
        }
        // Custom params travel to the page as text: a date arrives as "yyyy-MM-dd HH:mm:ss".
        for (Map.Entry<String, Object> param : shown.getCustomParams().entrySet()) {
            if (param.getValue() instanceof java.util.Date) {
                param.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) param.getValue()));
            }
        }
        shownForms.add(shown);
    }

    @Override
    public void sendFormAction(IFormView view) {
        updatedKeys.add("action:" + view.getPageId());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "saveandnew".equals(operateKey) ? new kd.bos.entity.operate.SaveAndNew(operateKey, this)
                : "new".equals(operateKey) ? new kd.bos.form.operate.New(operateKey, this) : new FormOperate(operateKey, this);
        operate.setOption(option);
        kd.bos.form.events.InitOperateOptionEventArgs init = new kd.bos.form.events.InitOperateOptionEventArgs(operate);
        fire(p -> p.initOperateOption(init));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            operations.add(new OperationRun(operateKey, true, cancelled, operate.getConfirmMessage()));
            return cancelled;
        }
        if (operate instanceof kd.bos.form.operate.New && this instanceof kd.bos.mvc.list.ListView) {
            // A list's new opens its bill form, or the one a plugin pointed it at, for a new record.
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            String formId = ((kd.bos.form.operate.New) operate).getViewBillFormId();
            bill.setFormId(formId != null ? formId : ((kd.bos.mvc.list.ListView) this).getBillFormId());
            bill.setStatus(OperationStatus.ADDNEW);
            showForm(bill);
        }
        OperationResult result = Operations.run(operateKey, this, option);
        operations.add(new OperationRun(operateKey, false, result, operate.getConfirmMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new java.util.EventObject(this)));
        host.closed(this);
    }

    public boolean isClosed() {
        return closed;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    /** The texts of the notices of one kind, in order. */
    public List<String> getNotices(String type) {
        List<String> texts = new ArrayList<>();
        for (Notice notice : notices) {
            if (notice.type.equals(type)) {
                texts.add(notice.text);
            }
        }
        return texts;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The controls that plugins asked for, by key. */
    public Map<String, Control> getCreatedControls() {
        return controls;
    }

    public List<OperationRun> getOperations() {
        return operations;
    }

    /** The form's metadata name for a control key, where metadata.properties gives one. */
    public String controlKind(String key) {
        return EntityMetadataCache.getControlKind(getFormId(), key);
    }
}
