package beldetia.struc;

/**
 * Marks a class that works with stereo values. The readers write them as literals (the bond
 * flags as MolBond describes them, atom parities 16 and 32), so it names no members.
 */
public interface StereoConstants {
}
