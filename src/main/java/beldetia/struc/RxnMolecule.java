package beldetia.struc;

import beldetia.struc.graphics.MPolyline;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A reaction: reactant, product and agent components, a reaction arrow with its type, and for a
 * reaction scheme the map of each step's arrow to that step (setMSLogic). A component ID packs
 * the type in the upper and the index in the lower 32 bits.
 */
public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0, PRODUCTS = 1, AGENTS = 2;
    private static final String[] ARROW_TYPES = {"DEFAULT", "RESONANCE", "RETROSYNTHETIC",
        "EQUILIBRIUM"};
    private ArrayList[] components = {new ArrayList(), new ArrayList(), new ArrayList()};
    private DPoint3[] arrow;
    private boolean defaultArrow;
    private MPolyline itsArrow;
    private int arrowType;
    private Hashtable msLogic;

    public int getComponentCount(int type) {
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return (Molecule) components[type].get(i);
    }

    public void addComponent(Molecule m, int type) {
        components[type].add(m);
    }

    public void removeComponent(int type, int i) {
        components[type].remove(i);
    }

    /** The ID of the component, or -1 when it is not one. */
    public long getComponentID(Molecule m) {
        for (int t = 0; t < 3; t++) {
            int i = components[t].indexOf(m);
            if (i >= 0) {
                return ((long) t << 32) | i;
            }
        }
        return -1;
    }

    public int getComponentType(long id) {
        return (int) (id >> 32);
    }

    public int getComponentIndex(long id) {
        return (int) id;
    }

    /** The arrow's two points; with calc, the default arrow when none is set, else null then. */
    public DPoint3[] getReactionArrow(boolean calc) {
        return arrow == null && calc ? defaultArrow() : arrow;
    }

    public void setReactionArrow(DPoint3[] a) {
        arrow = a;
        defaultArrow = false;
        itsArrow = null;
    }

    /** Sets the default arrow, which follows the components' coordinates. */
    public void setReactionArrow0() {
        setReactionArrow(defaultArrow());
        defaultArrow = true;
    }

    /** From right of the reactants to left of the products, at the middle height of all atoms. */
    private DPoint3[] defaultArrow() {
        double[] r = bounds(REACTANTS), p = bounds(PRODUCTS), all = bounds(-1);
        double x1 = r != null ? r[1] + 1 : p != null ? p[0] - 3 : 0;
        double x2 = p != null && p[0] - 1 > x1 ? p[0] - 1 : x1 + 2;
        double y = all != null ? (all[2] + all[3]) / 2 : 0;
        return new DPoint3[] {new DPoint3(x1, y, 0), new DPoint3(x2, y, 0)};
    }

    /** {min x, max x, min y, max y} of the atoms of the components of a type (-1: all), or null. */
    private double[] bounds(int type) {
        double[] b = null;
        for (int t = 0; t < 3; t++) {
            for (int i = 0; (type < 0 || t == type) && i < getComponentCount(t); i++) {
                Molecule m = getComponent(t, i);
                for (int j = 0; j < m.getAtomCount(); j++) {
                    MolAtom a = m.getAtom(j);
                    if (b == null) {
                        b = new double[] {a.getX(), a.getX(), a.getY(), a.getY()};
                    }
                    b[0] = Math.min(b[0], a.getX());
                    b[1] = Math.max(b[1], a.getX());
                    b[2] = Math.min(b[2], a.getY());
                    b[3] = Math.max(b[3], a.getY());
                }
            }
        }
        return b;
    }

    /** The arrow as a polyline (the same object until the arrow changes), or null when none. */
    public MPolyline getItsArrow() {
        if (itsArrow == null && arrow != null) {
            itsArrow = new MPolyline();
            MPoint[] p = new MPoint[arrow.length];
            for (int i = 0; i < p.length; i++) {
                p[i] = new MPoint(arrow[i].x, arrow[i].y, arrow[i].z);
            }
            itsArrow.setPoints(p);
        }
        return itsArrow;
    }

    public void setReactionArrowType(int t) {
        arrowType = t;
    }

    /** By name, ignoring case; an unknown name gives DEFAULT (0). */
    public void setReactionArrowType(String name) {
        arrowType = 0;
        for (int i = 0; i < ARROW_TYPES.length; i++) {
            if (ARROW_TYPES[i].equalsIgnoreCase(name)) {
                arrowType = i;
            }
        }
    }

    /** The type's name, or its number when it has none. */
    public String getReactionArrowTypeName() {
        return arrowType >= 0 && arrowType < ARROW_TYPES.length ? ARROW_TYPES[arrowType]
            : String.valueOf(arrowType);
    }

    public Hashtable getMSLogic() {
        return msLogic;
    }

    public void setMSLogic(Hashtable h) {
        msLogic = h;
    }

    public void clearForImport(String format) {
        super.clearForImport(format);
        for (int t = 0; t < 3; t++) {
            components[t].clear();
        }
        arrow = null;
        defaultArrow = false;
        itsArrow = null;
        arrowType = 0;
        msLogic = null;
    }

    public boolean isEmpty() {
        return super.isEmpty()
            && getComponentCount(0) + getComponentCount(1) + getComponentCount(2) == 0;
    }

    /** A default arrow is placed again from the current coordinates. */
    public void revalidateCoordDependentProps() {
        if (defaultArrow) {
            setReactionArrow0();
        }
    }
}
