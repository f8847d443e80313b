/*
 * Stand-in for the HR import/export service's header column of a template: the field key, its
 * caption and whether the column must be filled.
 */
package kd.hr.hies.business.export;

public class ExportHeaderWriterFormat {

    private String fieldKey;
    private String caption;
    private boolean mustInput;

    public ExportHeaderWriterFormat(String fieldKey, String caption, boolean mustInput) {
        this.fieldKey = fieldKey;
        this.caption = caption;
        this.mustInput = mustInput;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
