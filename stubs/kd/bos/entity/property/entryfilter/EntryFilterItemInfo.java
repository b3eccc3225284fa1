// Stand-in of the host platform's class kd.bos.entity.property.entryfilter.EntryFilterItemInfo: one
// condition of an entry grid's filter.
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    private final String propName;
    private final Object value;
    private final String compareType;

    public EntryFilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
