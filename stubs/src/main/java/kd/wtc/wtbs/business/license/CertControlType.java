/*
 * Stand-in for the attendance base app's licence control kinds: what a licence check of persons
 * covers (validation only, or validation and taking licences).
 */
package kd.wtc.wtbs.business.license;

public enum CertControlType {
    VALIDATORANDAPPLYCHECK
}
