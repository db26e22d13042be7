package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A document: its objects in order, among them the main structure (as an MChemicalStruct) and the
 * movie if any; document properties; per-set display settings of atoms, bonds and extra labels;
 * page settings. Colour modes as read: 0 ("D"), 1 (an explicit colour), 2 ("N").
 */
public class MDocument {
    private ArrayList objects = new ArrayList();
    private MChemicalStruct mainStruct;
    private MMoleculeMovie movie;
    private MPropertyContainer props;
    private String inputFormat;
    // set number (Integer) -> Integer colour, Integer mode, MFont, Double thickness, Long colours
    private Hashtable atomRGB, atomMode, atomFont, bondRGB, bondMode, bondThickness, labelRGBs,
        labelMode;
    private PageSettings pageSettings;

    public MDocument(MoleculeGraph mol) {
        init(mol);
    }

    private void init(MoleculeGraph mol) {
        objects.clear();
        mainStruct = new MChemicalStruct(mol);
        objects.add(mainStruct);
        movie = null;
        props = new MPropertyContainer();
        inputFormat = null;
        atomRGB = new Hashtable();
        atomMode = new Hashtable();
        atomFont = new Hashtable();
        bondRGB = new Hashtable();
        bondMode = new Hashtable();
        bondThickness = new Hashtable();
        labelRGBs = new Hashtable();
        labelMode = new Hashtable();
        pageSettings = new PageSettings();
    }

    /** Empties the document, leaving only an empty main molecule. */
    public void clear() {
        init(new Molecule());
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return (MObject) objects.get(i);
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return mainStruct.getMoleculeGraph();
    }

    /** The main structure object is replaced in its place by one holding mol. */
    public void setMainMoleculeGraph(MoleculeGraph mol) {
        MChemicalStruct cs = new MChemicalStruct(mol);
        objects.set(objects.indexOf(mainStruct), cs);
        mainStruct = cs;
    }

    /** The main structure becomes the first object. */
    public void moveMainMoleculeGraphToFront() {
        objects.remove(mainStruct);
        objects.add(0, mainStruct);
    }

    public MMoleculeMovie getMoleculeMovie() {
        return movie;
    }

    /** The movie is held among the objects (last), replacing the previous movie. */
    public void setMoleculeMovie(MMoleculeMovie m) {
        objects.remove(movie);
        movie = m;
        objects.add(m);
    }

    /** The movie becomes the first object after the main structure. */
    public void moveMoleculeMovieToFront() {
        objects.remove(movie);
        objects.add(objects.get(0) == mainStruct ? 1 : 0, movie);
    }

    public MPropertyContainer properties() {
        return props;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /** Sets an explicit colour, so the set's colour mode becomes 1. */
    public void setAtomSetRGB(int set, int rgb) {
        atomRGB.put(new Integer(set), new Integer(rgb));
        atomMode.put(new Integer(set), new Integer(1));
    }

    /** The explicit colour of the set, or -1 when it has none. */
    public int getAtomSetRGB(int set) {
        return intOf(atomRGB, set, -1);
    }

    public void setAtomSetColorMode(int set, int mode) {
        atomMode.put(new Integer(set), new Integer(mode));
    }

    /** The colour mode of the set, 0 when unset. */
    public int getAtomSetColorMode(int set) {
        return intOf(atomMode, set, 0);
    }

    public void setAtomSetFont(int set, MFont font) {
        atomFont.put(new Integer(set), font);
    }

    /** The font of the set, or null. */
    public MFont getAtomSetFont(int set) {
        return (MFont) atomFont.get(new Integer(set));
    }

    /** Sets an explicit colour, so the set's colour mode becomes 1. */
    public void setBondSetRGB(int set, int rgb) {
        bondRGB.put(new Integer(set), new Integer(rgb));
        bondMode.put(new Integer(set), new Integer(1));
    }

    public void setBondSetColorMode(int set, int mode) {
        bondMode.put(new Integer(set), new Integer(mode));
    }

    public void setBondSetThickness(Integer set, Double t) {
        bondThickness.put(set, t);
    }

    /** Sets the two colours of the set's extra labels. */
    public void setExtraLabelSetRGBs(int set, int rgb1, int rgb2) {
        labelRGBs.put(new Integer(set),
                      new Long(((long) rgb1 << 32) | (rgb2 & 0xffffffffL)));
    }

    /** The two colours of the set, the first in the upper 32 bits; -1 when the set has none. */
    public long getExtraLabelSetRGBs(int set) {
        Long l = (Long) labelRGBs.get(new Integer(set));
        return l == null ? -1 : l.longValue();
    }

    public void setExtraLabelSetColorMode(int set, int mode) {
        labelMode.put(new Integer(set), new Integer(mode));
    }

    private static int intOf(Hashtable h, int set, int dflt) {
        Integer v = (Integer) h.get(new Integer(set));
        return v == null ? dflt : v.intValue();
    }
}
