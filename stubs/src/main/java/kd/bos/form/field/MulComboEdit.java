/*
 * Stand-in for the platform multi-select combo editor.
 */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {

}
