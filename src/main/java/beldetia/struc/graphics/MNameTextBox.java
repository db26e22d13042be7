package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A text box showing a name. It resizes itself to its text until it is given points; the
 * "autoResize" attribute ("true" or "false") sets the flag too.
 */
public class MNameTextBox extends MTextBox {
    private boolean autoResize = true;

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean b) {
        autoResize = b;
    }

    /** Given points fix the box, so auto-resize is turned off. */
    public void setPoints(MPoint[] p) {
        super.setPoints(p);
        autoResize = false;
    }

    /** @throws IllegalArgumentException for an autoResize value other than true or false */
    public void setAttribute(String name, String value) {
        if (name.equalsIgnoreCase("autoResize")) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("autoResize is \"" + value
                                                   + "\", true or false expected");
            }
            autoResize = value.equalsIgnoreCase("true");
        }
        super.setAttribute(name, value);
    }
}
