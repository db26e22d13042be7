package beldetia.struc.sgroup;

/** An S-group shown either expanded (all its atoms) or contracted. */
public interface Expandable {
    boolean isExpanded();
}
