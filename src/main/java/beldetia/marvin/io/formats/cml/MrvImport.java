/*
 * Builds an MDocument from an MRV stream. readDocument parses the stream into a DOM tree and hands
 * the root element to readCmlRoot, which reads one MDocument, reaction scheme, reaction or
 * molecule element. An MDocument element goes through readDocumentSettings for set colors, fonts,
 * line thicknesses and page settings. Each child element then becomes a chemical structure, a
 * molecule movie or a graphic object. Some points refer to atoms by "mN.aK" strings or to other
 * objects by id, and those targets may only appear later. Such points are kept as placeholders
 * (atomSetPointRefs, MTempMidPoint, MTempRectanglePoint) and are swapped for real references in
 * resolveReferences once every child has been read.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements creating <tt>MDocument</tt> from MRV files.
 */
public class MrvImport extends CMLImport {

    /**
     * List of AtomSetPoints and their atomSet strings (at pairs
     * AtomSetPoint;atomSetString).
     */
    private List atomSetPointRefs;

    /**
     * Scratch map shared by each graphic object in turn. readGraphicObject clears it, readPoints
     * adds the unescaped text of Field children, and addTagProperties then receives the same map.
     * Every key left in it, except id, is applied to the object as an attribute, so it must be
     * cleared between objects.
     */
    private Properties fieldProperties = new Properties();

    /**
     * Created and configured once, in the constructor, and used to build a new DocumentBuilder on
     * each readDocument call.
     */
    private DocumentBuilderFactory documentBuilderFactory;

    public MrvImport() {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // external entities and external DTDs are not resolved
        try {
            // The three setFeature calls share one try block, so if one feature is rejected, the
            // ones after it are not set either and the factory keeps its defaults for them.
            documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
    }

    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Parser configuration and SAX errors are rethrown as MolFormatException, while IOException
     * from the stream passes through unchanged. The returned document is the one passed in, after
     * being cleared, or a new one when null is passed.
     */
    public MDocument readDocument(MDocument mdoc) throws MolFormatException, IOException {
        Document xmldoc;
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            xmldoc = builder.parse(getMolInputStream());
        } catch (ParserConfigurationException e) {
            throw new MolFormatException(e);
        } catch (SAXException e) {
            throw new MolFormatException(e);
        }

        // Parsing finishes before the document is touched, so a malformed stream throws and leaves
        // a passed-in document as it was.
        if (mdoc == null) {
            mdoc = new MDocument(new Molecule());
        } else {
            mdoc.clear();
        }
        mdoc.setInputFormat("mrv");

        // Anything readable under the root replaces or fills the main molecule graph or adds
        // objects. A root with nothing recognised leaves the cleared document with its existing
        // main graph.
        readCmlRoot(xmldoc.getDocumentElement(), mdoc);

        // The cast holds because every branch installs a Molecule or an RxnMolecule, and
        // RxnMolecule is assigned to Molecule variables elsewhere in this class.
        Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();

        mol.setGUIContracted(false);

        // import "extra" label colors:
        applyExtraLabelColors(mdoc, mol);

        // Called once at the end, after colors and every structure and object are in place, so
        // properties that depend on coordinates see the final state.
        mol.revalidateCoordDependentProps();
        return mdoc;
    }

    /**
     * Handles a root that is not <cml>. The tag is matched after lower-casing, so "Molecule" and
     * "MOLECULE" both count, and any unmatched tag is ignored without error.
     */
    private void readElement(Element e, MDocument mdoc)
            throws MolFormatException {
        String tagName = e.getTagName().toLowerCase();
        if (!(e instanceof Node)) {
            throw new MolFormatException("Element '" + tagName
                                         + "' is not a node.");
        }
        // An MDocument root is read as a full document, with settings and all child objects.
        if (tagName.equals("mdocument")) {
            readDocumentNodes(e, mdoc);
            return;
        }
        Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
        // A plain molecule is read into the current main graph in place. A reaction left there
        // from before is replaced by a new empty Molecule first.
        if (tagName.equals("molecule")) {
            if (mol instanceof RxnMolecule) {
                mol = new Molecule();
                mdoc.setMainMoleculeGraph(mol);
            }
            readMolecule(e, mol);
            return;
        }
        RxnMolecule rm;
        // Reaction schemes and reactions reuse an existing RxnMolecule main graph, or install a
        // new one when the main graph is a plain Molecule.
        if (tagName.equals("reactionscheme")) {
            if (!(mol instanceof RxnMolecule)) {
                rm = new RxnMolecule();
                mdoc.setMainMoleculeGraph(rm);
            } else {
                rm = (RxnMolecule)mol;
            }
            readReactionScheme(e, rm);
            return;
        }
        if (tagName.equals("reaction")) {
            if (!(mol instanceof RxnMolecule)) {
                rm = new RxnMolecule();
                mdoc.setMainMoleculeGraph(rm);
            } else {
                rm = (RxnMolecule)mol;
            }
            readReaction(e, rm);
            return;
        }
    }

