package kd.bos.cbs.plugin.archive.edit;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 定时归档配置编辑界面
 *
 */
public class ArchiveCycleBase extends AbstractFormPlugin {
}
