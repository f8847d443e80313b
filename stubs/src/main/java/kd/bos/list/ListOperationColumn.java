/*
 * Stand-in for the platform's list operation column: a column of operation links per row.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListOperationColumn extends ListColumn {

    private final List<OperationColItem> operationColItems = new ArrayList<>();

    public ListOperationColumn(String listFieldKey, String... operationKeys) {
        super(listFieldKey);
        for (String key : operationKeys) {
            operationColItems.add(new OperationColItem(key));
        }
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }
}
