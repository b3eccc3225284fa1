/*
 * Shows sharding runtime information for one entity in a tree list: the tree has one child per
 * registered service instance, and the list shows per-table shard settings as seen on the selected
 * instance. Selecting a node adds an "ip" filter. MyListDataProvider reads that filter back, loads
 * the entity's shard configs and asks that instance for its runtime config entities through a
 * remote call. It then sorts the result and pages it in memory. The page cache carries "ip" and
 * "realCount" from getData to row building and to getRealCount. Each row id is "ip:table", which
 * the "viewmap" operation splits to open the index map form.
 */
package kd.bos.cbs.plugin.sharding.list;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.NodeInfo;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.xdb.entity.ShardRuntimeConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mservice.ShardingMetadataServiceImpl;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Tree-list plugin that replaces the tree nodes, the list filter and the data provider with data
 * fetched at runtime instead of read from stored records.
 */
public class ShardingRuntimeInfoListPlugin extends StandardTreeListPlugin implements Const {
    
    /**
     * Used only to log failed remote calls in getRuntimeConfigEntities, which then fall back to an
     * empty list.
     */
    private static final Log logger = LogFactory.getLog(ShardingRuntimeInfoListPlugin.class);
    
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树按钮面板
        getView().setVisible(false, "flexpanel_treebtn");
    }
    
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // 树根可见
        getTreeModel().setRootVisable(true);
        TreeNode root = getTreeModel().getRoot();
        // 设置树根名称
        root.setText(ResManager.loadKDString("节点信息", "ShardingRuntimeInfoListPlugin_0", "bos-cbs-plugin"));
    }
    
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String)e.getNodeId();
        // Only the root gets children; any other node gets null children, so the tree is a single
        // level of instance nodes under the root.
        if (StringUtils.equals(currNodeId, root.getId())) {
            e.setChildNodes(loadTreeNodes());
        } else {
            e.setChildNodes(null);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Intercepts the row-level "viewmap" operation and cancels it once the modal form is
        // shown, so the standard operation does not run afterwards.
        if (Objects.equals(operate.getOperateKey(), "viewmap")) {
            // 取当前点击行数据
            CurrentRowData currentRowData = getCurrentRowData();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_shard_indexmap");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The ip and table come from the clicked row's primary key, which
            // getDynamicObjectCollection builds as "ip:table".
            fsp.setCustomParam("ip", currentRowData.getIp());
            fsp.setCustomParam("table", currentRowData.getTable());
            getView().showForm(fsp);
            args.setCancel(true);
        }
    }
    
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList)getView().getControl("billlistap");
        // Called while each list cell is packaged; only the cell of the operation column keyed
        // "listoperationcolumnap" is changed.
        billList.addPackageDataListener(packageDataEvent -> {
            DynamicObject rowData = packageDataEvent.getRowData();
            Object type = rowData.get("type");
            if (packageDataEvent.getSource() instanceof ListOperationColumnDesc
                    && "listoperationcolumnap".equalsIgnoreCase(((ListOperationColumnDesc)packageDataEvent.getSource()).getKey())) {
                // 表类型不是"0"的，操作列查看索引要隐藏
                List<OperationColItem> operationColItems = (List<OperationColItem>)packageDataEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("viewmap".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // type holds the value that getTable2TypeMap produced for the table; any
                        // value other than "0", null included, hides and locks the view-index
                        // action for that row.
                        if (!Objects.equals(type, "0")) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    }
                }
            }
        });
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // A missing strategy parameter fails equalsIgnoreCase, so the operation column is removed
        // unless the strategy is exactly "MapStrategy" in some casing.
        String strategy = (String)this.getView().getFormShowParameter().getCustomParam("strategy");
        if ("MapStrategy".equalsIgnoreCase(strategy)) {
            return;
        }
        // The check compares exact classes, so subclasses of ListOperationColumn are kept.
        List<IListColumn> columnList = args.getListColumns().stream().filter(column -> column.getClass() != ListOperationColumn.class)
                .collect(Collectors.toList());
        args.setListColumns(columnList);
    }
    
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        String nodeId = (String)e.getNodeId();
        // A non-root node id is the instance IP, so this filter is the one that
        // MyListDataProvider.getIpQFilter later finds by its "ip" property; the root gives null.
        QFilter filter = buildNodeQFilter(nodeId);
        e.addQFilter(filter);
        e.setCancel(true);
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    
        // Every list load goes through MyListDataProvider, which pages the remote result itself.
        args.setListDataProvider(new MyListDataProvider());
    }
    
    /**
     * 取当前选择行数据
     *
     * @return 当前选择行数据
     */
    private CurrentRowData getCurrentRowData() {
        BillList billList = (BillList)getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String primaryKeyValue = (String)currentSelectedRowInfo.getPrimaryKeyValue();
        List<String> primaryKeyValueList = Splitter.on(":").splitToList(primaryKeyValue);
        return new CurrentRowData(primaryKeyValueList.get(0), primaryKeyValueList.get(1));
    }
    
    private List<TreeNode> loadTreeNodes() {
        List<TreeNode> treeNodes = new ArrayList<>(50);
        List<NodeInfo> nodeInfoList = getAllNodeInfoFromZk();
        for (NodeInfo nodeInfo : nodeInfoList) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(nodeInfo.getIp());
            // Node text reads as "instanceId[ip]", while the id is the bare IP that
            // buildNodeQFilter turns into the list filter.
            treeNode.setText(String.format("%s[%s]", nodeInfo.getInstanceId(), nodeInfo.getIp()));
            treeNode.setParentid("0");
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }
    
    private List<NodeInfo> getAllNodeInfoFromZk() {
        try {
            List<NodeInfo> nodeInfoList = new ArrayList<>(50);
            // One NodeInfo is built for every service instance returned, in the order the factory
            // gives them.
            List<ServiceInfo> serviceInfos = ServiceInfoFactory.get().getServiceList();
            for (ServiceInfo node : serviceInfos) {
                NodeInfo nodeInfo = new NodeInfo();
                nodeInfo.setAppName(node.getAppName());
                nodeInfo.setInstanceId(node.getInstanceId());
                nodeInfo.setIp(node.getIp());
                nodeInfo.setWebPort(node.getWebPort());
                nodeInfo.setStartTimestamp(node.getStartTimestamp());
                nodeInfoList.add(nodeInfo);
            }
            return nodeInfoList;
        } catch (Exception e) {
            // Any failure while reading the service list is rethrown wrapped, so tree loading
            // fails instead of showing a partial list.
            throw ExceptionUtil.wrap(e);
        }
    }
    
    private QFilter buildNodeQFilter(String nodeId) {
        TreeNode root = getTreeModel().getRoot();
        if (!Objects.equals(root.getId(), nodeId)) {
            // Equality filter on the "ip" property, which getIp reads back as a String.
            return new QFilter("ip", "=", nodeId);
        } else {
            // 树根节点不按ip过滤，所以这里返回的filter是null
            return null;
        }
    }
    
    private static class CurrentRowData {
        private final String ip;
        private final String table;
        
        public CurrentRowData(String ip, String table) {
            this.ip = ip;
            this.table = table;
        }
        
        public String getIp() {
            return this.ip;
        }
        
        public String getTable() {
            return this.table;
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("refreshNode".equalsIgnoreCase(evt.getOperationKey())) {
            ITreeModel treeModel = getTreeModel();
            TreeNode root = treeModel.getRoot();
            // The root's children are rebuilt from the service list only when a non-root node is
            // current; the tree view is redrawn in both cases.
            if (!Objects.equals(root.getId(), treeModel.getCurrentNodeId())) {
                root.setChildren(loadTreeNodes());
            }
            getTreeListView().refreshTreeView();
        }
    }
    
    /**
     * 创建数据后刷新树，并设置表头字段
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        treeListView.refreshTreeView();
        
        // The entity number and the Chinese strategy name come from custom parameters set by the
        // caller; number is also what getShardRuntimeConfigEntities loads configs for.
        String number = (String)this.getView().getFormShowParameter().getCustomParam("number");
        String strategyZh = (String)this.getView().getFormShowParameter().getCustomParam("strategyzh_cn");
        this.getModel().setValue("number", number);
        // The same number is written to both the number and entitynumber header fields.
        this.getModel().setValue("entitynumber", number);
        this.getModel().setValue("strategyzh_cn", strategyZh);
    }
    
    class MyListDataProvider extends ListDataProvider {
    
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base query runs first, but its result is discarded; the returned rows come only
            // from the remote runtime configs.
            super.getData(start, limit);
            String ip = getIp();
            if (StringUtils.isEmpty(ip)) {
                // Storing "0" here keeps getRealCount parseable when no instance node is selected.
                ShardingRuntimeInfoListPlugin.this.getPageCache().put("realCount", "0");
                // 未选中ip节点时返回空集合
                return new DynamicObjectCollection(this.getQueryBuilder().getReturnEntityType(), null);
            } else {
                // Cached so getDynamicObjectCollection can prefix each row id with the IP.
                ShardingRuntimeInfoListPlugin.this.getPageCache().put("ip", ip);
            }
            List<ShardRuntimeConfigEntity> runtimeConfigEntities = getShardRuntimeConfigEntities(ip);
            // The count is the full list size before paging, so the pager sees every table even
            // though only one page of rows is built.
            ShardingRuntimeInfoListPlugin.this.getPageCache().put("realCount", runtimeConfigEntities.size() + "");
            DynamicObjectCollection col = getDynamicObjectCollection(start, limit, runtimeConfigEntities);
            this.getQueryResult().setCollection(col);
            return col;
        }
    
        @Override
        public int getRealCount() {
            // Depends on getData having stored "realCount" in the page cache first; a null value
            // would make parseInt throw NumberFormatException.
            return Integer.parseInt(ShardingRuntimeInfoListPlugin.this.getPageCache().get("realCount"));
        }
    
        private DynamicObjectCollection getDynamicObjectCollection(int start, int limit, List<ShardRuntimeConfigEntity> runtimeConfigEntities) {
            super.getData(start, limit);
            DynamicObjectCollection col = new DynamicObjectCollection(this.getQueryBuilder().getReturnEntityType(), null);
            // Pages in memory: with start 20, limit 10 and 25 entities, indexes 20 to 24 are
            // copied, giving five rows.
            for (int dataCount = start; dataCount < start + limit && dataCount < runtimeConfigEntities.size(); dataCount++) {
                ShardRuntimeConfigEntity entity = runtimeConfigEntities.get(dataCount);
                DynamicObject obj = col.addNew();
                String ip = ShardingRuntimeInfoListPlugin.this.getPageCache().get("ip");
                // This "ip:table" id is what getCurrentRowData splits to open the index map.
                obj.set("id", ip + ":" + entity.getTable());
                obj.set("table", entity.getTable());
                obj.set("type", entity.getType());
                obj.set("shardfields", entity.getShardFields());
                obj.set("level", entity.getLevel());
                // The boolean exists flag is stored as "1" or "0".
                obj.set("exists", entity.isExists() ? "1" : "0");
            }
            return col;
        }
    
        private List<ShardRuntimeConfigEntity> getShardRuntimeConfigEntities(String ip) {
            try {
                // The loader is created by reflection through its no-argument constructor; any
                // reflection failure is wrapped and rethrown below.
                ShardConfigLoader shardConfigLoader = (ShardConfigLoader)Class.forName(ShardConfigLoaderImpl.class.getName()).newInstance();
                String entityNumber = (String)ShardingRuntimeInfoListPlugin.this.getView().getFormShowParameter().getCustomParam("number");
                // 获取到分片配置后，再获取ip节点对应的运行时配置
                List<ShardRuntimeConfigEntity> runtimeConfigEntities = new ArrayList<>(100);
            
                // An entity with no shard configuration yields an empty list, so realCount becomes
                // 0 and no rows are shown.
                Set<ShardingConfig> bosShardingConfigSet = shardConfigLoader.load(entityNumber);
                if (CollectionUtils.isEmpty(bosShardingConfigSet)) {
                    return runtimeConfigEntities;
                }
            
                // key为表名，value为类型的Map
                Map<String, String> table2TypeMap = getTable2TypeMap(bosShardingConfigSet);
                // Only the configured table names are sent to the node; each returned entity then
                // gets its type looked up by table name, and a table missing from the map gets
                // null.
                runtimeConfigEntities = getRuntimeConfigEntities(ip, new ArrayList<>(table2TypeMap.keySet()));
                runtimeConfigEntities.forEach(entity -> entity.setType(table2TypeMap.get(entity.getTable())));
                // 按实体自身的比较规则排序
                Collections.sort(runtimeConfigEntities);
                return runtimeConfigEntities;
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    
        private Map<String, String> getTable2TypeMap(Set<ShardingConfig> bosShardingConfigSet) {
            // Maps each configured table to the type derived from its config; two configs for the
            // same table would make toMap throw IllegalStateException, which the caller wraps.
            return bosShardingConfigSet.stream().collect(Collectors.toMap(ShardingConfig::getTable, XDBStatisticsHelper::getTypeFromConfig));
        }
    
        private String getIp() {
            QFilter ipQFilter = getIpQFilter();
            if (Objects.nonNull(ipQFilter)) {
                // Returns "" when no ip filter exists, which getData treats as no node selected.
                return (String)ipQFilter.getValue();
            }
            return "";
        }
    
        private QFilter getIpQFilter() {
            // Only the first filter on the "ip" property is used.
            return this.getQFilters().stream().filter(qFilter -> "ip".equals(qFilter.getProperty())).findFirst().orElse(null);
        }
    
        private List<ShardRuntimeConfigEntity> getRuntimeConfigEntities(String ip, List<String> tableList) {
            List<ShardRuntimeConfigEntity> runtimeConfigEntities = new ArrayList<>(16);
        
            try {
                // Runs getRuntimeConfigEntities on the node at the given IP; if the call throws,
                // the failure is logged and the empty list created above is returned instead.
                runtimeConfigEntities =
                    (List<ShardRuntimeConfigEntity>)EndPointDispatchServiceHelper.invoke(ip, ShardingMetadataServiceImpl.class.getName(), "getRuntimeConfigEntities",
                        new Object[] {tableList});
            } catch (Exception e) {
                logger.warn("获取运行时分片配置信息出现异常，errMsg: {}, ip: {}, tableList: {}", e.getMessage(), ip, String.join(",", tableList), e);
            }
            return runtimeConfigEntities;
        }
    }
}
