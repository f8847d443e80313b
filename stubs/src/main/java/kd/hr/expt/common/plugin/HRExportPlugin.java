/*
 * Stand-in for the HR export framework's plugin contract; kd.hr.expt.core.ExportRunner calls it.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
