/*
 * Stand-in for the platform's data model of a form: one data entity with its entries.
 * AbstractFormDataModel implements it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int rowIndex);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int insertEntryRow(String entryKey, int rowIndex);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    boolean isDataLoaded();

    void beginInit();

    void endInit();

    void createNewData();

    void load(Object pkId);
}
