/*
 * Stand-in for the platform's operation services: what an operation key does on the store
 * once no plugin has cancelled it. On a form it acts on the model's object; on a list, on the
 * selected rows. save/submit/audit/unaudit write the object (and its status), delete removes,
 * saveandnew saves then starts a blank object, enable/disable set "enable", copy stores a copy under a new id, refresh reloads, close closes.
 * Other keys change nothing and succeed, as an operation with no service does. An app's own
 * operation service is registered by key (and entity) with register().
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class Operations {

    /** An operation service: it acts on the view's data and says how it went. */
    public interface Action {
        OperationResult run(FormView view, OperateOption option);
    }

    private static final Map<String, Action> ACTIONS = new HashMap<>();

    static {
        AttFileOperations.register();
    }

    private Operations() {
    }

    /** Registers a service for an operation key, on one entity or (entity null) on all. */
    public static void register(String entity, String key, Action action) {
        ACTIONS.put(entity == null ? key : entity + "/" + key, action);
    }

    /** What the operation does without an app service (an app service may end with it). */
    public static OperationResult runDefault(String key, FormView view) {
        return view instanceof ListView ? onList(key, (ListView) view) : onForm(key, view);
    }

    public static OperationResult run(String key, FormView view, OperateOption option) {
        Action action = ACTIONS.getOrDefault(view.getEntityId() + "/" + key, ACTIONS.get(key));
        if (action != null) {
            return action.run(view, option);
        }
        return view instanceof ListView ? onList(key, (ListView) view) : onForm(key, view);
    }

    private static OperationResult onForm(String key, FormView view) {
        OperationResult result = new OperationResult();
        DynamicObject data = view.getModel().getDataEntity(true);
        switch (key) {
            case "save":
            case "saveandnew":
            case "submit":
            case "audit":
            case "unaudit":
                List<String> missing = missingInput(view);
                if (!missing.isEmpty()) {
                    for (String field : missing) {
                        result.addErrorInfo(new OperateErrorInfo(data.getPkValue(), field + " is required."));
                    }
                    result.setMessage(missing + " is required.");
                    return result;
                }
                setStatus(data, key);
                Store.save(data);
                view.getModel().setDataChanged(false);
                result.getSuccessPkIds().add(data.getPkValue());
                if ("saveandnew".equals(key)) {
                    view.getModel().createNewData();
                }
                break;
            case "delete":
                Store.delete(data.getDataEntityType().getName(), new QFilter[] {new QFilter("id", "=", data.getPkValue())});
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "refresh":
                view.getModel().load(data.getPkValue());
                break;
            case "close":
                view.close();
                break;
            default:
                break;
        }
        return result;
    }

    private static OperationResult onList(String key, ListView view) {
        OperationResult result = new OperationResult();
        String entity = view.getBillFormId();
        for (Object pk : view.getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject row = Store.find(entity, pk);
            if (row == null) {
                continue;
            }
            switch (key) {
                case "delete":
                    Store.delete(entity, new QFilter[] {new QFilter("id", "=", pk)});
                    break;
                case "enable":
                case "disable":
                    row.set("enable", "enable".equals(key) ? "1" : "0");
                    break;
                case "submit":
                case "audit":
                case "unaudit":
                    setStatus(row, key);
                    break;
                case "copy":
                    DynamicObject copy = Store.copy(row);
                    copy.set("id", ID.genLongId());
                    Store.insert(copy);
                    result.getSuccessPkIds().add(copy.getPkValue());
                    continue;
                default:
                    break;
            }
            result.getSuccessPkIds().add(pk);
        }
        if ("refresh".equals(key) || "delete".equals(key) || "copy".equals(key)) {
            view.refresh();
        }
        return result;
    }

    private static void setStatus(DynamicObject data, String key) {
        if (!data.containsProperty("status")) {
            return;
        }
        String status = data.getString("status");
        if ("submit".equals(key)) {
            data.set("status", "B");
        } else if ("audit".equals(key)) {
            data.set("status", "C");
        } else if ("unaudit".equals(key) || status == null || status.isEmpty()) {
            data.set("status", "A");
        }
    }

    /** Fields whose editor a plugin made must-input and that hold no value. */
    private static List<String> missingInput(FormView view) {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Control> control : view.getCreatedControls().entrySet()) {
            if (control.getValue() instanceof FieldEdit && ((FieldEdit) control.getValue()).isMustInput()
                    && view.isVisible(control.getKey())) {
                String entry = view.getModel().getDataEntityType().getEntryOf(control.getKey());
                if (entry != null) {
                    // An entry field is required on each row the entry has (none: nothing missing).
                    for (int row = 0; row < view.getModel().getEntryRowCount(entry); row++) {
                        if (empty(view.getModel().getValue(control.getKey(), row))) {
                            missing.add(control.getKey());
                            break;
                        }
                    }
                } else if (empty(view.getModel().getValue(control.getKey()))) {
                    missing.add(control.getKey());
                }
            }
        }
        return missing;
    }

    private static boolean empty(Object value) {
        return value == null || "".equals(value.toString().trim());
    }
}
