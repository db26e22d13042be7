package beldetia.struc;

/**
 * A bond given by a query string; its flags are 0, the general query bond type.
 */
public class QueryBond extends MolBond {
    private String querystr;

    public QueryBond(MolAtom from, MolAtom to, String querystr) {
        super(from, to, 0);
        this.querystr = querystr;
    }

    public String getQuerystr() {
        return querystr;
    }
}
