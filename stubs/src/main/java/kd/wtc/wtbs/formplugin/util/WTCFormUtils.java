/*
 * Stand-in for the attendance apps' form helpers. setTips reads the enabled tip configured for a form (entity wtbs_tipsconfig: formid, content, enable) and shows it in the form's 'tips' label, or hides the label when none is configured.
 * isSave tells the save-type operations; showIllegalNumTipAndClean checks a number against its
 * range and clears the field with a tip when it falls outside; addEntryClosedCallBack and
 * setSelectedRows put the rows a multi-select picker returns into the entry that holds a base-data
 * field; showDetailView opens a record read-only.
 */
package kd.wtc.wtbs.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class WTCFormUtils {

    private WTCFormUtils() {
    }

    public static void setTips(IFormView view, String formId) {
        DynamicObject tip = QueryServiceHelper.queryOne("wtbs_tipsconfig", "content",
                new QFilter[] {new QFilter("formid", "=", formId), new QFilter("enable", "=", "1")});
        boolean shown = tip != null && tip.getString("content") != null && !tip.getString("content").isEmpty();
        if (shown) {
            Label label = view.getControl("tips");
            label.setText(tip.getString("content"));
        }
        view.setVisible(shown, "tips");
    }

    private static final java.util.Set<String> SAVE_KEYS = new java.util.HashSet<>(java.util.Arrays.asList("save", "submit",
            "saveandnew", "submitandaudit", "confirmchange", "confirmchangenoaudit"));

    public static boolean isSave(kd.bos.form.events.BeforeDoOperationEventArgs args) {
        return SAVE_KEYS.contains(((kd.bos.form.operate.AbstractOperate) args.getSource()).getOperateKey());
    }

    /**
     * Whether a number lies in the range (each end included when its flag says so); outside it
     * the field is cleared and a tip names the range.
     */
    public static boolean showIllegalNumTipAndClean(IFormView view, String key, java.math.BigDecimal min,
            java.math.BigDecimal max, boolean includeMin, boolean includeMax, java.math.BigDecimal value) {
        int low = value.compareTo(min);
        int high = value.compareTo(max);
        boolean legal = (includeMin ? low >= 0 : low > 0) && (includeMax ? high <= 0 : high < 0);
        if (!legal) {
            String name = view.getModel().getProperty(key).getDisplayName().getLocaleValue();
            view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("“{0}”的取值范围为{1}{2}，{3}{4}，请重新输入。",
                    "WTCFormUtils_0", "wtc-wtbs-formplugin", name, includeMin ? "[" : "(", min.toPlainString(),
                    max.toPlainString(), includeMax ? "]" : ")"));
            view.getModel().setValue(key, null);
        }
        return legal;
    }

    /**
     * Adds the records a multi-select picker returned to the entry holding the field: each one not
     * yet there fills the first row whose field is empty, else a new row.
     */
    public static void addEntryClosedCallBack(IFormView view, String fieldKey, kd.bos.form.events.ClosedCallBackEvent event) {
        if (!(event.getReturnData() instanceof kd.bos.entity.datamodel.ListSelectedRowCollection)) {
            return;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection picked = (kd.bos.entity.datamodel.ListSelectedRowCollection) event.getReturnData();
        String entry = view.getModel().getDataEntityType().getEntryOf(fieldKey);
        for (Object pk : picked.getPrimaryKeyValues()) {
            if (rowOf(view, entry, fieldKey, pk) >= 0) {
                continue;
            }
            int row = rowOf(view, entry, fieldKey, null);
            view.getModel().setValue(fieldKey, pk, row >= 0 ? row : view.getModel().createNewEntryRow(entry));
        }
        view.updateView(entry);
    }

    /**
     * Makes the entry holding the field hold the picked records: rows of records not picked go,
     * picked records not there yet are added (into an empty row first).
     */
    public static void setSelectedRows(IFormView view, String fieldKey, kd.bos.entity.datamodel.ListSelectedRowCollection picked) {
        String entry = view.getModel().getDataEntityType().getEntryOf(fieldKey);
        java.util.List<Object> pks = java.util.Arrays.asList(picked.getPrimaryKeyValues());
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject value = rows.get(i).getDynamicObject(fieldKey);
            if (value != null && pks.stream().noneMatch(pk -> kd.bos.db.Store.same(pk, value.getPkValue()))) {
                view.getModel().deleteEntryRow(entry, i);
            }
        }
        for (Object pk : pks) {
            if (rowOf(view, entry, fieldKey, pk) < 0) {
                int row = rowOf(view, entry, fieldKey, null);
                view.getModel().setValue(fieldKey, pk, row >= 0 ? row : view.getModel().createNewEntryRow(entry));
            }
        }
        view.updateView(entry);
    }

    /** The first row whose field holds the record (or, for null, holds nothing); -1 when none. */
    private static int rowOf(IFormView view, String entry, String fieldKey, Object pk) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject value = rows.get(i).getDynamicObject(fieldKey);
            if (pk == null ? value == null : value != null && kd.bos.db.Store.same(value.getPkValue(), pk)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens one record of a form read-only, in a modal window. */
    public static void showDetailView(IFormView view, String formId, Object pkId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        view.showForm(parameter);
    }
}
