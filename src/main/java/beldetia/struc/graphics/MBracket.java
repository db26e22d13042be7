package beldetia.struc.graphics;

/**
 * A bracket drawn along its points.
 */
public class MBracket extends MPolyline {
}
