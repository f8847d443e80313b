/*
 * Stand-in for the platform's session manager: the pages open in the current session are the
 * pages of the current host (kd.bos.mvc.FormHost), found by page id.
 */
package kd.bos.mvc;

import kd.bos.form.IFormView;

public final class SessionManager {

    private final FormHost host;

    private SessionManager(FormHost host) {
        this.host = host;
    }

    public static SessionManager getCurrent() {
        return new SessionManager(FormHost.current());
    }

    public IFormView getView(String pageId) {
        return host.getView(pageId);
    }
}
