/*
 * Holds one string as a property value and returns it as given, null included.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * String property.
 */
public class MStringProp extends MProp {

    private final String value;

    public MStringProp(String value) {
        this.value = value;
    }

    public Object getPropValue() {
        return value;
    }
}
