/*
 * Stand-in for the platform's base of form views: what every view offers beyond IFormView, here
 * its client proxy (the service IClientViewProxy of the view).
 */
package kd.bos.form;

public abstract class AbstractFormView implements IFormView {

    public IClientViewProxy getClientProxy() {
        return getService(IClientViewProxy.class);
    }
}
