/*
 * Stand-in for the platform list column: the field it shows and whether it is visible.
 */
package kd.bos.list;

public class ListColumn implements IListColumn {

    private String listFieldKey;
    private int visible = 11;
    private boolean fixed;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getKey() {
        return listFieldKey;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }
}
