// Stand-in of the host platform's interface kd.bos.archive.ArchiveLogable: the archive engine's log.
package kd.bos.archive;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface ArchiveLogable {
    Log log = LogFactory.getLog("kd.bos.archive");
}
