/*
 * Uses the parent plugin's tree, OK-button and filtering flow unchanged, but for list rows that
 * reach the entity through the "entityname" reference. Both the node filter and the model-type
 * filter are therefore prefixed with "entityname.".
 */
package kd.bos.cbs.plugin.fulltext.list;

import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FullTextIndexCustomSyncTreeListPlugin extends AbstractEntityTreePlugin {
	@Override
	protected QFilter getModelFilter(String nodeId) {
		// Works exactly like the parent's node filter for root, cloud and application ids, but
		// reads the fields through the referenced entity.
		QFilter qFilter = null;
		ORM orm = ORM.create();

		boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);
		if (nodeId.equals("-1")) {
			qFilter = new QFilter("entityname.dentityid", "is not null", "");
		} else if (isCloud) {
			JSONArray units = getUnitIdsByCloudId(nodeId);
			qFilter = new QFilter("entityname.bizappid", QCP.in, units);
		} else {
			qFilter = new QFilter("entityname.bizappid", QCP.equals, nodeId);
		}
		return qFilter;
	}

	@Override
	protected QFilter filter() {
		return new QFilter("entityname.modeltype", QCP.in, getModelFilterContent());
	}
}
