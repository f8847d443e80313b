/*
 * Stand-in for the HR import/export service's row log parameter: the sheet, the rows of the bill,
 * the row and column of the cell at fault, and the message.
 */
package kd.hr.hies.common.dto;

public class WriteRowLogParam {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final int rowIndex;
    private final int columnIndex;
    private final String message;

    public WriteRowLogParam(String sheetName, int startIndex, int endIndex, int rowIndex, int columnIndex, String message) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.message = message;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public String getMessage() {
        return message;
    }
}
