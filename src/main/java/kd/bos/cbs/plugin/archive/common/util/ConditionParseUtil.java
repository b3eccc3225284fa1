/*
 * Deserializes a JSON filter condition and builds it against the named entity's metadata into a
 * QFilter usable in queries.
 */
package kd.bos.cbs.plugin.archive.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class ConditionParseUtil {
	
	public static QFilter parse2QFilter(String number, String condition) {
		FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
		FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(number), filterCondition);
        fb.buildFilter();
        return fb.getQFilter();
	}
}
