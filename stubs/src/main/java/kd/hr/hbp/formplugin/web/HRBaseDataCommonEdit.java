/*
 * Stand-in for the HR layer's base common edit plugin of HR base data; it adds nothing the app calls beyond its
 * platform base.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRBaseDataCommonEdit extends HRDataBaseEdit {
}
