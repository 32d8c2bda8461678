/*
 * A string made only of spaces counts as not empty.
 */
package scanclient.util;

public class StringUtils {

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

}
