/*
 * Stand-in for the platform message of an operation on one record.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
