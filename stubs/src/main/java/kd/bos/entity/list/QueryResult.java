/*
 * Stand-in for the platform count of a list query, which a data provider sets.
 */
package kd.bos.entity.list;

public class QueryResult {

    private int billDataCount;
    private int dataCount;

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }
}
