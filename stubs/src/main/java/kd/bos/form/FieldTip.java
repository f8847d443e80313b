/*
 * Stand-in for the platform's tip shown beside a field: the field key, the level and the text.
 */
package kd.bos.form;

public class FieldTip {

    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, notNull, compare, scope }

    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String tip;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public void setTipsType(FieldTipsTypes type) {
        this.type = type;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
