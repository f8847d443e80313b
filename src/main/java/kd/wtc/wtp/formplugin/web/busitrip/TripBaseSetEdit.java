/*
 * Edit plugin for business-trip base settings. The options of the applyspan dropdown are copied
 * from the day or hour dropdown, depending on unit. Switching any of the three application toggles
 * clears its paired number and unit. Before any operation, a null travelminnumber is set to 0.
 * Before save-type operations, the plugin rejects a minimum greater than a non-zero maximum, then
 * sets the remaining null numbers to 0.
 */
package kd.wtc.wtp.formplugin.web.busitrip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

/** 
 * @Description 出差基础设置界面插件
 */
public final class TripBaseSetEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initApplySpanComboEdit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Properties not named in the switch are ignored, and super is not called, so the base
        // class's change handling is skipped.
        String name = evt.getProperty().getName();
        switch (name) {
            case "unit":
                // applyspan is cleared before its options are rebuilt, so a value picked from the
                // previous unit's list cannot remain.
                this.getModel().setValue("applyspan",null);
                initApplySpanComboEdit();
                break;
            case "isadvanceapple":
                // Changing a toggle in either direction clears its number and unit, so turning it
                // back on starts from empty values.
                this.getView().getModel().setValue("advancenumber",null);
                this.getView().getModel().setValue("advanceunit",null);
                break;
            case "islateadvanceapple":
                this.getView().getModel().setValue("lateadvancenumber",null);
                this.getView().getModel().setValue("lateadvanceunit",null);
                break;
            case "isafterapple":
                this.getView().getModel().setValue("afternumber",null);
                this.getView().getModel().setValue("afterunit",null);
                break;
        }
    }

    private void initApplySpanComboEdit() {
        String unit = this.getModel().getDataEntity().getString("unit");
        ComboEdit applySpan = (ComboEdit)this.getControl("applyspan");
        // Unit A copies options from applyspanday and unit B from applyspanhour; any other or null
        // unit leaves applyspan's current options unchanged.
        if ("A".equals(unit)) {
            ComboEdit applySpanItems = (ComboEdit)this.getControl("applyspanday");
            ComboProp comboProp = (ComboProp)applySpanItems.getProperty();
            applySpan.setComboItems(this.parseMapToComboItem(comboProp.getComboItems()));
        } else if ("B".equals(unit)) {
            ComboEdit applySpanItems = (ComboEdit)this.getControl("applyspanhour");
            ComboProp comboProp = (ComboProp)applySpanItems.getProperty();
            applySpan.setComboItems(this.parseMapToComboItem(comboProp.getComboItems()));
        }

    }

    /**
     * Copies each ValueMapItem's value and name into a ComboItem's value and caption in the same
     * order; an empty input gives an empty list.
     */
    private List<ComboItem> parseMapToComboItem(List<ValueMapItem> valueMapItems) {
        List<ComboItem> propertyItems = new ArrayList(valueMapItems.size());
        Iterator propertyIterator = valueMapItems.iterator();

        while(propertyIterator.hasNext()) {
            ValueMapItem valueMapItem = (ValueMapItem)propertyIterator.next();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(valueMapItem.getValue());
            comboItem.setCaption(valueMapItem.getName());
            propertyItems.add(comboItem);
        }

        return propertyItems;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object min = dataEntity.get("travelminnumber");
        // This default applies before every operation, but min still holds the original value, so
        // the check at the min/max comparison sees null when min was empty.
        if (min == null) {
            dataEntity.set("travelminnumber", 0);
        }
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Operation keys not listed here get only the travelminnumber default.
        switch (operateKey) {
            case "save":
            case "submit":
            case "saveandnew":
            case "submitandaudit":
            case "confirmchange":
            case "confirmchangenoaudit":
                Object max = dataEntity.get("travelmaxnumber");
                // When min started as null, the comparison is skipped even though min is now 0;
                // when max is null, it is skipped too.
                if (max != null && min != null) {
                    BigDecimal minBigDecimal = dataEntity.getBigDecimal("travelminnumber");
                    BigDecimal maxBigDecimal = dataEntity.getBigDecimal("travelmaxnumber");
                    // A max of zero skips the comparison: min 5 with max 3 cancels with an error,
                    // while min 5 with max 0 passes.
                    if (maxBigDecimal.compareTo(BigDecimal.ZERO) != 0 && minBigDecimal.compareTo(maxBigDecimal) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("“最大{0}时长”必须大于等于“最小{1}时长”。", "TripBaseSetEdit_02", "wtc-wtp-formplugin", new Object[]{BillTypeEnum.EVECTIONBILL.getBillName(), BillTypeEnum.EVECTIONBILL.getBillName()}));
                        args.setCancel(true);
                        return;
                    }
                }

                // A null max becomes 0 only after the comparison, so an empty max never blocks the
                // save.
                if (max == null) {
                    dataEntity.set("travelmaxnumber", 0);
                }

                // Each of the three advance or after numbers is set to 0 only if it is null;
                // existing values, including 0, are left alone.
                this.setDefault(dataEntity, "advancenumber");
                this.setDefault(dataEntity, "lateadvancenumber");
                this.setDefault(dataEntity, "afternumber");
        }

    }

    /**
     * Writes 0 only when the field is null, so any value already set is kept.
     */
    private void setDefault(DynamicObject dataEntity, String key) {
        Object value = dataEntity.get(key);
        if (value == null) {
            dataEntity.set(key, 0);
        }

    }
}
