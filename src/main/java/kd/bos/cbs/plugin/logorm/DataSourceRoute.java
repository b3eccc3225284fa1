/*
 * Parses and holds a monitor data-source route written as dimension#key, where the dimension is
 * business or physical, matched ignoring case. toString writes the same form back, using the
 * enum's lower-case spelling.
 */
package kd.bos.cbs.plugin.logorm;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DataSourceRoute {
    /**
     * This key marks the main data source; isMaster compares against it ignoring case.
     */
    public static final String master = "@master";

    private final QueryDimension queryDimension;
    private final String dataSourceKey;

    public DataSourceRoute(QueryDimension queryDimension, String dataSourceKey) {
        this.queryDimension = queryDimension;
        this.dataSourceKey = dataSourceKey;
    }

    /**
     * Splits at the first '#', so any later '#' stays in the key. For example, " Physical#arch#1 "
     * gives physical and "arch#1". A missing '#' or an unknown dimension throws KDException.
     */
    public static DataSourceRoute of(String key) {
        key = key.trim();
        int idx = key.indexOf("#");
        if(idx < 0){
            throw new KDException(BosErrorCode.logorm,"Data source monitor key parse error: " + key +  '.');
        }
        String dimension = key.substring(0, idx);
        QueryDimension queryDimension;
        if(QueryDimension.business.name().equalsIgnoreCase(dimension)){
            queryDimension = QueryDimension.business;
        } else if(QueryDimension.physical.name().equalsIgnoreCase(dimension)){
            queryDimension = QueryDimension.physical;
        } else {
            throw new KDException(BosErrorCode.logorm,"Data source monitor quey dimension error: " + key +  '.');
        }
        return new DataSourceRoute(queryDimension, key.substring(idx + 1));
    }

    @Override
    public String toString() {
        return queryDimension.name() + '#' + dataSourceKey;
    }

    public String getDataSourceKey() {
        return dataSourceKey;
    }

    public QueryDimension getQueryDimension() {
        return queryDimension;
    }

    public boolean isMaster() {
        return master.equalsIgnoreCase(dataSourceKey);
    }

    public enum QueryDimension {
        business, physical
    }
}
