/*
 * Stand-in for the platform's column of the common filter panel.
 */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }
}
