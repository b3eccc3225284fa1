// Stand-in of the host platform's class kd.bos.bdsync.ErrorRowInfo: the rows of one relation value
// that differ between the source and the target database.
package kd.bos.bdsync;

public class ErrorRowInfo {
    private final String tableName;
    private final String relationFieldName;
    private final Object relationFieldValue;
    private final String sourceDetails;
    private final String targetDetails;

    public ErrorRowInfo(String tableName, String relationFieldName, Object relationFieldValue, String sourceDetails, String targetDetails) {
        this.tableName = tableName;
        this.relationFieldName = relationFieldName;
        this.relationFieldValue = relationFieldValue;
        this.sourceDetails = sourceDetails;
        this.targetDetails = targetDetails;
    }

    public String getTableName() {
        return tableName;
    }

    public String getRelationFieldName() {
        return relationFieldName;
    }

    public Object getRelationFieldValue() {
        return relationFieldValue;
    }

    public String getSourceDetails() {
        return sourceDetails;
    }

    public String getTargetDetails() {
        return targetDetails;
    }
}
