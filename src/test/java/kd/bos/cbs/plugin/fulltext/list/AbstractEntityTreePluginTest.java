/*
 * Tests the entity tree list that other forms use to pick an entity, and the index list that
 * shares its tree filtering. The tree root "-1" holds one cloud node, with app nodes beneath it.
 * Focusing a node narrows the rows to that cloud's or app's entities, and custom parameters can
 * narrow by model type or trim the tree for an extend page. On OK, the list either hands back a
 * value shaped by selectaction and closes, or hands back nothing and stays open.
 */
package kd.bos.cbs.plugin.fulltext.list;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class AbstractEntityTreePluginTest {
    static final String CLOUD = "0NIAM0PXGQVM";
    static final String CBS = "83bfebc8000017ac";
    static final String BOS = "83bfebc8000037ac";

    /**
     * Custom parameters come as alternating key and value; an odd count fails on the missing
     * value.
     */
    static ListView tree(String list, String... params) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(list);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam(params[i], params[i + 1]);
        }
        return (ListView) BaseView.open(param, null);
    }

    /**
     * Focuses the node and returns the primary keys of the rows then shown; in the entity tree
     * these keys are entity numbers.
     */
    static List<Object> shown(ListView view, String node) {
        view.focusNode(node);
        return view.getBillList().getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Opens the tree with the parameters, selects cbstest_goods under the CBS node and clicks OK;
     * indexOf gives -1 if goods is not listed there.
     */
    static ListView okOnGoods(String... params) {
        ListView view = tree("bos_cbs_entitytree", params);
        view.selectRows(shown(view, CBS).indexOf("cbstest_goods"));
        view.click("btnok");
        return view;
    }

    static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void theAppTreeFiltersTheEntitiesAndOkHandsBackTheChoice() {
        // With doOpenParent, OK returns a map of id, number and name and closes the list.
        ListView view = tree("bos_cbs_entitytree", "selectaction", "doOpenParent");
        TreeNode root = view.getTreeModel().getRoot();
        assertEquals("-1", root.getId());
        assertEquals(asList(CLOUD), ids(root.getChildren()));
        assertEquals(asList(BOS, CBS), ids(root.getChildren().get(0).getChildren()));
        List<Object> cbs = shown(view, CBS);
        // Under this app node goods is listed and order is not, so rows follow the app an entity
        // belongs to.
        assertTrue(cbs.contains("cbstest_goods") && !cbs.contains("cbstest_order"));

        view.selectRows(cbs.indexOf("cbstest_goods"));
        view.click("btnok");
        Map<?, ?> chosen = (Map<?, ?>) view.getReturnData();
        assertEquals("cbstest_goods", chosen.get("id"));
        assertEquals("cbstest_goods", chosen.get("number"));
        assertEquals("检索测试物料", chosen.get("name"));
        assertTrue(view.isClosed());
    }

    @Test
    void rootCloudAppAndModelTypeNarrowTheList() {
        ListView view = tree("bos_cbs_entitytree");
        // The root lists every entity, including data_sync_config, which the cloud node leaves
        // out.
        assertTrue(shown(view, "-1").containsAll(asList("cbstest_goods", "cbstest_order", "data_sync_config")));
        List<Object> cloud = shown(view, CLOUD);
        assertTrue(cloud.containsAll(asList("cbstest_goods", "cbstest_order")) && !cloud.contains("data_sync_config"));
        List<Object> bos = shown(view, BOS);
        assertTrue(bos.contains("cbstest_order") && !bos.contains("cbstest_goods"));

        // modeltype BillFormModel keeps only bill entities: order stays and goods is dropped.
        List<Object> bills = shown(tree("bos_cbs_entitytree", "modeltype", "BillFormModel"), "-1");
        assertTrue(bills.contains("cbstest_order") && !bills.contains("cbstest_goods"));

        // pagetype extend with refappid trims the tree to the cloud and that one app.
        TreeNode extend = tree("bos_cbs_entitytree", "pagetype", "extend", "refappid", CBS).getTreeModel().getRoot();
        assertEquals(asList(CLOUD), ids(extend.getChildren()));
        assertEquals(asList(CBS), ids(extend.getChildren().get(0).getChildren()));
    }

    @Test
    void okAnswersAsTheCallerAsks() {
        // Without selectaction, OK returns the selected row collection, whose keys are the entity
        // numbers.
        ListView plain = okOnGoods();
        assertArrayEquals(new Object[]{"cbstest_goods"}, ((ListSelectedRowCollection) plain.getReturnData()).getPrimaryKeyValues());

        // FieldEdit with item and property name makes OK return five edits in this fixed order;
        // the first carries the entity number, its display name as alias and the item id, and the
        // second has value true.
        String[] field = {"selectaction", "FieldEdit", "itemId", "f1", "metaType", "BasedataField", "propertyName", "BaseEntityId"};
        List<?> edits = (List<?>) okOnGoods(field).getReturnData();
        assertEquals(asList("BaseEntityId", "BizBasedata", "RefProps", "DefValue", "RefLayout"),
                edits.stream().map(e -> ((Map<?, ?>) e).get("propertyName")).collect(Collectors.toList()));
        Map<?, ?> first = (Map<?, ?>) edits.get(0);
        assertEquals(asList("cbstest_goods", "检索测试物料", "f1"), asList(first.get("value"), first.get("alias"), first.get("itemId")));
        assertEquals(true, ((Map<?, ?>) edits.get(1)).get("value"));

        // No selection, a pick equal to the passed value, and an unknown action all leave the
        // return data null and the list open.
        ListView nothingSelected = tree("bos_cbs_entitytree", field);
        nothingSelected.click("btnok");
        ListView sameValue = okOnGoods("selectaction", "FieldEdit", "value", "cbstest_goods");
        ListView otherAction = okOnGoods("selectaction", "other");
        for (ListView view : asList(nothingSelected, sameValue, otherAction)) {
            assertNull(view.getReturnData());
            assertFalse(view.isClosed());
        }
    }

    @Test
    void theIndexListFiltersThroughTheIndexedEntity() {
        // Saved indexes are filtered by the app of their indexed entity, so goods and order fall
        // under different app nodes but both appear under the cloud and the root.
        Object goods = savedIndex("cbstest_goods");
        Object order = savedIndex("cbstest_order");
        try {
            ListView list = (ListView) BaseView.openList("bos_fulltext_index");
            List<Object> cbs = shown(list, CBS);
            assertTrue(cbs.contains(goods) && !cbs.contains(order));
            List<Object> bos = shown(list, BOS);
            assertTrue(bos.contains(order) && !bos.contains(goods));
            assertTrue(shown(list, CLOUD).containsAll(asList(goods, order)));
            assertTrue(shown(list, "-1").containsAll(asList(goods, order)));
        } finally {
            BaseView.open("bos_fulltext_index", goods).invokeOperation("delete");
            BaseView.open("bos_fulltext_index", order).invokeOperation("delete");
        }
    }

    /**
     * Saves an index for the entity with the rows built by the pick and returns its key.
     */
    static Object savedIndex(String entity) {
        BaseView form = BaseView.open("bos_fulltext_index", null);
        form.f7("entityname", entity);
        form.invokeOperation("save");
        return form.getModel().getDataEntity().getPkValue();
    }
}
