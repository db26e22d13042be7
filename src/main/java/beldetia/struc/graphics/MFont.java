package beldetia.struc.graphics;

/**
 * A font read from a description "name[ style][ size]" or "name[-style][-size]", for example
 * "Times New Roman bold 12" or "SansSerif-ITALIC-10". Style words (any case): plain, bold, italic,
 * bolditalic. A missing style is plain, a missing size 12.
 */
public class MFont {
    public static final int PLAIN = 0, BOLD = 1, ITALIC = 2;
    private static final String[] STYLES = {"plain", "bold", "italic", "bolditalic"};
    private String name;
    private int style = PLAIN;
    private double size = 12;

    public MFont(String desc) {
        String s = desc.trim();
        char sep = s.indexOf('-') >= 0 ? '-' : ' ';
        int i = s.lastIndexOf(sep);
        if (i > 0) {
            try {
                size = Double.parseDouble(s.substring(i + 1));
                s = s.substring(0, i).trim();
                i = s.lastIndexOf(sep);
            } catch (NumberFormatException e) {
                // no size given
            }
        }
        for (int k = 0; i > 0 && k < STYLES.length; ++k) {
            if (s.substring(i + 1).trim().equalsIgnoreCase(STYLES[k])) {
                style = k;
                s = s.substring(0, i).trim();
                break;
            }
        }
        name = s;
    }

    public String getName() {
        return name;
    }

    /** PLAIN, BOLD, ITALIC or BOLD | ITALIC. */
    public int getStyle() {
        return style;
    }

    public double getSize() {
        return size;
    }
}
