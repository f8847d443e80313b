/*
 * Stand-in for the HR layer's per-entity data helper: reads and writes one entity of the
 * in-memory store (kd.bos.db.Store).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    /**
     * selectFields is ignored in this stub, which gives whole rows, unlike the platform, which
     * reads only the listed fields.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.load(entityName, filters, orderBy);
        return rows.subList(0, top < 0 ? rows.size() : Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[] {filter});
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[] {new QFilter("id", "in", pks)});
    }

    public boolean isExists(QFilter filter) {
        return !Store.select(entityName, new QFilter[] {filter}, null).isEmpty();
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.select(entityName, filters, null).isEmpty();
    }

    public boolean isExists(Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public int count(String selectFields, QFilter[] filters) {
        return Store.select(entityName, filters, null).size();
    }

    public Object saveOne(DynamicObject object) {
        return Store.save(object).getPkValue();
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = saveOne(objects[i]);
        }
        return ids;
    }

    public void updateOne(DynamicObject object) {
        Store.save(object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }

    public void delete(Object pk) {
        Store.delete(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }
}
