package kd.bos.cbs.plugin.archive.edit;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;

/**
 * 归档配置-反归档 表单插件
 */
public class ArchiveSetCycleOrCallBackEditPlugin extends ArchiveCycleBase implements ArchiveConstant {

}
