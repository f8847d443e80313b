/*
 * Stand-in for the platform's batch import host (the driver of BatchImportPlugin). It takes the
 * parsed rows a run or test supplies, splits them into batches (one batch unless the plugin
 * forces batches of getBatchImportSize rows), calls beforeSave on each batch with the import
 * logger, and converts the rows each batch still holds into the objects it would save. When form
 * plugins are given, each row goes through a new form of the entity opened with them on the current
 * host (kd.bos.mvc.FormHost): the plugins hear beforeImportData with the row, then
 * queryImportBasedata with the ids of each base-data value that matches several records (a value
 * left with one id is taken), then the row is written into the form's model, whose data is what
 * the row saves. It keeps the logger's row error logs and those objects per batch.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;

public class BatchImportRunner {

    private final BatchImportPlugin plugin;
    private final IFormPlugin[] formPlugins;
    private final List<ImportBillData> rows = new ArrayList<>();
    private final ImportLogger logger = new ImportLogger();
    private final List<List<DynamicObject>> savedBatches = new ArrayList<>();
    private int nextRow = 1;
    /** The form the last row was opened in, when form plugins are given. */
    private FormView lastView;

    public BatchImportRunner(String billFormId, BatchImportPlugin plugin, IFormPlugin... formPlugins) {
        this.plugin = plugin;
        this.formPlugins = formPlugins;
        plugin.setBillFormId(billFormId);
    }

    /** Adds a parsed row; rows are numbered from 1 in the order given. */
    public BatchImportRunner row(JSONObject data) {
        rows.add(new ImportBillData(nextRow++, data));
        return this;
    }

    /** Runs the import: batches, beforeSave on each, then the objects each batch saves. */
    public BatchImportRunner run() {
        int size = plugin.isForceBatch() ? Math.max(1, plugin.getBatchImportSize()) : Math.max(1, rows.size());
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
            plugin.beforeSave(batch, logger);
            List<DynamicObject> saved = new ArrayList<>();
            for (ImportBillData billData : batch) {
                List<String> errors = new ArrayList<>();
                DynamicObject target = target(billData);
                DynamicObject object = ImportDataConverter.fill(target, billData.getData(),
                        formPlugins.length == 0 ? null : queryBasedata(target, billData.getData()), errors);
                if (errors.isEmpty()) {
                    saved.add(object);
                } else {
                    errors.forEach(error -> logger.log(billData.getStartRowIndex(), error));
                }
            }
            savedBatches.add(saved);
        }
        return this;
    }

    /** The object a row is written into: a new one, or the model of a form opened for the row. */
    private DynamicObject target(ImportBillData billData) {
        if (formPlugins.length == 0) {
            return Store.newObject(plugin.getBillFormId());
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(plugin.getBillFormId());
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView view = FormHost.current().open(parameter, formPlugins);
        lastView = view;
        BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(billData.getData());
        view.fire(p -> p.beforeImportData(args));
        return view.getModel().getDataEntity();
    }

    /** Base-data values matching several records, as narrowed by the form plugins to one record. */
    private Map<String, DynamicObject> queryBasedata(DynamicObject target, JSONObject row) {
        Map<BasedataItem, List<Object>> searchResult = new LinkedHashMap<>();
        Map<BasedataItem, String> baseEntities = new HashMap<>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            IDataEntityProperty property = target.getDataEntityType().getProperty(entry.getKey());
            if (property instanceof BasedataProp && entry.getValue() != null) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                List<DynamicObject> rows = ImportDataConverter.findBaseData(baseEntity, entry.getValue());
                if (rows.size() > 1) {
                    BasedataItem item = new BasedataItem(entry.getKey());
                    searchResult.put(item, rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
                    baseEntities.put(item, baseEntity);
                }
            }
        }
        Map<String, DynamicObject> matched = new HashMap<>();
        if (searchResult.isEmpty()) {
            return matched;
        }
        QueryImportBasedataEventArgs args = new QueryImportBasedataEventArgs(new RowMapper(row), searchResult);
        lastView.fire(p -> p.queryImportBasedata(args));
        for (Map.Entry<BasedataItem, String> entry : baseEntities.entrySet()) {
            List<Object> ids = searchResult.get(entry.getKey());
            if (ids != null && ids.size() == 1) {
                matched.put(entry.getKey().getFieldKey(), Store.find(entry.getValue(), ids.get(0)));
            }
        }
        return matched;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    /** The objects each batch would save, batch by batch. */
    public List<List<DynamicObject>> getSavedBatches() {
        return savedBatches;
    }
}
