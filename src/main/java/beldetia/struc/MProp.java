package beldetia.struc;

/**
 * A typed property value of a molecule, a document or a file header.
 */
public abstract class MProp {

    /** The value: a String, a Double or a double[], as the property type gives. */
    public abstract Object getPropValue();
}
