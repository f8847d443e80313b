/*
 * Stand-in for the platform's entry-row operations of a data model; IDataModel extends it.
 */
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    int createNewEntryRow(String entryKey);

    /** Inserts a row at the index: a new row, or the given row data. */
    int createNewEntryRow(String entryKey, int rowIndex, kd.bos.dataentity.entity.DynamicObject rowData);
}
