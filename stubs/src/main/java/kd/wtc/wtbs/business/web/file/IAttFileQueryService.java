/*
 * Stand-in for the attendance base app's attendance-file query service (see AttFileQueryServiceImpl).
 */
package kd.wtc.wtbs.business.web.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public interface IAttFileQueryService {

    List<DynamicObject> queryAttFiles(AttFileQueryParam param);

    DynamicObject queryOneAttFiles(AttFileQueryParam param);

    DynamicObject queryOneAttFile(String properties, Object id);

    List<DynamicObject> queryAttFileByIds(String properties, List<?> ids);

    Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int start, int limit);
}
