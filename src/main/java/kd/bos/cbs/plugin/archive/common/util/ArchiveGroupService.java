/*
 * Ensures that a default group rule with number and name "dynamical" exists and returns it. When
 * no such rule is found, it creates one with a fresh long id and saves it; otherwise it queries
 * and returns the stored one.
 */
package kd.bos.cbs.plugin.archive.common.util;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ArchiveGroupService implements ArchiveConstant {
    private static final ORM orm = ORM.create();
    private static final String NUMBER = "dynamical";
    private static final String NAME = "dynamical";

    /**
     * Insert the default grouping
     *
     * @return DynamicObject
     */
    public DynamicObject initAndGetGroupRule() {
        // The new object is built before the existence check but is only filled and saved on the
        // missing path.
        DynamicObject groupRule = orm.newDynamicObject("bos_cbs_archi_group_rule");

        // Check if it exists
        QFilter qf = new QFilter("number", "=", NUMBER)
                .and("name", "=", NAME);

        if (!orm.exists("bos_cbs_archi_group_rule", qf.toArray())) {
            long id = ID.genLongId();
            groupRule.set("id", id);
            groupRule.set("number", NUMBER);
            groupRule.set("name", NAME);
            groupRule.set("status", "C");
            groupRule.set("enable", "1");
            groupRule.set("level", "1");
            groupRule.set("isleaf", "1");
            groupRule.set("creator", RequestContext.get().getCurrUserId());
            groupRule.set("modifier", RequestContext.get().getCurrUserId());
            // masterid equals the rule's own id and longnumber equals its number, which matches a
            // top-level leaf (level 1, isleaf 1).
            groupRule.set("masterid", id);
            groupRule.set("longnumber", NUMBER);

            // Save
            return (DynamicObject) BusinessDataWriter.save(groupRule.getDataEntityType(), new DynamicObject[]{groupRule})[0];
        } else {
            return orm.queryOne("bos_cbs_archi_group_rule", qf.toArray());
        }
    }
}
