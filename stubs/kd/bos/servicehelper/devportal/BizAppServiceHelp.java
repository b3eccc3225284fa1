// Stand-in of the host platform's class kd.bos.servicehelper.devportal.BizAppServiceHelp: the
// applications of the clouds, rows of the host's entity bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return new DynamicObjectCollection(Store.type("bos_devportal_bizapp"), null,
                Store.load("bos_devportal_bizapp", new QFilter[]{new QFilter("bizcloud", "=", cloudId)}, "sequence"));
    }

    /**
     * The tree of every cloud (data "cloud") with its applications (data "app") under a root "全部";
     * the stand-in has no other subsystems, so the filters are not needed.
     */
    public static Object getSubsysTree(String[] cloudIds, String[] appIds, String appId, String level,
            boolean a, boolean b, boolean c) {
        TreeNode root = new TreeNode("", "root", "全部");
        root.setIsOpened(true);
        for (DynamicObject cloud : BizCloudServiceHelp.getAllBizClouds()) {
            TreeNode cloudNode = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            cloudNode.setData("cloud");
            for (DynamicObject app : getAllBizAppsByCloudID(cloud.getString("id"))) {
                TreeNode appNode = new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
                appNode.setData("app");
                cloudNode.addChild(appNode);
            }
            root.addChild(cloudNode);
        }
        return root;
    }
}
