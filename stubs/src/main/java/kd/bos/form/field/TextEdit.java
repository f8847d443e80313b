/*
 * Stand-in for the platform text editor.
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

}
