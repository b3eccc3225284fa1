// Stand-in of the host platform's class kd.bos.archive.framework.plugin.ArchivePlugin: the base
// of a custom archive rule's plug-in; the archive engine that would call it is not rebuilt.
package kd.bos.archive.framework.plugin;

public abstract class ArchivePlugin {
}
