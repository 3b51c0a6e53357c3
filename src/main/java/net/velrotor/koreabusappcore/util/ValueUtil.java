/*
 * Null-aware emptiness and equality checks for arbitrary objects, with string emptiness delegated
 * to StringUtil.isEmpty.
 */
package net.velrotor.koreabusappcore.util;

import java.util.Collection;

public class ValueUtil {
    //==============================================================================================
    // 객체 값 비교 관련 기능: 시작
    //==============================================================================================

    public static boolean isEmpty(Object obj) {

        // Only null, empty collections and strings that StringUtil.isEmpty accepts, including
        // "null", count as empty; maps, non-null arrays and other objects never do.
        if (obj == null)
            return true;

        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;

            if (collection.size() == 0)
                return true;

            return false;
        } else if (obj instanceof String) {
            return StringUtil.isEmpty((String) obj);
        }

        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean equals(Object val1, Object val2, boolean isNullParamsEqual) {
        boolean isEqual;

        // A null val1 equals a null val2 only when isNullParamsEqual is set; otherwise val1.equals
        // decides.
        if (val1 == null) {
            isEqual = isNullParamsEqual && val2 == null;
        } else
            isEqual = val1.equals(val2);

        return isEqual;
    }

    //==============================================================================================
    // 객체 값 비교 관련 기능: 종료
    //==============================================================================================
}
