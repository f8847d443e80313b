/*
 * Stand-in for the HR layer's base edit plugin of HR bills; it adds nothing the app calls beyond its
 * platform base.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillEdit extends kd.bos.bill.AbstractBillPlugIn {
}
