/*
 * Stand-in for the platform's multi-language text: here it holds one plain text.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        // Keeps only the map's first value; the platform's LocaleString keeps one text per
        // language.
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && java.util.Objects.equals(value, ((LocaleString) other).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
