/*
 * Stand-in for the platform multi-base-data editor.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

}
