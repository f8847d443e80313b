/*
 * Builds, while the form loads, a custom layout of leader cards from a JSON string passed in the
 * form's custom parameters. loadCustomControlMetas parses the allInfo list. Each entry gives an
 * optional title row and a wrapping row of person cards, where each card is an avatar image plus a
 * name label. All rows go into one column panel, whose generated items become the items of the
 * control with id contentpanel. The get* helpers only build configured metadata objects, and
 * withMargin supplies the margin style they share.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description 人员信息表单-多页签显示领导
 */
public final class AttFileLeaderPlugin extends HRDynamicFormBasePlugin {
    // 全部信息
    private static final String ALL_INFO = "allInfo";

    // 页签名字
    private static final String TITLE_INFO = "titleInfo";

    // 页签领导明细
    private static final String DETAIL_INFO = "detailInfo";

    // 弹性布局对齐方式
    private static final String FLEX_START = "flex-start";

    // 个人信息
    private static final String FLEX_ID = "P6iQxj89uf";

    // 页面最大领导展示数
    private static final int MAX_VIEW_NUM = 10;

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // The base plugin runs first, and the custom layout is then added to the same args.
        super.loadCustomControlMetas(args);
        // 表单参数
        FormShowParameter source = (FormShowParameter) args.getSource();
        Map<String, Object> customParams = source.getCustomParams();
        // 全部人员信息
        String allInfoListStr = (String) customParams.get(ALL_INFO);
        // With no allInfo string nothing is added, so the form keeps its designed layout.
        if (StringUtils.isEmpty(allInfoListStr)) {
            return;
        }
        // 将Json格式字符串转换成ArrayList返回
        List<JSONObject> allInfoList = JSON.parseArray(allInfoListStr, JSONObject.class);
        // Flex
        FlexPanelAp infoFlexPanelAp = getInfoFlexPanelAp();
        // The entry index is passed down so each entry's panels get their own keys, such as
        // titleflex0 and myflex0. A null entry is skipped, but its index is still used up, so keys
        // can skip numbers.
        for (int index = 0; index < allInfoList.size(); index++) {
            JSONObject infoObject = allInfoList.get(index);
            if (infoObject != null) {
                // 有多个页签才需要显示标题
                if (allInfoList.size() > 1) {
                    String titleName = infoObject.getString(TITLE_INFO);
                    FlexPanelAp titleFlexPanelAp = createLeadersTitleFlexPanelAp(index, titleName);
                    infoFlexPanelAp.getItems().add(titleFlexPanelAp);
                }

                JSONArray array = infoObject.getJSONArray(DETAIL_INFO);
                // 构建领导面板
                FlexPanelAp leadersFlexPanelAp = createLeadersFlexPanelAp(array, index);
                infoFlexPanelAp.getItems().add(leadersFlexPanelAp);
            }

        }
        // 用flexpanel UI替换原来的层
        Map<String, Object> mapHeadMap = new HashMap<>();
        // 多页签布局
        mapHeadMap.put("id", "contentpanel");
        // Only the generated "items" of the column panel are used, so the infoflex container
        // itself is not emitted. Its children become the items of contentpanel.
        mapHeadMap.put("items", infoFlexPanelAp.createControl().get("items"));
        args.getItems().add(mapHeadMap);

    }

    /**
     * A title row is a row panel keyed by entry index that holds one label showing the title
     * followed by a colon.
     */
    private FlexPanelAp createLeadersTitleFlexPanelAp(int index, String title) {
        FlexPanelAp myTitleFlexPanelAp = getTitleFlexPanelAp(index);
        // add title
        LabelAp labelAp = getPersonTitleLabelAp(title);
        myTitleFlexPanelAp.getItems().add(labelAp);
        return myTitleFlexPanelAp;
    }

    private FlexPanelAp createLeadersFlexPanelAp(JSONArray personList, int in) {
        // 构建领导面板
        FlexPanelAp myFlexFlexPanelAp = getMyFlexFlexPanelAp(in);
        // Only the first MAX_VIEW_NUM people are shown. Example: 13 people in detailInfo give 10
        // cards, and the other 3 are dropped without notice.
        for (int index = 0; index < personList.size() && index < MAX_VIEW_NUM; index++) {
            // Each person is read as a map with optional name and headsculpture keys. A missing
            // name shows as empty text.
            Map map = (Map) personList.get(index);
            // Card positions start at 1, so the first person gets index 1.
            FlexPanelAp personFlexPanelAp = getPersonFlexPanelAp(index + 1);
            LabelAp personNameLabelAp = getPersonNameLabelAp();
            ImageAp headSculptureImageAp = getHeadSculptureImageAp();
            // 设置字体为0的时候，图片就不会变形 效果是正常的
            headSculptureImageAp.setFontSize(0);
            personNameLabelAp.setName(new LocaleString((String) map.getOrDefault("name", "")));
            String pic = (String) map.getOrDefault("headsculpture", "");
            // An empty picture leaves the default_head icon set in getHeadSculptureImageAp.
            if (HRStringUtils.isNotEmpty(pic)) {
                // 若为系默认后存入库中的"/images/pc/emotion/default_person_82_82.png"路径，则不进行处理
                // 如果不是上述路径，则将存库的路径作为key，并赋值url路径，显示图片
                pic = "/images/pc/emotion/default_person_82_82.png".equals(pic) ? pic
                        : HRImageUrlUtil.getImageFullUrl(pic);
                headSculptureImageAp.setImageKey(pic);
            }
            personFlexPanelAp.getItems().add(headSculptureImageAp);
            personFlexPanelAp.getItems().add(personNameLabelAp);

            myFlexFlexPanelAp.getItems().add(personFlexPanelAp);
        }
        return myFlexFlexPanelAp;
    }

    /**
     * Wrapping is on, so cards that do not fit the width move to the next line instead of being
     * cut off.
     */
    private FlexPanelAp getMyFlexFlexPanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setDirection("row");
        ap.setAlignContent(FLEX_START);
        ap.setAlignItems(FLEX_START);
        ap.setJustifyContent(FLEX_START);
        ap.setIndex(6);
        ap.setKey("myflex" + index);
        ap.setWrap(true);
        ap.setGrow(0);
        return ap;
    }

    /**
     * This panel is the outer container for all title and leader rows. Only its items are used by
     * loadCustomControlMetas.
     */
    private FlexPanelAp getInfoFlexPanelAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setDirection("cloumn");
        ap.setAlignItems(FLEX_START);
        ap.setJustifyContent(FLEX_START);
        ap.setIndex(6);
        ap.setKey("infoflex");
        ap.setWrap(false);
        ap.setGrow(0);
        return ap;
    }

    /**
     * The 10px bottom margin separates a title from the leader row under it.
     */
    private FlexPanelAp getTitleFlexPanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setDirection("row");
        ap.setAlignItems(FLEX_START);
        ap.setJustifyContent(FLEX_START);
        ap.setIndex(6);
        ap.setKey("titleflex" + index);
        ap.setWrap(false);
        ap.setStyle(this.withMargin("0px", "0px", "10px", "0px"));
        ap.setGrow(0);
        return ap;
    }

    /**
     * Every card shares the same id, key and parent id, and only the index differs. The fixed
     * 110px width with shrink 0 keeps cards from narrowing, so long names do not squeeze
     * neighbouring cards.
     */
    private FlexPanelAp getPersonFlexPanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setId(FLEX_ID);
        ap.setDirection("row");
        ap.setAlignItems(FLEX_START);
        ap.setJustifyContent(FLEX_START);
        ap.setIndex(index);
        ap.setName(
                new LocaleString(ResManager.loadKDString("Flex容器", "AttFileLeaderPlugin_0", "wtc-wtp-formplugin", new Object[0])));
        ap.setKey("personflex");
        ap.setParentId("kVcGY4BJCq");
        ap.setWrap(false);
        ap.setGrow(0);
        ap.setShrink(0);
        ap.setWidth(new LocaleString("110px"));
        ap.setStyle(this.withMargin("5px", "5px", "10px", "5px"));
        return ap;
    }

    /**
     * A 24px square image with a 12px radius renders as a circle. The default_head icon stays
     * unless a picture overrides it.
     */
    private ImageAp getHeadSculptureImageAp() {
        ImageAp ap = new ImageAp();
        ap.setImageKey("/icons/pc/other/default_head.png");
        ap.setId("micCxIk7ib");
        ap.setRadius("12px");
        ap.setKey("headsculpture");
        ap.setHeight(new LocaleString("24px"));
        ap.setParentId(FLEX_ID);
        ap.setWidth(new LocaleString("24px"));
        ap.setGrow(0);
        ap.setShrink(1);
        return ap;
    }

    /**
     * The name text is filled in later by createLeadersFlexPanelAp, and 14px makes names larger
     * than the 12px titles.
     */
    private LabelAp getPersonNameLabelAp() {
        LabelAp ap = new LabelAp();
        ap.setLabelStyle("1");
        ap.setKey("personname");
        ap.setIndex(1);
        ap.setParentId(FLEX_ID);
        ap.setName(
                new LocaleString(ResManager.loadKDString("标签", "AttFileLeaderPlugin_1", "wtc-wtp-formplugin", new Object[0])));
        ap.setFontSize(14);
        ap.setStyle(this.withMargin("3px", "4px", "0px", "4px"));
        ap.setGrow(0);
        ap.setShrink(1);
        return ap;
    }

    /**
     * The given title gets a trailing colon, so "Team" shows as "Team:".
     */
    private LabelAp getPersonTitleLabelAp(String tilte) {
        LabelAp ap = new LabelAp();
        ap.setLabelStyle("1");
        ap.setKey("titlename");
        ap.setIndex(1);
        ap.setParentId(FLEX_ID);
        ap.setName(new LocaleString(tilte + ":"));
        ap.setFontSize(12);
        ap.setStyle(this.withMargin("3px", "4px", "0px", "4px"));
        ap.setGrow(0);
        ap.setShrink(1);
        return ap;
    }

    /**
     * Arguments follow the CSS shorthand order: top, right, bottom, left.
     */
    private Style withMargin(String top, String right, String bottom, String left) {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop(top);
        margin.setRight(right);
        margin.setBottom(bottom);
        margin.setLeft(left);
        style.setMargin(margin);
        return style;
    }
}
