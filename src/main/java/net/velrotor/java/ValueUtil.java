/*
 * Null-tolerant checks for whether a value is empty and whether two values are equal.
 */
package net.velrotor.java;

import java.util.Collection;

public class ValueUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof Collection) {
            Collection col = (Collection) value;
            if(col.size() == 0) {
                return true;
            }
        } else if (value instanceof String) {
            // Strings defer to StringUtil.isEmpty; any other type, including arrays and maps,
            // counts as non-empty.
            return StringUtil.isEmpty((String)value);
        }
        return false;
    }
    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    // nullEqule decides whether two null values count as equal
    public static boolean equals(Object left, Object right, boolean nullEqule) {
        if (left == null) {
            // A null left never equals a non-null right, and two nulls are equal only when
            // nullEqule is true.
            return nullEqule && right == null;
        } else {
            return left.equals(right);
        }
    }
}
