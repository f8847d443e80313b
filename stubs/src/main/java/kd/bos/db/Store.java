/*
 * Stand-in for the platform's database: one in-memory store keyed by entity number, rows held
 * as DynamicObjects. Every read and write helper of the stand-in goes through it. Paths are
 * dotted ("org.id", "entryentity.attitem.id"); a base-data value that is an id or a reference is
 * resolved to the stored row when a path reads past it. Filters are QFilters; an entry path in a
 * filter or select list matches per entry row, as a join would.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    private Store() {
    }

    /** Empties every table. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The entity numbers that have a table. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Seeds one row given as name/value pairs; an id is generated when none is given. */
    public static DynamicObject add(String entity, Object... pairs) {
        DynamicObject row = newObject(entity);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return insert(row);
    }

    /** Stores the object itself (no copy) and gives it and its entry rows ids. */
    public static synchronized DynamicObject insert(DynamicObject row) {
        assignIds(row);
        row.getDataEntityState().setFromDatabase(true);
        // The table keeps the caller's object, so later changes to it show in the store with no
        // save, which a database write would not do.
        table(row.getDataEntityType().getName()).add(row);
        return row;
    }

    /** The stored rows themselves, in insertion order. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return table(entity);
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        for (DynamicObject row : table(entity)) {
            if (same(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    /** Stored rows (not copies) that pass every filter, ordered. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        // The caller gets the stored rows themselves, so changing one changes the table with no
        // save, unlike rows read from a database.
        for (DynamicObject row : table(entity)) {
            if (matches(row, filters, Collections.emptyMap())) {
                result.add(row);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Copies of the stored rows that pass the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : select(entity, filters, orderBy)) {
            result.add(copy(row));
        }
        return result;
    }

    /**
     * Flat result rows: one key per select field (named as written, or by its "as" alias); a
     * base-data value gives its id. A field through an entry gives one result row per entry row
     * that passes the filters.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Map<String, String> fields = parseFields(selectFields);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : table(entity)) {
            String entry = firstEntry(row, fields.values(), filters);
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            if (entry == null) {
                contexts.add(Collections.emptyMap());
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    contexts.add(Collections.singletonMap(entry, entryRow));
                }
            }
            for (Map<String, DynamicObject> context : contexts) {
                if (matches(row, filters, context)) {
                    rows.add(new Object[] {row, context});
                }
            }
        }
        rows.sort(comparator(orderBy));
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] pair : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(type);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                @SuppressWarnings("unchecked")
                List<Object> values = values((DynamicObject) pair[0], field.getValue(), (Map<String, DynamicObject>) pair[1]);
                Object value = values.isEmpty() ? null : values.get(0);
                if (value != null) {
                    out.set(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            out.getDataEntityState().setDirty(false);
            result.add(out);
        }
        return result;
    }

    /** Writes a copy of the object over the stored row with its id, or adds it. */
    public static synchronized DynamicObject save(DynamicObject object) {
        assignIds(object);
        String entity = object.getDataEntityType().getName();
        List<DynamicObject> table = table(entity);
        DynamicObject stored = copy(object);
        stored.getDataEntityState().setFromDatabase(true);
        object.getDataEntityState().setFromDatabase(true);
        for (int i = 0; i < table.size(); i++) {
            if (same(table.get(i).getPkValue(), object.getPkValue())) {
                table.set(i, stored);
                return object;
            }
        }
        table.add(stored);
        return object;
    }

    /** Removes the rows that pass the filters and gives how many went. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = select(entity, filters, null);
        table(entity).removeAll(gone);
        return gone.size();
    }

    /** Deep copy: entries and collections are copied, base-data references are shared. */
    public static DynamicObject copy(DynamicObject source) {
        if (source == null) {
            return null;
        }
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copies.add(copy(row));
                }
                value = copies;
            }
            target.set(entry.getKey(), value);
        }
        target.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        target.getDataEntityState().setDirty(false);
        return target;
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        return matches(row, filters, Collections.emptyMap());
    }

    /** Every value a dotted path reaches on a row: several where it passes through an entry. */
    public static List<Object> values(DynamicObject row, String path) {
        return values(row, path, Collections.emptyMap());
    }

    private static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> context) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] steps = path.trim().split("\\.");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    next.add(step.equals("id") ? item : null);
                    continue;
                }
                DynamicObject object = resolve((DynamicObject) item, step);
                Object value = object.get(step);
                if (value == null && !object.containsProperty(step) && "id".equals(step)) {
                    value = object.getPkValue();
                }
                if (value instanceof DynamicObjectCollection) {
                    DynamicObject bound = context.get(step);
                    if (bound != null) {
                        next.add(bound);
                    } else if (i == steps.length - 1 && isMulBasedata(object, step)) {
                        next.add(value);
                    } else {
                        for (DynamicObject element : (DynamicObjectCollection) value) {
                            next.add(isMulBasedata(object, step) ? element.get("fbasedataid") : element);
                        }
                    }
                } else {
                    next.add(value == null || i == steps.length - 1 ? value : reference(object, step, value));
                }
            }
            current = next;
        }
        return current;
    }

    private static boolean isMulBasedata(DynamicObject object, String step) {
        IDataEntityProperty property = object.getDataEntityType().getProperty(step);
        return property != null && "mulbasedata".equals(property.getTypeName());
    }

    /** A base-data value read past: the stored row it names, where the store has one. */
    private static Object reference(DynamicObject owner, String step, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        IDataEntityProperty property = owner.getDataEntityType().getProperty(step);
        if (property instanceof BasedataProp) {
            DynamicObject stored = find(((BasedataProp) property).getBaseEntityId(), value);
            return stored == null ? value : stored;
        }
        return value;
    }

    /** A reference that lacks the property asked for is completed from the stored row. */
    private static DynamicObject resolve(DynamicObject object, String step) {
        if (object.containsProperty(step) || "id".equals(step)) {
            return object;
        }
        DynamicObject stored = find(object.getDataEntityType().getName(), object.getPkValue());
        return stored == null ? object : stored;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> context) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(row, filter, context)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject row, QFilter filter, Map<String, DynamicObject> context) {
        boolean result = test(row, filter, context);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if ("or".equals(nest.getOp())) {
                result = result || matches(row, nest.getFilter(), context);
            } else {
                result = result && matches(row, nest.getFilter(), context);
            }
        }
        return result;
    }

    private static boolean test(DynamicObject row, QFilter filter, Map<String, DynamicObject> context) {
        if (filter.getProperty() == null) {
            return true;
        }
        // the property "1" is the literal 1, compared as written (1 = 1 keeps all rows, 1 != 1 none)
        List<Object> values = "1".equals(filter.getProperty()) ? Collections.singletonList(1) : values(row, filter.getProperty(), context);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        String cp = filter.getCP();
        // A row whose path value is null passes !=, <>, not in and not like, because the positive
        // test fails and the negation flips it. In SQL, a comparison with NULL is unknown and
        // leaves such a row out.
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object value : values) {
            if (compare(value, cp, filter.getValue()) != negative) {
                return true;
            }
        }
        return false;
    }

    /** For negative compare types this answers the positive test (in, like, =, is null). */
    private static boolean compare(Object value, String cp, Object expected) {
        switch (cp) {
            // Unlike SQL, where a comparison with NULL is never true, same gives true when both
            // sides are null. So = null, and in over a list holding null, pick rows whose value is
            // null.
            case "=":
            case "!=":
            case "<>":
                return same(value, expected);
            case "in":
            case "not in":
                for (Object item : items(expected)) {
                    if (same(value, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return value != null && like(text(value), text(expected));
            case "is null":
            case "is not null":
                // An empty string, or a reference whose id is null, counts as null here, so is
                // null takes it and is not null drops it. In standard SQL an empty string is not
                // NULL.
                return value == null || "".equals(value) || (value instanceof DynamicObject && ((DynamicObject) value).getPkValue() == null);
            case ">":
                return value != null && order(value, expected) > 0;
            case ">=":
                return value != null && order(value, expected) >= 0;
            case "<":
                return value != null && order(value, expected) < 0;
            case "<=":
                return value != null && order(value, expected) <= 0;
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /** Equality across the stand-in's value kinds: numbers by value, references by id, booleans as 1/0. */
    public static boolean same(Object left, Object right) {
        Object a = normal(left);
        Object b = normal(right);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof BigDecimal && b instanceof String && isNumber((String) b)) {
            b = new BigDecimal((String) b);
        } else if (b instanceof BigDecimal && a instanceof String && isNumber((String) a)) {
            a = new BigDecimal((String) a);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object right) {
        Object a = normal(left);
        Object b = normal(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal && !(b instanceof BigDecimal) && isNumber(b.toString())) {
            b = new BigDecimal(b.toString());
        } else if (b instanceof BigDecimal && !(a instanceof BigDecimal) && isNumber(a.toString())) {
            a = new BigDecimal(a.toString());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            return normal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof LocaleString || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean isNumber(String text) {
        return text.matches("-?\\d+(\\.\\d+)?");
    }

    private static String text(Object value) {
        Object normal = normal(value);
        return normal == null ? "" : normal.toString();
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> comparator = comparator(orderBy);
            Map<String, DynamicObject> none = Collections.emptyMap();
            rows.sort((x, y) -> comparator.compare(new Object[] {x, none}, new Object[] {y, none}));
        }
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> comparator(String orderBy) {
        Comparator<Object[]> comparator = (x, y) -> 0;
        if (orderBy == null) {
            return comparator;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> one = (x, y) -> order(first(x, words[0]), first(y, words[0]));
            comparator = comparator.thenComparing(desc ? one.reversed() : one);
        }
        return comparator;
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] pair, String path) {
        List<Object> values = values((DynamicObject) pair[0], path, (Map<String, DynamicObject>) pair[1]);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Map<String, String> parseFields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (selectFields == null) {
            return fields;
        }
        for (String field : selectFields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] alias = text.split("(?i)\\s+as\\s+");
            fields.put(alias.length > 1 ? alias[1].trim() : text, alias[0].trim());
        }
        return fields;
    }

    /** The entry the select list or a filter reaches first, if any. */
    private static String firstEntry(DynamicObject row, Collection<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                collect(filter, all);
            }
        }
        for (String path : all) {
            String head = path.trim().split("\\.")[0];
            IDataEntityProperty property = row.getDataEntityType().getProperty(head);
            boolean collection = property != null ? property.isCollection() : row.get(head) instanceof DynamicObjectCollection;
            if (collection && !"mulbasedata".equals(property == null ? null : property.getTypeName()) && path.contains(".")) {
                return head;
            }
        }
        return null;
    }

    private static void collect(QFilter filter, List<String> paths) {
        if (filter == null) {
            return;
        }
        if (filter.getProperty() != null) {
            paths.add(filter.getProperty());
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            collect(nest.getFilter(), paths);
        }
    }

    private static void assignIds(DynamicObject row) {
        if (row.getPkValue() == null || Long.valueOf(0L).equals(row.getPkValue())) {
            row.set("id", ID.genLongId());
        }
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection && seen.put(value, Boolean.TRUE) == null) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryRow.getPkValue() == null || Long.valueOf(0L).equals(entryRow.getPkValue())) {
                        entryRow.set("id", ID.genLongId());
                    }
                }
            }
        }
    }

    private static List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }
}
