/*
 * Stand-in for the HR import framework's row error: the sheet, the rows it spans and the message,
 * for the import log it is written to.
 */
package kd.hr.impt.common.dto;

public class ImportRowErrorLog {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final String message;

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String message, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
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

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return sheetName + "[" + startIndex + "-" + endIndex + "]: " + message;
    }
}
