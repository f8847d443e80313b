/*
 * Stand-in for the platform list data provider: one page of the list entity from the in-memory store, through its filters and order.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;

/**
 * Each getData reloads all matching rows from Store, sets both counts to their total, and returns
 * a slice: start clamps to 0..size, negative limit takes the rest.
 */
public class ListDataProvider implements IListDataProvider {

    private String entityId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Store.load(entityId, qFilters.toArray(new QFilter[0]), orderBy);
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit < 0 ? all.size() : Math.min(all.size(), from + limit);
        return new DynamicObjectCollection(Store.newObject(entityId).getDataEntityType(), null, all.subList(from, to));
    }
}
