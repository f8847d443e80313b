/*
 * Stand-in for the HR import framework's import log: it keeps every row error written to it, in
 * order, so a run or test can read which rows were refused and why.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.hr.hies.common.dto.WriteRowLogParam;

public class ImportLog {

    private final List<ImportRowErrorLog> rowLogs = new ArrayList<>();

    public void writeRowLog(ImportRowErrorLog rowLog) {
        rowLogs.add(rowLog);
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, message, this));
    }

    public void writeRowLog(WriteRowLogParam param) {
        writeRowLog(param.getSheetName(), param.getStartIndex(), param.getEndIndex(), param.getMessage());
    }

    public List<ImportRowErrorLog> getRowLogs() {
        return rowLogs;
    }

    /** The start rows that have at least one error. */
    public Set<Integer> getErrorRows() {
        Set<Integer> rows = new TreeSet<>();
        rowLogs.forEach(log -> rows.add(log.getStartIndex()));
        return rows;
    }
}
