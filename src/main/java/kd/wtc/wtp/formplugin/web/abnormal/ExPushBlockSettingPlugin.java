/*
 * Drives the blocking settings of an exception-push form. The openblock flag shows or hides the
 * threshold panel, and it makes the notice template field mandatory only while blocking is on. The
 * same check runs after data binding and whenever openblock changes, so the layout follows the
 * flag for both new and loaded records. The notice template picker lists only message templates
 * whose msgentity is wtte_epblockrecord.
 */
package kd.wtc.wtp.formplugin.web.abnormal;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class ExPushBlockSettingPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    public static final String OPEN_BLOCK = "openblock";
    public static final String THRESHOLD_FLEX = "flexpanelap22";
    public static final String BLOCK_NOTICE_TMP = "noticetpl";
    public static final String BLOCK_NOTICE_ENTITY = "wtte_epblockrecord";


    @Override
    public void registerListener(EventObject eventobject) {
        super.registerListener(eventobject);
        BasedataEdit msgTemplate = (BasedataEdit) getView().getControl(BLOCK_NOTICE_TMP);
        // The listener is registered only when the template control exists on the form.
        if (msgTemplate != null) {
            msgTemplate.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        final String name = propertyChangedArgs.getProperty().getName();
        if (OPEN_BLOCK.equals(name)){
            thresholdValue();
        }
        // The model cache is updated after every property change, not only after openblock
        // changes.
        getModel().updateCache();
    }

    @Override
    public void afterBindData(EventObject ee) {
        thresholdValue();
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        // Base-data fields with any other key get no extra filter here.
        if (BLOCK_NOTICE_TMP .equals(key)){
            QFilter qFilter = new QFilter("msgentity", "=", BLOCK_NOTICE_ENTITY );
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    /**
     * 设置阈值可见性
     */
    private void thresholdValue() {
        boolean openBlock = getModel().getDataEntity().getBoolean(OPEN_BLOCK);
        getView().setVisible(openBlock, THRESHOLD_FLEX);
        // Unlike registerListener, this step assumes the template control is present.
        BasedataEdit noticeTplEdit = (BasedataEdit) getView().getControl(BLOCK_NOTICE_TMP);
        noticeTplEdit.setMustInput(openBlock);
    }
}
