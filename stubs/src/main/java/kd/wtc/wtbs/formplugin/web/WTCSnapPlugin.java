/*
 * Stand-in for the attendance apps' base edit plugin of base data with snapshots: here it adds
 * nothing to the HR base data edit plugin it extends.
 */
package kd.wtc.wtbs.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public abstract class WTCSnapPlugin extends HRDataBaseEdit {
}
