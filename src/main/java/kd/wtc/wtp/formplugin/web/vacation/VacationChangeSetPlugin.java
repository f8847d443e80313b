/*
 * Drives the edit form for vacation change rules, keeping the field `changeval` and the grid
 * `entryentity` in step with two checkbox flags. Ticking `iscloudchangeval` makes `changeval`
 * mandatory. Turning `iscloudchangetype` off empties the grid, and turning it on guarantees at
 * least one row. Vacation types for the grid come from two routes: the row F7 lookup, which hides
 * types already used, and the `addentry` operation, which opens a modal multi-select list. Its
 * close callback is handed to `WTCFormUtils.addEntryClosedCallBack`. After a successful
 * save-and-new, the flag is reset and the new form is marked unchanged.
 */
package kd.wtc.wtp.formplugin.web.vacation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;

/**
 * <p>假期变动规则配置
 *
 */
public final class VacationChangeSetPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Key of the vacation type basedata field in grid rows, used as control key, property name and
     * property path prefix.
     */
    private final static String VOTYPENUMBER = "votypenumber";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering here makes every F7 open on this field pass through beforeF7Select, which
        // narrows its list.
        BasedataEdit fieldEdit = this.getView().getControl(VOTYPENUMBER);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Applies the mandatory state when data is bound, so a record loaded with the flag already
        // ticked is covered without a change event.
        this.toControlField("iscloudchangeval", "changeval");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String evtKey = args.getProperty()
                .getName();

        if ("iscloudchangeval".equals(evtKey)) {
            this.toControlField("iscloudchangeval", "changeval");
        } else if ("iscloudchangetype".equals(evtKey)) {
            this.toSetBillValue("iscloudchangetype");
        }
    }

    /**
     * 控制字段变更项目值是否必录
     *
     * @param byKey     配置变更项目值字段Key
     * @param controlKey 变更项目值字段Key
     */
    private void toControlField(final String byKey, final String controlKey) {
        // When the control is not found, the method does nothing.
        FieldEdit control = getControl(controlKey);
        if (control != null) {
            // A null or unticked flag yields false, so the field becomes optional.
            control.setMustInput(isChangeTypeTrue(byKey));
        }
    }

    /**
     * 控制单据值
     *
     * @param isCloudChangeType 配置变更类型字段Key
     */
    private void toSetBillValue(final String isCloudChangeType) {
        if (!this.isChangeTypeTrue(isCloudChangeType)) {
            // Switching the flag off drops every row, including already chosen vacation types.
            this.getModel().deleteEntryData("entryentity");
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A row is added only when the grid is empty, so ticking again keeps existing rows and
            // never duplicates them.
            if (entryEntity.isEmpty()) {
                this.getModel().createNewEntryRow("entryentity");
            }
        }
    }

    /**
     * 字段是否为TRUE
     *
     * @param fieldKey 字段Key
     * @return 结果
     */
    private boolean isChangeTypeTrue(final String fieldKey) {
        // Boolean.TRUE.equals returns false for null or any non-Boolean value, so an unset field
        // counts as off.
        return Boolean.TRUE.equals(this.getModel().getValue(fieldKey));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With no rows there is nothing to exclude, and the lookup keeps its default list.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        List<Long> usedMasterIds = new ArrayList<>();

        for (DynamicObject dynamicObject : entryEntity) {
            // Rows with no type chosen are skipped so they add nothing to the exclusion list.
            if (dynamicObject.getDynamicObject(VOTYPENUMBER) != null) {
                long masterId = dynamicObject.getLong(VOTYPENUMBER + ".masterid");
                usedMasterIds.add(masterId);
            }
        }
        // Excludes by master id, so a type is hidden however its versions differ; rows with
        // masters 10 and 20 leave only masterid not in (10, 20).
        QFilter filter = new QFilter("masterid", "not in", usedMasterIds);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter()
                .setFilter(filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String key = ((FormOperate) args.getSource()).getOperateKey();
        // Clears rows before confirming while the flag is off, so no rows are carried into the
        // operation.
        if ("confirmchange".equals(key) && !isChangeTypeTrue("iscloudchangetype")) {
            this.getModel().deleteEntryData("entryentity");
        }
        // Runs for every operation; addEntryRow itself acts only on the addentry key.
        this.addEntryRow(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // A null result is treated as success and falls through to the reset below.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult()
                .isSuccess()) {
            return;
        }

        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof SaveAndNew) {
            this.getModel().setValue("iscloudchangetype", Boolean.FALSE);
            this.toSetBillValue("iscloudchangetype");
            // Resetting the flag and grid marks the model dirty, so the change state is cleared to
            // keep the blank new form from reporting edits.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Passes the field key so the shared helper can fill grid rows from the list closed under
        // the addentry callback.
        WTCFormUtils.addEntryClosedCallBack(this.getView(), VOTYPENUMBER, event);
    }

    /**
     * 添加参与假期类型
     *
     * @param args 操作动作FormOperate
     */
    private void addEntryRow(final BeforeDoOperationEventArgs args) {
        if ("addentry".equals(((AbstractOperate) args.getSource()).getOperateKey())) {

            IFormView view = this.getView();

            final BasedataEdit edit = view.getControl(VOTYPENUMBER);
            BasedataProp prop = (BasedataProp) edit.getProperty();
            // The list opens on the same basedata entity the field points to.
            String formId = prop.getBaseEntityId();

            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(formId);
            parameter.getOpenStyle()
                    .setShowType(ShowType.Modal);
            parameter.setFormId("bos_listf7");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("580");
            styleCss.setWidth("960");
            parameter.getOpenStyle()
                    .setInlineStyleCss(styleCss);
            parameter.setLookUp(true);

            // Restricts selectable types to those usable by the record's creating organisation.
            parameter.setUseOrgId(this.getModel().getDataEntity().getLong("createorg.id"));

            // Offers only types that are enabled and have status C.
            final QFilter qFilters = new QFilter("enable", "=", Boolean.TRUE).and("status", "=", "C");

            parameter.getListFilterParameter()
                    .setFilter(qFilters);
            parameter.setShowTitle(false);
            parameter.setMultiSelect(true);
            final IDataModel model = view.getModel();

            final BasedataEdit control = view.getControl(VOTYPENUMBER);
            // The grid key is read from the field's parent entity, not hard-coded.
            final String entryKey = control.getProperty()
                    .getParent()
                    .getName();

            // Preselects the types already in the grid, matched by id rather than masterid.
            parameter.setSelectedRows(model.getEntryEntity(entryKey)
                    .stream()
                    .filter(dy -> dy.get(VOTYPENUMBER) != null)
                    .map(dy -> dy.getLong(String.join(".", VOTYPENUMBER, "id")))
                    .toArray(Long[]::new));

            // Callback key addentry identifies this list when closedCallBack fires.
            parameter.setCloseCallBack(new CloseCallBack(this, "addentry"));
            parameter.setHasRight(true);
            this.getView()
                    .showForm(parameter);
        }
    }
}
