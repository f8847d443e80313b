/*
 * Fills a read-only summary card for one attendance file. When data is bound, it loads the file
 * record by the `attfileid` custom parameter, then fills employee fields, service-length labels,
 * file fields, the status tag and the supervisor and department-manager avatars. Each step adds
 * the keys of empty fields to a shared list, and `showAttFile` hides them all at the end, so it
 * must run last. The supervisor and manager lists are cached as JSON in the page cache. A later
 * click on `labelap4` reads that cache to open a modal leader list in the parent view.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.attfile.AttFileServiceSupport;
import kd.wtc.wtbs.business.attfile.dto.AttFileHeaderDto;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WTCPermUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * @Description 档案详细信息摘要信息
 */
public final class AttFileSummaryPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(AttFileSummaryPlugin.class);
    /**
     * 信息对应的展开页面的 TEXT框最大数量
     */
    private static final int MESSAGEAP_MAX_NUM = 1;
    
    /**
     * Keys of the JSON built by `setSuper` and `setDepCharge`: a title plus a `detailInfo` array
     * of objects that each carry a `headsculpture` URL and a `name`.
     */
    private static final String TITLE_INFO = "titleInfo";
    private static final String DETAIL_INFO = "detailInfo";
    /**
     * Page-cache keys that carry the supervisor and manager JSON from data binding to
     * `beforeClick`; the click handler only sees what `beforeBindData` stored under them in the
     * same page.
     */
    private static final String SHOW_SUPER_INFO = "showSuperInfo";
    private static final String SHOW_DEP_INFO = "showdepInfo";
    private static final String HEAD_SCUL_PTURE = "headsculpture";
    private static final String NAME_TEXT = "name";

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Collects the keys of controls whose value is empty; `showEmployeeInfo` and `showAttFile`
        // both add to it before it is hidden in one call.
        final List<String> emptyFile = new ArrayList<>(16);
        final Object attFileIdObj = formShowParameter.getCustomParam("attfileid");
        // Without a file id the form is left unbound and every control keeps its designer default.
        if (attFileIdObj == null) {
            return;
        }
        final long attFileId = Long.parseLong(attFileIdObj.toString());
        AttFileQueryParam queryParam = new AttFileQueryParam(false);
        // Status "-1" is queried along with "0" so discarded files still show; `showAttFile`
        // treats "-1" specially when choosing the status tag.
        queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        queryParam.setqFilter(new QFilter("id", "=", attFileId));
        DynamicObject attFileInfo = AttFileQueryServiceImpl.getInstance().queryOneAttFiles(queryParam);
        if (attFileInfo == null) {
            return;
        }
        AttFileHeaderDto attFileHeader = AttFileServiceSupport.getAttFileHeader(attFileInfo);
        this.showEmployeeInfo(emptyFile, attFileHeader);
        // `showWorkYears` controls only its own labels and never touches `emptyFile`, so its
        // position before `showAttFile` does not matter for hiding.
        this.showWorkYears(attFileInfo,attFileHeader);

        // Must stay last because it is the step that hides everything collected in `emptyFile`.
        this.showAttFile(emptyFile, attFileInfo,attFileHeader);
    }

    
    private void showAttFile(List<String> emptyFile, DynamicObject attFileDy, AttFileHeaderDto attFileTitleInfo) {
        // No label key is passed, so an empty number or name hides only the field itself.
        this.setValueOrEmpyList("personnumber", null, attFileTitleInfo.getEmpNumber(), emptyFile);
        this.setValueOrEmpyList("personname", null, attFileTitleInfo.getTextName(), emptyFile);
        // For org, affiliate admin org and dependency, an empty name hides the field together with
        // its two caption labels instead of adding them to `emptyFile`.
        if (StringUtils.isEmpty(attFileTitleInfo.getOrgName())) {
            getView().setVisible(Boolean.FALSE, "org", "labelap7","labelap3");
        } else {
            this.getModel().setValue("org", attFileTitleInfo.getOrgName());
        }
        String orgName = attFileTitleInfo.getAffiliateAdminOrgName();
        if (StringUtils.isEmpty(orgName)) {
            getView().setVisible(Boolean.FALSE, "affiliateadminorg", "labelap6","labelap31");
        } else {
            this.getModel().setValue("affiliateadminorg", orgName);
        }
        String depenName = attFileTitleInfo.getDependencyName();
        if (StringUtils.isEmpty(depenName)) {
            getView().setVisible(Boolean.FALSE, "dependency", "labelap1","labelap32");
        } else {
            this.getModel().setValue("dependency", depenName);
        }
        String attStatus = attFileTitleInfo.getAttStatus();
        String usableStatus = attFileTitleInfo.getUsableStatus();
        this.setSuperAndDepCharge(attFileTitleInfo);
        // A usable status of "-1" hides both status tags and leaves `usablestatus_discard`
        // visible. Otherwise exactly one tag gets its text and `usablestatus_discard` is hidden:
        // `atttagstatusv` for the normal code, `atttagstatuss` for any other code.
        if ("-1".equals(usableStatus)) {
            this.getView().setVisible(Boolean.FALSE, "atttagstatuss", "atttagstatusv");
        } else if (AttStatusEnum.ATT_NORMAL.getCode().equals(attStatus)) {
            final Label atttagstatus = (Label) this.getView().getControl("atttagstatusv");
            attStatus = ResManager.loadKDString("正常考勤", "AttFileSummaryPlugin_3", "wtc-wtp-formplugin");
            atttagstatus.setText(attStatus);
            this.getView().setVisible(Boolean.FALSE, "atttagstatuss", "usablestatus_discard");
        } else {
            final Label atttagstatus = (Label) this.getView().getControl("atttagstatuss");
            attStatus = ResManager.loadKDString("停止考勤", "AttFileSummaryPlugin_4", "wtc-wtp-formplugin");
            atttagstatus.setText(attStatus);
            this.getView().setVisible(Boolean.FALSE, "atttagstatusv", "usablestatus_discard");
        }
        // Runs once, after `showEmployeeInfo` and the lines above have all added keys, so each
        // empty field and its icon label are hidden together.
        if (!CollectionUtils.isEmpty(emptyFile)) {
            this.getView().setVisible(Boolean.FALSE, emptyFile.toArray(new String[0]));
        }
    }

    private void showWorkYears(DynamicObject attFileDy, AttFileHeaderDto attFileTitleInfo) {
        // The service-length query is always called with a one-element set; if the file has no
        // assignment the lookup below finds no map and both labels are hidden.
        Long assignmentId = WTCDynamicObjectUtils.getBaseDataId(attFileDy, "assignment");
        Map<Long, Map<String, BigDecimal>> empServiceLenMap = queryServiceLenByDate(Sets.newHashSet(assignmentId));
        Map<String, BigDecimal> serviceLenMap = empServiceLenMap.get(assignmentId);
        if (!CollectionUtils.isEmpty(serviceLenMap)) {
            BigDecimal serviceLength = serviceLenMap.get("companyWorkAgeCalResult");
            // Rounds to one decimal, half up: 3.25 becomes 3.3, while 0.04 becomes 0.0 and so
            // counts as zero below. A missing value is also treated as zero.
            serviceLength = serviceLength == null ? BigDecimal.ZERO : serviceLength.setScale(1, BigDecimal.ROUND_HALF_UP);
            BigDecimal socialWorkAge = serviceLenMap.get("socialWorkAgeCalResult");
            socialWorkAge = socialWorkAge == null ? BigDecimal.ZERO : socialWorkAge.setScale(1, BigDecimal.ROUND_HALF_UP);
            // A zero service length hides its label rather than showing a zero; company and social
            // work age are checked independently.
            if (serviceLength.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().setVisible(Boolean.FALSE,"companyyears");
            } else {
                final Label companyyears = (Label) this.getView().getControl("companyyears");
                String serviceStr = ResManager.loadKDString("司龄%s年","AttFileSummaryPlugin_1","wtc-wtp-formplugin",serviceLength);
                companyyears.setText(serviceStr);
            }
            if (socialWorkAge.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().setVisible(Boolean.FALSE,"workyears");
            } else {
                final Label workyears = (Label) this.getView().getControl("workyears");
                String workStr = ResManager.loadKDString("社会工龄%s年","AttFileSummaryPlugin_2","wtc-wtp-formplugin",socialWorkAge);
                workyears.setText(workStr);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE,"workyears","companyyears");
        }
    }
    
    /**
     * 查询任职最新的服务年期
     *
     * @param assignmentIds 任职ID
     */
    private static Map<Long, Map<String, BigDecimal>> queryServiceLenByDate(Set<Long> assignmentIds) {
        // An empty set returns an empty map without querying.
        if (WTCCollections.isEmpty(assignmentIds)) {
            return new HashMap<>(0);
        }
        // 一个任职对应多条服务年期
        Map<Long, List<DynamicObject>> serviceLensMap = WTCAssignmentQuerySupport
            .queryServiceYearsMapByAssignmentIds(assignmentIds,"employee,assignment,comsercount,comserviceyear,socialworkage,startdate,enddate");
        Map<Long, Map<String, BigDecimal>> retMap = Maps.newHashMapWithExpectedSize(assignmentIds.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : serviceLensMap.entrySet()) {
            if (WTCCollections.isEmpty(entry.getValue())) {
                continue;
            }
            // Records are sorted by `startdate` in ascending order so the last element is the
            // record with the latest start date. That record's company count, company service
            // years and social work age become the result for the assignment.
            entry.getValue().sort(Comparator.comparing(dy->dy.getDate("startdate")));
            //排序后最后一条
            DynamicObject perserlenDy = entry.getValue().get(entry.getValue().size() - 1);
            Map<String, BigDecimal> dataMap = Maps.newHashMapWithExpectedSize(3);
            dataMap.put("comSerCalResult", perserlenDy.getBigDecimal("comsercount"));
            dataMap.put("companyWorkAgeCalResult", perserlenDy.getBigDecimal("comserviceyear"));
            dataMap.put("socialWorkAgeCalResult", perserlenDy.getBigDecimal("socialworkage"));
            // The result is keyed by the record's own `assignment` value, not by the map entry
            // key, and callers look it up by the assignment id.
            retMap.put(perserlenDy.getLong("assignment"), dataMap);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("WTCEmployeeQuerySupport.queryServiceLenByDate serviceLenByDateRangeMap: {}", retMap);
        }
        return retMap;
    }

    /**
     * 个人信息
     */
    private void showEmployeeInfo(final List<String> emptyFile, AttFileHeaderDto attFileTitleInfo) {
        String company = attFileTitleInfo.getCompanyName();
        String adminorg = attFileTitleInfo.getAdminOrgName();
        String positionOrJob = attFileTitleInfo.getPositionName();
        // Falls back to the job name when there is no position name, so the `position` field shows
        // whichever is present.
        if (HRStringUtils.isEmpty(positionOrJob)) {
            positionOrJob = attFileTitleInfo.getJobName();
        }
        String workplace = attFileTitleInfo.getHrWorkPlaceName();
        // Each of these fields is paired with its `vectorap` icon label so that both are hidden
        // together when the value is empty.
        this.setValueOrEmpyList("company", "vectorap1", company, emptyFile);
        this.setValueOrEmpyList("adminorg", "vectorap2", adminorg, emptyFile);
        this.setValueOrEmpyList("position", "vectorap3", positionOrJob, emptyFile);
        this.setValueOrEmpyList("workplace", "vectorap4", workplace, emptyFile);
        String postype = attFileTitleInfo.getPosTypeName();
        // Position type, labour relation status and type, and nationality are labels set directly
        // and hidden at once, not collected in `emptyFile`.
        if (StringUtils.isNotBlank(postype)) {
            final Label postypel = (Label) this.getView().getControl("postype");
            postypel.setText(postype);
        } else {
            this.getView().setVisible(Boolean.FALSE, "postype");
        }
        String gender = attFileTitleInfo.getGenderName();
        this.setValueOrEmpyList("gender", "vectorap", gender, emptyFile);
        String headsculpture = attFileTitleInfo.getHeadSculpture();
        setIcon(headsculpture, this.getView(), "headsculpture");
        String laborrelstatus = attFileTitleInfo.getLaborRelStatusName();
        if (StringUtils.isNotBlank(laborrelstatus)) {
            final Label laborrelstatusl = (Label) this.getView().getControl("laborrelstatus");
            laborrelstatusl.setText(laborrelstatus);
        } else {
            this.getView().setVisible(Boolean.FALSE, "laborrelstatus");
        }
        String laborreltype = attFileTitleInfo.getLaborRelTypeName();
        if (StringUtils.isNotBlank(laborreltype)) {
            final Label laborreltypel = (Label) this.getView().getControl("laborreltype");
            laborreltypel.setText(laborreltype);
        } else {
            this.getView().setVisible(Boolean.FALSE, "laborreltype");
        }
        String nationality = attFileTitleInfo.getNationalityName();
        if (StringUtils.isNotBlank(nationality)) {
            String subfix = ResManager.loadKDString("国籍", "AttFileSummaryPlugin_0", "wtc-wtp-formplugin");
            final Label nationalityLabel = (Label) this.getView().getControl("nationality");
            // The localised suffix is appended directly after the nationality name, with no
            // separator.
            nationalityLabel.setText(nationality + subfix);
        } else {
            this.getView().setVisible(Boolean.FALSE, "nationality");
        }

    }

    // 设置值到摘要信息，若为空，则加入emptyFile中
    private void setValueOrEmpyList(final String fileName, final String laleName, final String value,
                                    final List<String> emptyFile) {
        // A non-empty value goes into the model; an empty one records the field key, and the
        // optional label key first, for bulk hiding by the caller.
        if (!StringUtils.isEmpty(value)) {
            this.getModel().setValue(fileName, value);
        } else {
            if (laleName != null) {
                emptyFile.add(laleName);
            }
            emptyFile.add(fileName);
        }
    }

    // 设置下角标摘要头像
    public static void setIcon(final String iconUrl, final IFormView formView, final String fieldKey) {
        // A fresh image control with the same key replaces the existing control's metadata, so
        // only the image key needs setting.
        final ImageAp portrait = new ImageAp();
        portrait.setKey(fieldKey);
        if (StringUtils.isNotEmpty(iconUrl)) {
            // The default avatar path is kept as a relative path. Other values that do not start
            // with "http" (ignoring case) are trimmed and turned into a full URL by `UrlService`.
            // Values that already start with "http" are used unchanged.
            if (!"/images/pc/emotion/default_person_82_82.png".equals(iconUrl)) {
                // 返回全路径
                final String url =
                    !HRStringUtils.startsWithIgnoreCase(iconUrl, "http") ? UrlService.getImageFullUrl(iconUrl.trim()) : iconUrl;
                portrait.setImageKey(url);
            } else {
                portrait.setImageKey("/images/pc/emotion/default_person_82_82.png");
            }
        } else {
            portrait.setImageKey("/images/pc/emotion/default_person_82_82.png");
        }
        formView.updateControlMetadata(portrait.getKey(), portrait.createControl());
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Control control = (Control) evt.getSource();
        // 直接上级调用连接
        if ("labelap4".equalsIgnoreCase(control.getKey())) {
            final Object attFileIdObj = this.getView().getFormShowParameter().getCustomParam("attfileid");
            // A missing file id becomes 0 before the data-permission check. When the check reports
            // no permission, the handler returns without opening anything.
            final long attFileId = attFileIdObj == null ? 0 : Long.parseLong(attFileIdObj.toString());
            boolean noPermission = WTCPermUtils.noDataPermission(attFileId, "wtp_attfilebase", "wtam",
                    this.getView(), null);
            if (noPermission) {
                return;
            }
            final FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("wtp_leaderlist");
            String caption;
            final List<JSONObject> infoList = new ArrayList<>();
            String depStr = this.getView().getPageCache().get(SHOW_DEP_INFO);
            String superStr = this.getView().getPageCache().get(SHOW_SUPER_INFO);
            // With both lists cached, the dialog gets a generic caption and the supervisor list
            // comes before the manager list. With one list, the caption names whichever list is
            // present.
            if (!HRStringUtils.isEmpty(depStr) && !HRStringUtils.isEmpty(superStr)) {
                caption = ResManager.loadKDString("更多信息", "AttFileSummaryPlugin_5", "wtc-wtp-formplugin");
                infoList.add(JSON.parseObject(superStr));
                infoList.add(JSON.parseObject(depStr));
            } else {
                caption = HRStringUtils.isEmpty(depStr) ? ResManager.loadKDString("直接上级", "AttFileSummaryPlugin_6", "wtc-wtp-formplugin")
                    : ResManager.loadKDString("部门负责人", "AttFileSummaryPlugin_7", "wtc-wtp-formplugin");
                JSONObject object = HRStringUtils.isEmpty(depStr) ? JSON.parseObject(superStr) : JSON.parseObject(depStr);
                infoList.add(object);
            }
            formShowParameter.setCaption(caption);
            // The leader-list form receives the list objects as one JSON array string under
            // `allInfo`.
            formShowParameter.setCustomParam("allInfo", JSON.toJSONString(infoList));
            final IFormView parentView = this.getView().getParentView();
            // The modal is shown from the parent view, and `sendFormAction` is then called on it.
            // Without a parent view the click does nothing.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers the click that `beforeClick` handles; without it the leader dialog cannot be
        // opened.
        this.addClickListeners("labelap4");
    }
    
    
    private void setSuperAndDepCharge(AttFileHeaderDto attFileHeaderDto){
        // Counts every named supervisor and manager across both lists, not only those shown in
        // slots; a count above one keeps `moreap` visible.
        AtomicInteger infoSize = new AtomicInteger(0);
        boolean hasSupervisor = setSuper(attFileHeaderDto, infoSize);
        // `setSuper` returns true when at least one supervisor has a name. `setDepCharge` returns
        // true only when a manager filled a slot. A false result hides that block, and both false
        // hides `messageap` too.
        if(!hasSupervisor){
            this.getView().setVisible(Boolean.FALSE, "superap");
        }
        boolean hasDepManager = setDepCharge(attFileHeaderDto, infoSize);
        if(!hasDepManager){
            this.getView().setVisible(Boolean.FALSE, "depchargeap");
        }
        if(!hasSupervisor && !hasDepManager){
            this.getView().setVisible(Boolean.FALSE, "messageap");
        }
        // For example, one named supervisor and one named manager give a count of 2, so `moreap`
        // stays visible; a single named person gives 1, so it is hidden.
        if(infoSize.get()<=MESSAGEAP_MAX_NUM){
            this.getView().setVisible(Boolean.FALSE, "moreap");
        }
    }
    
    private boolean setDepCharge(AttFileHeaderDto attFileHeaderDto,AtomicInteger infoSize){
        boolean hasDepManager = false;
        // An empty manager list returns false at once, so nothing is cached under `SHOW_DEP_INFO`
        // and the flex slots are left as they are.
        if(CollectionUtils.isEmpty(attFileHeaderDto.getDepartmentManagers())){
            return false;
        }
        JSONObject depManagerObject = new JSONObject();
        String title = ResManager.loadKDString("部门负责人", "AttFileSummaryPlugin_7", "wtc-wtp-formplugin");
        depManagerObject.put(TITLE_INFO,title);
        List<JSONObject> infoList = Lists.newArrayListWithExpectedSize(16);
        int idx = 0;
        for(AttFileHeaderDto.DepartmentManager depart:attFileHeaderDto.getDepartmentManagers()){
            String nameText = depart.getName();
            // Managers without a name are skipped entirely: they are not counted, not shown and
            // not cached.
            if(HRStringUtils.isEmpty(nameText)) {
                continue;
            }
            infoSize.incrementAndGet();
            String headPic = depart.getHeadSculpture();
            // An empty avatar falls back to the default image path. The default path is kept as
            // is, and any other path is expanded to a full URL.
            headPic = HRStringUtils.isEmpty(headPic)?"/images/pc/emotion/default_person_82_82.png":
                    (headPic.equals("/images/pc/emotion/default_person_82_82.png")?headPic: HRImageUrlUtil.getImageFullUrl(headPic));
            JSONObject infoObject = new JSONObject();
            infoObject.put(HEAD_SCUL_PTURE,headPic);
            infoObject.put(NAME_TEXT,nameText);
            infoList.add(infoObject);
            // Only the first `MESSAGEAP_MAX_NUM` named managers get a slot: `depimg1` and
            // `depname1` for the first one. Later managers are only in the cached list.
            if(idx < MESSAGEAP_MAX_NUM){
                idx++;
                ImageAp image = getImageAp("depimg", idx, headPic);
                this.getView().updateControlMetadata(image.getKey(),image.createControl());
                this.getModel().setValue("depname"+idx,nameText);
                hasDepManager = true;
            }
        }
        depManagerObject.put(DETAIL_INFO,infoList);
        // The JSON is cached only when at least one named manager exists, so `beforeClick` sees an
        // empty entry otherwise.
        if(!CollectionUtils.isEmpty(infoList)){
            this.getView().getPageCache().put(SHOW_DEP_INFO, JSON.toJSONString(depManagerObject));
        }
        // Hides the unused manager slots: when no named manager was found, `idx` is 0 and
        // `flexdep1` is hidden.
        if(idx<MESSAGEAP_MAX_NUM){
            final List<String> list = new ArrayList<>(16);
            for (int index = idx + 1; index <= MESSAGEAP_MAX_NUM; ++index) {
                String str = "flexdep" + index;
                list.add(str);
            }
            this.getView().setVisible(Boolean.FALSE, list.toArray(new String[0]));
        }
        return hasDepManager;
    }

    /**
     * Builds an image control keyed by prefix plus slot number, for example "superimg" and 1 give
     * "superimg1", with font size 0 and the given URL.
     */
    private ImageAp getImageAp(String keyPer, int index, String url) {
        ImageAp image = new ImageAp();
        image.setKey(keyPer+index);
        image.setFontSize(0);
        image.setImageKey(url);
        return image;
    }

    private boolean setSuper(AttFileHeaderDto attFileHeaderDto,AtomicInteger infoSize){
        boolean hasSupervisor = false;
        if(CollectionUtils.isEmpty(attFileHeaderDto.getDirectSupervisors())){
            return false;
        }
        int idx = 0;
        JSONObject superObject = new JSONObject();
        String title = ResManager.loadKDString("直接上级", "AttFileSummaryPlugin_6", "wtc-wtp-formplugin");
        superObject.put(TITLE_INFO,title);
        List<JSONObject> infoList = Lists.newArrayListWithExpectedSize(16);
        for(AttFileHeaderDto.DirectSupervisor directSupervisor:attFileHeaderDto.getDirectSupervisors()){
            String nameText = directSupervisor.getName();
            if(HRStringUtils.isEmpty(nameText)) {
                continue;
            }
            // The result turns true as soon as a named supervisor exists, even before any slot is
            // filled.
            hasSupervisor = true;
            infoSize.getAndIncrement();
            String headPic = directSupervisor.getHeadSculpture();
            headPic = HRStringUtils.isEmpty(headPic)?"/images/pc/emotion/default_person_82_82.png":
                    (headPic.equals("/images/pc/emotion/default_person_82_82.png")?headPic: HRImageUrlUtil.getImageFullUrl(headPic));
            JSONObject infoObject = new JSONObject();
            infoObject.put(HEAD_SCUL_PTURE,headPic);
            infoObject.put(NAME_TEXT,nameText);
            infoList.add(infoObject);
            // Only the first `MESSAGEAP_MAX_NUM` named supervisors get a slot: `superimg1` and
            // `supername1` for the first one. Later supervisors are only in the cached list.
            if(idx < MESSAGEAP_MAX_NUM ){
                idx++;
                ImageAp image = getImageAp("superimg", idx, headPic);
                this.getView().updateControlMetadata(image.getKey(), image.createControl());
                this.getModel().setValue("supername"+idx,nameText);
            }
        }
        superObject.put(DETAIL_INFO,infoList);
        if(!CollectionUtils.isEmpty(infoList)){
            this.getView().getPageCache().put(SHOW_SUPER_INFO, JSON.toJSONString(superObject));
        }
        // Hides the unused supervisor slots, which happens only when no named supervisor was
        // found: `idx` is 0, so `flexsuper1` is hidden.
        if(idx < MESSAGEAP_MAX_NUM){
            final List<String> list = new ArrayList<>(16);
            for (int index = idx + 1; index <= MESSAGEAP_MAX_NUM; ++index) {
                String str = "flexsuper" + index;
                list.add(str);
            }
            this.getView().setVisible(Boolean.FALSE, list.toArray(new String[0]));
        }
        return hasSupervisor;
    }
}
