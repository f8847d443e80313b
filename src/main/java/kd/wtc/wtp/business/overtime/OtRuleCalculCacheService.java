/*
 * Stores in the page cache, as JSON, the compensation-mode list passed when a page opened, and
 * guards access to it with a per-page lock. The lock lives in a static set that all instances
 * share, keyed by page id. Callers take getLock, read with getChildInfoListWithLock, then call
 * unLock in a finally block.
 */
package kd.wtc.wtp.business.overtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.wtc.wtp.common.ot.ChildInfo;

/**
 * 加班计算规则页面的补偿方式缓存：打开页面时传入的 CHILD_PARAM（ChildInfo 列表的 JSON）放入页面缓存，
 * 读写在页面锁内进行，同一页面同一时间只允许一个处理。
 */
public class OtRuleCalculCacheService {

    private static final String CHILD_PARAM = "CHILD_PARAM";
    /**
     * A page id in this set means some instance holds that page's lock; add returns false when the
     * id is already there, so acquiring the lock is one atomic step.
     */
    private static final Set<String> LOCKED_PAGES = ConcurrentHashMap.newKeySet();

    private final IFormView view;
    /**
     * Records whether this instance won the lock, so unLock never removes a lock that another
     * instance holds for the same page.
     */
    private boolean locked;

    public OtRuleCalculCacheService(IFormView view) {
        this.view = view;
    }

    /**
     * 获取页面锁
     *
     * @return false when another process holds the page
     */
    public boolean getLock() {
        locked = LOCKED_PAGES.add(view.getPageId());
        return locked;
    }

    public String getTip() {
        return ResManager.loadKDString("数据正在处理中，请稍后再试。", "OtRuleCalculCacheService_0", "wtc-wtp-business");
    }

    /**
     * 补偿方式列表：页面缓存中的，否则取打开参数 singleInfo 或页面参数中的 CHILD_PARAM 并写入缓存。须在持锁时调用。
     */
    public List<ChildInfo> getChildInfoListWithLock() {
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(CHILD_PARAM);
        // On the first read the list comes from the CHILD_PARAM custom parameter, then from the
        // CHILD_PARAM key of a singleInfo map, and otherwise it is empty.
        if (json == null) {
            Object param = view.getFormShowParameter().getCustomParam(CHILD_PARAM);
            Object singleInfo = view.getFormShowParameter().getCustomParam("singleInfo");
            if (param == null && singleInfo instanceof java.util.Map) {
                param = ((java.util.Map<?, ?>) singleInfo).get(CHILD_PARAM);
            }
            // A string is kept as it is, other objects are serialized, and null becomes "[]".
            // Caching the result means later reads skip the show parameters.
            json = param == null ? "[]" : param instanceof String ? (String) param : JSON.toJSONString(param);
            pageCache.put(CHILD_PARAM, json);
        }
        // Wrapping the parsed list in a new ArrayList gives the caller a list it can change.
        return new ArrayList<>(JSON.parseArray(json, ChildInfo.class));
    }

    /**
     * 释放本实例持有的页面锁
     */
    public void unLock() {
        if (locked) {
            LOCKED_PAGES.remove(view.getPageId());
            locked = false;
        }
    }
}
