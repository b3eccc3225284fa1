/*
 * Lists the scenes a read/write split entry can cover, each paired with the lowercase code stored
 * in the form's scenes field. The form plugin uses fromValue to turn the stored code back into a
 * constant and decide which entity types may be picked.
 */
package kd.bos.cbs.plugin.readwritesplit;

import java.util.Locale;

public enum ReadWriteScenesEnum {
    /**
     * 单据列表界面
     */
    BILL_LIST("billlist"),
    /**
     * 简单报表
     */
    REPORT("report"),
    /**
     * 自定义界面
     */
    CUSTOM("custom");

    private final String value;

    ReadWriteScenesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ReadWriteScenesEnum fromValue(String value) {
        if (value == null) {
            return null;
        }

        // The input is lowercased first, so "Report" and "REPORT" both map to REPORT. Null input,
        // or any code other than the three listed, returns null rather than throwing.
        value = value.toLowerCase(Locale.getDefault());
        switch (value) {
            case "billlist":
                return BILL_LIST;
            case "report":
                return REPORT;
            case "custom":
                return CUSTOM;
            default:
                return null;
        }
    }
}
