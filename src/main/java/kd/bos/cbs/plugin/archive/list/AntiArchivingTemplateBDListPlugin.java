/*
 * Prepares a list of archived data the first time its filters are built, so that it reads from the
 * chosen archive and opens unfiltered. filterContainerInit clears default values on the common
 * filter columns and points the filter container's context at two things: the database route of
 * the entity named by the "entityNumber" show parameter, and the archive key from "archiveRoute".
 * setFilter drops the custom query filters. The page-cache flags "firstInitContainer" and
 * "firstInitFilter" make each step run once per page.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.List;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ControlContext;
import kd.bos.list.plugin.AbstractListPlugin;

public class AntiArchivingTemplateBDListPlugin extends AbstractListPlugin implements ArchiveConstant {

    @Override
    public void filterContainerInit(FilterContainerInitArgs filterContainerInitArgs) {
        IPageCache pageCache = this.getPageCache();
        String firstInitContainer = pageCache.get("firstInitContainer");
        // A missing flag parses as false, so this block runs on the first call only; the flag is
        // written at the end of the block.
        if (!Boolean.parseBoolean(firstInitContainer)) {
            List<FilterColumn> commonFilterColumns = filterContainerInitArgs.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
            FilterContainerInitEvent filterContainerInitEvent = filterContainerInitArgs.getFilterContainerInitEvent();
            FilterContainer filterContainer = (FilterContainer) filterContainerInitEvent.getSource();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String entityNumber = (String)formShowParameter.getCustomParam("entityNumber");
            String archiveKey = (String)formShowParameter.getCustomParam("archiveRoute");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String dbRouteKey = dataEntityType.getDBRouteKey();
            ControlContext context = filterContainer.getContext();
            // The route key comes from the target entity's metadata, and the archive key comes
            // straight from the show parameter.
            context.setRouteKey(dbRouteKey);
            context.setArchiveKey(archiveKey);
            pageCache.put("firstInitContainer", "true");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        IPageCache pageCache = this.getPageCache();
        String firstInitFilter = pageCache.get("firstInitFilter");
        if (!Boolean.parseBoolean(firstInitFilter)) {
            // Only the first setFilter call loses its custom filters; later calls pass them
            // through unchanged.
            e.getCustomQFilters().clear();
            pageCache.put("firstInitFilter", "true");
        }
    }
}
