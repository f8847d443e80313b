/*
 * Locks the dimension and cycset fields of an accumulation-set form when the saved record is
 * already referenced by other data, and narrows the rows the cycset lookup offers. The reference
 * check runs after data binding and again after an unaudit operation, so the lock is worked out
 * each time the form is shown or unaudited. The lookup filter is attached once when listeners are
 * registered and is applied every time the cycset picker opens.
 */
package kd.wtc.wtp.formplugin.web.accumulation;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.util.BaseDataUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.constants.accumulation.AccumulationSetConstants;

/**
 *
 * <p>编辑页面</p>
 *
 */
public class AccumulationSetEdit extends HRDataBaseEdit implements BeforeF7SelectListener,AccumulationSetConstants {
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.checkRef();
    }

    /**
     * 引用检查
     */
    private void checkRef() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final Object id = dataEntity.getPkValue();
        // A primary key of "0" marks a record that has not been saved yet, so it cannot be
        // referenced and the fields stay editable.
        if (WTCStringUtils.equals("0",String.valueOf(id))){
            return;
        }
        // Queries references for this one id against the wtp_accumulationset entity; a null map,
        // or a map without this id, means nothing refers to it.
        final Map<Object, BaseDataCheckRefrenceResult> referenceMap = BaseDataUtils.existReferences("wtp_accumulationset", new Object[]{id});
        if (null == referenceMap || !referenceMap.containsKey(id)){
            return;
        }
        final BaseDataCheckRefrenceResult refResult = referenceMap.get(id);
        if (refResult != null && refResult.isRefence()){
            // This method only disables the fields and never enables them again.
            this.getView().setEnable(Boolean.FALSE,new String[]{"dimension","cycset"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        if (WTCStringUtils.equals("unaudit",key)){
            this.checkRef();
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        final BasedataEdit f7Edit = (BasedataEdit) this.getControl("cycset");
        f7Edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final BasedataEdit edit = (BasedataEdit) event.getSource();
        final String key = edit.getKey();
        if (WTCStringUtils.equals("cycset",key)){
            // All three conditions are joined with and, so a cycle set must match the cyctype
            // code, lack both excluded cycunit codes and differ on prostartdate.
            QFilter qFilter = new QFilter("cyctype","=","A");
            qFilter.and(new QFilter("cycunit","not in", Lists.newArrayList("A","E")));
            qFilter.and(new QFilter("prostartdate","!=","A"));
            event.getCustomQFilters().add(qFilter);
        }
    }
}
