package kd.bos.cbs.plugin.archive.edit;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;

/**
 * 定时归档配置编辑界面
 *
 */
public class ArchiveCycleEditPlugin extends ArchiveCycleBase implements ArchiveConstant {
}
