/*
 * Stand-in for the platform's base-data controller: the plugin a base-data entity names (in
 * metadata.properties, "entity.controller = class") to build the core filter of every picker of
 * that entity. The host (kd.bos.mvc.FormHost.openF7) calls it; the platform's own core filter
 * adds nothing here, so the base hook leaves the event as it is.
 */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // the platform's default core filter is empty
    }
}
