/*
 * Stand-in for the platform event of the same name: it carries what the host hands the plugin.
 */
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
