/*
 * Stand-in for the platform's form metadata cache: the metadata of a form's operation, read from
 * metadata.properties through kd.bos.entity.EntityMetadataCache.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.DefaultEntityOperate;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /**
     * The form's configuration ("form.form.caption=...", and "form.form.entitytypeid=..." where the
     * entity differs from the form id), or null for a form the metadata does not name.
     */
    public static FormConfig getFormConfig(String formId) {
        String caption = EntityMetadataCache.getFormProperty(formId, "caption");
        String entityTypeId = EntityMetadataCache.getFormProperty(formId, "entitytypeid");
        return caption == null ? null : new FormConfig(new LocaleString(caption), entityTypeId == null ? formId : entityTypeId);
    }

    public static DefaultEntityOperate getFormOperation(String formId, String operationKey) {
        String successMsg = EntityMetadataCache.getOperationProperty(formId, operationKey, "successmsg");
        return new DefaultEntityOperate(operationKey, successMsg == null ? null : new LocaleString(successMsg));
    }
}
