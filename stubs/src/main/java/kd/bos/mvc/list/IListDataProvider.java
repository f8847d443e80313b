/*
 * Stand-in for the platform source of a list page.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {

    DynamicObjectCollection getData(int start, int limit);
}
