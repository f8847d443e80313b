/*
 * Stand-in for the HR layer's typed page cache: values are kept as JSON text in the view's page
 * cache and read back with their type.
 */
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class HRPageCache {

    private final IFormView view;

    public HRPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, value == null ? null : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }
}
