/*
 * Stand-in for the platform's embedded-form control: a form shown inside another, for an entity
 * (metadata "form.control.key.refentity") under a name ("form.control.key.name").
 */
package kd.bos.form.control.embedform;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;

public class EmbedForm extends Control {

    public String getRefEntityNumber() {
        return EntityMetadataCache.getControlProperty(view.getFormShowParameter().getFormId(), key, "refentity");
    }

    public LocaleString getName() {
        String name = EntityMetadataCache.getControlProperty(view.getFormShowParameter().getFormId(), key, "name");
        return name == null ? null : new LocaleString(name);
    }
}
