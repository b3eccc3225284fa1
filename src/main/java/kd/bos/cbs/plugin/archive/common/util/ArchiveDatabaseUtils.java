package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class ArchiveDatabaseUtils {
    private ArchiveDatabaseUtils() {
    }

    /**
     * Collect the archive routes of all data sources, skipping each route's own key, plus the ES archive routes
     *
     * @return List<ArchiveInfo>
     */
    public static List<ArchiveInfo> findAllArchiveInfo() {
        // Each data source lists its own key among its archive routes, so that entry is skipped to
        // keep only real archive targets.
        List<RouteInfo> routeInfoList = MCArchive.get();

        List<ArchiveInfo> archiveInfoList = new ArrayList<>();
        for (RouteInfo routeInfo : routeInfoList) {
            String routeKey = routeInfo.getRouteKey();
            List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
            for (ArchiveInfo archive : archiveInfo) {
                if (routeKey.equals(archive.getKey())) {
                    continue;
                }
                archiveInfoList.add(archive);
            }
        }

        // ES routes may be absent; null is tolerated here and they are appended without the
        // self-key filter.
        Optional.ofNullable(MCArchive.getESArchiveInfo())
                .ifPresent(archiveInfoList::addAll);
        return archiveInfoList;
    }

    /**
     * According to the type of archive
     *
     * @param archiveRouteType archiveRouteType
     * @return List<ArchiveInfo>
     */
    public static List<ArchiveInfo> findArchiveInfoByArchiveRouteType(final ArchiveRouteType archiveRouteType) {
        // Rebuilds the full list on every call; nothing is cached.
        return findAllArchiveInfo().stream().filter(archiveInfo -> archiveInfo.getRouteType() == archiveRouteType).collect(Collectors.toList());
    }

    /**
     * Is there a DB data source
     *
     * @return boolean
     */
    public static boolean existsDBArchiveRoute() {
        List<ArchiveInfo> archiveInfos = findArchiveInfoByArchiveRouteType(ArchiveRouteType.DB);
        return !CollectionUtils.isEmpty(archiveInfos);
    }

    /**
     * Whether it is archive routing
     *
     * @param databaseKey database key
     * @return boolean
     */
    public static boolean isArchiveRoute(final String databaseKey) {
        List<ArchiveInfo> archiveInfos = findArchiveInfoByArchiveRouteType(ArchiveRouteType.DB);
        // Only DB-type routes count, so an ES route key returns false even if it exists.
        return archiveInfos.stream().anyMatch(archiveInfo -> archiveInfo.getKey().equals(databaseKey));
    }

    /**
     * Is there archived data under the archive route
     *
     * @param archiveRouteKey the key of archive Route
     * @return boolean
     */
    public static boolean hasArchiveData(final String archiveRouteKey) {
        QFilter archiveRouteFilter = new QFilter("archiveroute", "=", archiveRouteKey);
        // Any non-zero count, including a failed lookup returning a negative, is treated as having
        // data.
        return ORM.create().count("ArchiveDatabaseUtils#hasArchiveData", "bos_cbs_archi_entity", archiveRouteFilter.toArray()) != 0;
    }
}
