/*
 * Stand-in for the platform's base grid control: a grid reports its client state (selected and
 * focused rows).
 */
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    public abstract EntryState getEntryState();
}
