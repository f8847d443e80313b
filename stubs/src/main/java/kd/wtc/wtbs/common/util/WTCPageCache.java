/*
 * Stand-in for the attendance apps' typed page cache: it keeps values in a view's page cache,
 * text as it is and other values as JSON, and reads them back as the type asked for.
 */
package kd.wtc.wtbs.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class WTCPageCache {

    private final IPageCache pageCache;

    public WTCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null || type == String.class) {
            return type.cast(text);
        }
        return JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
