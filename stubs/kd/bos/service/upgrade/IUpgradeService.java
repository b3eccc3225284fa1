// Stand-in of the host platform's interface kd.bos.service.upgrade.IUpgradeService: a step the
// platform's upgrade runs after an upgrade's SQL files (the launcher's "upgrade CLASS").
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
