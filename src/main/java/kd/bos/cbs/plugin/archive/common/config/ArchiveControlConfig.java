/*
 * Holds the boolean for configuration key archive.allAntiControl.enable, starting false; the
 * ConfigurationUtil callback stores each value it receives, and isAllAntiArchiveEnable returns it.
 */
package kd.bos.cbs.plugin.archive.common.config;

import kd.bos.util.ConfigurationUtil;

/**
 * 归档控制配置
 * 
 */
public class ArchiveControlConfig {

    /**
     * 存档停用
     */
    private static boolean allAntiArchiveEnable = false;


    static {
        ConfigurationUtil.observeBoolean("archive.allAntiControl.enable", false,
                value -> allAntiArchiveEnable = (boolean) value);
    }

    public static boolean isAllAntiArchiveEnable() {
        return allAntiArchiveEnable;
    }

}
