/*
 * Stand-in for the platform list column.
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    String getKey();

    void setVisible(int visible);

    int getVisible();

    void setFixed(boolean fixed);

    boolean isFixed();
}
