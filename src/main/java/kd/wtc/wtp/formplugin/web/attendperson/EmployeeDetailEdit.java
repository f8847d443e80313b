/*
 * Fills the form's attfilebo and attfile fields from the attendance file the caller passes in,
 * just before data is bound. beforeBindData reads the file id from the customvariables parameter
 * and loads that file to get its boid. getLatestPermAttFile then picks, among the versions that
 * share that boid, the effective one with the latest bsed. If any input is missing (no parameters,
 * no file, or no effective version), both fields keep whatever they held.
 */
package kd.wtc.wtp.formplugin.web.attendperson;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * @Description: 人员变更的时候，补全底层的两个字段
 */
public final class EmployeeDetailEdit extends HRDynamicFormBasePlugin {

  /**
   * Used only to trace the incoming file id at debug level.
   */
  protected static final Log LOG = LogFactory.getLog(EmployeeDetailEdit.class);

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);

    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    Map<String, Object> customParams =
        (Map<String, Object>) formShowParameter.getCustomParam("customvariables");
    // Without custom parameters there is no file id to look up, so the method returns before
    // touching the model.
    if (WTCCollections.isEmpty(customParams)) {
      return;
    }

    //原数据的人员，用于回显
    Object filePk = customParams.get("attfileid");
    if (LOG.isDebugEnabled()) {
      LOG.debug("employee info init, attFile pkId = {}", filePk);
    }
    // Only employee and boid are loaded here; boid is the key that all versions of the same file
    // share.
    DynamicObject fileDy = AttFileQueryServiceImpl.getInstance()
        .queryOneAttFile(WTCStringUtils.joinOnComma("employee", "boid"), filePk);
    if (fileDy == null) {
      return;
    }

    long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(fileDy, "boid");
    Optional<DynamicObject> latestPermAttFile = getLatestPermAttFile(attFileBoId);
    if (!latestPermAttFile.isPresent()) {
      return;
    }

    DynamicObject attFileVersion = latestPermAttFile.get();
    // Both values come from the chosen version, not from the passed file, so the id written here
    // can differ from the attfileid the caller supplied.
    this.getModel().setValue("attfilebo", attFileVersion.getLong("boid"));
    this.getModel().setValue("attfile", attFileVersion.getLong("id"));
  }

  /**
   * Queries with the authorization check on and the attendance status left as null. Returns empty
   * when the query yields nothing or no row has the effective data status.
   */
  private Optional<DynamicObject> getLatestPermAttFile(long attFileBoId) {
    AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
    attFileQueryParam.setAuthCheck(true);
    attFileQueryParam.setAttStatus(null);
    attFileQueryParam.setBoId(attFileBoId);
    attFileQueryParam.setProperties(WTCStringUtils.joinOnComma("assignment",
        "boid", "datastatus", "bsed",
        "employee", "id"));
    List<DynamicObject> attFiles =
        AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    if (WTCCollections.isEmpty(attFiles)) {
      return Optional.empty();
    }

    // Null rows and rows whose datastatus is not the effective status are dropped before
    // comparing. For example, if one version has no bsed and another has bsed set, the one with
    // bsed set wins, because the missing date is treated as the minimum date.
    return attFiles.stream().filter(att -> Objects.nonNull(att))
        .filter(att -> HRStringUtils.equals(WTCCommonHisService.getEffectedDataStatus(),
            att.getString("datastatus")))
        .min((o1, o2) -> {
          Date o1EffectingDate = getAttFileMinEffectingDate(o1);
          Date o2EffectingDate = getAttFileMinEffectingDate(o2);

          // 比较结果取反，min 实际选出生效日期最大的那一条
          return (o2EffectingDate.compareTo(o1EffectingDate));
        });
  }

  // 获取生效日期，为空时取最小日期
  private Date getAttFileMinEffectingDate (DynamicObject attFileDy) {
    // Substituting a date instead of returning null keeps compareTo in the comparator above from
    // failing on rows with no bsed.
    Date effectingDate = WTCDateUtils.getMinEndDate();
    if (attFileDy.getDate("bsed") != null) {
      effectingDate = attFileDy.getDate("bsed");
    }
    return effectingDate;
  }
}
