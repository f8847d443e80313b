/*
 * Stand-in for the platform listener of hyperlink clicks on fields and list cells.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
