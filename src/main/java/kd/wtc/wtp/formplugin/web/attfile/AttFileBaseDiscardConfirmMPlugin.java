/*
 * Drives the confirmation dialog shown before an attendance file is discarded, filling it entirely
 * from the custom parameters the opener supplies. afterCreateNewData builds three areas in order:
 * the top tip label, the bottom warning text and the business-data entry that counts related
 * records. Labels named dropdown and retract expand and collapse the warning area. A hyperlink on
 * the counts column opens the related records. Confirming returns "success" to the parent view;
 * for example, AttFileBaseDiscardList.closedCallBack re-runs the discard when it receives that
 * value.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.attfile.discard.AttFileDiscardServiceImpl;
import kd.wtc.wtp.business.newcoordination.helper.CoordinationHelper;
import kd.wtc.wtp.common.enums.FileCheckBusDataEnum;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * @Description: 专业版废弃返回前端处理
 */
public final class AttFileBaseDiscardConfirmMPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Declared but not written to in this class.
     */
    private static final Log LOG = LogFactory.getLog(AttFileBaseDiscardConfirmMPlugin.class);

    /**
     * 废弃校验业务数据分录标识
     */
    public static final String DISCARD_ENTRY_ENTITY = "discardentity";

    /**
     * Registers three kinds of handlers: the OK button goes through beforeClick, the entry grid's
     * links go through hyperLinkClick, and the two toggle labels go through click.
     */
    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);

        EntryGrid entryGrid = getView().getControl(DISCARD_ENTRY_ENTITY);

        entryGrid.addHyperClickListener(this);
        this.addClickListeners("dropdown","retract");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The only result sent back is the literal "success"; the parent has to compare against
        // exactly this string.
        if ("btnok".equals(key)){
            getView().returnDataToParent("success");
            getView().close();
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Object source = evt.getSource();

        if (source instanceof Label){
            Label label = (Label) source;
            String key = label.getKey();
            // The two labels act as a toggle: expanding hides dropdown and the tips flex and shows
            // retract, and retract restores the opposite state. Clicks on other labels are
            // ignored.
            if ("dropdown".equals(key)){
                getView().setVisible(true,"retract");
                getView().setVisible(false,"dropdown","guidetipsflex");
            }else if ("retract".equals(key)){
                getView().setVisible(true,"dropdown","guidetipsflex");
                getView().setVisible(false,"retract");
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject eventObject){
        super.afterCreateNewData(eventObject);
        setTabDetail();
    }


    /**
     * Each step reads a different group of custom parameters, and all of them parse
     * coordinationType in the same way.
     */
    private void setTabDetail() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.initDiscardPageTopTips(formShowParameter);
        this.initDiscardPageBottomTips(formShowParameter);
        this.initDiscardEntryEntity(formShowParameter);
    }


    private void initDiscardPageBottomTips(FormShowParameter formShowParameter) {
        // 仅非协同场景展示底部提示
        long coordinationType = Long.parseLong((String)formShowParameter.getCustomParam("coordinationType"));
        if (coordinationType == 0L) {
            List<String> warnMsgs = (List<String>)formShowParameter.getCustomParam("warntext");
            StringBuilder warnBuilder = new StringBuilder();

            if (CollectionUtils.isNotEmpty(warnMsgs)){
                int index = 1;
                // Standalone "\n" entries separate the messages. When there are at least two of
                // them, every non-separator message gets a running number and the dropdown toggle
                // is shown. For example, ["a","\n","b","\n"] becomes "1、a\n2、b\n". With one or no
                // separator the messages are simply concatenated without numbers.
                long count = warnMsgs.stream().filter(warnMsg -> "\n".equals(warnMsg)).count();
                for (String msg : warnMsgs) {
                    if (!"\n".equals(msg) && count >= 2){
                        warnBuilder.append(index).append("、");
                        index++;
                        this.getView().setVisible(true, "dropdown");
                    }
                    warnBuilder.append(msg);
                }
                Label label = this.getView().getControl("guidetips");
                label.setText(warnBuilder.toString());
            }else {
                // Both an empty warning list and a coordination scenario hide the whole bottom
                // area rather than showing an empty label.
                this.getView().setVisible(false,"bottomtipsflex");
            }
        } else {
            this.getView().setVisible(false,"bottomtipsflex");
        }
    }

    private void initDiscardPageTopTips(FormShowParameter formShowParameter) {
        String text = null;

        String personName = (String) formShowParameter.getCustomParam("person.name");

        long coordinationType = Long.parseLong((String)formShowParameter.getCustomParam("coordinationType"));
        // In an entry rollback, the tip is built from the person and the set of file BOs to
        // discard. discard_bo is expected as a JSONArray and converted to Long ids; when it is
        // absent, an empty set is passed.
        if (CoordinationHelper.getInstance().isEntryRollBack(coordinationType)) {
            //待废弃的档案BO
            Object customParam = formShowParameter.getCustomParam("discard_bo");
            Set<Long> discardFileSet = new HashSet<>();
            if (customParam != null){
                discardFileSet.addAll(((JSONArray)customParam).toJavaList(Long.class));
            }

            text = AttFileFormUtils.getDiscardPageTopTipsByCoordination((Long)formShowParameter.getCustomParam("person.id"), personName,"M", discardFileSet);
        } else {
            // Outside an entry rollback, the base text names the person and the file number. Any
            // toptipssupple messages are concatenated with no separator and appended to it.
            String number = (String) formShowParameter.getCustomParam("number");
            // 正常员工类型档案信息废弃，入职\离职页签信息提示
             text = AttFileKDString.discardNormalAttBase1(personName

             , number);
             List<String> warnMsgs  = (List<String>) formShowParameter.getCustomParam("toptipssupple");
             if (WTCCollections.isNotEmpty(warnMsgs)){
                 text = WTCStringUtils.joinStr(text, WTCStringUtils.join(warnMsgs, ""));
             }
        }

        // Top tips label (control key labelap11).
        Label topTipsLabel = this.getView().getControl("labelap11");
        topTipsLabel.setText(text);
    }

    private void initDiscardEntryEntity(FormShowParameter formShowParameter) {
        // Maps each FileCheckBusDataEnum key to the number of related records found. When the map
        // is empty, panel flexpanelap2 is swapped for flexpanelap6.
        Map<String, Integer> checkDataMap = (Map<String, Integer>) formShowParameter.getCustomParam("checkDataMap");
        if (WTCCollections.isEmpty(checkDataMap)) {
            getView().setVisible(false, "flexpanelap2");
            getView().setVisible(true, "flexpanelap6");
        }
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Existing rows are cleared first, so calling this again rebuilds the entry rather than
        // appending to it.
        model.deleteEntryData(DISCARD_ENTRY_ENTITY);

        TableValueSetter vs = new TableValueSetter();
        int i = 0;
        // Rows follow the enum's declaration order, and keys with a missing or zero count get no
        // row. i is the index among the rows actually added. For example, counts {first key: 3,
        // second key: 0, third key: 5} produce rows 0 and 1 for the first and third keys.
        for (FileCheckBusDataEnum value : FileCheckBusDataEnum.values()) {
            Integer size = checkDataMap.get(value.getKey());
            if (size != null && size > 0) {
                TableValueSetter tableValueSetter = vs.addRow();
                tableValueSetter.set("checkbustype", value.getKey(), i);
                tableValueSetter.set("businessdatatype", value.getDescription(), i);
                tableValueSetter.set("counts", size, i);
                tableValueSetter.set("handleway", value.getHandleWay(), i);
                i++;
            }
        }

        // All prepared rows are created in one batch between beginInit and endInit. updateView
        // then pushes the rebuilt entry to the client.
        model.beginInit();
        model.batchCreateNewEntryRow(DISCARD_ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(DISCARD_ENTRY_ENTITY);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("counts".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The row index from the event selects the entry row. Its checkbustype, written during
            // initDiscardEntryEntity, tells the discard service which kind of business data to
            // open.
            DynamicObject entryIndexDy = getModel().getEntryEntity(DISCARD_ENTRY_ENTITY).get(rowIndex);
            if (entryIndexDy != null) {
                String checkBusType = entryIndexDy.getString("checkbustype");
                if (WTCStringUtils.isNotEmpty(checkBusType)) {
                    // The same discard_bo parameter used for the top tips is passed here, cast as
                    // a list of Long ids.
                    List<Long> boIdList = (List<Long>)this.getView().getFormShowParameter().getCustomParam("discard_bo");
                    AttFileDiscardServiceImpl.getInstance().checkDataHyperLinkClick(checkBusType, getView(), boIdList);
                }
            }
        }
    }
}
