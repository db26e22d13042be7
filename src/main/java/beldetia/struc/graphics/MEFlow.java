package beldetia.struc.graphics;

/**
 * An electron flow arrow from its first point to its last.
 */
public class MEFlow extends MPolyline {
}
