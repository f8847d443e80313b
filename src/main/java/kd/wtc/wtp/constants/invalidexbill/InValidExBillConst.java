package kd.wtc.wtp.constants.invalidexbill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 失效异常单据常量
 */
public interface InValidExBillConst {

    /**
     * 单据类型 -> 来源单据列表页面; SC and BAD are opened by their own fixed list forms once the
     * map names them.
     */
    Map<String, String> BILL_TYPE_PAGE_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            // 补签
            put("SC", "wtpm_signcardlist");
            // 补卡
            put("BAD", "wtpm_supsignlist");
            // 休假
            put("VA", "wtam_vabilllist");
            // 加班
            put("OT", "wtam_otbilllist");
            // 出差
            put("BT", "wtam_busitripbilllist");
        }
    });
}
