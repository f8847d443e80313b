/*
 * Stand-in for the platform's listener of a list grid switching its view (grid or card).
 */
package kd.bos.form.control.events;

public interface ActiveViewListener {

    void activeView(ActiveViewEvent event);
}
