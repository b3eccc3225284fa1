// Stand-in of the host platform's interface kd.bos.list.IListColumn: a column of a list.
package kd.bos.list;

public interface IListColumn {
}
