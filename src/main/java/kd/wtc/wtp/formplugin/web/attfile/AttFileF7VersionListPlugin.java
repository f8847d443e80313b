/*
 * Prepares the history version picker list: before binding it copies the name custom parameter
 * into the model's name field, and while columns are built it pins the hisversion column.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 考勤档案历史版本列表插件
 *
 */
public final class AttFileF7VersionListPlugin extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // A missing name parameter sets the field to null.
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        this.getModel().setValue("name", name);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.stream().filter(column -> "hisversion".equals(column.getListFieldKey())).forEach(iListColumn -> iListColumn.setFixed(true));
    }
}
