// Stand-in of the host platform's class kd.bos.dts.log.query.PageInfo: a page of rows and the total.
package kd.bos.dts.log.query;

import java.util.List;

public class PageInfo<T> {
    private final List<T> list;
    private final long total;

    public PageInfo(List<T> list, long total) {
        this.list = list;
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }
}
