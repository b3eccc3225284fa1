/*
 * Checks how DataSourceRoute.of parses a route string into a query dimension and a data source
 * key, and what it refuses.
 */
package kd.bos.cbs.plugin.logorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class DataSourceRouteTest {
    @Test
    void aRouteIsADimensionAndAKeyAfterTheFirstHash() {
        // Spaces are trimmed and the dimension is matched regardless of case. Only the first #
        // splits, so the key keeps its own #, and toString writes the dimension in lower case.
        DataSourceRoute route = DataSourceRoute.of(" PHYSICAL#log#es ");
        assertEquals(DataSourceRoute.QueryDimension.physical, route.getQueryDimension());
        assertEquals("log#es", route.getDataSourceKey());
        assertEquals("physical#log#es", route.toString());
        assertFalse(route.isMaster());
        // A key of @MASTER marks the master route; a string with no # or with an unknown dimension
        // throws KDException.
        assertTrue(DataSourceRoute.of("business#@MASTER").isMaster());
        assertThrows(KDException.class, () -> DataSourceRoute.of("business"));
        assertThrows(KDException.class, () -> DataSourceRoute.of("archive#x"));
    }
}
