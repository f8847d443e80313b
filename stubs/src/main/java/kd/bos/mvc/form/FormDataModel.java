/*
 * Stand-in for the platform's concrete model of a form view (see AbstractFormDataModel).
 */
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entity, FormView view) {
        super(entity, view);
    }
}
