// Stand-in of the host platform's enum kd.bos.entity.filter.CompareTypeEnum: the comparisons of a
// filter row, identified by their operator.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), GREATER(">"), GREATEROREQUAL(">="), LESS("<"), LESSOREQUAL("<="), LIKE("like"),
    BETWEEN("between");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
