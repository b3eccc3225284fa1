package kd.bos.cbs.plugin.archive;

import kd.bos.archive.framework.plugin.ArchivePlugin;

/** A custom archive rule's plug-in, as a user's project would write one. */
public class TestArchivePlugin extends ArchivePlugin {
}