    private void readCmlRoot(Element cml, MDocument mdoc)
    throws MolFormatException {
        // The tag name is compared without regard to case, and any other root is treated as the
        // content element itself.
        if (!cml.getTagName().equalsIgnoreCase("cml")) {
            readElement(cml, mdoc);
            return;
        }

        // getElementsByTagName searches all descendants and matches case-sensitively. Only the
        // first match of the first kind found is read, in this priority: MDocument, reactionScheme,
        // reaction, molecule (a container before what it holds).
        NodeList nlst;
        nlst = cml.getElementsByTagName("MDocument");
        if (nlst.getLength() != 0) {
            readDocumentNodes(nlst.item(0), mdoc);
            return;
        }

        // This is read again only after no MDocument was found, so it reflects the graph installed
        // by readDocument or left by clear.
        Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();
        RxnMolecule rm;
        nlst = cml.getElementsByTagName("reactionScheme");
        if (nlst.getLength() != 0) {
            if (!(mol instanceof RxnMolecule)) {
                rm = new RxnMolecule();
                mdoc.setMainMoleculeGraph(rm);
            } else {
                rm = (RxnMolecule) mol;
            }
            readReactionScheme(nlst.item(0), rm);
            return;
        }

        nlst = cml.getElementsByTagName("reaction");
        if (nlst.getLength() != 0) {
            if (!(mol instanceof RxnMolecule)) {
                rm = new RxnMolecule();
                mdoc.setMainMoleculeGraph(rm);
            } else {
                rm = (RxnMolecule) mol;
            }
            readReaction(nlst.item(0), rm);
            return;
        }

        // When no element of any of the four kinds exists, the method returns without reading
        // anything and without error.
        nlst = cml.getElementsByTagName("molecule");
        if (nlst.getLength() != 0) {
            if (mol instanceof RxnMolecule) {
                mol = new Molecule();
                mdoc.setMainMoleculeGraph(mol);
            }
            readMolecule(nlst.item(0), mol);
            return;
        }
    }

    /**
     * Child elements are handled in document order. Each settings attribute is read from the
     * MDocument node itself before any child.
     */
    private void readDocumentNodes(Node n, MDocument mdoc)
            throws MolFormatException {
        boolean seenMol = false, seenMovie = false;
        // Resetting here stops atom set points left over from an earlier read being resolved
        // against this document.
        atomSetPointRefs = null;
        readDocumentSettings(n, mdoc);
        // read reactions, chemical structures, movies and objects
        int chsIdx = 0;
        NodeList nlst = n.getChildNodes();
        Map objmap = new HashMap();
        for (int i = 0; i < nlst.getLength(); ++i) {
            Node child = nlst.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Object obj = null;
            Molecule structure = null;
            MMoleculeMovie movie = null;
            String tagName = child.getNodeName();

            if (tagName.equalsIgnoreCase("MChemicalStruct")) {
                MoleculeGraph mg =
                    chsIdx == 0 ? mdoc.getMainMoleculeGraph() : null;
                if (!(mg instanceof Molecule)) {
                    mg = null;
                }
                ++chsIdx;
                final MChemicalStruct cs = readChemicalStruct(child, (Molecule)mg);
                obj = cs;
                if (cs != null) {
                    structure = (Molecule)cs.getMoleculeGraph();
                }

                MolImportUtil.fixBeilsteinRDF(structure);

            } else if (tagName.equalsIgnoreCase("propertyList")) {
                // A property list adds no object; it only sets document properties. Each
                // <property> child must carry a dictRef attribute, and dictRef values other than
                // viewEulerAngles and scale are skipped.
                NodeList nlst2 = child.getChildNodes();
                Node prop = null;
                for (int j = 0; j < nlst2.getLength(); ++j) {
                    if (!(nlst2.item(j).getNodeName().equalsIgnoreCase("property"))) {
                        continue;
                    }
                    prop = nlst2.item(j);
                    String dictRefstr = prop.getAttributes().getNamedItem("dictRef").getNodeValue();
                if (dictRefstr.equalsIgnoreCase("viewEulerAngles")) {
                    // The value is the first element child (the first element in document
                    // order), whether or not white space stands before it.
                    Node n2 = ((Element) prop).getElementsByTagName("*").item(0);
                    // The size attribute and the text of that element go to MDoubleArrayProp. The
                    // value is stored under the dictRef as spelled in the file, which is matched
                    // without regard to case, while scale below is always stored under "scale".
                    Integer i1 = new Integer(n2.getAttributes().getNamedItem("size").getNodeValue());
                    MDoubleArrayProp mdarr = new MDoubleArrayProp(n2.getFirstChild().getNodeValue(), i1, -1);
                    mdoc.properties().set(dictRefstr, mdarr);
                }
                if (dictRefstr.equalsIgnoreCase("scale")) {
                    Node n2 = ((Element) prop).getElementsByTagName("*").item(0);
                    MDoubleProp mdarr = new MDoubleProp(n2.getFirstChild().getNodeValue());
                    mdoc.properties().set("scale", mdarr);
                }
                }
            } else if (tagName.equalsIgnoreCase("MMoleculeMovie")) {
                obj = movie = readMoleculeMovie(child);
            } else if (tagName.equalsIgnoreCase("MPolyline")) {
                obj = new MPolyline();
                readGraphicObject(child, (MObject) obj, tagName, objmap);
            } else if (tagName.equalsIgnoreCase("MEFlow")) {
                obj = new MEFlow();
                readGraphicObject(child, (MObject) obj, tagName, objmap);
            } else if (tagName.equalsIgnoreCase("MRectangle")) {
                obj = new MRectangle();
                readGraphicObject(child, (MObject) obj, tagName, objmap);
            } else if (tagName.equalsIgnoreCase("MTextBox")) {
                obj = new MTextBox();
                readGraphicObject(child, (MObject) obj, tagName, objmap);
            } else if (tagName.equalsIgnoreCase("MBracket")) {
                obj = new MBracket();
                readGraphicObject(child, (MObject) obj, tagName, objmap);
            } else if (tagName.equalsIgnoreCase("MNameTextBox")) {
                obj = new MNameTextBox();
                readGraphicObject(child, (MObject) obj, tagName, objmap);
            }
            // The first struct that yields a structure becomes the main graph, and the first movie
            // becomes the document movie; both are moved to the front. Later structs and movies,
            // and every graphic object, are added as ordinary objects.
            if (obj != null) {
                if (structure != null && !seenMol) {
                    mdoc.setMainMoleculeGraph(structure);
                    mdoc.moveMainMoleculeGraphToFront();
                    seenMol = true;
                } else if (movie != null && !seenMovie) {
                    mdoc.setMoleculeMovie(movie);
                    mdoc.moveMoleculeMovieToFront();
                    seenMovie = true;
                } else {
                    // Objects are added in file order, which fixes the molecule numbering findMol
                    // uses for "mN" references.
                    mdoc.addObject((MObject) obj);
                }
            }
        }
        // Runs after every child is read, because atom references and object ids may point to
        // elements that come later in the file.
        resolveReferences(mdoc, objmap);
    }

