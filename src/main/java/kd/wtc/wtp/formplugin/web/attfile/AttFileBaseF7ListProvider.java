/*
 * Serves the rows of an attendance-file selection list from a query result that is cached once per
 * filter set, instead of letting the platform page the table directly. getData first rebuilds the
 * cached DataSet when the filter text has changed or the cache can't be read, and stores its cache
 * id, the filter text and the row count in the shared page cache. It then reads the requested page
 * of ids from that cache and has the platform load only those rows. Last, it looks up each row's
 * boid and sets the description column to a view label when that boid has more than one matching
 * record.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.util.WTCPageCache;

/**
 * 类描述：考勤档案F7 listView数据查询类
 */
public class AttFileBaseF7ListProvider extends ListDataProvider {

    private static final Log LOG = LogFactory.getLog(AttFileBaseF7ListProvider.class);
    /**
     * Maps each listed row's id to its boid. resetColunmData fills it and resetListViewHisData
     * reads it, so the two must run in that order.
     */
    private Map<Long, Long> fileBoidMap;
    private WTCPageCache pageCache;
    /**
     * Total row count. It is set only when this instance rebuilds the cache; otherwise it stays 0
     * until getData reads it back from the page cache.
     */
    private int rowNum;


    /**
     * Takes the page cache shared with the list form, which keeps the qfilter, cacheId and rowNum
     * keys across requests.
     */
    AttFileBaseF7ListProvider(WTCPageCache pageCache){
        this.pageCache = pageCache;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        //分页查询考勤档案详情数据
        queryAttFileBaseDataSet();
        //进行分页查询
        DynamicObjectCollection rows = resetQFilter(start, limit);
        //查询条目内容
        resetColunmData(rows);
        //设置总条数
        if (0 == rowNum ){
            // Reached when this call didn't rebuild the cache, as when paging with unchanged
            // filters. The count saved by the earlier rebuild, say 250, is read back so the pager
            // still shows 250.
            rowNum = pageCache.get("rowNum", Integer.class);
        }
        getQueryResult().setBillDataCount(rowNum);
        getQueryResult().setDataCount(rowNum);
        return rows;
    }

    /**
     * 给平台过滤条件重新设值，对档案id列进行分批查询
     * @param start start
     * @param limit limit
     * @return .
     */
    private DynamicObjectCollection resetQFilter(int start, int limit){
        List<QFilter> qFilters = getQFilters();
        // Snapshot of the platform filters, put back at the end so the id-based replacement below
        // doesn't carry into later queries.
        List<QFilter> copyQFilters = new ArrayList<>(qFilters);
        String cacheId = pageCache.get("cacheId", String.class);
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
        // start and limit are applied to the cached result, not to the table.
        List<Row> list = cachedDataSet.getList(start, limit);
        DynamicObjectCollection dynamicObjectCollection;
        if(list.isEmpty()){
            //查询结果为空时 不替换原有过滤条件，获取的数据为空
            qFilters.add(new QFilter("1", "!=", 1));
            dynamicObjectCollection = super.getData(start, limit);
        }else {
            List<Long> pkIds = list.stream()
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            qFilters.clear();
            qFilters.add(new QFilter("id", "in", pkIds));
            // Start is 0 because the id filter already selects exactly this page; passing start
            // again would skip rows within it.
            dynamicObjectCollection = super.getData(0, limit);
        }
        qFilters.clear();
        qFilters.addAll(copyQFilters);
        return dynamicObjectCollection;
    }

    /**
     * 给返回的列表数据进行重新赋值
     * @param rows 原始返回值
     */
    private void resetColunmData(DynamicObjectCollection rows){
        List<Object> attFileIdList = rows.stream().map(dy -> dy.get("id")).collect(Collectors.toList());
        //列表查询
        List<DynamicObject> fileDys = AttFileQueryServiceImpl.getInstance().queryAttFileByIds("id, boid", attFileIdList);
        // If an id appears twice, the first boid is kept instead of throwing.
        fileBoidMap = fileDys.stream().collect(Collectors.toMap(fileDy -> fileDy.getLong("id"), fileDy -> fileDy.getLong("boid"),
                (oldValue, newValue) -> oldValue));
        Set<Long> attFileBoidSet = fileDys.stream().map(fileDy -> fileDy.getLong("boid")).collect(Collectors.toSet());
        //替换查看中历史数据
        resetListViewHisData(rows, attFileBoidSet);
    }

