/*
 * Stand-in for the platform's list view. FormHost fills it: the list plugins' filter panel (common
 * filter columns from metadata, whose default values become "=" conditions), filter, columns
 * and data provider hooks, then the rows of the list entity from the store, then packageData
 * (a refresh runs the filter and data provider hooks again).
 * It keeps the rows, the columns and the user's selection; as a tree list, the focused tree node,
 * whose filter the plugins build (buildTreeListFilter) and the list applies. A list form that
 * metadata maps to an entity ("form.form.entity") reads that entity's rows; an operation column
 * named in metadata is a ListOperationColumn with its items, and each row shows the items the
 * plugins left in it (OperationColItem).
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> shownValues = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private List<QFilter> baseFilters = new ArrayList<>();
    private final List<QFilter> treeFilters = new ArrayList<>();
    private String focusNodeId;
    private final kd.bos.list.ITreeListView treeListView = new kd.bos.list.ITreeListView() {
        @Override
        public String getFocusNodeId() {
            return focusNodeId;
        }

        @Override
        public void refresh() {
            buildTreeFilter();
            ListView.this.refresh();
        }
    };
    private SetFilterEvent filterEvent;
    private IListDataProvider provider;
    private int pageSize = 1000;
    private int pageIndex;

    public ListView(FormHost host, ListShowParameter parameter) {
        super(host, parameter);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    private void fireList(java.util.function.Consumer<IListPlugin> call) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                call.accept((IListPlugin) p);
            }
        });
    }

    /** Builds the list as the platform does: filter, columns, data provider, rows, packageData. */
    public void build() {
        List<FilterColumn> commonFilters = new ArrayList<>();
        EntityMetadataCache.getCommonFilters(getBillFormId()).forEach((field, value) -> commonFilters.add(new CommonFilterColumn(field, value)));
        FilterContainerInitArgs filterInit = new FilterContainerInitArgs(this, commonFilters);
        fireList(p -> p.filterContainerInit(filterInit));
        List<QFilter> initial = new ArrayList<>(listParameter().getListFilterParameter().allFilters());
        for (FilterColumn column : commonFilters) {
            if (column.getDefaultValue() != null) {
                initial.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        baseFilters = initial;
        applyFilter();
        columns.clear();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
            if (!property.isCollection()) {
                columns.add(new ListColumn(property.getName()));
            }
        }
        EntityMetadataCache.getOperationColumns(getBillFormId())
                .forEach((key, items) -> columns.add(new kd.bos.list.ListOperationColumn(key, items.toArray(new String[0]))));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        createProvider();
        load();
    }

    private void applyFilter() {
        filterEvent = new SetFilterEvent(this, new ArrayList<>(baseFilters));
        filterEvent.setOrderBy(listParameter().getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(filterEvent));
    }

    private void createProvider() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
    }

    /** A list's plugins also hear the items of its main toolbar without registering. */
    @Override
    public void startRequest() {
        super.startRequest();
        kd.bos.form.control.Toolbar toolbar = getControl("toolbarap");
        fire(p -> {
            if (p instanceof IListPlugin && p instanceof kd.bos.form.control.events.ItemClickListener
                    && !toolbar.getListeners(kd.bos.form.control.events.ItemClickListener.class).contains(p)) {
                toolbar.addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
            }
        });
    }

    public SetFilterEvent getFilterEvent() {
        return filterEvent;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The user turns to a page (from 0): the data provider serves it, the filter stays. */
    public void showPage(int pageIndex) {
        this.pageIndex = pageIndex;
        load();
    }

    /** The counts the data provider gave for its last page, or null for a provider that gives none. */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        return provider instanceof ListDataProvider ? ((ListDataProvider) provider).getQueryResult() : null;
    }

    /** The rows the list shows, after the data provider and beforePackageData. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The value each column shows for each row, after packageData. */
    public List<Map<String, Object>> getShownValues() {
        return shownValues;
    }

    /** Reloads the list as the platform does: the plugins set the filter and the data provider again. */
    @Override
    public void refresh() {
        applyFilter();
        createProvider();
        load();
    }

    private void load() {
        if (provider instanceof ListDataProvider) {
            ListDataProvider data = (ListDataProvider) provider;
            String entity = EntityMetadataCache.getFormEntity(getBillFormId());
            data.setEntityId(entity == null ? getBillFormId() : entity);
            data.getQFilters().clear();
            data.getQFilters().addAll(filterEvent.getQFilters());
            data.getQFilters().addAll(filterEvent.getCustomQFilters());
            data.getQFilters().addAll(treeFilters);
            if (filterEvent.getSpecialDataPermQFilter() != null) {
                data.getQFilters().add(filterEvent.getSpecialDataPermQFilter());
            }
            data.getQFilters().addAll(filterEvent.getDataPermQFilters());
            data.setOrderBy(filterEvent.getOrderBy());
        }
        rows = provider.getData(pageIndex * pageSize, pageSize);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        fireList(p -> p.beforePackageData(before));
        shownValues.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                Object value = row.containsProperty(column.getListFieldKey()) ? row.get(column.getListFieldKey()) : null;
                if (column instanceof kd.bos.list.ListOperationColumn) {
                    List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    ((kd.bos.list.ListOperationColumn) column).getOperationColItems()
                            .forEach(item -> items.add(new kd.bos.form.operatecol.OperationColItem(item.getOperationKey())));
                    value = items;
                }
                PackageDataEvent event = new PackageDataEvent(new kd.bos.entity.list.column.ColumnDesc(column.getListFieldKey()), row, i,
                        value);
                fireList(p -> p.packageData(event));
                shown.put(column.getListFieldKey(), event.getFormatValue());
            }
            shownValues.add(shown);
        }
    }

    @Override
    public String getBillFormId() {
        String billFormId = listParameter().getBillFormId();
        return billFormId == null ? parameter.getFormId() : billFormId;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public String getEntityTypeId() {
        return getBillFormId();
    }

    /** Selects rows by primary key, the last one being the current row. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (int i = 0; i < rows.size(); i++) {
                if (kd.bos.db.Store.same(rows.get(i).getPkValue(), pk)) {
                    row.setRowKey(i);
                    row.setNumber(rows.get(i).containsProperty("number") ? rows.get(i).getString("number") : null);
                    row.setName(rows.get(i).containsProperty("name") ? rows.get(i).getString("name") : null);
                }
            }
            selectedRows.add(row);
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    @Override
    public Object getFocusRowPkId() {
        return currentRow == null ? null : currentRow.getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = new ListSelectedRow(rows.get(i).getPkValue());
            row.setRowKey(i);
            all.add(row);
        }
        return all;
    }

    @Override
    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentRow = null;
    }

    @Override
    public kd.bos.list.ITreeListView getTreeListView() {
        return treeListView;
    }

    /** The user focuses a node of the tree: the plugins build its filter, and the list reloads. */
    public void focusTreeNode(String nodeId) {
        focusNodeId = nodeId;
        treeListView.refresh();
    }

    private void buildTreeFilter() {
        treeFilters.clear();
        if (focusNodeId == null) {
            return;
        }
        kd.bos.list.events.BuildTreeListFilterEvent event = new kd.bos.list.events.BuildTreeListFilterEvent(this, focusNodeId);
        fireList(p -> p.buildTreeListFilter(event));
        treeFilters.addAll(event.getQFilters());
    }
}
