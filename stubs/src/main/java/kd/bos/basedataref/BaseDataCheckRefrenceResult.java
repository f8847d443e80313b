/*
 * Stand-in for the platform's result of a base-data reference check: whether other data refers
 * to the record.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final boolean refence;

    public BaseDataCheckRefrenceResult(boolean refence) {
        this.refence = refence;
    }

    public boolean isRefence() {
        return refence;
    }
}
