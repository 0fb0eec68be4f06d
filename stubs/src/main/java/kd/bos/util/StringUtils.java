// Stand-in for the host platform's string helper (util package): the dataentity helper's twin.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
