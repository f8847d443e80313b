/*
 * Clears the change markers on the given fields of every row in one entry of the form's model, so
 * those fields no longer count as unsaved edits.
 */
package kd.wtc.wtp.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

/**
 * 视图处理工具。
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * 把分录每行的这些字段标为未修改，关闭界面时不因它们提示保存。
     */
    public static void setEntryFieldNotChanged(IFormView view, String entryKey, String[] fields) {
        for (DynamicObject row : view.getModel().getEntryEntity(entryKey)) {
            for (String field : fields) {
                row.getDataEntityState().setDirty(field, false);
                // Dirty is cleared by field name, but the business-change flag needs the property
                // ordinal, so a field the row type lacks skips that second step.
                IDataEntityProperty property = row.getDataEntityType().getProperty(field);
                if (property != null) {
                    row.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
            }
        }
    }
}
