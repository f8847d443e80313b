/*
 * Stand-in for the platform entry grid control: it keeps its selected rows and the listeners plugins register.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void hideOperateItems() {
        setState("operateItemsHidden", true);
    }

    public void setPageIndex(int pageIndex) {
        setState("pageIndex", pageIndex);
    }

    public void setColumnProperty(String column, String property, Object value) {
        setState(column + "." + property, value);
    }

    public void setMustInput(String column, boolean mustInput) {
        setState(column + ".mustInput", mustInput);
    }
}
