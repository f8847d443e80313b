/*
 * Stand-in for the HR layer's image URL helper: the full URL of a stored image path, through the
 * platform's URL service.
 */
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        return UrlService.getImageFullUrl(path == null ? null : path.trim());
    }
}
