/*
 * Stand-in for the platform's filter-panel column: the field it filters on and the default value
 * the panel starts with (which the list applies as an "=" condition).
 */
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;
    private Object defaultValue;
    private java.util.List<Object> defaultValues = new java.util.ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The default values of a range or multi-value column (a date range: start and end). */
    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new java.util.ArrayList<>(java.util.Arrays.asList(values));
    }
}
