package beldetia.marvin.io.formats.cml;

/**
 * Marker of the classes that use the reserved words of the Marvin document format.
 */
public interface MrvReservedWords {
}
