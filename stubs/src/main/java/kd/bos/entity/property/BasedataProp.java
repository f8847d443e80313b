/*
 * Stand-in for the platform's base-data property: its value is a row of another entity.
 */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this(name, "basedata", baseEntityId);
    }

    protected BasedataProp(String name, String typeName, String baseEntityId) {
        super(name, typeName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
