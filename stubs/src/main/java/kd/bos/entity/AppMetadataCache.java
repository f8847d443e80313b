/*
 * Stand-in for the platform's application metadata cache: an app is found by its number among
 * the apps the store holds (bos_devportal_bizapp rows with id and number).
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = Store.select("bos_devportal_bizapp",
                new QFilter[] {new QFilter("number", "=", appNumber)}, null);
        if (apps.isEmpty()) {
            return null;
        }
        DynamicObject app = apps.get(0);
        return new AppInfo(app.getString("id"), app.getString("number"));
    }
}
