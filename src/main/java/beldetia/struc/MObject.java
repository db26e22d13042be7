package beldetia.struc;

import java.util.Hashtable;

/**
 * An object of a document (structure, movie or graphic object). Keeps the attributes it was given
 * by name; subclasses may interpret some of them.
 */
public abstract class MObject {
    private Hashtable attributes = new Hashtable();

    /** Stores the value under the name, replacing an earlier value. */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The value stored under the name, or null. */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }
}
