/*
 * Stand-in for the platform's bill view interface.
 */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    Object getPkId();
}
