/*
 * Stand-in for the platform listener called after rows are picked in an F7.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
