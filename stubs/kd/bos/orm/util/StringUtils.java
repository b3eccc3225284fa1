// Stand-in of the host platform's class kd.bos.orm.util.StringUtils: the same checks as the data
// entity's StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
