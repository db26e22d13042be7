package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.util.StringTokenizer;

/**
 * Double array property.
 */
public class MDoubleArrayProp extends MProp {

    private final double[] values;

    public MDoubleArrayProp(double[] values) {
        this.values = values;
    }

    /**
     * Reads the numbers of text, split at the delimiter character, or at white space when delim
     * is -1. A size that is not null must equal the number of values.
     */
    public MDoubleArrayProp(String text, Integer size, int delim) throws MolFormatException {
        StringTokenizer tok = new StringTokenizer(text, delim == -1 ? " \t\n\r\f" : String.valueOf((char) delim));
        int n = tok.countTokens();
        if (size != null && size.intValue() != n) {
            throw new MolFormatException(n + " values found instead of " + size + " in \"" + text + "\"");
        }
        values = new double[n];
        for (int i = 0; i < n; i++) {
            values[i] = MDoubleProp.parse(tok.nextToken().trim());
        }
    }

    public Object getPropValue() {
        return values;
    }
}
