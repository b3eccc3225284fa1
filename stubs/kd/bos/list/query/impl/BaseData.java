// Stand-in of the host platform's class kd.bos.list.query.impl.BaseData: a basedata record's id,
// number and name.
package kd.bos.list.query.impl;

public class BaseData {
    private final Object id;
    private final String number;
    private final String name;

    public BaseData(Object id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
