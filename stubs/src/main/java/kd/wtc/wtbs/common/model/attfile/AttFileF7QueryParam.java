/*
 * Stand-in for the attendance base app's query parameter of the attendance-file pickers: the
 * same conditions as AttFileQueryParam, for a paged query.
 */
package kd.wtc.wtbs.common.model.attfile;

public class AttFileF7QueryParam extends AttFileQueryParam {

    public AttFileF7QueryParam() {
        super();
    }

    public AttFileF7QueryParam(boolean authCheck) {
        super(authCheck);
    }
}
