/*
 * Returns the usual page of list rows and appends a row for each JVM system property whose key
 * starts with elasticsearch.server. These rows are shown as full-text index destinations. Each
 * takes its region from the key's last dot segment and its address properties from the property
 * value.
 */
package kd.bos.cbs.plugin.dts;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 将系统属性中的全文索引配置添加到列表中
 */
public class DtsListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        DynamicObjectCollection data = new DynamicObjectCollection();
        // The page rows are copied into a new collection, so the system-derived rows can be
        // appended without changing what the paging call returned.
        data.addAll(rows);
        for (DynamicObject datum : data) {
            String addressproperties = (String) datum.get("addressproperties");
            datum.set("addressproperties", addressproperties);
        }
        Properties properties = System.getProperties();
        Set<Map.Entry<Object, Object>> entries = properties.entrySet();
        Iterator<Map.Entry<Object, Object>> entryIterator = entries.iterator();
        // These system rows are appended on every call, whatever start and limit are.
        while (entryIterator.hasNext()) {
            Map.Entry<Object, Object> next = entryIterator.next();
            String key = (String) next.getKey();
            if (key.startsWith("elasticsearch.server")) {
                String value = (String) next.getValue();
                // 取属性名最后一段作为区域
                String region = key.substring(key.lastIndexOf('.') + 1) + "_system";
                // The row is created through rows.addNew and then placed in the returned data
                // collection.
                DynamicObject dynamicObject = rows.addNew();
                dynamicObject.set("destinationtype", ResManager.loadKDString("全文索引", "DtsMappingPlugin_2", "bos-cbs-plugin"));
                dynamicObject.set("region", region);
                dynamicObject.set("addressproperties", value);
                data.add(dynamicObject);
            } else if (key.startsWith("mongodb")) {
            } else if (key.startsWith("hbase")) {
            }
        }
        return data;
    }
}
