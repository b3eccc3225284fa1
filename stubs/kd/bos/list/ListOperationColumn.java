// Stand-in of the host platform's class kd.bos.list.ListOperationColumn: a list's column of
// operation links.
package kd.bos.list;

public class ListOperationColumn implements IListColumn {
}
