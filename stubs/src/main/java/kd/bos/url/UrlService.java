/*
 * Stand-in for the platform's URL service: the full URL of an image kept under a relative path,
 * on the context URL of this server (system property "domain.contextUrl").
 */
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.toLowerCase().startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + (path.startsWith("/") ? path : "/" + path);
    }
}
