// Stand-in of the host platform's class kd.bos.servicehelper.permission.PermissionServiceHelper,
// over the stand-in's permission store t_perm_roleperm (role, entity, permission item).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /**
     * Appends permission items on upgrade: each mapping {entity, item, new entity, new item, admin
     * entry ids} gives every role that holds the item on the entity the new item on the new entity.
     * Mappings of fewer than four values are skipped.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mappings, StringBuilder processInfo) {
        for (Object[] m : mappings) {
            if (m == null || m.length < 4) {
                continue;
            }
            List<String> roles = DB.query(DBRoute.base,
                    "select froleid from t_perm_roleperm r where fentitytypeid = ? and fpermitemid = ? and not exists "
                            + "(select 1 from t_perm_roleperm n where n.froleid = r.froleid and n.fentitytypeid = ? and n.fpermitemid = ?)",
                    new Object[]{m[0], m[1], m[2], m[3]}, rs -> {
                        List<String> ids = new java.util.ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString(1));
                        }
                        return ids;
                    });
            for (String role : roles) {
                DB.update(DBRoute.base, "insert into t_perm_roleperm (froleid, fentitytypeid, fpermitemid) values (?, ?, ?)",
                        new Object[]{role, m[2], m[3]});
            }
            processInfo.append(m[2]).append('/').append(m[3]).append(": ").append(roles.size()).append(" roles\n");
        }
        return new PermResult(true);
    }
}
