package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class imports a multi-MDoc structure file or a structure file which contains
 * a single object of any type in Marvin document format (MRV).
 */

public class MrvImport extends CmlImport implements MDocumentImportIface {

  /**
   * True if the first XML tag encountered is &lt;MDocument&gt; and the input format is MRV.
   * False if the first XML tag is not &lt;MDocument&gt; or the input is pure molecule CML.
   */
  private boolean mrvDocument;

  /**
   * Pairs of MAtomSetPoint objects and their atom reference strings,
   * resolved after the whole document has been read.
   */
  private Vector atomSetRefs;

  private Properties attributes;

  public MrvImport() {
    mrvDocument = false;
    attributes = new Properties();
  }

//--------------------- implements MDocumentImportIface ------------------------------------------------

  public MDocument readDocument(MDocument mdoc) throws IOException {
    Object tag = null;
    while ((tag = nextElement()) != null) {
      if (tag.equals("molecule") || tag.equals("reaction")
          || tag.equals("MDocument")) {
        // A closing molecule, reaction or MDocument tag met before an opening one makes this
        // return null, unless it is a single (self-closing) tag. In that case the tag is handled
        // as if it had been found.
        if (isEndTag() && !isTagSingle()) return null;
        break;
      }
      // Unrelated elements are skipped as a whole. Stray end tags are ignored.
      if (!isEndTag()) skipElement((String) tag);
    }

    if (mdoc == null) {
      mdoc = new MDocument(new Molecule());
    }
    else {
      // A supplied document is reused and cleared, not replaced.
      mdoc.clear();
    }
    if (tag != null && tag.equals("MDocument")) {             // read color maps
      int colorMap[][] = parseColorMap("atomSetRGB");
      if (colorMap != null) {
        // Row 0 holds set indices and row 1 holds the RGB values at the same positions.
        for (int i = 0; i < colorMap[0].length; i++) {
          mdoc.setAtomSetRGB(colorMap[0][i], colorMap[1][i]);
        }
      }
      colorMap = parseColorMap("bondSetRGB");
      if (colorMap != null) {
        for (int i = 0; i < colorMap[0].length; i++) {
          mdoc.setBondSetRGB(colorMap[0][i], colorMap[1][i]);
        }
      }
    }

    // In MDocument, the root is always a Molecule or a RxnMolecule
    Molecule mol = (Molecule) (mdoc.getMainMoleculeGraph());
    // The start position is taken after the opening tag has been consumed.
    long startPos = getPosition();

    if (tag != null && tag.equals("molecule")) {
      // A reaction root cannot hold a plain molecule, so it is replaced.
      if (mol instanceof RxnMolecule) {
        mol = new Molecule();
        mdoc.setMainMoleculeGraph(mol);
      }
      mol.clearForImport("cml");
      mdoc.setInputFormat("cml");
      mdoc.setStartPosition(startPos);
      readMol0(mol);
      mdoc.setEndPosition(getPosition());
    }
    else if (tag != null && tag.equals("reaction")) {
      RxnMolecule rxn = null;
      if (mol instanceof RxnMolecule) {
        rxn = (RxnMolecule) mol;
      }
      else if (mol instanceof RgMolecule) {
        RgMolecule rg = (RgMolecule) mol;
        Molecule root = rg.getRoot();
        if (root instanceof RxnMolecule) {
          rxn = (RxnMolecule) root;
        }
        else {
          rxn = new RxnMolecule();
          rg.setRoot(rxn);
        }
      }
      if (rxn == null) {              // document root is not a reaction, create one
        rxn = new RxnMolecule();
        mdoc.setMainMoleculeGraph(rxn);
      }
      rxn.clearForImport("cml");
      mdoc.setInputFormat("cml");
      mdoc.setStartPosition(startPos);
      readReaction(rxn);
      mdoc.setEndPosition(getPosition());
    }
    else if (tag != null && tag.equals("MDocument")) {
      // This flag makes skipToNext scan for the closing MDocument tag.
      mrvDocument = true;
      mdoc.setInputFormat("mrv");
      mdoc.setStartPosition(startPos);
      readDocumentObjects(mdoc);
      mdoc.setEndPosition(getPosition());
    }
    else {    // no structure found
      // When no structure is found, all positions collapse to the start position and null is
      // returned. The main molecule is still cleared.
      mol.clearForImport("cml");
      mol.setStartPosition(startPos);
      mol.setEndPosition(startPos);
      mdoc.setInputFormat("cml");
      mdoc.setStartPosition(startPos);
      mdoc.setEndPosition(startPos);
      return null;
    }

    ((Molecule) (mdoc.getMainMoleculeGraph())).setGUIContracted(false);

    return mdoc;
  }

