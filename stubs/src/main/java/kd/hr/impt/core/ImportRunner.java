/*
 * Stand-in for the HR import framework's host, the driver of HRImportPlugin. The context holds the
 * rows a run or test supplies ({field: value} of the main entity, base data as {"number": ...}).
 * The runner calls the plugins' hooks in the import's order: the start page, the template picker
 * and header columns on request; then afterInitContext, afterParseBillData, beforeInitValidator,
 * beforeValidate (then each row without an op type gets one: "new", or "update" where its number
 * is stored), the validators by role (BEFORE, then the built-in base-data match with
 * beforeQueryRefBd/afterQueryRefBd/afterF7Matched, then AFTER; IGNORE never), afterLoadEntity (the
 * stored objects that rows with op type "update" change, in their current version where history
 * is kept), afterConvertDynamicObjects, and beforeCallOperation for each group of objects. It keeps
 * the row error logs, the rows left, and the objects the batch would save under the operation each
 * is submitted by.
 */
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.impt.ImportDataConverter;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ImportRunner {

    /** The store entity of import templates: number, entity, importtype. */
    public static final String TEMPLATE_ENTITY = "hies_template";
    public static final String SHEET = "Sheet1";

    private final ImptPluginContext context;
    private final List<HRImportPlugin> plugins;
    private final ImportLog importLog = new ImportLog();
    private final Map<String, List<DynamicObject>> saved = new LinkedHashMap<>();
    private final List<ImportBillData> kept = new ArrayList<>();
    private int nextRow = 1;

    public ImportRunner(String entityId, String importType, HRImportPlugin... plugins) {
        this.context = new ImptPluginContext(importType, entityId);
        this.plugins = Arrays.asList(plugins);
    }

    /** Adds a sheet row of the main entity; rows are numbered from 1 in the order given. */
    public ImportRunner row(JSONObject mainData) {
        JSONObject data = new JSONObject();
        data.put(context.getEntityId(), mainData);
        ImportBillData billData = new ImportBillData(SHEET, nextRow, nextRow, context.getEntityId(), data);
        nextRow++;
        context.getBillDatas().add(billData);
        return this;
    }

    /** The start page opened from the page with this id. */
    public AfterLoadStartPageEventArgs loadStartPage(String pageId) {
        AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(context, pageId);
        plugins.forEach(p -> p.afterLoadStartPage(args));
        return args;
    }

    /** The templates the picker offers: those of the entity that pass the plugins' filters. */
    public List<DynamicObject> templates() {
        BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(context, null);
        plugins.forEach(p -> p.beforeShowTemplateSelectList(args));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entity", "=", context.getEntityId()));
        if (args.getqFilterList() != null) {
            filters.addAll(args.getqFilterList());
        }
        return Store.load(TEMPLATE_ENTITY, filters.toArray(new QFilter[0]), "number");
    }

    /** The header columns of the template, after the plugins saw them. */
    public List<ExportHeaderWriterFormat> headers(List<ExportHeaderWriterFormat> columns) {
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(context, columns);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(args));
        return args.getHeaderWriterFormats();
    }

    /** Runs the import of the rows given. */
    public ImportRunner run() {
        plugins.forEach(p -> p.afterInitContext(new AfterInitContextArgs(context)));
        List<ImportBillData> rows = new ArrayList<>(context.getBillDatas());
        plugins.forEach(p -> p.afterParseBillData(new AfterParseBillDataEventArgs(context, rows)));

        Map<ValidatorEnum, AbstractValidateHandler> validators = new LinkedHashMap<>();
        validators.put(ValidatorEnum.BD_MATCH_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public void validate(List<ImportBillData> list, ImportLog log) {
                matchBaseData(list, log);
            }
        });
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(context, validators);
        plugins.forEach(p -> p.beforeInitValidator(init));
        plugins.forEach(p -> p.beforeValidate(new BeforeValidateEventArgs(context, rows)));
        for (ImportBillData row : rows) {
            if (row.getOpType() == null) {
                row.setOpType(opType(row.getData().getJSONObject(context.getEntityId())));
            }
        }
        for (ValidatorOrderEnum role : new ValidatorOrderEnum[] {ValidatorOrderEnum.BEFORE, ValidatorOrderEnum.NORMAL,
                ValidatorOrderEnum.AFTER}) {
            for (AbstractValidateHandler handler : validators.values()) {
                if (handler != null && handler.setValidatorRole() == role) {
                    handler.validate(rows, importLog);
                }
            }
        }
        Set<Integer> errorRows = importLog.getErrorRows();
        rows.removeIf(row -> errorRows.contains(row.getStartIndex()));
        kept.addAll(rows);
        if (rows.isEmpty()) {
            return this;
        }

        Map<String, DynamicObject> loaded = loadEntities(rows);
        List<DynamicObject> objects = new ArrayList<>();
        for (Iterator<ImportBillData> iterator = rows.iterator(); iterator.hasNext(); ) {
            ImportBillData row = iterator.next();
            JSONObject main = row.getData().getJSONObject(context.getEntityId());
            DynamicObject target = "update".equals(row.getOpType()) ? loaded.get(main.getString("number")) : null;
            List<String> errors = new ArrayList<>();
            DynamicObject object = ImportDataConverter.fill(target == null ? Store.newObject(context.getEntityId()) : target,
                    main, row.getMatchedBaseData(), errors);
            if (errors.isEmpty()) {
                objects.add(object);
            } else {
                errors.forEach(error -> importLog.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), error));
                iterator.remove();
                kept.remove(row);
            }
        }
        Map<String, DynamicObject[]> converted = new LinkedHashMap<>();
        converted.put(context.getEntityId(), objects.toArray(new DynamicObject[0]));
        AfterConvertDynamicObjectsEventArgs convert = new AfterConvertDynamicObjectsEventArgs(context, converted);
        plugins.forEach(p -> p.afterConvertDynamicObjects(convert));

        for (Map.Entry<String, DynamicObject[]> group : convert.getDynamicObjects().entrySet()) {
            Map<String, String> submitOPs = new LinkedHashMap<>();
            submitOPs.put(context.getEntityId(), context.getEntityId().equals(group.getKey()) ? "save" : group.getKey());
            BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(context, submitOPs, group.getValue(), rows);
            plugins.forEach(p -> p.beforeCallOperation(call));
            for (DynamicObject object : group.getValue()) {
                String op = submitOPs.getOrDefault(object.getDataEntityType().getName(), "save");
                saved.computeIfAbsent(op, k -> new ArrayList<>()).add(object);
            }
        }
        return this;
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    /** The rows that passed every validator. */
    public List<ImportBillData> getKeptRows() {
        return kept;
    }

    /** The objects the batch would save, by the operation they are submitted by. */
    public Map<String, List<DynamicObject>> getSaved() {
        return saved;
    }

    /** "new" for a new import or a row whose number no stored object has, else "update". */
    private String opType(JSONObject main) {
        if ("new".equals(context.getImporttype())) {
            return "new";
        }
        if ("update".equals(context.getImporttype())) {
            return "update";
        }
        String number = main.getString("number");
        return number != null && !Store.select(context.getEntityId(), new QFilter[] {new QFilter("number", "=", number)}, null)
                .isEmpty() ? "update" : "new";
    }

    /** The built-in base-data match: each base-data value of a row must name exactly one stored row. */
    private void matchBaseData(List<ImportBillData> rows, ImportLog log) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(context.getEntityId()).getProperties()) {
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            String field = property.getName();
            String baseEntity = ((BasedataProp) property).getBaseEntityId();
            List<ImportBillData> using = new ArrayList<>();
            Map<String, Set<Object>> values = new LinkedHashMap<>();
            for (ImportBillData row : rows) {
                Object value = row.getData().getJSONObject(context.getEntityId()).get(field);
                if (value instanceof Map) {
                    String key = ImportDataConverter.matchKey((Map<?, ?>) value);
                    values.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(((Map<?, ?>) value).get(key));
                    using.add(row);
                }
            }
            if (using.isEmpty()) {
                continue;
            }
            // rows may match by different properties (number, name, ...): one condition per property
            Set<String> selectFields = new LinkedHashSet<>(Arrays.asList("id", "number", "name"));
            selectFields.addAll(values.keySet());
            QFilter match = null;
            for (Map.Entry<String, Set<Object>> byKey : values.entrySet()) {
                QFilter one = new QFilter(byKey.getKey(), "in", byKey.getValue());
                match = match == null ? one : match.or(one);
            }
            if (EntityMetadataCache.getDataEntityType(baseEntity).getProperty("status") != null) {
                selectFields.add("status");
            }
            BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(context, property, selectFields, true);
            plugins.forEach(p -> p.beforeQueryRefBd(before));
            List<DynamicObject> datas = new ArrayList<>(Store.query(baseEntity, String.join(",", selectFields),
                    new QFilter[] {match, ImportDataConverter.currentVersion(baseEntity)}, null, -1));
            AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(context, property, datas);
            plugins.forEach(p -> p.afterQueryRefBd(after));
            for (ImportBillData row : using) {
                JSONObject main = row.getData().getJSONObject(context.getEntityId());
                Map<?, ?> value = (Map<?, ?>) main.get(field);
                String rowKey = ImportDataConverter.matchKey(value);
                List<DynamicObject> candidates = new ArrayList<>();
                for (DynamicObject data : after.getDatas()) {
                    if (Store.same(data.get(rowKey), value.get(rowKey))) {
                        candidates.add(data);
                    }
                }
                plugins.forEach(p -> p.afterF7Matched(new AfterF7MatchedEventArgs(context, field, main, candidates)));
                if (candidates.size() == 1) {
                    row.getMatchedBaseData().put(field, Store.find(baseEntity, candidates.get(0).get("id")));
                } else {
                    log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), field + ": "
                            + (candidates.isEmpty() ? "no data matches " : "several data match ") + value.get(rowKey));
                }
            }
        }
    }

    /** The stored objects of the rows that update, as one group; the plugins may drop groups. */
    private Map<String, DynamicObject> loadEntities(List<ImportBillData> rows) {
        Map<String, DynamicObject> loaded = new LinkedHashMap<>();
        if ("new".equals(context.getImporttype())) {
            return loaded;
        }
        Set<String> numbers = new LinkedHashSet<>();
        for (ImportBillData row : rows) {
            String number = row.getData().getJSONObject(context.getEntityId()).getString("number");
            if ("update".equals(row.getOpType()) && number != null) {
                numbers.add(number);
            }
        }
        List<DynamicObject[]> groups = new ArrayList<>();
        List<DynamicObject> stored = Store.load(context.getEntityId(), new QFilter[] {new QFilter("number", "in", numbers),
                ImportDataConverter.currentVersion(context.getEntityId())}, null);
        if (!stored.isEmpty()) {
            groups.add(stored.toArray(new DynamicObject[0]));
        }
        AfterLoadEntityEventArgs args = new AfterLoadEntityEventArgs(context, groups);
        plugins.forEach(p -> p.afterLoadEntity(args));
        for (DynamicObject[] group : args.getListDys()) {
            for (DynamicObject object : group) {
                if (context.getEntityId().equals(object.getDataEntityType().getName())) {
                    loaded.put(object.getString("number"), object);
                }
            }
        }
        return loaded;
    }
}
