/*
 * Static string helpers for literal replacement, tokenizing, joining, HTML escaping and tag
 * stripping, number formatting and null-aware comparison. replaceEscapedHex and encodeHtml build
 * on the literal replaceAll, while the HTML cleanup methods use String.replaceAll with regular
 * expressions. Null input mostly yields null, and a null Double yields an empty string.
 */
package net.velrotor.koreabusappcore.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class StringUtil {
    /**
     * Replaces every literal occurrence; a null replace deletes matches, and an empty pattern
     * returns source unchanged.
     */
    public static final String replaceAll(final String source, final String pattern, final String replace) {
        if (pattern == null || pattern.length() == 0) {
            return source;
        }

        int ptnSize = pattern.length();
        String replace2 = replace;
        if (replace2 == null) {
            replace2 = "";
        }

        String reValue = source;
        int rIdx = 0;
        while (true) {
            // replace string 전 문자열과 replace string 후 문자열을 더하여 새 문자열을 만들고, 만들어진 문자열을 원래의 변수에 저장한다.
            final String src = reValue.substring(rIdx, reValue.length());
            final int idx = src.indexOf(pattern);
            if (idx <= -1) {
                break;
            }

            final int copyIdx = rIdx + idx;
            reValue = reValue.substring(0, copyIdx)
                    + replace2
                    + reValue.substring(copyIdx + ptnSize, reValue.length());
            // Scanning resumes after the inserted text, so a replacement containing the pattern is
            // not matched again: "aXbX" with X to "YY" gives "aYYbX" with rIdx 3, then "aYYbYY"
            // with rIdx 6, then stops.
            rIdx = copyIdx + replace2.length();
        }

        return reValue;
    }

    /**
     * Each character of token is a separate delimiter, and runs of delimiters produce no empty
     * tokens, so "a,,b" split on "," gives ["a", "b"].
     */
    public static final String[] split(final String src, final String token) {
        if (src == null) {
            return null;
        }

        final StringTokenizer toknizer = new StringTokenizer(src, token);
        final List<String> lst = new ArrayList<String>();
        while (toknizer.hasMoreElements()) {
            lst.add(toknizer.nextToken());
        }
        final int size = lst.size();
        final String[] strReturn = new String[size];
        for (int idx = 0; idx < size; idx++) {
            strReturn[idx] = lst.get(idx);
        }

        return strReturn;
    }

    public static final boolean isEmpty(CharSequence str) {
        if (str == null) {
            return true;
        }

        if ("".equals(str)) {
            return true;
        }

        // The literal text "null" counts as empty too, so isEmpty("null") is true.
        if ("null".equals(str)) {
            return true;
        }

        return false;
    }

    public static final boolean isNotEmpty(CharSequence str) {
        return isEmpty(str) == false;
    }

    /**
     "\\u([0-9a-zA-Z]{4})"; "\\uXXXX" 로 되어있는 유니코드 스트링들을 변환한다.
     */
    public static final String replaceEscapedHex(String val) {
        while (true) {
            final int idx = val.indexOf("\\u");
            if (idx < 0) {
                break;
            }

            final String code = val.substring(idx + 2, idx + 6);

            final char ch = (char) Integer.parseInt(code, 16);
            final String str = new String(new char[]{ch});

            val = StringUtil.replaceAll(val, "\\u" + code, str);
        }

        return val;
    }

    public static final String join(final List<?> lst, final String separator) {
        if (lst == null) {
            return null;
        }

        if (lst.size() == 0) {
            return "";
        }

        final StringBuilder buf = new StringBuilder();
        for (Object item : lst) {
            // A separator is written only once the buffer holds text, so leading null items add
            // none: [null, "a", "b"] with "," gives "a,b", while ["a", null, "b"] gives "a,,b".
            if (buf.length() > 0) {
                buf.append(separator);
            }

            if (item != null) {
                buf.append(item.toString());
            }
        }

        return buf.toString();
    }

    public static final CharSequence join(final Map<?, ?> map, final String separator, final String arrow) {
        return StringUtil.join(map, separator, arrow, null);
    }

    public static CharSequence join(final Map<?, ?> map,
                                    final String separator,
                                    final String arrow,
                                    final String keyFormat) {
        if (map == null) {
            return null;
        }

        if (map.size() == 0) {
            return "";
        }

        final StringBuilder buf = new StringBuilder();
        // Entries follow the map's own key iteration order and are written as key, arrow, value,
        // with a null value shown as empty; {k=1} with ", " and "=" gives "k=1".
        for (Object key : map.keySet()) {
            if (buf.length() > 0) {
                buf.append(separator);
            }

            final Object value = map.get(key);
            String strKey = key.toString();
            if (keyFormat != null) {
                // The key's string is the only format argument, so "[%s]" turns key k into "[k]".
                strKey = String.format(keyFormat, strKey);
            }


            buf.append(strKey + arrow + (value != null ? value.toString() : ""));
        }

        return buf.toString();
    }

    public static final String encodeHtml(String strHtml) {
        // Ampersands go first so that the "&" in entities added by later steps is not escaped
        // again.
        strHtml = StringUtil.replaceAll(strHtml, "&", "&amp;");
        strHtml = StringUtil.replaceAll(strHtml, " ", "&nbsp;");
        strHtml = StringUtil.replaceAll(strHtml, "<", "&lt;");
        strHtml = StringUtil.replaceAll(strHtml, ">", "&gt;");
        // Runs after < and > are escaped, so the inserted br tag survives.
        strHtml = StringUtil.replaceAll(strHtml, "\n", "<br />");

        return strHtml;
    }

    /**
     * A reluctant regex removes each span from "<" to the nearest following ">"; "." does not
     * match line breaks, so a tag split across lines stays.
     */
    public static String html2text(String html) {
        // <> 패턴 지우기
        html = html.replaceAll("\\<.*?>", "");

        return html;
    }

    public static String replaceHtmlSpecialChars(String str) {
        // Tags are stripped before entities are decoded, so "&lt;b&gt;" ends as the text "<b>"
        // instead of being removed.
        str = StringUtil.html2text(str).trim();
        str = str.replaceAll("&nbsp;", " ");
        str = str.replaceAll("&lt;", "<");
        str = str.replaceAll("&gt;", ">");
        // "&amp;" is decoded last, so "&amp;lt;" becomes the literal text "&lt;" instead of "<".
        str = str.replaceAll("&amp;", "&");
        str = str.replaceAll("\t", " ");
        str = str.replaceAll("\r", " ");
        str = str.replaceAll("\n", " ");

        // 공백이 2칸 이상이면 1칸으로 변경
        while (str.contains("  ")) {
            str = str.replaceAll("  ", " ");
        }

        return str.trim();
    }

    public static String removeAllHtmlComment(String str) {
        // Only comments on a single line are removed, because "." does not match line breaks.
        return str.replaceAll("<!--.*?-->", "");
    }

    public static String formatDouble(Double value) {
        if (value == null) {
            return "";
        }

        if (value % 1.0 == 0.0) { // 소수점 아래가 0
            // Whole values print without ".0" or an exponent: 3.0 gives "3" and 1.0E20 gives
            // "100000000000000000000". NaN and infinities leave a NaN remainder and take the
            // Double.toString branch.
            return new BigDecimal(value).toPlainString();
        } else {
            return Double.toString(value);
        }
    }

    public static String formatCommaSepratedNumber(Double value) {
        if (value == null) {
            return "";
        }

        if (value % 1.0 == 0.0) { // 소수점 아래가 0
            BigDecimal intValue = new BigDecimal(value);
            // US grouping: 1234567.0 gives "1,234,567"; fractional values keep at most three
            // fraction digits, so 1234.5678 gives "1,234.568".
            return NumberFormat.getNumberInstance(Locale.US).format(intValue);
        } else {
            return NumberFormat.getNumberInstance(Locale.US).format(value);
        }
    }

    public static String formatDouble(Double value, int decPoint) {
        if (value == null) {
            return "";
        }

        if (value % 1.0 == 0.0) { // 소수점 아래가 0
            return new BigDecimal(value).toPlainString();
        } else {
            // Rounds to decPoint digits in the default locale, so 3.14159 with 2 gives "3.14";
            // whole values ignore decPoint.
            return String.format("%." + decPoint + "f", value);
        }
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equals(String origin, String compare) {
        if (origin == null && compare == null) {
            return true;
        } else if (origin == null && compare != null) {
            return false;
        } else if (origin != null && compare == null) {
            return false;
        } else {
            return origin.equals(compare);
        }
    }

    public static boolean equals(String origin, String compare, boolean nullIsEqualToEmpty) {
        boolean isSame = StringUtil.equals(origin, compare);
        // With the flag set, null and "" match: (null, "", true) is true, but (null, "", false) is
        // false.
        if (isSame == false && nullIsEqualToEmpty) {
            int originCnt = origin != null ? origin.length() : 0;
            int compareCnt = compare != null ? compare.length() : 0;

            if (originCnt == 0 && compareCnt == 0) {
                return true;
            }
        }

        return isSame;
    }
}
