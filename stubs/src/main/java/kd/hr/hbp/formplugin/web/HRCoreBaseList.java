/*
 * Stand-in for the HR layer's base list plugin of HR core data; it adds nothing the app calls beyond its
 * platform base.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
