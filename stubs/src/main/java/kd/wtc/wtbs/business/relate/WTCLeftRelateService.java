/*
 * Stand-in for the attendance base app's related-page service: whether a page was opened with the
 * top common search (the opener's custom param is_show_top_common_search is true).
 */
package kd.wtc.wtbs.business.relate;

import kd.bos.form.IFormView;

public final class WTCLeftRelateService {

    private WTCLeftRelateService() {
    }

    public static boolean isShowTopCommonSearch(IFormView view) {
        Object value = view.getFormShowParameter().getCustomParam("is_show_top_common_search");
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }
}
