package beldetia.formats;

/**
 * Splits "name:options" strings, where the options follow the first colon.
 */
public class MFileFormatUtil {

    /**
     * "in.mrv:opts" gives {"in.mrv", "opts"}; a file name without a colon gives options null.
     */
    public static String[] splitFileAndOptions(String s) {
        return split(s);
    }

    /**
     * "mrv:opts" gives {"mrv", "opts"}; "mrv" gives {"mrv", null} and null gives {null, null}.
     */
    public static String[] splitFormatAndOptions(String s) {
        return split(s);
    }

    private static String[] split(String s) {
        int i = s == null ? -1 : s.indexOf(':');
        if (i < 0) {
            return new String[] {s, null};
        }
        return new String[] {s.substring(0, i), s.substring(i + 1)};
    }
}