    /**
     * 替换查看中历史数据
     * @param rows .
     * @param attFileBoidSet  .
     */
    private void resetListViewHisData(DynamicObjectCollection rows, Set<Long> attFileBoidSet){
        List<QFilter> qFilters = new ArrayList<>(getQFilters());
        // This call also changes the list itself: the bsed filter is swapped for its first part,
        // and the date from its second part is returned for the in-memory check below.
        Date endDate = getEndDateAndResetQFliter(qFilters);
        // Limits the record query to the boids of the rows on this page.
        qFilters.add(new QFilter("boid", "in", attFileBoidSet));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        DynamicObject[] dys = helper.queryOriginalArray("boid, id, bsled", qFilters.toArray(new QFilter[0]));
        //当第二筛选器为 选择日期之前的记录时，只替换选择日期之前的历史数据
        List<DynamicObject> dynamicObjects = endDate == null ? Arrays.stream(dys).collect(Collectors.toList())
                : Arrays.stream(dys).filter(dy -> dy.getDate("bsled").compareTo(endDate) >= 0).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> boidMap = dynamicObjects.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        boolean containsDescProp = false;
        if (!CollectionUtils.isEmpty(rows)) {
            // Only the first row is checked, on the premise that every row of the list has the
            // same type.
            containsDescProp = rows.get(0).containsProperty("description");
        }
        if (containsDescProp) {
            for (DynamicObject row : rows) {
                long id = row.getLong("id");
                Long boid = fileBoidMap.get(id);
                List<DynamicObject> boIdDys = boidMap.get(boid);
                if (boIdDys == null || boIdDys.size() == 0) {
                    continue;
                }
                int size = boIdDys.size();
                // A boid with two or more matching records gets the localized view label and a
                // single record gets an empty description. A row whose boid has no match is left
                // as it was.
                if (size > 1) {
                    row.set("description", ResManager.loadKDString("查看","AttFileBaseF7ListProvider_0",
                            "wtc-wtp-formplugin",new Object[0]));
                } else {
                    row.set("description", "");
                }
            }
        }
    }

    /**
     * 解析qfilter设置过滤条件
     * @param qFilters 过滤条件
     * @return bsed过滤条件中的结束日期，没有时为null
     */
    private Date getEndDateAndResetQFliter(List<QFilter> qFilters) {
        Date endDate = null;
        int size = qFilters.size();
        for (int i = 0; i < size; i++) {
            QFilter qFilter = qFilters.get(i);
            String property = qFilter.getProperty();
            // A bsed filter is split in two: its first part stays as the filter and the value of
            // its second part becomes the end date.
            if ("bsed".equals(property)) {
                QFilter[] recombine = qFilter.recombine();
                if (recombine == null || recombine.length < 2) {
                    // Stops at the first bsed filter that can't be split, returning the end date
                    // found so far, or null if none.
                    return endDate;
                }
                Object value = qFilter.recombine()[1].getValue();
                if (value != null) {
                    endDate = (Date) value;
                }
                qFilters.set(i, qFilter.recombine()[0]);
            }
        }
        return endDate;
    }

    /**
     * 筛选条件变更或缓存失效时，重新查询考勤档案数据
     */
    private void queryAttFileBaseDataSet() {
        boolean isInvalided = dataCacheIsInvalided();
        List<QFilter> qFilters = getQFilters();
        String qFilterStr = qFilters.toString();
        // The filter's string form acts as the cache key. Any change in the conditions, or a cache
        // that can't be read, causes a new query.
        if (!qFilterStr.equals(pageCache.get("qfilter", String.class)) || isInvalided) {
            pageCache.put("qfilter", qFilterStr);
            //清除原有缓存数据
            Algo.removeCacheDataSet(pageCache.get("cacheId"));
            //查询DataSet
            try (DataSet finish = AttFileQueryHelper.queryAttFileDataSet(qFilters)) {
                // try-with-resources closes the DataSet once it is cached; later requests read the
                // cached copy by its id.
                CachedDataSet cache = finish.cache(new CacheHint());
                String cacheId = cache.getCacheId();
                //查询总条数
                rowNum = cache.getRowCount();
                pageCache.put("cacheId", cacheId);
                // Stored as text; getData reads it back as an Integer.
                pageCache.put("rowNum", String.valueOf(rowNum));
            }
        }
    }

    /**
     *  判断DataSet缓存是否失效
     * @return .
     */
    private boolean dataCacheIsInvalided(){
        String cacheId = pageCache.get("cacheId", String.class);
        boolean isInvalided = false;
        try {
            // Only whether the lookup succeeds matters. Any exception marks the cache invalid and
            // forces a rebuild.
            Algo.getCacheDataSet(cacheId);
        }catch (Exception e) {
            LOG.warn("考勤档案F7获取dataset缓存失败，失败原因",e);
            isInvalided = true;
        }
        return isInvalided;
    }

}
