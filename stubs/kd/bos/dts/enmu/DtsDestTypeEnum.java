// Stand-in of the host platform's enum kd.bos.dts.enmu.DtsDestTypeEnum: the destination types and
// their names.
package kd.bos.dts.enmu;

public enum DtsDestTypeEnum {
    BUSINESSDB("businessdb", "业务库"), FULLTEXT("fulltext", "全文检索"), MONGODB("Mongodb", "MongoDB"), HBASE("Hbase", "HBase");

    private final String code;
    private final String value;

    DtsDestTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of this code, or null. */
    public static DtsDestTypeEnum from(String code) {
        for (DtsDestTypeEnum t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }
}