  private void readDocumentObjects(MDocument mdoc) throws IOException {
    boolean rootGraphSet = false;   // at least one MoleculeGraph added
    boolean movieRead = false;      // at least one MoleculeMovie read
    atomSetRefs = null;
    int structureCount = 0;         // no. of MChemicalStructs

    Object tag = null;
    while ((tag = nextElement()) != null) {
      MObject drawObj = null;
      Molecule moleculeGraph = null;
      MMoleculeMovie movie = null;

      // Only the closing MDocument tag is valid here. A nested opening tag is reported as an
      // error.
      if (tag.equals("MDocument")) {
        if (isEndTag()) break;
        else throw new IOException("unexpected end of file");
      }
      else if (tag.equals("propertyList")) {
        readPropertyList(mdoc.properties());
      }
      else if (tag.equals("MChemicalStruct")) {
        MoleculeGraph mol = null;
        // Only the first MChemicalStruct may reuse the document's existing main graph. All later
        // ones get new graphs.
        if (structureCount == 0) {
          mol = mdoc.getMainMoleculeGraph();
          if (!(mol instanceof Molecule)) mol = null;
        }
        structureCount++;
        MChemicalStruct mcs = readChemicalStruct((Molecule) mol);
        drawObj = mcs;
        if (mcs != null) moleculeGraph = (Molecule) (mcs.getMoleculeGraph());
      }
      else if (tag.equals("MMoleculeMovie")) {
        movie = readMoleculeMovie();
        drawObj = movie;
      }
      else if (tag.equals("MPolyline")) {
        drawObj = new MPolyline();
        readGraphicObject(drawObj, (String) tag);
      }
      else if (tag.equals("MEFlow")) {
        drawObj = new MEFlow();
        readGraphicObject(drawObj, (String) tag);
      }
      else if (tag.equals("MRectangle")) {
        drawObj = new MRectangle();
        readGraphicObject(drawObj, (String) tag);
      }
      else if (tag.equals("MTextBox")) {
        drawObj = new MTextBox();
        readGraphicObject(drawObj, (String) tag);
      }
      else if (!isEndTag()) {
        skipElement((String) tag);
      }

      if (drawObj != null) {
        // The first structure read becomes the main graph and is moved to the front. The same
        // applies to the first movie. Any further structures and movies are added as ordinary
        // objects.
        if (moleculeGraph != null && !rootGraphSet) {
          mdoc.setMainMoleculeGraph(moleculeGraph);
          mdoc.moveMainMoleculeGraphToFront();
          rootGraphSet = true;
        }
        else if (movie != null && !movieRead) {
          mdoc.setMoleculeMovie(movie);
          mdoc.moveMoleculeMovieToFront();
          movieRead = true;
        }
        else {
          mdoc.addObject((MObject) drawObj);
        }
      }
    }

    // References are resolved only after the whole document is read, because a point may name a
    // structure that appears later. findMol counts structures among the objects already added to
    // mdoc.
    if (atomSetRefs != null) resolveAtomSetPoints(mdoc);
  }

  /**
   * This is similar to <code>Molecule.resolveAtomSetReferences()</code>,
   * performing a document-level resolution of atom set references.
   * @param mdoc set the atoms of MAtomSetPoints in this document
   */
  private void resolveAtomSetPoints(MDocument mdoc) throws IOException {
    for (int i = 0; i < atomSetRefs.size(); i += 2) {
      MAtomSetPoint apt = (MAtomSetPoint) (atomSetRefs.elementAt(i));
      String ref = (String) (atomSetRefs.elementAt(i + 1));
      StringTokenizer stok = new StringTokenizer(ref);
      int natoms = stok.countTokens();
      MolAtom[] aref = new MolAtom[natoms];
      for (int j = 0; j < natoms; j++) {
        // A reference looks like "m3.a12", which gives molecule index 2 and atom index 11 once the
        // one-based numbers are shifted down.
        ref = stok.nextToken();              // format is "m1.a1"
        StringTokenizer stok2 = new StringTokenizer(ref, ".");
        if ((aref[j] = findAtomRef(mdoc, stok2.nextToken(), stok2.nextToken())) == null) {
          throw new IOException("cannot find atom \"" + ref + "\"");
        }
      }
      apt.setAtoms(aref);
    }
  }

