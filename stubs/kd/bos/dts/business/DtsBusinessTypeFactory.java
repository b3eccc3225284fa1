// Stand-in of the host platform's class kd.bos.dts.business.DtsBusinessTypeFactory: the business
// types that sync configs can have, by number, with their names.
package kd.bos.dts.business;

import java.util.LinkedHashMap;
import java.util.Map;

public class DtsBusinessTypeFactory {
    public static Map<String, String> getAll() {
        Map<String, String> types = new LinkedHashMap<>();
        types.put("basetablebroadcast", "小表广播");
        types.put("datasync", "数据同步");
        types.put("quicksearch", "快速搜索");
        return types;
    }
}
