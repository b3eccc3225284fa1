// Stand-in of the host platform's class kd.bos.entity.filter.CompareType: a comparison a filter row
// may use: its id, name and operator.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;
    private final String name;
    private final String operator;

    public CompareType(String id, String name, String operator) {
        this.id = id;
        this.name = name;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return name;
    }
}