  /**
   * Used by resolveAtomSetPoints
   *
   * @param mdoc Marvin document
   * @param moleculeRef molecule reference
   * @param atomRef atom reference
   * @return the atom that belongs to the molecule and atom indices or null if not found
   * @exception IOException thrown if the indices are invalid
   */
  private MolAtom findAtomRef(MDocument mdoc, String moleculeRef, String atomRef) throws IOException {
    if (!moleculeRef.startsWith("m")) {
      throw new IOException("molecule reference " + moleculeRef + " does not start with character `m'");
    }
    if (!atomRef.startsWith("a")) {
      throw new IOException("atom reference " + atomRef + " does not start with character `a'");
    }
    int mi = Integer.parseInt(moleculeRef.substring(1));
    int ai = Integer.parseInt(atomRef.substring(1));
    if (mi < 1 || ai < 1) {
      throw new IOException("molecule or atom number less than 1");
    }
    mi--;   // internally indices are zero-based
    ai--;
    MoleculeGraph mg = findMol(mdoc, mi);
    // Null is returned only when no structure has that index. Atom lookup is left to getAtom.
    return mg != null ? mg.getAtom(ai) : null;
  }

  /**
   * This method reads the serialized form of an
   * <code>MChemicalStruct</code>, and creates a new
   * instance that wraps a molecule or reaction graph.
   * @param mol a molecule or reaction to be reused for the
   *   <code>MChemicalStruct</code> where possible, or null.
   * @return the new MChemicalStruct
   * @exception IOException if an I/O error occurs or the end of file is reached
   */
  private MChemicalStruct readChemicalStruct(Molecule mol) throws IOException {
    MChemicalStruct result = null;
    Molecule moleculeGraph = null;

    Object e = null;
    while ((e = nextElement()) != null) {
      // Result is null if the struct held neither a molecule nor a reaction.
      if (e.equals("MChemicalStruct") && isEndTag()) return result;
      else if (e.equals("molecule")) {
        if (moleculeGraph == null) {
          // A reaction passed in is not reused for a plain molecule, and a fresh Molecule is
          // created instead.
          moleculeGraph = mol == null || mol instanceof RxnMolecule ?
                          new Molecule() : (Molecule) mol;
          moleculeGraph.clearForImport("mrv");
          readMol0(moleculeGraph);
          result = new MChemicalStruct(moleculeGraph);
        }
      }
      else if (e.equals("reaction")) {
        if (moleculeGraph == null) {    // only first structure is read
          RxnMolecule rxn = null;
          if (mol == null) {
            rxn = new RxnMolecule();
            rxn.clearForImport("mrv");
          }
          else if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
            rxn.clearForImport("mrv");
          }
          else if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            if (rg.getRoot() instanceof RxnMolecule) {
              rxn = (RxnMolecule) rg.getRoot();
            }
            else {
              rxn = new RxnMolecule();
              rg.setRoot(rxn);
            }
            // The RgMolecule wrapper is cleared here, not the reaction inside it.
            rg.clearForImport("mrv");
          }
          else {   // mol is a simple molecule
            rxn = new RxnMolecule();
            rxn.clearForImport("mrv");
          }
          readReaction(rxn);
          moleculeGraph = rxn;
          result = new MChemicalStruct(rxn);
        }
      }
      else if (e.equals("Rgroup")) {
        if (result == null) {
          throw new IOException("<molecule> or <reaction> tag must precede <Rgroup>");
        }
        // readRgroup may wrap the graph in a new RgMolecule and a new MChemicalStruct. Updating
        // moleculeGraph keeps later molecule or reaction tags from being read.
        result = readRgroup(result);
        moleculeGraph = (Molecule) (result.getMoleculeGraph());
      }
      else if (!isEndTag()) skipElement((String) e);
    }
    throw new IOException("unexpected end of file");
  }

  private MMoleculeMovie readMoleculeMovie() throws IOException {
    Vector graphs = new Vector();

    Object e = null;
    while ((e = nextElement()) != null) {
      if (e.equals("MMoleculeMovie") && isEndTag()) {
        Molecule[] moleculeGraphs = new Molecule[graphs.size()];
        graphs.copyInto(moleculeGraphs);
        return new MMoleculeMovie(moleculeGraphs);
      }
      else if (e.equals("MChemicalStruct")) {
        // Each frame gets fresh graphs because null is passed, so nothing is reused across frames.
        MoleculeGraph g = readChemicalStruct(null).getMoleculeGraph();
        graphs.addElement(g);
      }
      else if (!isEndTag()) skipElement((String) e);
    }
    throw new IOException("unexpected end of file");
  }

  private MChemicalStruct readRgroup(MChemicalStruct mcs) throws IOException {
    Molecule mol = (Molecule) (mcs.getMoleculeGraph());
    RgMolecule rg = null;
    if (mol instanceof RgMolecule) {
      rg = (RgMolecule) mol;
    }
    else {
      rg = new RgMolecule();
      rg.clearForImport("mrv");
      rg.setRoot(mol);
      mcs = new MChemicalStruct(rg);
    }

    int Rlabel = 0;
    String id = getAttribute("rgroupID");
    try {
      // A missing rgroupID is reported as the non-integer ID "null".
      Rlabel = Integer.parseInt(id);
    }
    catch (NumberFormatException e) {
      throw new IOException("Rgroup ID \""+id+"\" is not an integer");
    }
    String thenR = getAttribute("thenR");
    String restH = getAttribute("restH");
    String rlogicRange = getAttribute("rlogicRange");

    Object e = null;
    while ((e = nextElement()) != null) {
      if (e.equals("Rgroup") && isEndTag()) return mcs;
      else if (e.equals("molecule")) {
        Molecule member = new Molecule();
        member.clearForImport("cml");
        readMol0(member);
        rg.addRgroup(Rlabel, member);
        setRlogicAttributes(rg, Rlabel, thenR, restH, rlogicRange);
      }
      else if (!isEndTag()) skipElement((String) e);
    }

    throw new IOException("unexpected end of file");
  }

  private static void setRlogicAttributes(RgMolecule rgMol, int rgroupID,
                                          String thenR, String restH,
                                          String range) throws IOException {
    // Rlogic packs three fields into one int: bits 0-5 hold the Rgroup ID, bits 6-11 the thenR ID
    // and bit 12 (4096) the restH flag. For example, ID 2, thenR 1 and restH "true" give 2 | 64 |
    // 4096 = 4162. IDs above 63 keep only their low six bits, so 65 is stored as 1.
    int rlogic = rgroupID & 63;
    int then = 0;
    if (thenR != null) {
      try {
        then = Integer.parseInt(thenR);
      }
      catch (NumberFormatException e) {
        throw new IOException("invalid thenR value");
      }
    }
    rlogic |= (then & 63) << 6;
    if (restH != null && (restH.equals("on") || restH.equals("1")
                          || restH.equals("true"))) rlogic |= 4096;
    // The lookup uses the full ID that the group was added under. This runs after every member
    // is added, so the logic is set again each time with the same values.
    int i = rgMol.findRgroupIndex(rgroupID);
    rgMol.setRlogic(i, rlogic);
    if (range != null) rgMol.setRlogicRange(i, range);
  }


  /**
   * Reads the attributes and the coordinates of the object.
   * It is assumed that we have already read the first tag.
   * @param mobj the graphic object to be read
   * @exception IOException in case of an I/O error
   */
  private void readGraphicObject(MObject mobj, String endTag) throws IOException {
    // The attributes map is shared and refilled on every call. Field elements read in readPoints
    // are added to the same map, so they are applied as attributes as well.
    attributes.clear();
    readAttributes(attributes);
    MPoint[] points = readPoints(endTag);
    Enumeration e = attributes.keys();
    try {
      while (e.hasMoreElements()) {
        String name = (String) (e.nextElement());
        String value = attributes.getProperty(name);
        mobj.setAttribute(name, value);
      }
    }
    catch (IllegalArgumentException ex) {
      throw new IOException(ex.getMessage());
    }
    // Only polylines take the points, and any other object discards them.
    if (mobj instanceof MPolyline) {
      ((MPolyline) mobj).setPoints(points);
    }
  }

  /**
   * Reads a sequence of points from the current position.
   * It is assumed that the first tag has already been read.
   * @param endTag expected end tag e.g. &lt;/MPolyline&gt;
   * @exception IOException in case of an I/O error, including unexpected
   *     tags and unexpected ends of file
   */
  private MPoint[] readPoints(String endTag) throws IOException {
    Vector v = new Vector();

    Object e = null;
    while ((e = nextElement()) != null) {
      if (e.equals("MAtomSetPoint")) {
        String ref = getAttribute("atomRefs");
        MAtomSetPoint aspt = new MAtomSetPoint();
        v.addElement(aspt);
        if (atomSetRefs == null) atomSetRefs = new Vector();
        // Each MAtomSetPoint is followed directly by its reference string. resolveAtomSetPoints
        // walks the vector in steps of two, so the pair must never be split or reordered.
        atomSetRefs.addElement(aspt);           // the two elements
        atomSetRefs.addElement(ref);            // must be together
      }
      else if (e.equals("MPoint")) {
        String x_ = getAttribute("x");
        String y_ = getAttribute("y");
        String z_ = getAttribute("z");
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        try {
          // Parsing stops at the first malformed number. That coordinate and all later ones stay
          // 0. For example, x="1.5", y="abc", z="2" gives (1.5, 0, 0).
          if (x_ != null) x = Double.valueOf(x_).doubleValue();
          if (y_ != null) y = Double.valueOf(y_).doubleValue();
          if (z_ != null) z = Double.valueOf(z_).doubleValue();
        }
        catch (NumberFormatException ex) {
          ;  // nothing
        }
        v.addElement(new MPoint(x, y, z));
      }
      else if (e.equals("Field")) {
        String name = getAttribute("name");
        String value = readElementText();
        attributes.put(name, value);
        e = nextElement();
        // A Field must be closed immediately after its text.
        if (e == null || !e.equals("Field") || !isEndTag()) {
          throw new IOException("</Field> expected, " + e + " found");
        }
      }
      else if (e.equals(endTag)) {
        // An opening tag of the same name inside the object is rejected.
        if (isEndTag()) {
          MPoint[] pts = new MPoint[v.size()];
          v.copyInto(pts);
          return pts;
        }
        else throw new IOException("nesting is not allowed");
      }
    }
    throw new IOException("unexpected end of file");
  }

  /**
   * Skips the input to the end of the current MRV document.
   * @return true if a &lt;/MDocument&gt; found, false otherwise
   */
  public boolean skipToNext() {
    if (mrvDocument) {
      try {
        String line;
        while ((line = input.readLine()) != null) {
          // The scan is line-based and case-insensitive, and it consumes the line that holds the
          // closing tag. False is returned at end of stream or on a read error.
          if (line.trim().toLowerCase().indexOf("</mdocument>") >= 0) return true;
        }
      }
      catch (IOException e) {; }
    }
    else {
      super.skipToNext();
    }
    return false;
  }

  /**
   * Returns the underlying input stream.
   */
  public MolInputStream getMolInputStream() {
    // The input is assumed to be a MolInputStream; otherwise the cast throws ClassCastException.
    return (MolInputStream) input;
  }

  /**
   * Parses a color map attribute of the current element.
   * The format is a list of "index:#hexcolor" entries.
   * @param attributeName name of the atribute
   * @return the indices in row 0 and the colors in row 1, or null if the attribute is missing
   */
  private int[][] parseColorMap(String attributeName) throws IOException {
    int[][] result = null;

    String string = getAttribute(attributeName);
    if (string == null) return null;
    // For example, "1:#ff0000, 2:#00ff00" gives indices {1, 2} in row 0 and colors {0xff0000,
    // 0x00ff00} in row 1. An empty attribute gives two empty rows.
    StringTokenizer tokens = new StringTokenizer(string, ", \t\n\r");
    int n = tokens.countTokens();
    result = new int[2][n];
    for (int i = 0; i < n; i++) {
      string = tokens.nextToken();
      int colon = string.indexOf(':');
      if (colon < 0) {
        throw new IOException("MDocument property \"" + attributeName + "\" is in bad format");
      }
      result[0][i] = Integer.parseInt(string.substring(0, colon));
      if (string.charAt(colon + 1) != '#') {
        throw new IOException("MDocument property \"" + attributeName + "\" is in bad format,"
                              + " hexadecimal number expected");
      }
      result[1][i] = Integer.parseInt(string.substring(colon + 2), 16);
    }
    return result;
  }

