package beldetia.marvin.io;

/**
 * A record reader of a format whose records sit between a common header and footer.
 * Header + one record's text + footer make a whole document.
 */
public interface MHeaderReader {

    String getHeaderAsString();

    String getFooterAsString();
}
