/*
 * Archive schema list limited to movingtype "1"; it uses the base plugin's operation checks and
 * logging unchanged.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class ArchiveSchemaCleanListPlugin extends ArchiveSchemaBaseListPlugin {
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("movingtype", "=", "1"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
}
