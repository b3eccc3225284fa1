/*
 * Installs a DtsListDataProvider as the list's data provider before the list loads its data.
 */
package kd.bos.cbs.plugin.dts;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Supplies the list data through DtsListDataProvider.
 */
public class DtsRegionManagePlugin extends kd.bos.list.plugin.AbstractListPlugin{

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new DtsListDataProvider());
    }

}
