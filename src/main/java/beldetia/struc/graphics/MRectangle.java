package beldetia.struc.graphics;

/**
 * A rectangle given by its corner points in order around it.
 */
public class MRectangle extends MPolyline {
}
