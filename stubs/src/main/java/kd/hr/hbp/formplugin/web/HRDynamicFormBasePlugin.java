/*
 * Stand-in for the HR layer's base plugin of HR dynamic forms; it adds nothing the app calls beyond its
 * platform base.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRDynamicFormBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
