package net.velrotor.koreabusappcore.util;

public class StringUtils {
    public static final String replaceEscapedHex(final String val) {
        String val2 = val;
        while (true) {
            final int idx = val2.indexOf("\\u");
            if (idx < 0) {
                break;
            }

            final String code = val2.substring(idx + 2, idx + 6);

            final char ch = (char) Integer.parseInt(code, 16);
            final String str = new String(new char[]{ch});

            // Replaces every copy of this escape at once, so repeated escapes need only one pass.
            val2 = org.apache.commons.lang3.StringUtils.replace(val2, "\\u" + code, str);
        }

        return val2;
    }

    public static String replaceHtmlSpecialChars(String str) {
        str = StringUtil.html2text(str).trim();
        str = str.replaceAll("&nbsp;", " ");
        str = str.replaceAll("&gt;", ">");
        str = str.replaceAll("&lt;", "<");
        // "&amp;" is decoded last, so "&amp;gt;" stays as the literal text "&gt;".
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

    public static String removeTag(String str) {
        // Same reluctant pattern as StringUtil.html2text: each "<" up to the nearest ">" on the
        // same line is removed.
        return str.replaceAll("\\<.*?>", "");
    }
}
