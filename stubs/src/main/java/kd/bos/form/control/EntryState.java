/*
 * Stand-in for the platform's client state of an entry grid: the selected rows and the focused
 * row, as EntryGrid.getEntryState() reports them.
 */
package kd.bos.form.control;

public class EntryState {

    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows.clone();
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public int getFocusRow() {
        return focusRow;
    }

    /** The focused rows: the focused row, or none when no row holds the focus. */
    public int[] getFocusRows() {
        return focusRow < 0 ? new int[0] : new int[] {focusRow};
    }
}
