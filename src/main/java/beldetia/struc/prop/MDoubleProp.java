/*
 * Wraps one double as a property; the text constructor and MDoubleArrayProp, token by token, both
 * read numbers through parse, which turns bad or null text into MolFormatException.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

/**
 * Double property.
 */
public class MDoubleProp extends MProp {

    private final double value;

    public MDoubleProp(double value) {
        this.value = value;
    }

    /** Reads the number from text; text that is not a number throws MolFormatException. */
    public MDoubleProp(String text) throws MolFormatException {
        this(parse(text));
    }

    /**
     * "1e3" gives 1000.0; "abc" throws with the text quoted in the message, and null throws
     * "missing number".
     */
    static double parse(String text) throws MolFormatException {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new MolFormatException("not a number: \"" + text + "\"");
        } catch (NullPointerException e) {
            throw new MolFormatException("missing number");
        }
    }

    public Object getPropValue() {
        // Boxes the stored value anew on each call.
        return new Double(value);
    }
}
