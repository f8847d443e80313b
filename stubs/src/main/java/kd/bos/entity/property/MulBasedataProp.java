/*
 * Stand-in for the platform's multi-base-data property: a collection of rows, each holding the
 * picked base-data row under "fbasedataid".
 */
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }
}
