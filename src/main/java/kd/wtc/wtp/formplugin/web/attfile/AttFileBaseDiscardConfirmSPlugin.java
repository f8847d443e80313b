/*
 * Fills the labels of the discard confirmation dialog from its custom parameters and sends
 * "success" back to the parent when OK is pressed. Depending on coordinationType, setTabDetail
 * takes one of three paths: an entry rollback puts a single tip on labelap2. A terminate rollback
 * and the normal case both split the warntext messages between labelap2 and labelap3 and put the
 * confirmation question on labelap1. Everything happens once, after new data is created.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.business.newcoordination.helper.CoordinationHelper;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * @Description: 标准版废弃返回前端处理
 */
public final class AttFileBaseDiscardConfirmSPlugin extends AbstractFormPlugin{

    /**
     * Declared but not written to in this class.
     */
    private static final Log LOG = LogFactory.getLog(AttFileBaseDiscardConfirmSPlugin.class);

    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        // Only the OK button has a listener; this dialog has no toggles or grid links.
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)){
            // The parent receives the literal "success"; AttFileBaseDiscardList.closedCallBack,
            // for example, acts only on that exact value.
            getView().returnDataToParent("success");
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject){
        super.afterCreateNewData(eventObject);
        setTabDetail();
    }


    private void setTabDetail() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // coordinationType must be a numeric string; Long.parseLong throws NumberFormatException
        // on null or non-numeric text.
        long coordinationType = Long.parseLong((String)formShowParameter.getCustomParam("coordinationType"));
        if (CoordinationHelper.getInstance().isEntryRollBack(coordinationType)) {
            String personName = (String)formShowParameter.getCustomParam("person.name");

            //待废弃的档案BO
            Object customParam = formShowParameter.getCustomParam("discard_bo");
            Set<Long> discardFileSet = new HashSet<>();
            if (customParam != null){
                discardFileSet.addAll(((JSONArray)customParam).toJavaList(Long.class));
            }

            String tips = AttFileFormUtils.getDiscardPageTopTipsByCoordination((Long)formShowParameter.getCustomParam("person.id"), personName,"S", discardFileSet);

            Label firstLabel = this.getView().getControl("labelap2");
            firstLabel.setText(tips);
        } else if(CoordinationHelper.getInstance().isTerminateRollBack(coordinationType)){
            String rollbackBaseMsg = AttFileKDString.rollbackBaseMsg();
            List<String> warnMsgList = (List<String>) formShowParameter.getCustomParam("warntext");
            StringBuilder firstStr = new StringBuilder(rollbackBaseMsg);
            StringBuilder secondStr = new StringBuilder();
            if(CollectionUtils.isNotEmpty(warnMsgList)){
                for (int i = 0; i < warnMsgList.size() ; i++) {
                    String msg = warnMsgList.get(i);
                    // Messages exactly equal to the pleaseNotice text join the rollback heading on
                    // labelap2, and every other message goes to labelap3. For example, warntext
                    // [X, pleaseNotice] yields heading plus pleaseNotice on the first label and X
                    // on the second.
                    if(msg.equals(AttFileKDString.pleaseNotice())){
                        firstStr.append(msg);
                    } else {
                        secondStr.append(msg);
                    }
                }
            }

            Label firstLabel = this.getView().getControl("labelap2");
            firstLabel.setText(firstStr.toString());

            Label secondLabel = this.getView().getControl("labelap3");
            secondLabel.setText(secondStr.toString());

            Label thirdLabel = this.getView().getControl("labelap1");
            thirdLabel.setText(AttFileKDString.discardConfirm());
        }else {
            String personName = (String) formShowParameter.getCustomParam("person.name");
            String number = (String) formShowParameter.getCustomParam("number");
            // The normal discard text names the person and the file number and starts the first
            // label.
            String text = AttFileKDString.discardNormalAttBase(

                    personName
                    , number);
            List<String> warnMsgs  = (List<String>) formShowParameter.getCustomParam("warntext");
            StringBuilder firstBuilder = new StringBuilder(text);
            StringBuilder secondBuilder = new StringBuilder();
            if(CollectionUtils.isNotEmpty(warnMsgs)){
                for(String msg : warnMsgs) {
                    // Unlike the rollback branch, the match here is contains rather than equals,
                    // so any message that includes the needNotice text moves to the first label. A
                    // null element in warntext would fail this call.
                    if (msg.contains(AttFileKDString.needNotice())) {
                        firstBuilder.append(msg);
                    } else {
                        secondBuilder.append(msg);
                    }
                }
            }
            Label labelap2 = this.getView().getControl("labelap2");
            labelap2.setText(firstBuilder.toString());

            Label labelap3 = this.getView().getControl("labelap3");
            labelap3.setText(secondBuilder.toString());

            Label labelap1 = this.getView().getControl("labelap1");
            labelap1.setText(AttFileKDString.discardConfirm());
        }
    }

}
