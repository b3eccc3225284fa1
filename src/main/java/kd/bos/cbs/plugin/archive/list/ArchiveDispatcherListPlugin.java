/*
 * Declares no members; its list behaviour comes from AbstractListPlugin and ArchiveConstant.
 */
package kd.bos.cbs.plugin.archive.list;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.list.plugin.AbstractListPlugin;

public class ArchiveDispatcherListPlugin extends AbstractListPlugin implements ArchiveConstant {

}
