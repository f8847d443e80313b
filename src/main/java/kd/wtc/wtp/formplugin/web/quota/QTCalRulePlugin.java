/*
 * Drives the pop-up form where one rule row of a parent quota scheme is edited, viewed or copied.
 * beforeBindData copies the row passed in the show parameters into this model. The F7 listeners
 * narrow the attendance item choices, and propertyChanged keeps the quota type in step with the
 * generation config and rejects a type already used by another row. On save, beforeDoOperation
 * requires the generation, use and carry-down configs and checks their item units through
 * QTRuleAttItemUnitUtils. afterDoOperation then sends the row values and the rowIndex back to the
 * parent and closes the form.
 */
package kd.wtc.wtp.formplugin.web.quota;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;

/**
 * 计算规则
 *
 */
public final class QTCalRulePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, AfterF7SelectListener {

	@Override
	public void registerListener(EventObject object) {
		super.registerListener(object);
		// Every key in QT_RULE_ENTRY must be a BasedataEdit control on this form, or the cast
		// fails while the listeners are registered.
		QTRuleConstants.QT_RULE_ENTRY.forEach(item -> ((BasedataEdit) this.getControl(item)).addBeforeF7SelectListener(this));
		QTRuleConstants.QT_RULE_ENTRY.forEach(item -> ((BasedataEdit) this.getControl(item)).addAfterF7SelectListener(this));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		IFormView parentView = this.getView().getParentView();
		// For fields outside the excluded keys, only items whose firstbsed is on or before the
		// parent's bsed are offered. With no parent view this limit is skipped.
		if (null != parentView && !QTRuleConstants.F7_CUSTOM_QFILTER_EXCLUDE.contains(fieldKey)) {
			Date bsed = parentView.getModel().getDataEntity().getDate("bsed");
			QFilter filter = new QFilter("firstbsed", "<=", bsed);
			evt.addCustomQFilter(filter);
		}
		// Hides the item already chosen in this field, so reopening the picker offers only other
		// items.
		Object object = this.getModel().getValue(fieldKey);
		if(object != null) {
			Long value = (Long) ((DynamicObject) object).getLong("id");
			if(value != null) {
				evt.addCustomQFilter(new QFilter("id","!=",value));
			}
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
	}
	@Override
	public void beforeBindData(EventObject event) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("entryRow");
		String operation = (String) formShowParameter.getCustomParam("operation");
		if (HRStringUtils.equals("editrow", operation)
				|| HRStringUtils.equals("viewrow", operation)
				|| HRStringUtils.equals("copyrow", operation)) {
			QTRuleConstants.QT_RULE_ENTRY.forEach(sign -> {
				this.getModel().setValue(sign, map.get(sign));
			});
			this.getModel().setValue("ruledesc", map.get("ruledesc"));
		}
        // entryRow is read here for every operation, not only edit, view or copy, so the caller
        // must always pass it. A row with no creating org takes the current user's org.
        Object createOrg = map.get("createorg");
		if (null == createOrg) {
			this.getModel().setValue("createorg",RequestContext.get().getOrgId());
		} else {
			this.getModel().setValue("createorg",createOrg);
		}
		// A copy keeps the other settings but clears qttype and qtgenconfig, because
		// propertyChanged rejects a quota type that is already used on another row.
		if (HRStringUtils.equals("copyrow", operation)) {
			this.getModel().setValue("qttype",null);
			this.getModel().setValue("qtgenconfig",null);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.isCancel()) {
			return;
		}

		FormOperate operate = (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// Only save is checked here, and other operations pass through unchanged.
		if ("save".equals(operateKey)) {
            DynamicObject genConfig = this.getModel().getDataEntity().getDynamicObject("qtgenconfig");
            DynamicObject carryDwon = this.getModel().getDataEntity().getDynamicObject("qtcarrydown");
            DynamicObject useConfig = this.getModel().getDataEntity().getDynamicObject("qtuseconfig");
            if (useConfig != null && carryDwon != null && genConfig != null) {
                // 校验使用配置，结转配置，生成配置单位是否一致
                if (QTRuleAttItemUnitUtils.checkAttItemUnit(this.getModel().getDataEntity(),this.getView())) {
                    args.setCancel(true);
                    return;
                }
            } else {
                // If any of the three configs is empty the save is cancelled, and this method
                // shows no message for it.
                args.setCancel(true);
            }
        }
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		if( evt.getSource() instanceof AbstractOperate) {
			AbstractOperate op = (AbstractOperate)evt.getSource();
			String operateKey = op.getOperateKey();
			if ("save".equals(operateKey)) {
				// The keys sent back are the same ones read in beforeBindData, plus the rowIndex
				// that arrived with the show parameters.
				Map<String, Object> returnData = new HashMap<>(16);
				AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
				QTRuleConstants.QT_RULE_ENTRY.forEach(sign -> {
					returnData.put(sign, model.getValue(sign));
				});
				returnData.put("ruledesc", model.getValue("ruledesc"));
				FormShowParameter formShowParameter =this.getView().getFormShowParameter();
				returnData.put("rowIndex", formShowParameter.getCustomParam("rowIndex"));
				this.getView().returnDataToParent(returnData);
				this.getView().sendFormAction(this.getView().getParentView());
				this.getView().close();
			}
		}

	}
	@Override
	public void propertyChanged(PropertyChangedArgs args)
	{
		String propertyName = args.getProperty().getName();
		// Only the first entry of the change set is examined. Clearing a field gives a null new
		// value, which returns here and does nothing.
		Object newValue = WTCCollectionIndexUtil.getEleFromArr(args.getChangeSet(), 0)
				.map(ChangeData::getNewValue)
				.orElse(null);
		if (newValue == null) {
			return;
		}
		if ("qtgenconfig".equals(propertyName)) {
            // The queried record and its qttype are read without null checks, so the selected
            // config must exist and carry a type.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_qtgenconfig");
			QFilter[] qFilters = new QFilter[]{
					new QFilter("id", "=",((DynamicObject)newValue).get("id"))};
			DynamicObject dynamicObject = helper.queryOne("qttype",qFilters);
			DynamicObject qtType = dynamicObject.getDynamicObject("qttype");
			this.getModel().setValue("qttype",qtType);
			if("B".equals(qtType.getString("gentype"))){
				this.getModel().setValue("inconvert",null);
				this.getModel().setValue("toconvert",null);
			}
		} else if ("qttype".equals(propertyName)){
			// The setValue on qttype above re-enters this handler. If that type is already on
			// another parent row, both qtgenconfig and qttype are cleared and a tip is shown, and
			// the null from clearing stops at the newValue check.
			if (getTypeSet().contains(((DynamicObject) newValue).getLong("id"))) {
				this.getModel().setValue("qtgenconfig", null);
				this.getModel().setValue("qttype", null);
				getView().showTipNotification(
						ResManager.loadKDString("已存在该定额类型的规则，请重新选择。", "QTCalRulePlugin_0", "wtc-wtp-formplugin"));
				return;
			}
		}
	}

    /**
     * Collects the quota type ids of the parent's entry rows, leaving out the row being edited so
     * it cannot clash with itself. With no parent view the set is empty and no type is rejected.
     */
    private Set<Long> getTypeSet() {
        // 排除当前行的未保存数据
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return Collections.emptySet();
		}
        DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("entryentity");
        Integer rowIndex = (Integer) getView().getFormShowParameter().getCustomParam("rowIndex");
        Set<Long> usedTypeIds;
        if (rowIndex != null) {
            // seq is 1-based and rowIndex is 0-based, so editing rowIndex 2 skips the row with seq
            // 3. When rowIndex is absent, every row counts.
            usedTypeIds = entryEntity.stream().filter(e -> e.getInt("seq") - 1 != rowIndex)
                .map(e -> e.getLong("qttype.id"))
                .collect(Collectors.toSet());
        } else {
            usedTypeIds = entryEntity.stream()
                .map(e -> e.getLong("qttype.id"))
                .collect(Collectors.toSet());
        }
        return usedTypeIds;
    }
}
