// Stand-in of the host platform's class kd.bos.archive.service.config.ArchiveServiceConfig: the
// archive service's settings, from system properties.
package kd.bos.archive.service.config;

public final class ArchiveServiceConfig {
    private ArchiveServiceConfig() {
    }

    /** Whether entities other than log entities may be cleared (archive.clean.allentity.enable). */
    public static boolean isEnableAllEntityClean() {
        return Boolean.getBoolean("archive.clean.allentity.enable");
    }
}
