/*
 * Stand-in for the HR export framework's host, the driver of HRExportPlugin: it reads the rows of
 * an entity that pass the filters from the store, lays each out as template cells (column index to
 * {"key": field, "val": value}; base data gives its number), lets the plugins change the cells in
 * beforeWriteData, and keeps the rows as they would be written.
 */
package kd.hr.expt.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class ExportRunner {

    private final List<HRExportPlugin> plugins;

    public ExportRunner(HRExportPlugin... plugins) {
        this.plugins = Arrays.asList(plugins);
    }

    /** The written rows of the entity's stored rows that pass the filters, one cell per column. */
    public List<Map<Integer, Map<String, Object>>> export(String entity, List<String> columns, QFilter... filters) {
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        for (DynamicObject object : Store.load(entity, filters, "number")) {
            Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                Object value = object.get(columns.get(i));
                Map<String, Object> cell = new LinkedHashMap<>();
                cell.put("key", columns.get(i));
                cell.put("val", value instanceof DynamicObject ? ((DynamicObject) value).get("number") : value);
                row.put(i, cell);
            }
            rows.add(row);
        }
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(rows);
        plugins.forEach(p -> p.beforeWriteData(args));
        return args.getTplDataRows();
    }
}
