/*
 * List plugin for invalid exception bills. Before each query it rewrites every filter on billdate,
 * including nested ones, into a date-range test on startdate and enddate. The original condition
 * becomes the always-true test 1 = 1. After the "handle" operation, the selected rows are looked
 * up again to learn their source bill type. Only one type is allowed per batch, and the matching
 * source bill list opens in a new tab, link-filtered to the source records. After "recover", the
 * selection is cleared and the list reloads.
 */
package kd.wtc.wtp.formplugin.web.invalidexbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.constants.invalidexbill.InValidExBillConst;

public final class InValidExBillList extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(InValidExBillList.class);
    /**
     * Filters arrive both as top-level QFilters and as nests inside them, so both levels are
     * gathered before the billdate conditions are rewritten in place on the same objects the event
     * holds.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        if(evt.getQFilters() == null){
            return;
        }
        // A copy is needed because nested filters are appended to it while the event's own list is
        // being iterated; appending to the list being looped over would fail.
        List<QFilter> qFilters = new ArrayList<>(evt.getQFilters());
        for(QFilter qFilter : evt.getQFilters()){
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if(WTCCollections.isEmpty(nests)) {
                continue;
            }
            qFilters.addAll(nests.stream().map(QFilter.QFilterNest::getFilter).collect(Collectors.toList()));
        }
        for(QFilter qFilter : qFilters){
            // Each billdate filter is mutated rather than replaced. For example, billdate >= D
            // becomes 1 = 1 AND enddate >= D, and billdate <= D becomes 1 = 1 AND startdate <= D,
            // so records whose range reaches into the requested dates match. Any operator other
            // than >= or > goes to startdate.
            if(qFilter != null && "billdate".equals(qFilter.getProperty())){
                if(qFilter.getValue() instanceof Date){
                    if(StringUtils.equalsAny(qFilter.getCP(), ">=", ">")){
                        // The extra condition must be added before the property, operator and
                        // value are overwritten, because it reads getCP() and getValue() from this
                        // same filter.
                        qFilter.and("enddate", qFilter.getCP(), qFilter.getValue());
                    }else {
                        qFilter.and("startdate", qFilter.getCP(), qFilter.getValue());
                    }
                }
                // A billdate filter whose value is not a Date still has its condition neutralized,
                // so it no longer restricts the list.
                qFilter.__setProperty("1");
                qFilter.__setCP("=");
                qFilter.__setValue(1);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The selected rows' primary keys are the ids of wtp_invalidexbill records, which
        // showBillList resolves back to their source bills.
        if ("handle".equals(operateKey)) {
            List<ListSelectedRow> selectedRows = getSelectedRows();
            List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            showBillList(pkIds);
        }else if("recover".equals(operateKey) && getView() instanceof ListView){
            ((ListView)getView()).clearSelection();
            ((ListView)getView()).refresh();
        }
    }

    private void showBillList(List<Object> pkIds){
        LOG.info("showBillList.pkids:{}", pkIds);
        DynamicObjectCollection exBillDys = QueryServiceHelper.query("wtp_invalidexbill", "id,billtype,billentryid,billid",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        // Collecting billtype into a set tells whether the selection mixes types. An empty
        // selection gives an empty set and nothing opens.
        Set<String> billTypeSet = exBillDys.stream().map(dy -> dy.getString("billtype")).collect(Collectors.toSet());
        if(billTypeSet.size() > 1){
            getView().showTipNotification(ResManager.loadKDString("请选择相同单据类型。", "UnValidExBillList_01", "wtc-wtp-formplugin"));
            return;
        }
        if(billTypeSet.size() == 1){
            String billType = billTypeSet.iterator().next();
            List<Long> billIds = exBillDys.stream().map(dy -> dy.getLong("billid")).collect(Collectors.toList());
            // The map lookup gates both branches, so even SC and BAD open nothing unless the map
            // has a non-empty entry for them.
            String billListFormId = InValidExBillConst.BILL_TYPE_PAGE_MAP.get(billType);
            if(HRStringUtils.isNotEmpty(billListFormId)){
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParam("fromUnValidExBillList", "true");
                // SC and BAD records are linked by their billentryid, not billid. They open fixed
                // list forms: SC opens wtpm_signcardlist under app wtpm, and BAD opens
                // wtpm_supsignlist under app wtam.
                if(StringUtils.equalsAny(billType, "SC", "BAD")){
                    listShowParameter.setCustomParam("billIds",
                            exBillDys.stream().map(dy -> dy.getString("billentryid")).collect(Collectors.toList()));
                    for(DynamicObject exBillDy : exBillDys){
                        listShowParameter.addLinkQueryPkId(exBillDy.getLong("billentryid"));
                    }
                    if(billType.equals("SC")){
                        listShowParameter.setBillFormId("wtpm_signcardlist");
                        WtbsBusinessUtils.openTargetFormView(getView(), listShowParameter, "wtpm");
                    }else {
                        listShowParameter.setBillFormId("wtpm_supsignlist");
                        WtbsBusinessUtils.openTargetFormView(getView(), listShowParameter, "wtam");
                    }
                }else {
                    // Other types link by billid to the list form taken from BILL_TYPE_PAGE_MAP.
                    // The ids are also passed as strings in the billIds custom parameter.
                    listShowParameter.setCustomParam("billIds", billIds.stream().map(String::valueOf).collect(Collectors.toList()));
                    listShowParameter.setBillFormId(billListFormId);
                    for(Long billId : billIds){
                        listShowParameter.addLinkQueryPkId(billId);
                    }
                    WtbsBusinessUtils.openTargetFormView(getView(), listShowParameter, "wtam");
                }
            }
        }
    }
}
