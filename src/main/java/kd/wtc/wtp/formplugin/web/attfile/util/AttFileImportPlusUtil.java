/*
 * Collects employee numbers from import rows, queries the usable attendance files for those
 * numbers, and groups the file numbers found under each employee number. getAttByNumber reads each
 * row's main-entity JSON and passes it to extractEmployeeNumber, which prefers "empnumber" over
 * "personnumber". An employee number missing from the returned map matched no usable file, and a
 * list longer than one means several files matched. The remaining methods build an attendance-file
 * reference from a number and return the localized messages for these cases.
 */
package kd.wtc.wtp.formplugin.web.attfile.util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.third.collect.Sets;

public class AttFileImportPlusUtil {
    private static final Log LOG = LogFactory.getLog(AttFileImportPlusUtil.class);

    /**
     * 根据工号(personnumber or empnumber)查询用户有效的考勤档案
     */
    public static Map<String, List<String>> getAttByNumber(List<ImportBillData> list){

        // 获取人员编号集合
        Set<String> empNumSet = Sets.newHashSetWithExpectedSize(10);
        // 解析获取有效的Model集
        for (ImportBillData billData : list) {
            JSONObject data = billData.getData();
            // Each row's data holds the main entity's JSON object under the entity id, and the
            // employee number is read from that object.
            JSONObject empObj = (JSONObject) data.get(billData.getMainEntityId());
            String empNum = extractEmployeeNumber(empObj);
            // Rows that share a number add it only once, because the set removes duplicates.
            empNumSet.add(empNum);
        }
        // 查询考勤档案的工号
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        // 指定考勤档案状态
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0"));
        // The value is always matched against employee.empnumber, even when the row supplied only
        // a personnumber.
        QFilter qFilter = new QFilter("employee.empnumber", "in", empNumSet);
        // 设置查询符合条件的编号
        attFileQueryParam.setqFilter(qFilter);

        // 查询层
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam); // 符合条件的所有考勤档案
        // Files with no employee number never reach the map, and employees with no match get no
        // key, not an empty list. For example, files A, A and B for employee E1 give E1 -> [A, B],
        // because distinct keeps the first occurrence of each number.
        return attFiles.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("employee.empnumber"),
                        // 对于每个 empnumber 对应的列表，收集为一个去重后的 number 列表
                        Collectors.mapping(dy -> dy.getString("number"),
                                Collectors.collectingAndThen(Collectors.toList(),
                                        items -> items.stream()
                                                .distinct()
                                                .collect(Collectors.toList())))));
    }

    /**
     * 获取工号。
     *
     * @param jsonObject 包含工号信息的JSON对象。
     * @return 返回提取的工号，若无则返回空字符串。
     */
    private static String extractEmployeeNumber(JSONObject jsonObject) {
        // For example, {"empnumber":"", "personnumber":"P01"} yields "P01". If both are missing,
        // the result is "" rather than null.
        String empNum = jsonObject.getString("empnumber");
        if (empNum == null || empNum.isEmpty()) {
            empNum = jsonObject.getString("personnumber");
        }
        return empNum != null ? empNum : "";
    }

    /**
     * 利用编号创建考勤档案对象
     */
    public static JSONObject makeAttObj(String number){
        // The object holds the number under "number", plus a "$imptattr" entry whose value names
        // that same "number" key.
        JSONObject attObj = new JSONObject();
        attObj.put("number", number); // 业务主键标识符
        attObj.put("$imptattr", "number");
        return attObj;
    }

    /**
     * 多语 - 档案编号、工号至少维护一个。
     */
    public static String empNumOrAttNull(){
        // loadKDString looks up the key in the "wtc-wtp-formplugin" resources and falls back to
        // the Chinese text shown.
        return ResManager.loadKDString("档案编号、工号至少维护一个。", "AttFileImportPlusUtil_1", "wtc-wtp-formplugin",
                new Object[0]);
    }

    /**
     * 多语 - 工号不存在。
     */
    public static String empNumIsEmpty() {
        return ResManager.loadKDString("工号不存在。", "AttFileImportPlusUtil_2", "wtc-wtp-formplugin",
                new Object[0]);
    }

    /**
     * 多语 - 根据工号查出多条考勤档案，请填写档案编号。
     */
    public static String attErrByEmpNum(){
        return ResManager.loadKDString("根据工号查出多条考勤档案，请填写档案编号。", "AttFileImportPlusUtil_0", "wtc-wtp-formplugin",
                new Object[0]);
    }

    /**
     * 多语 - 与源文件第{0}行数据重复，请检查。
     */
    public static String attErrRep(String index){
        // The given index replaces the {0} placeholder in the message.
        return ResManager.loadKDString("与源文件第{0}行数据重复，请检查。", "AttFileImportPlusUtil_3", "wtc-wtp-formplugin",
                new Object[]{index});
    }
}
