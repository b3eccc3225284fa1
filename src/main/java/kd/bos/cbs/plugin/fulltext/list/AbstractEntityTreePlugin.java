/*
 * Shows a tree of clouds and their applications beside a list of entity objects, and narrows the
 * list to the node picked and to allowed model types. initializeTree builds the tree once from the
 * cloud and application services, and refreshNode hands out child nodes later. buildTreeListFilter
 * ANDs filter() with getModelFilter(nodeId); subclasses override both to point at other fields.
 * The OK button sends the choice back to the calling form: "FieldEdit" sends a list of property
 * changes through returnData, "doOpenParent" sends the getCurrentSelector map, and with no
 * "selectaction" parameter it sends the list's selected rows.
 */
package kd.bos.cbs.plugin.fulltext.list;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.StringUtils;

public class AbstractEntityTreePlugin extends StandardTreeListPlugin implements RowClickEventListener, ClickListener {

	protected static final String BILLISTAP = "billlistap";// 实体类型树列表

	// 确定按钮
	protected static final String BTNOK = "btnok";// 设计器虚按钮

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();

		final ListView listView = (ListView) this.getView();
		// Tree refresh is switched off on the list view, so the tree built by intiTree stays as
		// the tree the list works with.
		listView.setNeedRefreshTree(false);
	}

	/**
	 * 构造Tree,在界面初始化的时候，会调用这个方法来获取树控件的实体
	 *
	 * @param e
	 */
	@Override
	public void initializeTree(EventObject e) {
		// 构造TreeNode 数据
		intiTree();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The form may have no BTNOK control, so the listener is added only when it exists;
		// without it beforeClick never sees the OK button.
		Button btn = this.getControl(BTNOK);
		if (btn != null) {
			btn.addClickListener(this);
		}
	}

	private String booleanConvert(Boolean temp) {
		// The flag is unboxed, so callers must pass a non-null value; true gives "1" and false
		// gives "0", the form the flag columns are compared with.
		return temp ? "1" : "0";
	}

	/**
	 * 添加实体条件
	 *
	 * @param isTemplate
	 * @param businessControlConfig
	 * @return
	 */
	protected List<QFilter> addModelFilter(Boolean isTemplate, Map<String, Boolean> businessControlConfig) {
		// isTemplate is unboxed and must not be null. Each condition goes into the list as a
		// separate QFilter, and the caller decides how to combine them.
		List<QFilter> list = new ArrayList<>();

		if (isTemplate) {
			list.add(new QFilter("istemplate", QCP.equals, "1"));
		}

		// A key that is missing or maps to null adds no condition. For example {"workflow": false,
		// "botp": null} yields the single filter workflow = "0".
		if (businessControlConfig != null && businessControlConfig.size() > 0) {

			// 编码项
			Boolean codeNumber = businessControlConfig.get("codenumber");
			if (codeNumber != null) {
				list.add(new QFilter("codenumber", QCP.equals, booleanConvert(codeNumber)));
			}

			// 单据类型
			Boolean billType = businessControlConfig.get("billtype");
			if (billType != null) {
				list.add(new QFilter("billtype", QCP.equals, booleanConvert(billType)));
			}

			// 启用流程
			Boolean workflow = businessControlConfig.get("workflow");
			if (workflow != null) {
				list.add(new QFilter("workflow", QCP.equals, booleanConvert(workflow)));
			}

			// 启用下推和合并
			Boolean botp = businessControlConfig.get("botp");
			if (botp != null) {
				list.add(new QFilter("botp", QCP.equals, booleanConvert(botp)));
			}

			// 启用总账
			Boolean voucher = businessControlConfig.get("voucher");
			if (voucher != null) {
				list.add(new QFilter("voucher", QCP.equals, booleanConvert(voucher)));
			}
		}

		return list;
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		// Clicks from any source other than a Button go to the standard handling. Every Button
		// click is cancelled once it has been handled here.
		if (evt.getSource() instanceof Button) {
			Button btn = (Button) evt.getSource();
			String type = (String) this.getView().getFormShowParameter().getCustomParam("selectaction");
			if (type != null) {
				// Both branches need the BTNOK key, so with "selectaction" set, another button's
				// click is cancelled and nothing else happens.
				if (BTNOK.equalsIgnoreCase(btn.getKey()) && type.equals("FieldEdit")) {
					returnData();
				} else if (BTNOK.equalsIgnoreCase(btn.getKey()) && type.equals("doOpenParent")) {
					// getCurrentSelector returns null when no row is current, and that null is
					// what reaches the parent.
					this.getView().returnDataToParent(this.getCurrentSelector());
					this.getView().close();
				}
			} else {
				BillList billList = (BillList) this.getView().getControl(BILLISTAP);
				this.getView().returnDataToParent(billList.getSelectedRows());
				this.getView().close();
			}
			evt.setCancel(true);
		} else {
			super.beforeClick(evt);
		}
	}

	protected void returnData() {

		// Builds five property-change entries for the same itemId and metaType. The first sets the
		// edited property to the entity id, with the name as alias. The second sets BizBasedata,
		// and the others clear RefProps, DefValue and RefLayout. Nothing is returned when no row
		// is current.
		Map<String, Object> row = getCurrentSelector();
		if (row != null) {
			Object oldId = this.getView().getFormShowParameter().getCustomParams().get("value");
			// When the selected number equals the "value" passed in, nothing is returned and the
			// form stays open.
			if (!ObjectUtils.nullSafeEquals(oldId, row.get("number"))) {
				List<Map<String, Object>> paras = new ArrayList<Map<String, Object>>();
				Map<String, Object> para = new HashMap<String, Object>();
				para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
				para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
				para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
				para.put("value", row.get("id"));
				para.put("alias", row.get("name").toString());
				paras.add(para);
				para = new HashMap<String, Object>();
				para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
				para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
				para.put("propertyName", "BizBasedata");
				para.put("value", isBizBasedata((String) row.get("id")));
				paras.add(para);
				para = new HashMap<String, Object>();
				para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
				para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
				para.put("propertyName", "RefProps");
				para.put("value", new ArrayList());
				paras.add(para);
				para = new HashMap<String, Object>();
				para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
				para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
				para.put("propertyName", "DefValue");
				para.put("value", "");
				paras.add(para);
				para = new HashMap<String, Object>();
				para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
				para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
				para.put("propertyName", "RefLayout");
				para.put("value", "");
				paras.add(para);
				this.getView().returnDataToParent(paras);
				this.getView().close();
			}
		}
	}

	/**
	 * Resolves the entity id to its number and then to its cached entity type. Only a basedata
	 * type whose masterid type equals 2 gives true, and a blank id or number gives false.
	 */
	private boolean isBizBasedata(String baseEntityId) {
		if (StringUtils.isBlank(baseEntityId)) {
			return false;
		}
		String entityNumber = MetadataDao.getNumberById(baseEntityId);
		if (StringUtils.isBlank(entityNumber)) {
			return false;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (!(mainType instanceof BasedataEntityType))
			return false;
		return (((BasedataEntityType) mainType).getMasteridType() == 2);
	}

	/**
	 * With isSetAll, all three buttons get the same state. Otherwise "btnnew" gets enable and
	 * edit/delete get the opposite.
	 */
	private void setBarItemEnable(boolean enable, boolean isSetAll) {
		if (isSetAll)
			this.getView().setEnable(Boolean.valueOf(enable), new String[] { "btnnew", "btnedit", "btndel" });
		else {
			this.getView().setEnable(Boolean.valueOf(enable), new String[] { "btnnew" });
			this.getView().setEnable(Boolean.valueOf(!enable), new String[] { "btnedit", "btndel" });
		}
	}

	/**
	 * Looks up bos_entityobject by number, taking the current row's primary key as the number. It
	 * returns a map of id (from dentityid), number, and name, which is the zh_CN value or, when
	 * that is null, the English one. It returns null when the list has no current row.
	 */
	public Map<String, Object> getCurrentSelector() {

		Map<String, Object> ret = new HashMap<>();
		// 获取当前选中行
		ListSelectedRow lsr = ((ListView) this.getView()).getCurrentSelectedRowInfo();
		if (lsr == null) {
			return null;
		}

		ORM orm = ORM.create();
		QFilter filter = new QFilter("number", QCP.equals, lsr.getPrimaryKeyValue());
		DynamicObject doj = orm.queryOne("bos_entityobject", new QFilter[] { filter });

		ret.put("id", doj.get("dentityid"));
		ret.put("number", doj.get("number"));

		OrmLocaleValue localeValue = (OrmLocaleValue) doj.get("name");
		if (localeValue.getLocaleValue_zh_CN() == null) {
			ret.put("name", localeValue.getLocaleValue_en());
		} else {
			ret.put("name", localeValue.getLocaleValue_zh_CN());
		}

		return ret;
	}

	/**
	 * The root "-1" matches every entity with a dentityid. A cloud id matches entities of any
	 * application in that cloud. Any other id is treated as an application id. For example, a
	 * cloud with apps A and B gives bizappid in [A, B].
	 */
	protected QFilter getModelFilter(String nodeId) {
		QFilter qFilter = null;
		ORM orm = ORM.create();

		// The existence query runs before the root check, so it runs for "-1" too.
		boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);
		if (nodeId.equals("-1")) {
			qFilter = new QFilter("dentityid", "is not null", "");
		} else if (isCloud) {
			JSONArray units = getUnitIdsByCloudId(nodeId);
			qFilter = new QFilter("bizappid", QCP.in, units);
		} else {
			qFilter = new QFilter("bizappid", QCP.equals, nodeId);
		}
		return qFilter;
	}

	// 加载树节点数据列表
	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
		// The node's id picks the scope and filter() picks the model types. Both are ANDed into
		// one filter added to the event, which is then cancelled.
		super.buildTreeListFilter(nodeEvent);

		String nodeId = nodeEvent.getNodeId().toString();
		QFilter modelFilter = filter();

		modelFilter.and(getModelFilter(nodeId));

		nodeEvent.addQFilter(modelFilter);

		nodeEvent.setCancel(true);

	}

	/**
	 * 初始化树形结构
	 *
	 */
	private void intiTree() {

		// The root "-1", labelled "全部", holds every cloud, and each cloud holds its applications.
		// The root becomes the current node, and new/edit/delete start disabled.
		TreeNode root = new TreeNode();
		root.setText(
				ResManager.loadKDString("全部", "AbstractEntityTreePlugin_0", "bos-cbs-plugin"));
		// 默认为根目录
		root.setParentid("");
		root.setId("-1");
		root.setIsOpened(true);

		// 获取所有云节点列表
		List<TreeNode> cloudNodes = getAllCloudNodes();
		// 获取云下所有应用列表
		for (TreeNode treeNode : cloudNodes) {
			List<TreeNode> groupNodes = getAppNodesByCloudId(treeNode.getId());
			addChildNode(treeNode, groupNodes);
		}
		root.addChildren(cloudNodes);

		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());

		setBarItemEnable(false, true);

	}

	/**
	 * 初始化所有云节点
	 *
	 * @return
	 */
	protected List<TreeNode> getAllCloudNodes() {
		// In an "extend" page only the cloud that owns the "refappid" application is shown.
		// Otherwise every cloud is listed, each with parent "-1".
		List<TreeNode> cloudNode = new ArrayList<>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String pageType = (String) formShowParameter.getCustomParam("pagetype");
		if (pageType != null && "extend".equals(pageType)) {
			String refAppId = (String) formShowParameter.getCustomParam("refappid");
			DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
			TreeNode node = new TreeNode("-1", cloudObject.getString("id"),
					cloudObject.getLocaleString("name").getLocaleValue());
			cloudNode.add(node);
		} else {
			DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();

			for (DynamicObject dynamicObject : dynamicObjects) {
				TreeNode node = new TreeNode();
				node.setId(dynamicObject.getString("id"));
				node.setText(dynamicObject.getString("name"));
				node.setParentid("-1");
				cloudNode.add(node);
			}
		}
		return cloudNode;
	}

	/**
	 * 根据云节点id 获取所有应用节点树列表
	 *
	 * @param cloudId
	 * @return
	 */
	protected List<TreeNode> getAppNodesByCloudId(String cloudId) {
		// In an "extend" page the single "refappid" application is placed under the given cloud.
		// Otherwise all applications of that cloud are listed.
		List<TreeNode> appNodes = new ArrayList<>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String pageType = (String) formShowParameter.getCustomParam("pagetype");
		if (pageType != null && "extend".equals(pageType)) {
			String refAppId = (String) formShowParameter.getCustomParam("refappid");
			AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
			String refAppName = refAppMeta.getName().getLocaleValue();
			TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
			appNodes.add(node);
		} else {
			DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
			for (DynamicObject dynamicObject : dynamicObjects) {
				TreeNode node = new TreeNode();
				String nodeId = dynamicObject.getString("id");

				node.setId(nodeId);
				node.setText(dynamicObject.getString("name"));
				node.setParentid(cloudId);
				appNodes.add(node);
			}
		}
		return appNodes;
	}

	/**
	 * 子节点
	 *
	 * @param pnode
	 * @param childNodes
	 * @return
	 */
	private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
		// Attaches each node in the list whose parent id equals pnode's id, then recurses into
		// that child to attach its own children from the same list. Application nodes always point
		// to their cloud, so the tree gets one level below each cloud. It returns pnode.
		for (int i = 0; i < childNodes.size(); i++) {
			TreeNode cnode = childNodes.get(i);
			String parentId = cnode.getParentid();
			if (pnode.getId().equals(parentId)) {
				pnode.addChild(this.addChildNode(cnode, childNodes));
			}
		}
		return pnode;
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// 获取动态加载的子节点
		List<TreeNode> childNodes = getChildNodes(e.getNodeId());
		e.setChildNodes(childNodes);
	}

	private List<TreeNode> getChildNodes(Object parentId) {
		// 通过节点 ID 获取对应的树节点,判断传入的节点ID，是否为根节点，如果是，则返回所有云应用数据，
		List<TreeNode> cloudNodes = null;
		// For the root, the cloud and application nodes are rebuilt from the services. For any
		// other id, the node's existing children are returned. An id that is not found gives null.
		if (this.getTreeModel().getRoot().getId().equals(parentId)) {
			cloudNodes = getAllCloudNodes();
			for (TreeNode treeNode : cloudNodes) {
				List<TreeNode> groupNodes = getAppNodesByCloudId(treeNode.getId());
				addChildNode(treeNode, groupNodes);
			}
		} else {
			TreeNode node = this.getTreeModel().getRoot().getTreeNode((String) parentId, 20);
			if (null != node) {
				return node.getChildren();
			}
		}
		return cloudNodes;
	}

	public void setFilter(SetFilterEvent e) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		// 该方法进行双击事件
	}

	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// 该方法响应列表的超链接事件
	}

	protected JSONArray getModelFilterContent() {
		// "modeltype" is a comma-separated list taken as is, without trimming. For example
		// "BillFormModel,QueryListModel" gives [BillFormModel, QueryListModel, PCLayoutModel].
		// With no such parameter, six default form model types are used.
		String modeltype = (String) getView().getFormShowParameter().getCustomParam("modeltype");
		JSONArray modelFilterContent = new JSONArray();
		if (!StringUtils.isEmpty(modeltype)) {
			String[] modelTypes = modeltype.split(",");
			for (String modelType : modelTypes) {
				modelFilterContent.add(modelType);
			}
		} else {
			// 实体:
			modelFilterContent.add("BaseFormModel");
			modelFilterContent.add("BillFormModel");
			modelFilterContent.add("ReportFormModel");
			modelFilterContent.add("DynamicFormModel");
			modelFilterContent.add("QueryListModel");
			modelFilterContent.add("MobileFormModel");
		}
		// 元数据：
		modelFilterContent.add("PCLayoutModel");
		return modelFilterContent;
	}

	protected QFilter filter() {
		return new QFilter("modeltype", QCP.in, getModelFilterContent());
	}

	/**
	 * Lists the ids of every application whose bizcloud is the given cloud, in sequence order. A
	 * cloud with no applications gives an empty array, so the "in" filter then matches nothing.
	 */
	protected JSONArray getUnitIdsByCloudId(String bizCloudId) {

		JSONArray unitIds = new JSONArray();
		ORM orm = ORM.create();
		QFilter q = new QFilter("bizcloud", QCP.equals, bizCloudId);
		QFilter[] filters = new QFilter[] { q };
		String selectFields = "id";
		DynamicObjectCollection query = orm.query("bos_devportal_bizapp", selectFields, filters, "sequence asc");
		for (int i = 0; i < query.size(); i++) {
			DynamicObject dynamicObject = query.get(i);
			String bizAppId = dynamicObject.getString("id");
			unitIds.add(bizAppId);
		}
		return unitIds;

	}
}
