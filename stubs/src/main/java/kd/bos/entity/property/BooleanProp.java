/*
 * Stand-in for the platform's check-box property.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        super(null, "boolean");
    }

    public BooleanProp(String name) {
        super(name, "boolean");
    }
}
