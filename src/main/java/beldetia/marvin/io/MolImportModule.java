package beldetia.marvin.io;

/**
 * Base class of the molecule importers; holds the import options.
 */
public abstract class MolImportModule {

    private String options;

    /** Sets the import options; null means none. */
    public void setOptions(String options) {
        this.options = options;
    }

    public String getOptions() {
        return options;
    }
}
