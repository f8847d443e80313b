/*
 * Stand-in for the platform's query filter: a property path, a compare type and a value, with
 * "and"/"or" nests. The in-memory store (kd.bos.db.Store) evaluates it on a row; it serialises
 * to and from JSON.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Rewrites this filter's property in place, as a list plugin does to a filter it was handed. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? null : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * This filter split at its "and" links: the filter itself without its links, then each linked
     * filter. A filter with an "or" link cannot be split and is given whole.
     */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        parts.add(head);
        for (QFilterNest nest : nests) {
            if (!"and".equals(nest.getOp())) {
                return new QFilter[] {this};
            }
            parts.add(nest.getFilter());
        }
        return parts.toArray(new QFilter[0]);
    }

    /** This filter as a one-element array, as the query helpers take it. */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Collection || value == null || !value.getClass().isArray()
                ? value : JSON.toJSON(value));
        JSONArray array = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject item = new JSONObject(true);
            item.put("op", nest.getOp());
            item.put("f", nest.getFilter().toJson());
            array.add(item);
        }
        json.put("nests", array);
        return json;
    }

    static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray array = json.getJSONArray("nests");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                filter.nests.add(new QFilterNest(item.getString("op"), fromJson(item.getJSONObject("f"))));
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + valueText());
        for (QFilterNest nest : nests) {
            text.insert(0, "(").append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    private String valueText() {
        if (value != null && value.getClass().isArray() && !(value instanceof Object[])) {
            return JSON.toJSONString(value);
        }
        return value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value);
    }

    /** One "and"/"or" link to a nested filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
