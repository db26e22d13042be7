package beldetia.struc;

import java.util.LinkedHashMap;

/**
 * Named properties, kept in the order they were first set.
 */
public class MPropertyContainer implements Cloneable {

    private LinkedHashMap props = new LinkedHashMap();

    /** Sets the property; a name already set keeps its place in the order. */
    public void set(String name, MProp prop) {
        props.put(name, prop);
    }

    public MProp get(String name) {
        return (MProp) props.get(name);
    }

    /** The value held by the named property, or null when there is no such property. */
    public Object getObject(String name) {
        MProp p = get(name);
        return p != null ? p.getPropValue() : null;
    }

    public String[] getKeys() {
        return (String[]) props.keySet().toArray(new String[props.size()]);
    }

    public int size() {
        return props.size();
    }

    /** A new container with the same properties; the properties themselves are shared. */
    public Object clone() {
        try {
            MPropertyContainer c = (MPropertyContainer) super.clone();
            c.props = new LinkedHashMap(props);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
