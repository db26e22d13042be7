package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

/**
 * Makes properties from text typed by an XML schema type name or by a property type name.
 */
public class MPropFactory {

    /**
     * A property of schema type "string", "double" or "float" (without the "xsd:" prefix) read
     * from text; the text of any other type is kept in a string property.
     */
    public static MProp createScalarXSD(String type, String text) throws MolFormatException {
        if ("double".equals(type) || "float".equals(type)) {
            return new MDoubleProp(text);
        }
        return new MStringProp(text);
    }

    /**
     * An array property of schema type "double" or "float" read from text split at delim (white
     * space when -1); size -1 means any size. Text of any other type, or of none, is kept in a
     * string property.
     */
    public static MProp createArrayXSD(String type, String text, int size, int delim)
            throws MolFormatException {
        if ("double".equals(type) || "float".equals(type)) {
            return new MDoubleArrayProp(text, size >= 0 ? new Integer(size) : null, delim);
        }
        return new MStringProp(text);
    }

    /**
     * A property of the type named in the ENTITY form "MProp:type:value": "string", "double" or
     * "double[]" (numbers split at white space).
     */
    public static MProp createScalar(String type, String text) throws MolFormatException {
        if ("string".equals(type)) {
            return new MStringProp(text);
        } else if ("double".equals(type)) {
            return new MDoubleProp(text);
        } else if ("double[]".equals(type)) {
            return new MDoubleArrayProp(text, null, -1);
        }
        throw new MolFormatException("unknown property type: \"" + type + "\"");
    }
}
