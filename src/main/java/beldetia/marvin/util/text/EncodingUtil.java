package beldetia.marvin.util.text;

/**
 * Decoding of the escaped text held in attribute values.
 */
public class EncodingUtil {

    /**
     * Replaces each backslash-u escape of four hex digits by its character: a\\u0020b gives "a b".
     * Other text, incomplete escapes included, stays as it is.
     */
    public static String unescape(String s) {
        if (s.indexOf("\\u") < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, i + 6)) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
