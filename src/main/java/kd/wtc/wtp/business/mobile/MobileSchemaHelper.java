/*
 * Keeps a mobile rule's selectedbill string and its per-bill checkboxes in step, in both
 * directions. Both directions walk the bill numbers read from the page cache, so that cache must
 * be filled before either method is called. With no cached bills, setSelectBillToData changes
 * nothing and setDataToSelectBill clears selectedbill.
 */
package kd.wtc.wtp.business.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 移动端方案助手：移动端规则的可选单据（selectedbill，形如 ",K,A,"）与每张单据的勾选框（dynamicap + 单据编码小写）
 * 之间的同步。可选单据列表由规则编辑页缓存在页面缓存 page_cache_selectedbill 中。
 */
public final class MobileSchemaHelper {

    private static final String SELECTED_BILL = "selectedbill";

    private static final String BILL_CACHE = "page_cache_selectedbill";

    private static final String CHECKBOX_PREFIX = "dynamicap";

    private static final MobileSchemaHelper INSTANCE = new MobileSchemaHelper();

    private MobileSchemaHelper() {
    }

    public static MobileSchemaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按 selectedbill 勾选各单据的勾选框（不触发值改变）
     */
    public void setSelectBillToData(IFormView view) {
        IDataModel model = view.getModel();
        String selected = (String) model.getValue(SELECTED_BILL);
        // Splitting ",K,A," gives ["", "K", "A"]; the empty piece matches no bill number, so the
        // leading comma does no harm.
        List<String> selectedNumbers = WTCStringUtils.isEmpty(selected) ? new ArrayList<>()
                : Arrays.asList(selected.split(","));
        // The finally block ends init mode even if a write fails, so the model is not left
        // suppressing change events.
        model.beginInit();
        try {
            for (String number : billNumbers(view)) {
                // Matching is exact and case-sensitive on the bill number, while the checkbox key
                // uses its lower-case form.
                model.setValue(CHECKBOX_PREFIX + number.toLowerCase(), selectedNumbers.contains(number));
                view.updateView(CHECKBOX_PREFIX + number.toLowerCase());
            }
        } finally {
            model.endInit();
        }
    }

    /**
     * 按勾选框写回 selectedbill：按单据顺序以逗号分隔并首尾带逗号，没有勾选时为空
     */
    public void setDataToSelectBill(IFormView view) {
        IDataModel model = view.getModel();
        StringBuilder selected = new StringBuilder();
        for (String number : billNumbers(view)) {
            Object checked = model.getValue(CHECKBOX_PREFIX + number.toLowerCase());
            if (Boolean.TRUE.equals(checked)) {
                selected.append(',').append(number);
            }
        }
        // With bills K and A both checked this gives ",K,A,", the same shape setSelectBillToData
        // splits.
        model.setValue(SELECTED_BILL, selected.length() == 0 ? "" : selected.append(',').toString());
    }

    @SuppressWarnings("unchecked")
    private static List<String> billNumbers(IFormView view) {
        String cache = view.getPageCache().get(BILL_CACHE);
        List<String> numbers = new ArrayList<>();
        if (WTCStringUtils.isNotEmpty(cache)) {
            // The cache holds a JSON array of maps; only each map's number is read, in cache
            // order.
            for (Map<String, Object> bill : (List<Map<String, Object>>) SerializationUtils.fromJsonString(cache, List.class)) {
                numbers.add((String) bill.get("number"));
            }
        }
        return numbers;
    }
}
