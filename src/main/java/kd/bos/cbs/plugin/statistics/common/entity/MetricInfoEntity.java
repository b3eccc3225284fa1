/*
 * Parses one metrics log text into a flag, the SQL and a call stack, and keeps them with a bill
 * number. The constructor runs the pattern once, and the first match picks one of four kinds of
 * record. Text from the metrics stack marker onward is split off as the stack. The setters let
 * callers overwrite each parsed field afterwards.
 */
package kd.bos.cbs.plugin.statistics.common.entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricInfoEntity {

    /**
     * 用于正则匹配日志的正则表达式
     */
    private static final Pattern regex = Pattern.compile(
        "\\[XPM\\] ((\\w+\\(\\d+>\\d+\\))[: \\w\\[\\],\\$]+|(\\w+)[ \\w\\.]+@[\\w]+[: \\w\\[\\],]+|(Update sharding field: )[\\w\\[\\], ]+)\n\tSQL:\n([\\w \\(\\)\n\t\r:?\\.\",=\\$!><]+)|(Execute error:)([\\w\\W \\(\\)\n\t\r:?\\.\",=\\$!><\\*/';]+)|(TotalSpent over limit \\(\\d+>\\d+\\w+\\))([\\w \\(\\)\n\t\r:?\\.\",=\\$!><\\*/]+)\n\t\\.{3}");

    /**
     * 用于截取下一层调用栈信息的索引字符串
     */
    private static final String indexStr = "at kd.bos.xdb.xpm.metrics";

    /**
     * 业务单据编码
     */
    private String billNumber;

    /**
     * SQL标识
     */
    private String flag;

    /**
     * 具体sql语句
     */
    private String sql;

    /**
     * 打印的调用栈
     */
    private String stack;

    public MetricInfoEntity(String billNumber, String toHandleStr) {
        this.billNumber = billNumber;
        init(toHandleStr);
    }

    private void init(String toHandleStr) {
        Matcher matcher = regex.matcher(toHandleStr);
        // Only the first match is used, so later records in the same text are ignored.
        if (matcher.find()) {
            // 第6个捕获组为执行错误标识
            String executeError = matcher.group(6);
            // 第8个捕获组为超时提醒
            String totalSpent = matcher.group(8);
            String sqlWithStack;
            // Branches follow the pattern's alternatives: an execute error uses groups 6 and 7,
            // then a total-time overrun uses groups 8 and 9. Otherwise the first alternative
            // applies, and its SQL is group 5, after the tab-indented SQL heading.
            if (executeError == null) {
                if (totalSpent == null) {
                    String tooManyTable = matcher.group(2);
                    String withoutFullCondition = matcher.group(3);
                    String updateField = matcher.group(4);
                    // In the first alternative, the flag is the first non-null of three groups:
                    // the table-count form such as Name(3>2), the word before @, or the
                    // update-sharding-field prefix.
                    flag = tooManyTable == null ? withoutFullCondition == null ? updateField : withoutFullCondition : tooManyTable;
                    sqlWithStack = matcher.group(5);
                } else {
                    flag = totalSpent;
                    sqlWithStack = matcher.group(9);
                }
            } else {
                flag = executeError;
                sqlWithStack = matcher.group(7);
            }

            int index = sqlWithStack.indexOf(indexStr);
            if (index != -1) {
                sql = sqlWithStack.substring(0, index).trim();
                // Starting one character before the marker keeps that preceding character, and
                // trim then drops surrounding whitespace.
                stack = sqlWithStack.substring(index - 1).trim();
            } else {
                sql = sqlWithStack;
                stack = "";
            }
        } else {
            // When nothing matches, the whole input is kept as the stack so the raw text is not
            // lost.
            flag = "Matcher Error";
            sql = "Matcher Error";
            stack = toHandleStr;
        }
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }
}
