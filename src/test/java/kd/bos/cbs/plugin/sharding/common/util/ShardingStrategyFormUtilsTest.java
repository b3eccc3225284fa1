/*
 * Checks how the operation log helper splices a new entry ahead of an existing log, both when the
 * old log is empty and when it is too long.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ShardingStrategyFormUtilsTest {
    @Test
    void theOperationLogPutsTheNewLineFirstAndKeepsWholeLinesWithinItsLimit() {
        assertEquals("new", ShardingStrategyFormUtils.getSpliceOperationLog("", "new"));
        // The old log is 200 lines of 10 characters joined by CRLF, 2398 characters in all, so the
        // result must drop old lines to stay within 1333.
        String old = String.join("\r\n", Collections.nCopies(200, "0123456789"));
        String log = ShardingStrategyFormUtils.getSpliceOperationLog(old, "new");
        assertTrue(log.startsWith("new\r\n0123456789\r\n"));
        assertTrue(log.length() <= 1333, String.valueOf(log.length()));
        assertTrue(log.endsWith("\r\n0123456789"));
    }
}
