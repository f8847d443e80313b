/*
 * Stand-in for the platform's base class of data entities; DynamicObject extends it.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    /** The entity's primary key value. */
    public abstract Object getPkValue();
}
