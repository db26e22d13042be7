package beldetia.struc.graphics;

/**
 * A rectangle holding a text (its "text" attribute).
 */
public class MTextBox extends MRectangle {
}
