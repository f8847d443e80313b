/*
 * Stand-in for the platform's form configuration: the caption a form is shown under, and the
 * entity type the form edits.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final LocaleString caption;
    private final String entityTypeId;

    public FormConfig(LocaleString caption) {
        this(caption, null);
    }

    public FormConfig(LocaleString caption, String entityTypeId) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