    /**
     * Every attribute here is optional: an absent one yields null and is skipped, except for
     * multipageEnabled, which readPageSettings resets to false.
     */
    private void readDocumentSettings(Node n, MDocument mdoc)
    throws MolFormatException {
        int[][] asrgb = readIndexList(n, "atomSetRGB");
        if (asrgb != null) {
            // Rows come from readColorLayers: row 0 is the set number, row 1 the mode, row 2 the
            // color. For example, atomSetRGB="1:#ff0000,2:D" sets set 1 to 0xff0000 and gives set
            // 2 color mode 0.
            for (int i = 0; i < asrgb[0].length; ++i) {
                final int setSeq = asrgb[0][i];
                final int mode = asrgb[1][i];
                if (mode == 1) {
                    mdoc.setAtomSetRGB(setSeq, asrgb[2][i]);
                } else {
                    mdoc.setAtomSetColorMode(setSeq, mode);
                }
            }
        }
        Map asfonts = readFonts(n, "atomSetFont");
        if (asfonts != null) {
            for (Iterator it = asfonts.keySet().iterator(); it.hasNext();) {
                Integer setSeq = (Integer) it.next();
                if (setSeq != null) {
                    MFont mfont = (MFont)asfonts.get(setSeq);
                    mdoc.setAtomSetFont(setSeq.intValue(), mfont);
                }
            }
        }
        int[][] bsrgb = readIndexList(n, "bondSetRGB");
        if (bsrgb != null) {
            for (int i = 0; i < bsrgb[0].length; ++i) {
                final int setSeq = bsrgb[0][i];
                final int mode = bsrgb[1][i];
                if (mode == 1) {
                    mdoc.setBondSetRGB(setSeq, bsrgb[2][i]);
                } else {
                    mdoc.setBondSetColorMode(setSeq, mode);
                }
            }
        }
        // Extra label sets take two colors each. "3:#ff0000|#00ff00" gives rows {3}, {1},
        // {0xff0000}, {0x00ff00}.
        int[][] aresrgb = readColorLayers(n, "extraLabelSetRGB", 2);
        if (aresrgb != null) {
            for (int i = 0; i < aresrgb[0].length; ++i) {
                final int setSeq = aresrgb[0][i];
                final int mode = aresrgb[1][i];
                // Unlike atom and bond sets, mode 1 here also records the mode after storing both
                // colors.
                if (mode == 1) {
                    mdoc.setExtraLabelSetRGBs(
                        setSeq, aresrgb[2][i], aresrgb[3][i]);
                    mdoc.setExtraLabelSetColorMode(setSeq, mode);
                } else {
                    mdoc.setExtraLabelSetColorMode(setSeq, mode);
                }
            }
        }
        // Keys are set numbers and values are Doubles, as built by readLineThicknesses.
        Map blt = readLineThicknesses(n, "bondSetLineThickness");
        if (blt != null) {
            for (Iterator it = blt.keySet().iterator(); it.hasNext();) {
                Integer setSeq = (Integer) it.next();
                if (setSeq != null) {
                    mdoc.setBondSetThickness(setSeq, (Double)blt.get(setSeq));
                }
            }
        }

        // The document's own PageSettings object is filled in place; no new one is set.
        PageSettings pageSettings = mdoc.getPageSettings();
        readPageSettings(n, pageSettings);
    }

    /**
     * Only the first molecule, reaction or reactionScheme child is read; later ones are skipped by
     * the cs == null checks. An Rgroup child wraps the result in an RgMolecule, so R-groups must
     * follow the structure. The mol argument is refilled when its type fits and replaced
     * otherwise. Returns null when no such child exists.
     */
    private MChemicalStruct readChemicalStruct(Node n, Molecule mol)
            throws MolFormatException {
        MChemicalStruct cs = null;
        NodeList nlst = n.getChildNodes();
        RxnMolecule rm;
        for (int i = 0; i < nlst.getLength(); ++i) {
            Node child = nlst.item(i);
            String tagName = child.getNodeName();

            if (tagName.equalsIgnoreCase("molecule")) {
                if (cs == null) {
                    // A reaction passed as target is not reused for a plain molecule; a new
                    // Molecule is made instead.
                    if (mol == null || mol instanceof RxnMolecule) {
                        mol = new Molecule();
                    }
                    mol.clearForImport("mrv");
                    readMolecule(child, mol);
                    cs = new MChemicalStruct(mol);
                }
            } else if (tagName.equalsIgnoreCase("reaction") ||
                       tagName.equalsIgnoreCase("reactionScheme")) {
                if (cs == null) {
                    if (mol == null) {
                        rm = new RxnMolecule();
                        rm.clearForImport("mrv");
                    } else if (mol instanceof RxnMolecule) {
                        rm = (RxnMolecule) mol;
                        rm.clearForImport("mrv");
                    } else if (mol instanceof RgMolecule) {
                        // For an R-group molecule, the reaction is read into its root. A
                        // non-reaction root is replaced by a new RxnMolecule that first takes over
                        // the old root's properties.
                        RgMolecule rgm = (RgMolecule) mol;
                        if (rgm.getRoot() instanceof RxnMolecule) {
                            rm = (RxnMolecule) rgm.getRoot();
                        } else {
                            rm = new RxnMolecule();
                            MolImportUtil.addProperties(rm.properties(), rgm.getRoot().properties());
                            rgm.setRoot(rm);
                        }
                        rgm.clearForImport("mrv");
                    } else {
                        rm = new RxnMolecule();
                        rm.clearForImport("mrv");
                    }
                    if (tagName.equalsIgnoreCase("reactionScheme")) {
                        readReactionScheme(child, rm);
                    } else {
                        readReaction(child, rm);
                    }
                    // From here on mol is the reaction, so a following Rgroup and the final
                    // revalidation act on it rather than on the argument passed in.
                    mol = rm;
                    cs = new MChemicalStruct(rm);
                }
            } else if (tagName.equalsIgnoreCase("Rgroup")) {
                if (cs == null) {
                    throw new MolFormatException("<molecule> or <reaction>"
                            + " tag must precede <Rgroup>");
                }
                cs = readRgroup(child, cs);
                // readRgroup may return a new struct that wraps the RgMolecule, so mol is
                // refreshed from it.
                mol = (Molecule)cs.getMoleculeGraph();
            }
        }
        // only a structure read here is revalidated
        if (cs != null) {
            mol.revalidateCoordDependentProps();
        }
        return cs;
    }