//--------------------- protected methods ----------------------------------------------

  /**
   * Helper method used by findAtomRef().
   * This returns the molecule with the specified zero-based index in the given MDocument,
   * counting the structures of its MChemicalStruct objects in order: the molecules
   * inside a reaction, the root of an Rgroup molecule and its Rgroup members.
   * If the specified index does not exist, then the method returns null.
   */
  protected static MoleculeGraph findMol(MDocument mdoc, int index) {
    // Structures get document-wide indices in object order. A reaction takes one index per
    // contained structure, an Rgroup molecule takes one for its root and then one per member, and
    // any other graph takes one. Objects that are not MChemicalStruct take none.
    int sumIdx = 0;
    for (int nobj = 0; nobj < mdoc.getObjectCount(); nobj++) {
      MObject obj = mdoc.getObject(nobj);
      if (obj instanceof MChemicalStruct) {
        MChemicalStruct mcs = (MChemicalStruct) obj;
        MoleculeGraph g = mcs.getMoleculeGraph();
        if (g instanceof RxnMolecule) {
          RxnMolecule rxn = (RxnMolecule) g;
          Molecule gg = findMolInReaction(sumIdx, rxn, index);
          if (gg != null) return gg;
          else sumIdx += countReactionStructures(rxn);
        }
        else if (g instanceof RgMolecule) {
          RgMolecule rg = (RgMolecule) g;
          Molecule gg = rg.getRoot();
          if (gg instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) gg;
            gg = findMolInReaction(sumIdx, rxn, index);
            if (gg != null) return gg;
            else sumIdx += countReactionStructures(rxn);
          }
          else {
            // The root of a plain Rgroup molecule takes the index before its members.
            if (sumIdx == index) return gg;
            else sumIdx++;
          }
          for (int nr = 0; nr < rg.getRgroupCount(); nr++) {
            for (int nm = 0; nm < rg.getRgroupMemberCount(nr); nm++) {
              if (sumIdx == index) {
                return rg.getRgroupMember(nr, nm);
              }
              else sumIdx++;
            }
          }
        }
        else {
          if (sumIdx == index) {
            return g;
          }
          else sumIdx++;
        }
      }
    }
    return null;
  }

  /**
   * Finds a specified molecule inside a reaction.
   * @param sumIdx index of the first structure of the reaction
   * @param rxn a reaction
   * @param index index of the molecule to find
   * @return the specified molecule, or null if not found in the reaction.
   */
  private static Molecule findMolInReaction(int sumIdx, RxnMolecule rxn, int index) {
    // The reaction lists are walked in REACTION_LIST_IDS order, with sumIdx advancing past each
    // list. For example, with sumIdx 1, index 3, two structures in the first list and one in the
    // second, the first list ends at 3, which is not above 3. The second list then gives
    // getStructure(list, 3 - 3 = 0).
    for (int nl = 0; nl < REACTION_LIST_IDS.length; nl++) {
      int listID = REACTION_LIST_IDS[nl];
      int count = rxn.getStructureCount(listID);
      if (sumIdx + count > index) {
        return rxn.getStructure(listID, index - sumIdx);
      }
      else sumIdx += count;
    }
    return null;
  }

  /**
   * Counts all the molecule structures in a reaction.
   */
  private static int countReactionStructures(RxnMolecule rxn) {
    int count = 0;
    for (int nl = 0; nl < REACTION_LIST_IDS.length; nl++) {
      count += rxn.getStructureCount(REACTION_LIST_IDS[nl]);
    }
    return count;
  }


  /**
   * Returns the value of the "id" attribute of a molecule, or null if not found.
   */
  protected String getMolID
  () {
    return getAttribute("id");
  }

}
