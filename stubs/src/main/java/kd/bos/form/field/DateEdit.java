/*
 * Stand-in for the platform date editor: it keeps its date range.
 */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    public void setMinDate(java.util.Date date) {
        setState("minDate", date);
    }

    public void setMaxDate(java.util.Date date) {
        setState("maxDate", date);
    }
}