    /**
     * Each MChemicalStruct child becomes one frame, in document order, read into new graphs
     * because no target is passed. Each such child must contain a molecule, reaction or
     * reactionScheme, since its struct is used without a null check.
     */
    private MMoleculeMovie readMoleculeMovie(Node n)
            throws MolFormatException {
        List list = new ArrayList();
        NodeList nlst = n.getChildNodes();
        for (int i = 0; i < nlst.getLength(); ++i) {
            Node child = nlst.item(i);
            String tagName = child.getNodeName();
            if (tagName.equalsIgnoreCase("MChemicalStruct")) {
                MChemicalStruct cs = readChemicalStruct(child, null);
                list.add(cs.getMoleculeGraph());
            }
        }
        Molecule[] molecules = new Molecule[list.size()];
        list.toArray(molecules);
        return new MMoleculeMovie(molecules);
    }

    /**
     * The structure is wrapped in an RgMolecule only once. A later Rgroup finds the RgMolecule
     * already there and adds to it, and the caller must use the returned struct, which may differ
     * from cs.
     */
    private MChemicalStruct readRgroup(Node n, MChemicalStruct cs)
            throws MolFormatException {
        Molecule mol = (Molecule)cs.getMoleculeGraph();
        RgMolecule rmol;
        if (mol instanceof RgMolecule) {
            rmol = (RgMolecule)mol;
        } else {
            rmol = new RgMolecule();
            rmol.clearForImport("mrv");
            rmol.setDim(mol.getDim());
            rmol.setRoot(mol);
            cs = new MChemicalStruct(rmol);
        }
        // A missing rgroupID reaches parseInt as null, which also throws NumberFormatException. It
        // is reported as Rgroup ID "null" is not an integer.
        String sRgroupID = getTagProperty(n, "rgroupID");
        int rgroupID = 0;
        try {
            rgroupID = Integer.parseInt(sRgroupID);
        } catch (NumberFormatException e) {
            throw new MolFormatException("Rgroup ID \"" + sRgroupID
                                         + "\" is not an integer");
        }
        String thenR = getTagProperty(n, "thenR");
        String restH = getTagProperty(n, "restH");
        String rlogicRangeStr = getTagProperty(n, "rlogicRange");
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node child = nl.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue; // skip
            }
            String nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("molecule")) {
                // Each molecule child becomes one member of this R-group, read into a new
                // Molecule. applyRlogic runs once per member with the same values, so the result
                // is the same as setting it once; an Rgroup with no molecule child gets no rlogic.
                Molecule rgMol = new Molecule();
                rgMol.clearForImport("cml");
                readMolecule(child, rgMol);
                rmol.addRgroup(rgroupID, rgMol);
                applyRlogic(rmol, rgroupID, thenR, restH, rlogicRangeStr);
            } else if (nodeName.equalsIgnoreCase("MTextBox")) {
                // text boxes inside an Rgroup are ignored
            }
        }

        return cs;
    }

    private static void applyRlogic(
        RgMolecule rg, int rgroupID, String thenR, String restH,
        String rlogicRangeStr)
    throws MolFormatException {
        // Packs the R-logic into one int. Bits 0–14 hold the R-group id and bit 31 holds the "rest
        // H" flag. When thenR is present and non-negative, bit 15 is set and thenR goes in bits
        // 16–30. Example: rgroupID 2, thenR "1", restH "true" gives 0x80000000 | 0x8000 | 0x10000
        // | 2 = 0x80018002.
        int id = rgroupID & 0x7fff;
        int r = -1;
        if (thenR != null) {
            try {
                r = Integer.parseInt(thenR);
            } catch (NumberFormatException e) {
                throw new MolFormatException("invalid thenR value");
            }
        }
        int rlogic = 0;
        if (restH != null &&
            (restH.equalsIgnoreCase("on") ||
             restH.equals("1") ||
             restH.equalsIgnoreCase("true"))) {
            // Only "on", "1" or "true" (case ignored for the words) switch the flag on; any other
            // value, or none, leaves it off.
            rlogic |= Integer.MIN_VALUE;
        }
        int logic = id | rlogic;
        if (r >= 0) {
            // A negative thenR, such as "-1", is treated like an absent one: no flag and no value
            // bits.
            logic |= 0x8000 | ((r & 0x7fff) << 16);
        }
        int seq = rg.findRgroupIndex(id);
        rg.setRlogic(seq, logic);
        if (rlogicRangeStr != null) {
            rg.setRlogicRange(seq, rlogicRangeStr);
        }
    }

    /**
     * Point children are read first, so Field values enter fieldProperties before the tag
     * attributes are added. IllegalArgumentException from setAttribute is rethrown as
     * MolFormatException with the same message.
     */
    private void readGraphicObject(
        Node n, MObject mo, String tagName, Map objmap)
    throws MolFormatException {
        fieldProperties.clear();

        MPoint[] points = readPoints(n);
        addTagProperties(n, fieldProperties);
        for (Iterator it = fieldProperties.keySet().iterator(); it.hasNext();) {
            final String key = (String) it.next();
            final String val = fieldProperties.getProperty(key);

            try {
                // The id is not applied as an attribute. It is recorded so that sticky points in
                // other objects can find this object in resolveStickyPoints.
                if (key.equalsIgnoreCase("id")) {
                    if (objmap != null) {
                        objmap.put(val, mo);
                    }
                } else {
                    mo.setAttribute(key, val);
                }
            } catch (IllegalArgumentException e) {
                throw new MolFormatException(e.getMessage());
            }
        }

        // Points are applied only to MPolyline objects and their subclasses; for other objects the
        // points read are dropped.
        if (mo instanceof MPolyline) {
            boolean isAutoresize = false;
            // The auto-resize flag, as set by the attributes above, is read before setPoints and
            // put back afterwards, so the value from the file is the one that remains.
            if (mo instanceof MNameTextBox) {
                isAutoresize = ((MNameTextBox) mo).isAutoResize();
            }
            ((MPolyline) mo).setPoints(points);
            if (mo instanceof MNameTextBox) {
                ((MNameTextBox) mo).setAutoResize(isAutoresize);
            }
        }
    }

    /**
     * Returns the points in document order. Atom set points are also recorded in atomSetPointRefs,
     * and mid and rectangle points are placeholders holding an id that resolveStickyPoints
     * replaces. Field children add no point; they fill fieldProperties.
     */
    private MPoint[] readPoints(Node n) throws MolFormatException {
        List pointList = new ArrayList();
        NodeList nlst = n.getChildNodes();
        for (int i = 0; i < nlst.getLength(); ++i) {
            Node child = nlst.item(i);
            String childName = child.getNodeName();
            if (childName.equalsIgnoreCase("MAtomSetPoint")) {
                String atomRef = getTagProperty(child, "atomRefs");
                double[] weights = getTagPropertyAsDoubleArray(child, "weights");
                MAtomSetPoint aspoint = new MAtomSetPoint();
                aspoint.setWeights(weights);
                pointList.add(aspoint);
                // Entries go in as pairs, point then atomRefs string, which resolveAtomSetPoints
                // reads two at a time.
                if (atomSetPointRefs == null) {
                    atomSetPointRefs = new ArrayList();
                }
                atomSetPointRefs.add(aspoint);
                atomSetPointRefs.add(atomRef);
            } else if (childName.equalsIgnoreCase("MMidPoint")) {
                String posStr = getTagProperty(child, "pos");
                String lineRef = getTagProperty(child, "lineRef");
                
                // A missing or non-integer pos leaves 0 here.
                int pos = 0;
                try {
                    if (posStr != null) {
                        pos = Integer.parseInt(posStr);
                    }
                } catch (NumberFormatException e) {}
                pointList.add(new MTempMidPoint(lineRef, pos));
            } else if (childName.equalsIgnoreCase("MRectanglePoint")) {
                String posStr = getTagProperty(child, "pos");
                String rectRef = getTagProperty(child, "rectRef");
                
                // Here a missing pos gives -1, because parseInt(null) throws
                // NumberFormatException, which is caught like a bad value.
                int pos = -1;
                try {
                    pos = Integer.parseInt(posStr);
                } catch (NumberFormatException e) {}
                pointList.add(new MTempRectanglePoint(rectRef, pos));
            } else if (childName.equalsIgnoreCase("MPoint")) {
                String xStr = getTagProperty(child, "x");
                String yStr = getTagProperty(child, "y");
                String zStr = getTagProperty(child, "z");
                
                // Absent coordinates stay 0. One try covers all three, so a bad x stops the
                // parsing: x="abc" y="5" gives (0, 0, 0).
                double x = 0, y = 0, z = 0;
                try {
                    if (xStr != null) {
                        x = Double.valueOf(xStr).doubleValue();
                    }
                    if (yStr != null) {
                        y = Double.valueOf(yStr).doubleValue();
                    }
                    if (zStr != null) {
                        z = Double.valueOf(zStr).doubleValue();
                    }
                } catch (NumberFormatException e) {}
                
                pointList.add(new MPoint(x, y, z));
            } else if (childName.equalsIgnoreCase("Field")) {
                String name = getTagProperty(child, "name");
                NodeList text = child.getChildNodes();
                StringBuffer buf = new StringBuffer();
                for (int j = 0; j < text.getLength(); ++j) {
                    buf.append(text.item(j).getNodeValue());
                }
                // All child node values are joined before unescaping, and the result is stored
                // under the Field's name attribute, which must be present.
                String value = EncodingUtil.unescape(buf.toString());
                fieldProperties.put(name, value);
            }
        }
        MPoint[] points = new MPoint[pointList.size()];
        pointList.toArray(points);
        return points;
    }

    /**
     * Atom set points are resolved first, then sticky points; the two steps touch different point
     * kinds.
     */
    private void resolveReferences(MDocument mdoc, Map objmap)
        throws MolFormatException {
        if (atomSetPointRefs != null) {
            resolveAtomSetPoints(mdoc);
        }
        resolveStickyPoints(mdoc, objmap);
    }

    private void resolveAtomSetPoints(MDocument mdoc)
        throws MolFormatException {
        // The list holds pairs, so the step is 2: index i is the point and i + 1 is its atomRefs
        // string.
        for (int i = 0; i < atomSetPointRefs.size(); i += 2) {
            MAtomSetPoint p = (MAtomSetPoint)atomSetPointRefs.get(i);
            String atomRefs = (String)atomSetPointRefs.get(i + 1);
            // References are separated by whitespace and each is split at the dot. "m1.a3 m2.a1"
            // gives two atoms: atom index 2 of molecule 0 and atom index 0 of molecule 1. Each
            // reference must contain a dot.
            StringTokenizer st = new StringTokenizer(atomRefs);
            int nopoints = st.countTokens();
            MolAtom[] atoms = new MolAtom[nopoints];
            for (int j = 0; j < nopoints; ++j) {
                String ref = st.nextToken();
                StringTokenizer st2 =
                    new StringTokenizer(ref, ".");
                MolAtom atom = findAtom(mdoc, st2.nextToken(), st2.nextToken());
                if (atom == null) {
                    throw new MolFormatException(
                        "cannot find atom \"" + ref + "\"");
                }
                atoms[j] = atom;
            }
            p.setAtoms(atoms);
        }
    }

    /**
     * Only MPolyline objects in the document's object list are scanned. Each placeholder point is
     * replaced by a Sticky point bound to the object registered under its id in objmap.
     */
    private void resolveStickyPoints(MDocument mdoc, Map objmap) {
        for (int i = 0; i < mdoc.getObjectCount(); ++i) {
            MObject mo = mdoc.getObject(i);
            if (!(mo instanceof MPolyline)) {
                continue;
            }
            MPolyline pl = (MPolyline)mo;
            MPoint[] points = pl.getPoints();
            boolean modified = false;
            for (int j = 0; j < points.length; ++j) {
                if (points[j] instanceof MTempMidPoint) {
                    MTempMidPoint midTemp = (MTempMidPoint)points[j];
                    // The id lookup yields whatever readGraphicObject registered for that id, cast
                    // to the type the point needs.
                    MPolyline pl2 = (MPolyline)objmap.get(midTemp.lineRef);
                    int pos = midTemp.getPositionInPolyline();
                    points[j] = new MMidPoint.Sticky(pl2, pos);
                    modified = true;
                } else if (points[j] instanceof MTempRectanglePoint) {
                    MTempRectanglePoint rpTemp = (MTempRectanglePoint)points[j];
                    MRectangle rect = (MRectangle)objmap.get(rpTemp.rectRef);
                    int pos = rpTemp.getPositionInRect();
                    points[j] = new MRectanglePoint.Sticky(rect, pos);
                    modified = true;
                }
            }
            if (modified) {
                // The edited array is passed back through setPoints, so the replacement holds
                // whether or not getPoints returned a copy.
                pl.setPoints(points);
            }
        }
    }

    /**
     * References have the form "mN.aK" and are one-based: "m2.a5" is atom index 4 of molecule
     * number 1 in findMol's numbering. Digits that do not parse throw NumberFormatException
     * unchanged. A molecule number past the last gives null.
     */
    private MolAtom findAtom(MDocument mdoc, String molSeqID, String atomSeqID)
            throws MolFormatException {
        if (!molSeqID.startsWith("m")) {
            throw new MolFormatException("molecule reference "
                    + molSeqID + " does not start with character `m'");
        }
        if (!atomSeqID.startsWith("a")) {
            throw new MolFormatException("atom reference "
                    + atomSeqID + " does not start with character `a'");
        }
        final int mseq = Integer.parseInt(molSeqID.substring(1));
        final int aseq = Integer.parseInt(atomSeqID.substring(1));
        // Zero and negative numbers are rejected here, before the one-based numbers become
        // zero-based indices.
        if (mseq < 1 || aseq < 1) {
            throw new MolFormatException("molecule"
                    + " or atom number less than 1");
        }
        final MoleculeGraph mol = findMol(mdoc, mseq - 1);
        return mol == null ? null : mol.getAtom(aseq - 1);
    }

    /**
     * Counts molecules across the document's MChemicalStruct objects in object order, with mseq
     * zero-based. A reaction counts each component in REACTION_LIST_IDS order. An R-group molecule
     * counts its root, or its reaction's components, and then every member of every R-group. Any
     * other graph counts as one. Example: a reaction with three components followed by a plain
     * molecule gives that molecule index 3, which is "m4" in a reference.
     */
    protected static MoleculeGraph findMol(MDocument mdoc, int mseq) {
        int c = 0;
        for (int j, i = 0; i < mdoc.getObjectCount(); ++i) {
            MObject mo = mdoc.getObject(i);
            if (!(mo instanceof MChemicalStruct)) {
                continue;
            }
            MoleculeGraph mg = ((MChemicalStruct)mo).getMoleculeGraph();
            if (mg instanceof RxnMolecule) {
                RxnMolecule rm = (RxnMolecule)mg;
                Molecule rval = findComponent(c, rm, mseq);
                if (rval != null) {
                    return rval;
                }
                c += countComponents(rm);
            } else if (mg instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule)mg;
                Molecule root = rgm.getRoot();
                if (root instanceof RxnMolecule) {
                    RxnMolecule rxn = (RxnMolecule)root;
                    Molecule rval = findComponent(c, rxn, mseq);
                    if (rval != null) {
                        return rval;
                    }
                    c += countComponents(rxn);
                } else {
                    // A non-reaction root takes one number, ahead of the R-group members.
                    if (c == mseq) {
                        return root;
                    }
                    ++c;
                }
                // Members are numbered R-group by R-group, and within each in member order.
                for (j = 0; j < rgm.getRgroupCount(); ++j) {
                    for (int k = 0; k < rgm.getRgroupMemberCount(j); ++k) {
                        if (c == mseq) {
                            return rgm.getRgroupMember(j, k);
                        }
                        ++c;
                    }
                }
            } else {
                if (c == mseq) {
                    return mg;
                }
                ++c;
            }
        }
        return null;
    }

    /**
     * c is the number of molecules counted before this reaction. Example: c = 2 and list counts 1
     * and 2 give numbers 2 for the first list and 3–4 for the second, so mseq 4 is component 1 of
     * the second list. Returns null when mseq lies past this reaction.
     */
    private static Molecule findComponent(int c,
            RxnMolecule rxn, int mseq) {
        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
            int listID = REACTION_LIST_IDS[i];
            int count = rxn.getComponentCount(listID);
            if (c + count > mseq) {
                return rxn.getComponent(listID,
                        mseq - c);
            }
            c += count;
        }
        return null;
    }

    /**
     * Used by findMol to skip past a reaction that does not contain the wanted number.
     */
    private static int countComponents(RxnMolecule rxn) {
        int c = 0;
        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
            c += rxn.getComponentCount(REACTION_LIST_IDS[i]);
        }
        return c;
    }

    /**
     * Same format as readColorLayers with one color per entry: "seq:#rrggbb", "seq:D" or "seq:N".
     */
    private static int[][] readIndexList(Node n, String tag)
    throws MolFormatException {
        return readColorLayers(n, tag, 1);
    }

    /**
     * Returns ncolors + 2 rows with one column per entry, or null when the attribute is absent.
     * Row 0 holds set numbers and row 1 the mode: 1 for "#" colors, 0 for "D", 2 for "N". Rows 2
     * and up hold the hex colors, which stay 0 for D and N. A non-numeric set number throws
     * NumberFormatException unwrapped, and a value must follow the colon.
     */
    private static int[][] readColorLayers(Node n, String tag, int ncolors)
    throws MolFormatException {
        String prop = getTagProperty(n, tag);
        if (prop == null) {
            return null;
        }
        // Entries are split on commas and whitespace, so "1:#ff0000, 2:N" gives two entries.
        StringTokenizer st = new StringTokenizer(prop, ", \t\n\r");
        int count = st.countTokens();
        int[][] retval = new int[2 + ncolors][count];
        for (int i = 0; i < count; ++i) {
            String s = st.nextToken();
            int j = s.indexOf(':');
            if (j < 0) {
                throw new MolFormatException("MDocument property \""
                        + tag + "\" is in bad format");
            }
            retval[0][i] = Integer.parseInt(s.substring(0, j));
            s = s.substring(j + 1);
            // Only the first character is checked, so "#" marks a color list and anything else
            // must be exactly "D" or "N".
            if (s.charAt(0) == '#') {
                retval[1][i] = 1;
                s = s.substring(1);
                if (ncolors == 1) {
                    retval[2][i] = Integer.parseInt(s, 16);
                } else {
                    int k, l, m;
                    // Colors are split at "|#". For "ff0000|#00ff00" (length 14) the first pass
                    // finds "|#" at 6 and reads "ff0000", and the next starts at 8, finds none and
                    // reads to the end. With fewer colors than ncolors, the remaining rows stay 0.
                    for (j = 0, k = 0, l = s.length(); k < ncolors && j < l;
                         ++k, j = m + 2) {
                        m = s.indexOf("|#", j);
                        if (m == -1) {
                            m = l;
                        }
                        retval[2 + k][i] = Integer.parseInt(s.substring(j, m), 16);
                    }
                }
            } else if (s.equals("D")) {

                retval[1][i] = 0;
            } else if (s.equals("N")) {
                retval[1][i] = 2;
            } else {
                throw new MolFormatException(
                        "MDocument property \"" + tag + "\" is in bad format,"
                        + " hexadecimal number expected");
            }
        }
        return retval;

    }

    /**
     * Returns a map from set number to MFont, or null when the attribute is absent. Each
     * comma-separated entry is "seq:fontstring".
     */
    private static Map/*<Integer,MFont>*/ readFonts(Node n, String tag)
        throws MolFormatException
    {
        String prop = getTagProperty(n, tag);
        if (prop == null) {
            return null;
        }
        // Unlike the other lists, space is not a separator here, so spaces stay inside each font
        // string.
        StringTokenizer st = new StringTokenizer(prop, ",\t\n\r");
        int count = st.countTokens();
        Map fonts = new HashMap();
        for (int i = 0; i < count; ++i) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \""
                        + tag + "\" is in bad format");
            }
            int setseq = Integer.parseInt(s.substring(0, k));
            MFont mfont = new MFont(s.substring(k + 1));
            // A repeated set number keeps the last font given.
            fonts.put(new Integer(setseq), mfont);
        }
        return fonts;
    }

    /**
     * Parses "seq:thickness" entries such as "1:2.5, 3:1" into a map from Integer to Double. A bad
     * number throws NumberFormatException unwrapped.
     */
    private static Map readLineThicknesses(Node n, String tag)
            throws MolFormatException {
        String prop = getTagProperty(n, tag);
        if (prop == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(prop, ", \t\n\r");
        int count = st.countTokens();
        Map lt = new HashMap();
        for (int i = 0; i < count; ++i) {
            String s = st.nextToken();
            int j = s.indexOf(':');
            if (j < 0) {
                throw new MolFormatException("MDocument property \""
                        + tag + "\" is in bad format");
            }
            int id = Integer.parseInt(s.substring(0, j));
            lt.put(new Integer(id), Double.valueOf(s.substring(j + 1)));
        }
        return lt;
    }

    /**
     * Only atoms of the main graph get extra label colors, taken from their extra label set. Must
     * run after readDocumentSettings has stored the set colors.
     */
    private static void applyExtraLabelColors(MDocument mdoc, Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom ma = mol.getAtom(i);
            long rgb = mdoc.getExtraLabelSetRGBs(ma.getExtraLabelSetSeq());
            // Only non-negative values are applied; a negative result leaves the atom's color as
            // it is.
            if (rgb >= 0) {
                ma.setExtraLabelColor(rgb);
            }
        }
    }

    /**
     * multipageEnabled is the one setting that is always written: when it is absent, paging is
     * switched off. The others change the page settings only when present.
     */
    private static void readPageSettings(Node n, PageSettings pageSettings)
        throws MolFormatException {
        String prop = getTagProperty(n, "multipageEnabled");
        if (prop == null) {
            pageSettings.setEnabled(false);
        } else if (prop.equalsIgnoreCase("true")) {
            pageSettings.setEnabled(true);
        } else if (prop.equalsIgnoreCase("false")) {
            pageSettings.setEnabled(false);
        } else {
            throw new MolFormatException("MDocument property "
                    + "\" multipageEnabled\" is in bad format, boolean expected.");
        }
        prop = getTagProperty(n, "multipageSelectedPage");
        if (prop != null) {
            int multipageSelectedPage = 0;
            try {
                multipageSelectedPage = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                throw new MolFormatException("MDocument property "
                        + "\" multipageSelectedPage\" is in bad format, integer expected.");
            }
            if (multipageSelectedPage <= 0) {
                throw new MolFormatException("MDocument property "
                        + "\" multipageSelectedPage\" is in bad format, positive integer expected.");
            }
            // The file's selected page is one-based and is stored zero-based: "3" becomes 2, and
            // "0" is rejected above.
            pageSettings.setSelectedPage(multipageSelectedPage - 1);
        }
        prop = getTagProperty(n, "multipageColumnCount");
        if (prop != null) {
            int multipageColumnCount = 0;
            try {
                multipageColumnCount = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                throw new MolFormatException("MDocument property "
                        + "\" multipageColumnCount\" is in bad format, integer expected.");
            }
            // Zero columns or rows are accepted; only negative counts fail.
            if (multipageColumnCount < 0) {
                throw new MolFormatException("MDocument property "
                        + "\" multipageColumnCount\" is in bad format, non-negative integer expected.");
            }
            pageSettings.setColumnCount(multipageColumnCount);
        }
        prop = getTagProperty(n, "multipageRowCount");
        if (prop != null) {
            int multipageRowCount = 0;
            try {
                multipageRowCount = Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                throw new MolFormatException("MDocument property "
                        + "\" multipageRowCount\" is in bad format, integer expected.");
            }
            if (multipageRowCount < 0) {
                throw new MolFormatException("MDocument property "
                        + "\" multipageRowCount\" is in bad format, non-negative integer expected.");
            }
            pageSettings.setRowCount(multipageRowCount);
        }
        // Widths and margins are parsed as doubles with no range check.
        prop = getTagProperty(n, "multipageWidth");
        if (prop != null) {
            pageSettings.setWidth(parseDimension(prop, "multipageWidth"));
        }
        prop = getTagProperty(n, "multipageHeight");
        if (prop != null) {
            pageSettings.setHeight(parseDimension(prop, "multipageHeight"));
        }
        prop = getTagProperty(n, "multipageLeft");
        if (prop != null) {
            pageSettings.setLeftMargin(parseDimension(prop, "multipageLeft"));
        }
        prop = getTagProperty(n, "multipageRight");
        if (prop != null) {
            pageSettings.setRightMargin(parseDimension(prop, "multipageRight"));
        }
        prop = getTagProperty(n, "multipageTop");
        if (prop != null) {
            pageSettings.setTopMargin(parseDimension(prop, "multipageTop"));
        }
        prop = getTagProperty(n, "multipageBottom");
        if (prop != null) {
            pageSettings.setBottomMargin(parseDimension(prop, "multipageBottom"));
        }
    }

    /**
     * Wraps NumberFormatException into MolFormatException naming the attribute.
     */
    private static double parseDimension(String prop, final String tag)
            throws MolFormatException {
        double val = 0;
        try {
            val = Double.parseDouble(prop);
        } catch (NumberFormatException e) {
            throw new MolFormatException("MDocument property \""
                    + tag + "\" is in bad format,"
                            + " double expected.");
        }
        return val;
    }

    /**
     * Reads the file named in args[0], with its options split off by MFileFormatUtil, and prints
     * the main graph in MRV format.
     */
    public static void main(String[] args) throws Exception {
        String[] cmdinfo = MFileFormatUtil.splitFileAndOptions(args[0]);
        MolInputStream min = new MolInputStream(new FileInputStream(
                new File(cmdinfo[0])));
        MrvImport in = new MrvImport();
        in.setOptions(cmdinfo[1]);
        in.initMolImport(min);
        MDocument mdoc = in.readDocument(null);
        Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
        System.out.println(mol.toFormat("mrv"));
    }

    /**
     * Placeholder for a mid point whose polyline is known only by id. It has no polyline until
     * resolveStickyPoints swaps it for an MMidPoint.Sticky.
     */
    private class MTempMidPoint extends MMidPoint {

        String lineRef;

        public MTempMidPoint(String lineRef, int pos) {
            super(null, pos, 0, 0, 0);
            this.lineRef = lineRef;
        }

        /**
         * The copy keeps lineRef, so a point cloned before resolution can still be resolved.
         */
        @Override
        public Object clone() {
            return new MTempMidPoint(lineRef, getPositionInPolyline());
        }
    }

    /**
     * Placeholder for a rectangle point, held by rectangle id until resolveStickyPoints swaps it
     * for an MRectanglePoint.Sticky.
     */
    private class MTempRectanglePoint extends MRectanglePoint {

        String rectRef;

        public MTempRectanglePoint(String rectRef, int pos) {
            super(null, pos, 0, 0, 0);
            this.rectRef = rectRef;
        }

        /**
         * The copy keeps rectRef and position, so clones stay resolvable.
         */
        @Override
        public Object clone() {
            return new MTempRectanglePoint(rectRef, getPositionInRect());
        }
    }
}
