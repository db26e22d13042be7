package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when the input is not valid in its molecule file format.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }
}
