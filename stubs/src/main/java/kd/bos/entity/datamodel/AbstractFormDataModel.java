/*
 * Stand-in for the platform's form data model: it holds one DynamicObject with its entries and
 * fires propertyChanged (with old and new value and row index) and afterAddRow on the form's
 * plugins, as the platform does. Between beginInit and endInit no event fires. A base-data value
 * given as an id is turned into the stored row (kd.bos.db.Store), date text into a Date, on load as
 * well. Entry rows are numbered (seq) 1..n on load, add, insert and delete.
 */
package kd.bos.entity.datamodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entity, FormView view) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.view = view;
        this.data = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** Puts a loaded or built object in the model, as the host does on open. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
    }

    @Override
    public void load(Object pkId) {
        DynamicObject stored = Store.copy(Store.find(type.getName(), pkId));
        if (stored != null && stored.getDataEntityType() != type) {
            // the model's type holds fields added at run time: the stored values go into an object of it
            DynamicObject typed = new DynamicObject(type);
            typed.getValues().putAll(stored.getValues());
            typed.getDataEntityState().setFromDatabase(true);
            typed.getDataEntityState().setDirty(false);
            stored = typed;
        }
        if (stored != null) {
            data = stored;
            loaded(data);
        }
    }

    /** Stored values as the platform loads them: converted as setValue does, entry rows numbered. */
    private void loaded(DynamicObject object) {
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            IDataEntityProperty property = object.getDataEntityType().getProperty(value.getKey());
            if (value.getValue() instanceof DynamicObjectCollection) {
                if (!(property instanceof MulBasedataProp)) {
                    number((DynamicObjectCollection) value.getValue());
                    ((DynamicObjectCollection) value.getValue()).forEach(this::loaded);
                }
            } else if (property != null && value.getValue() != null) {
                value.setValue(convert(property, object, value.getValue()));
            }
        }
    }

    /** Entry rows are numbered 1..n in their order ("seq"), as the platform keeps them. */
    private static void number(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** The model takes another entity type (a plugin's, from getEntityType) and new data of it. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public boolean isDataLoaded() {
        return data.getDataEntityState().getFromDatabase();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = type.findProperty(key);
        if (property == null && data.getValues().get(key) instanceof DynamicObjectCollection) {
            property = new EntryProp(key, data.getDynamicObjectCollection(key).getDynamicObjectType());
        }
        return property == null ? new FieldProp(key, "text") : property;
    }

    /** The entry that holds a field: from metadata, else the one entry whose rows already hold it. */
    private String entryOf(String key) {
        String entry = type.getEntryOf(key);
        if (entry != null) {
            return entry;
        }
        for (Map.Entry<String, Object> value : data.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    if (row.containsProperty(key) && !(row.getDataEntityType().getProperty(key) instanceof EntryProp)) {
                        return value.getKey();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null || rowIndex < 0) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null && rowIndex >= 0) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (rowIndex >= rows.size()) {
                return;
            }
            target = rows.get(rowIndex);
        }
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        if (property == null) {
            property = getProperty(key);
        }
        Object oldValue = target.get(key);
        Object newValue = convert(property, target, value);
        target.set(key, newValue);
        if (!same(oldValue, newValue)) {
            dataChanged = true;
            if (initDepth == 0 && view != null) {
                PropertyChangedArgs args = new PropertyChangedArgs(property,
                        new ChangeData[] {new ChangeData(entry == null ? -1 : rowIndex, oldValue, newValue, target)});
                view.fire(p -> p.propertyChanged(args));
            }
        }
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof DynamicObjectCollection || newValue instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(oldValue, newValue);
    }

    /**
     * Base-data ids become the stored rows; multi-base-data ids become collection rows; a boolean takes no null;
     * a date takes "yyyy-MM-dd" text as a Date.
     */
    private Object convert(IDataEntityProperty property, DynamicObject target, Object value) {
        if (value == null && "boolean".equals(property.getTypeName())) {
            return Boolean.FALSE;
        }
        if (value instanceof String && "date".equals(property.getTypeName())) {
            try {
                return ((String) value).isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + value, e);
            }
        }
        if (property instanceof MulBasedataProp) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(property.getName()), target);
            for (Object item : items(value)) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", reference(entity, item));
                row.set("fbasedataid_id", row.getDynamicObject("fbasedataid").getPkValue());
            }
            return rows;
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            if (value instanceof String && ((String) value).isEmpty() || Long.valueOf(0L).equals(value)) {
                return null;
            }
            return reference(((BasedataProp) property).getBaseEntityId(), value);
        }
        return value;
    }

    private static List<Object> items(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
            }
            return items;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return new ArrayList<>(Arrays.asList(value));
    }

    private static DynamicObject reference(String entity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject stored = Store.find(entity, value);
        if (stored != null) {
            return Store.copy(stored);
        }
        DynamicObject ref = Store.newObject(entity);
        ref.set("id", value instanceof String && ((String) value).matches("\\d+") ? Long.valueOf((String) value) : value);
        return ref;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int rowIndex) {
        setValue(key, id, rowIndex);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int rowIndex) {
        IDataEntityProperty property = getProperty(key);
        Object value = null;
        if (property instanceof BasedataProp && number != null) {
            List<DynamicObject> rows = Store.select(((BasedataProp) property).getBaseEntityId(),
                    new QFilter[] {new QFilter("number", "=", number)}, null);
            value = rows.isEmpty() ? null : Store.copy(rows.get(0));
        }
        if (rowIndex < 0) {
            setValue(key, value);
        } else {
            setValue(key, value, rowIndex);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int rows = getEntryRowCount(entryKey);
        int current = currentRows.getOrDefault(entryKey, 0);
        return rows == 0 ? -1 : Math.min(current, rows - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        return createNewEntryRow(entryKey, rowIndex, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rowData == null ? new DynamicObject(rows.getDynamicObjectType()) : rowData;
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(index, row);
        number(rows);
        currentRows.put(entryKey, index);
        dataChanged = true;
        afterAddRow(entryKey, new RowDataEntity[] {new RowDataEntity(index, row)});
        return index;
    }

    private void afterAddRow(String entryKey, RowDataEntity[] rows) {
        if (initDepth == 0 && view != null) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) getEntryProperty(entryKey), rows);
            view.fire(p -> p.afterAddRow(args));
        }
    }

    private IDataEntityProperty getEntryProperty(String entryKey) {
        IDataEntityProperty property = type.getProperty(entryKey);
        return property instanceof EntryProp ? property
                : new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType());
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int count = setter.getCount();
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        initDepth++;
        try {
            for (int i = 0; i < count; i++) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                rows.add(row);
                indexes[i] = rows.size() - 1;
                for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                    setValue(value.getKey(), value.getValue(), indexes[i]);
                }
                added[i] = new RowDataEntity(indexes[i], row);
            }
        } finally {
            initDepth--;
        }
        number(rows);
        dataChanged = true;
        afterAddRow(entryKey, added);
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            number(rows);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void updateCache() {
        // The model is the page's cache here; there is no second copy to write.
        dataChanged = dataChanged || data.getDataEntityState().isDirty();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        updateCache();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
