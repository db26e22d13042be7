/*
 * Reads a CML XML document into a molecule, a reaction or a reaction scheme. readMol parses the
 * stream given to initMolImport into a DOM tree, and readRootElement passes the first scheme,
 * reaction or molecule element on to the matching reader. A molecule is built one nesting level at
 * a time in readChildNodesWithMaps. That method reads atoms, queues bonds as parallel lists, and
 * flushes the bonds into the molecule before it reads nested molecule elements that define
 * S-groups. Atom IDs are kept in per-level maps in both directions, and a nested level falls back
 * to the enclosing level's IDs. Parities, repeating-unit crossing bonds and link-node neighbours
 * are stored while reading and resolved once all bonds exist, using the instance fields dimension,
 * molMap and hasLinkNodeQProps as state shared between methods.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An importer holds one parser factory plus per-read state in its fields. Each readMol call sets
 * that state up again: molMap is rebuilt for each root element, and dimension and
 * hasLinkNodeQProps are reset for each molecule element.
 */
public class CMLImport extends MolImportModule implements StereoConstants {

    /**
     * This array and REACTION_LIST_IDS are read in parallel by readReaction. Index i names the
     * list element whose molecules become component type REACTION_LIST_IDS[i], so the two arrays
     * must keep the same length and order.
     */
    protected static final String[] REACTION_LIST_STRINGS = {"reactantList", "agentList", "productList"};
    protected static final int[] REACTION_LIST_IDS = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS,
                                                      RxnMolecule.PRODUCTS};
    private DocumentBuilderFactory documentBuilderFactory;
    private MolInputStream molInputStream;
    /**
     * This is the highest coordinate dimension seen in the molecule being read. It is 0 until an
     * atom has a nonzero x or y (then 2), or a nonzero z or any 3D coordinate list (then 3).
     * readMolecule resets it, and readAtom and readAtomAttributes raise it.
     */
    private int dimension;
    /**
     * Maps molID strings to Molecule objects that have already been read, while useMolIdMap is on.
     * readRootElement creates it afresh for each document, and every setUseMolIDMap call empties
     * it.
     */
    protected Hashtable molMap;

    /**
     * While true, readMolecule returns the earlier Molecule for a molID it has already seen
     * instead of reading a new one. It is on only while readReactionScheme reads its reactions.
     */
    private boolean useMolIdMap = false;
    /**
     * setLinkNodeOuter sets this when a link-node neighbour is given as an atom ID rather than a
     * number. readMolecule clears it, so resolveLinkNodes can skip its scan over all atoms when no
     * such ID was read.
     */
    private boolean hasLinkNodeQProps = false;

    public CMLImport() {
	// One factory serves every readMol call on this importer; each call makes its own
	// DocumentBuilder from it.
	documentBuilderFactory = DocumentBuilderFactory.newInstance();
	// do not resolve external entities or external DTDs
	try {
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (ParserConfigurationException e) {
	    // feature not supported by this parser
	}
    }

    public void initMolImport(MolInputStream input) throws MolFormatException, IOException {
        // Only stores the stream. readMol later hands it to DocumentBuilder.parse, which consumes
        // it as a single XML document.
        molInputStream = input;
    }

    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    public Molecule createMol() {
	// An RgMolecule is returned because readReaction and readReactionScheme accept it and install
	// a reaction as its root. A plain Molecule would make both of them throw.
	return new RgMolecule();
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        Document document;
        try {
            // Parser setup and XML syntax errors become MolFormatException, while IOException from
            // the stream propagates unchanged.
            document = documentBuilderFactory.newDocumentBuilder().parse(molInputStream);
        } catch (ParserConfigurationException e) {
            throw new MolFormatException(e);
        } catch (SAXException e) {
            throw new MolFormatException(e);
        }
	Element DOMroot = document.getDocumentElement();
	// The target is cleared before reading, so content left from a previous readMol call does not
	// mix with this document.
	mol.clearForImport("cml");
	readRootElement(DOMroot, mol);
	// A document that has none of the scheme, reaction or molecule elements leaves mol empty, so
	// false is returned and the post-processing below is skipped.
	boolean ok = !mol.isEmpty();
	if (ok) {
	    // These fix-ups run only on a non-empty result, after all atoms, bonds and S-groups are in
	    // place.
	    MolImportUtil.fixBeilsteinRDF(mol);
	    mol.setGUIContracted(false);
	    mol.revalidateCoordDependentProps();
	}
	return ok;
    }

    /**
     * Any MDocument element rejects the input. Then the first reactionScheme, reaction or molecule
     * is read, checked in that order (a container before what it holds), and anything else is
     * ignored. getElementsByTagName searches all descendants, not only direct children.
     */
    private void readRootElement(Element root, Molecule mol)
	throws MolFormatException {
	// The root tag is compared case-insensitively, so <CML> is accepted as well as <cml>.
	if (!root.getTagName().equalsIgnoreCase("cml")) {
	    throw new MolFormatException("CML root element is not <cml>");
	}
	NodeList mdocNodes = root.getElementsByTagName("MDocument");
	if (mdocNodes.getLength() != 0) {
	    throw new MolFormatException("CMLImport cannot parse MRV, use MrvImport");
	}
	// A fresh map per document ensures molIDs from an earlier readMol call can never match
	// molecules in this one.
	molMap = new Hashtable();
	NodeList rxnSchemeNodes = root.getElementsByTagName("reactionScheme");
        if (rxnSchemeNodes.getLength() != 0) {
	    Node child = rxnSchemeNodes.item(0);
	    readReactionScheme(child, mol);
	    return;
	}
        NodeList reactionNodes = root.getElementsByTagName("reaction");
        if (reactionNodes.getLength() != 0) {
	    Node mnode = reactionNodes.item(0);
	    readReaction(mnode, mol);
	    return;
	}
        NodeList molNodes = root.getElementsByTagName("molecule");
        if (molNodes.getLength() != 0) {
	    Node mnode = molNodes.item(0);
	    readMolecule(mnode, mol);
	    return;
	}
    }

    /**
     * Reads each direct reaction child into its own RxnMolecule. It then merges their components
     * into one target reaction and records which reaction each arrow belongs to.
     */
    protected void readReactionScheme(Node root, Molecule mol)
	throws MolFormatException {
	RxnMolecule rxnmol = null;
	// The target is either the given RxnMolecule or the root of an RgMolecule. A non-reaction root
	// is replaced by a new RxnMolecule that takes over the old root's properties. Any other
	// molecule type is rejected below.
	if (mol instanceof RxnMolecule) {
	    rxnmol = (RxnMolecule)mol;
	} else if (mol instanceof RgMolecule) {
	    RgMolecule rgmol = (RgMolecule)mol;
	    Molecule cmp = rgmol.getRoot();
	    if (cmp instanceof RxnMolecule) {
		rxnmol = (RxnMolecule)cmp;
	    } else {
		rxnmol = new RxnMolecule();
		MolImportUtil.addProperties(rxnmol.properties(),
					    rgmol.getRoot().properties());
		rgmol.setRoot(rxnmol);
	    }
	}
	if (rxnmol == null) {
	    throw new MolFormatException("cannot read reaction into "
					 +"non-reaction molecule object");
	}
        String mname = getTagProperty(root, "title");
        if (mname != null) {
            rxnmol.setName(mname);
        }

	NodeList rxnchilds = root.getChildNodes();
	ArrayList rxns = new ArrayList();
	// With the map on, molecule elements that share a molID in different reactions resolve to one
	// Molecule object. addReactionComponents depends on that shared identity to spot a molecule
	// used in more than one step.
	setUseMolIDMap(true);
	// It is turned off again when a reaction fails, so it cannot outlive the scheme.
	try {
	    for (int i=0; i<rxnchilds.getLength(); i++) {
		Node rxnchild = rxnchilds.item(i);
		String nodeName = rxnchild.getNodeName();
		// Only direct children are inspected. Text nodes and other elements are skipped, and a
		// nested reactionScheme aborts the read.
		if (nodeName.equalsIgnoreCase("reaction")) {
		    RxnMolecule rm = new RxnMolecule();
		    readReaction(rxnchild, rm);
		    rxns.add(rm);
		} else if (nodeName.equalsIgnoreCase("reactionScheme")) {
		    throw new MolFormatException("Reading nested reaction schemas is not supported yet.");
		}
	    }
	} finally {
	    setUseMolIDMap(false);
	}

	// The arrow of each reaction is used as a key for that reaction. The finished map is stored on
	// the target with setMSLogic.
	Hashtable mslogic = new Hashtable();
	for (int i=0; i<rxns.size(); i++) {
	    try {
		addReactionComponents(rxnmol, rxns, mslogic);
	    } catch (Exception ex) {
		ex.printStackTrace();
		throw new MolFormatException("Could not read reaction schema.");
	    }
	}
	// mslogic is set only after every component has been merged without error.
	rxnmol.setMSLogic(mslogic);
    }

    /**
     * Merges the components of every reaction in the scheme into the parent. A component whose
     * Molecule object is already present under the same type is skipped. One already present under
     * a different type is removed and re-added as an agent, the type REACTION_LIST_IDS gives
     * agentList. So a molecule that is a product of one step and a reactant of the next ends up
     * among the agents.
     */
    private void addReactionComponents(RxnMolecule parent, ArrayList rxns, Hashtable mslogic) {
	for (Iterator it=rxns.iterator(); it.hasNext();) {
	    RxnMolecule next = (RxnMolecule)it.next();
	    // The arrow object of each step maps to the step's own RxnMolecule, which lets the merged
	    // reaction keep track of its steps.
	    mslogic.put(next.getItsArrow(), next);
	    for (int type=0; type<3; type++) {
		for (int i=0; i<next.getComponentCount(type); i++) {
		    Molecule component = next.getComponent(type, i);
		    long id = parent.getComponentID(component);
		    if (id<0) {
			parent.addComponent(component, type);
		    } else {
			int oldtype = parent.getComponentType(id);
			if (oldtype != type) {
			    parent.removeComponent(oldtype, parent.getComponentIndex(id));
			    parent.addComponent(component, RxnMolecule.AGENTS);
			}
		    }
		}
	    }
	}
    }


    private void noopReactionSetup(Molecule targetmol, RxnMolecule srcmol) {
    }

    /**
     * The map is emptied on both switching on and switching off. molID entries therefore never
     * carry over from one scheme, or from the scheme to later plain reads.
     */
    protected void setUseMolIDMap(boolean doit) {
	useMolIdMap = doit;
	if (molMap != null) {
		molMap.clear();
	}
    }

    /**
     * Returns the molecule that holds the element's content. This is normally mol itself. With the
     * molID map on and a repeated molID, it is instead the Molecule read earlier, and mol is left
     * unfilled.
     */
    protected Molecule readMolecule(Node root, Molecule mol)
	throws MolFormatException {
        // The map is created here as well, for callers that reach this method without going
        // through readRootElement.
        if (useMolIdMap && molMap == null) {
		molMap = new Hashtable();
	}

	// The flag is reset for each molecule, so a link-node ID in one molecule does not trigger
	// resolveLinkNodes for the next.
	hasLinkNodeQProps = false;

        NamedNodeMap molNodeAttrs = root.getAttributes();
        if (molNodeAttrs != null) {
            Node child = molNodeAttrs.getNamedItem("title");
            if (child != null) {
                mol.setName(child.getNodeValue());
            }

	    Node moli = molNodeAttrs.getNamedItem("molID");
	    if (moli != null) {
		String val = moli.getNodeValue();
		// The first occurrence is registered before its children are read. A later element with
		// the same molID returns that object at once and its own content is ignored.
		if (useMolIdMap) {
		    if (molMap.containsKey(val)) {
			return (Molecule)molMap.get(val);
		    } else {
			molMap.put(val, mol);
		    }
		}
	    }
	
	    // absStereo is set only when the attribute is present. Exactly "true" enables it, and any
	    // other value disables it.
	    readAbsStereo(molNodeAttrs, mol);
        }
	
	//CML contains no dimension attribute, it is defined
	//according to the highest dimensional coordinates present
	//the dimension is set after reading the atoms
	dimension = 0;
	// Starting at 0 lets readAtom and readAtomArray raise dimension according to the coordinates
	// they actually see. An all-zero structure stays 0D.
	mol.setDim(0);
        NodeList molNodeChilds = root.getChildNodes();
        // A top-level molecule has no enclosing S-group, so null is passed as the parent S-group.
        readChildNodes(molNodeChilds, mol, null);
	//set the real dimension
	mol.setDim(dimension);
        MolImportUtil.reparentEmptySgroups(mol);
	return mol;

    }

    private void readChildNodes(NodeList children, Molecule mol, Sgroup parentSg)
        throws MolFormatException {
        readChildNodesWithMaps(children, mol, parentSg, null, null);
    }

    /**
     * Reads one nesting level. Atoms come first; bonds are queued and flushed before each nested
     * molecule element and once more at the end. After the flush come crossing bonds, atom
     * trimming, parities, link nodes and valence, in that order, because each step after the flush
     * looks atoms or bonds up by index or ligand position. atomIDMap and parentSgroupIDMap come
     * from the enclosing level, or are null at the top.
     */
    private void readChildNodesWithMaps(NodeList children, Molecule mol,
                                        Sgroup parentSg,
                                        Map atomIDMap, Map parentSgroupIDMap)
        throws MolFormatException {
        // This becomes true once bonds have been flushed for a nested molecule element. A
        // bondArray that comes after that point is rejected.
        boolean hasBondArrays = false;

        // This map holds S-groups by ID for this level. It also serves as the superatom map while
        // atoms are read, so an S-group that resolveSgroupAtom creates for an atom's sgroupRef is
        // found again when its molecule element is reached.
        Map sgroupIDMap = new HashMap();
        // Correspondence and bond-list indices for repeating units are kept per S-group ID. They
        // are resolved into bonds only after all bonds of the level are added.
        Map correspondenceMap = new HashMap();
        Map bondArrayMap = new HashMap();
        // Maps each atom with an atomParity child to its atomRefs4 IDs plus its parity text, for
        // setParities.
        Map geometricParentIDMap = new HashMap();
        ArrayList argBondAtom1 = new ArrayList();
        ArrayList argBondAtom2 = new ArrayList();
        IntVector argBondOrder = new IntVector();
        ArrayList argBondParams = new ArrayList();

        int atomNodeCount = 0;

        // atomMAMap goes from atom to ID and atomRefIDMap goes from ID to atom. Both are filled
        // for every atom read at this level.
        Map atomMAMap = new HashMap();
	Map atomRefIDMap = new HashMap();
	// Collects atoms whose hydrogenCount was given explicitly, so the final valence step leaves
	// their H count alone.
	Set totalH = new HashSet();
        for (int i = 0; i < children.getLength(); i++) {
            Node molNodeChild = children.item(i);

            if (molNodeChild.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String nodeName = molNodeChild.getNodeName();

            if (nodeName.equalsIgnoreCase("atomArray")) {
                // The atom count returned covers both the attribute-list form and the child atom
                // elements of this atomArray. It is summed over all atomArray elements of the
                // level.
                atomNodeCount += readAtomArray(molNodeChild, mol, parentSg, atomMAMap, atomRefIDMap,
		    geometricParentIDMap, sgroupIDMap, totalH);
            } else if (nodeName.equalsIgnoreCase("bondArray")) {
                if (hasBondArrays) {
                    throw new MolFormatException("bonds already specified");
                }

                // Bonds are only queued here as ID pairs, flags and query properties. Atoms given
                // in a later atomArray can therefore still be referenced.
                readBondArray(molNodeChild, argBondAtom1, argBondAtom2, argBondOrder, argBondParams);
            } else if (nodeName.equalsIgnoreCase("molecule")) {
                // Queued bonds are added before the nested molecule is read, so S-group handling
                // sees the bonds declared so far.
                hasBondArrays = addBondsFromArrays(mol, atomRefIDMap, argBondAtom1, argBondAtom2, argBondOrder, argBondParams);
                readSgroupMolecule(molNodeChild, nodeName, mol, parentSg, atomRefIDMap,
                                   atomIDMap, sgroupIDMap, parentSgroupIDMap, bondArrayMap, correspondenceMap);
            }
        }

	//addBondsFromArrays must be invoked so that it could handle
	//the bondarrays
	addBondsFromArrays(mol, atomRefIDMap, argBondAtom1, argBondAtom2, argBondOrder, argBondParams);
        // Crossing bonds are looked up by bond index, so this must run after the final flush
        // above.
        linkRepeatingUnitCrossingBonds(mol, sgroupIDMap, bondArrayMap, correspondenceMap);

	// The argument is the total number of atoms read at this level.
	mol.endReuse(atomNodeCount);
        // Parity resolution needs ligand indices, which exist only once the bonds are added.
        setParities(mol, atomRefIDMap, geometricParentIDMap);

        // Link-node neighbours given by atom ID also need ligand indices, so this too runs after
        // the bonds.
        resolveLinkNodes(mol, atomRefIDMap);
	
        // With no explicit H counts, the whole molecule is checked at once. Otherwise only atoms
        // without a given hydrogenCount are checked one by one.
        if (totalH.size()==0) {
	    mol.valenceCheck();
	} else {
	    // H count was explicitly set, so don't update it
	    // however, valence count should be updated
	    for (int i = 0; i < mol.getAtomCount(); i++) {
		MolAtom atom = mol.getAtom(i);
		if (!totalH.contains(atom)) {
		    atom.valenceCheck();
		}
	    }
	}

    }

    /**
     * Reads one reaction element into the reaction found or created in mol. Each molecule under
     * reactantList, agentList or productList becomes a component of the matching type, and an
     * arrow child sets the arrow's coordinates and type.
     */
    protected void readReaction(Node root, Molecule mol)
	throws MolFormatException {
	RxnMolecule rxnmol = null;
	if (mol instanceof RxnMolecule) {
	    rxnmol = (RxnMolecule)mol;
	} else if (mol instanceof RgMolecule) {
	    RgMolecule rgmol = (RgMolecule)mol;
	    Molecule cmp = rgmol.getRoot();
	    if (cmp instanceof RxnMolecule) {
		rxnmol = (RxnMolecule)cmp;
	    } else {
		rxnmol = new RxnMolecule();
		MolImportUtil.addProperties(rxnmol.properties(),
		    rgmol.getRoot().properties());
		rgmol.setRoot(rxnmol);
	    }
	}
	if (rxnmol == null) {
	    throw new MolFormatException("cannot read reaction into "
		+"non-reaction molecule object");
	}
        String mname = getTagProperty(root, "title");
        if (mname != null) {
            rxnmol.setName(mname);
        }

	// absStereo is read from the reaction element itself and applied to the reaction object.
	readAbsStereo(root.getAttributes(), rxnmol);

        NodeList children = root.getChildNodes();

        for (int iChild = 0; iChild < children.getLength(); iChild++) {
            Node child = children.item(iChild);
            String name = child.getNodeName();

            if (name.equalsIgnoreCase("arrow")) {
                try {
                    // A failure while reading the arrow is only reported; the components are still
                    // read.
                    readArrow(child, rxnmol);
                } catch (IOException e) {
                    System.err.println("Could not read reaction arrow properties.");
                    e.printStackTrace();
                }
            }

            // Each child is compared with all three list names, and a match maps the child's
            // molecules to the component type at the same index.
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                if (name.equalsIgnoreCase(REACTION_LIST_STRINGS[i])) {
                    int reactionComponentType = REACTION_LIST_IDS[i];
                    NodeList moleculeList = child.getChildNodes();

                    for (int iMoleculeList = 0;
			iMoleculeList < moleculeList.getLength();
			iMoleculeList++) {
                        Node molecule = moleculeList.item(iMoleculeList);
                        // name is reused for the inner element, which does not affect the outer
                        // comparisons because the list check is done before the inner loop starts.
                        name = molecule.getNodeName();

                        if (name.equalsIgnoreCase("molecule")) {
                            Molecule molNode = new Molecule();
			    molNode.setInputFormat("cml");
                            // The result replaces molNode. During a scheme read, this may be a
                            // Molecule read earlier under the same molID, and that shared object
                            // is what gets added.
                            molNode = readMolecule(molecule, molNode);
                            rxnmol.addComponent(molNode, reactionComponentType);
                        }
                    }
                }
            }
        }
        // Without an arrow element, or with incomplete arrow coordinates, a default arrow is set.
        if (rxnmol.getReactionArrow(false) == null) {
            rxnmol.setReactionArrow0();
        }
	// dimension holds whatever the last molecule read in this reaction left there.
	rxnmol.setDim(dimension);
    }

    private void readArrowProperties(NodeList root, RxnMolecule rxnmol) {
        MPropertyContainer arrowProps = new MPropertyContainer();
        for (int i = 0; i < root.getLength(); i++) {
            Node propNode = root.item(i);
            if (propNode.getNodeName().equalsIgnoreCase("property")) {
                NamedNodeMap attributes = propNode.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Node child = attributes.item(j);
                    if (child.getNodeName().equalsIgnoreCase("dictRef")) {
                        String dictRef = child.getNodeValue();
                        NodeList propChildren = propNode.getChildNodes();
                        for (int k = 0; k < propChildren.getLength(); k++) {
                            Node scalarNode = propChildren.item(k);
                            if (scalarNode.getNodeName().equalsIgnoreCase("scalar")) {
                                String propValue = scalarNode.getFirstChild().getNodeValue();
                                arrowProps.set(dictRef, new MStringProp(propValue));
                            }
                        }
                    }
                }
            }
        }
        String[] propKeyStrings = arrowProps.getKeys();
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        int arrowType = 0;
        for (int i = 0; i < propKeyStrings.length; i++) {
            String key = propKeyStrings[i];
            String value = (String) arrowProps.getObject(key);
            if (key.equalsIgnoreCase("x1")) {
                x1 = (new Double(value)).doubleValue();
            } else if (key.equalsIgnoreCase("y1")) {
                y1 = (new Double(value)).doubleValue();
            } else if (key.equalsIgnoreCase("x2")) {
                x2 = (new Double(value)).doubleValue();
            } else if (key.equalsIgnoreCase("y2")) {
                y2 = (new Double(value)).doubleValue();
            } else if (key.equalsIgnoreCase("arrowType")) {
                arrowType = (new Integer(value)).intValue();
            }
        }

        DPoint3[] arrow = {new DPoint3(), new DPoint3()};
        arrow[0].x = x1;
        arrow[0].y = y1;
        arrow[1].x = x2;
        arrow[1].y = y2;

        rxnmol.setReactionArrow(arrow);
        rxnmol.setReactionArrowType(arrowType);
    }

    /**
     * The arrow is set only when x1, y1, x2 and y2 are all present. A missing attribute clears
     * arrowok, and every later coordinate is then skipped as well. The type attribute is applied
     * independently of the coordinates.
     */
    private void readArrow(Node root, RxnMolecule rxnmol)
	throws IOException {
        DPoint3[] arrow = {new DPoint3(), new DPoint3()};
	boolean arrowok = true;

        String x1Str = getTagProperty(root, "x1");
	arrowok = x1Str != null;
	if (arrowok) {
            arrow[0].x = new Double(x1Str).doubleValue();
	}

        String y1Str = getTagProperty(root, "y1");
        if (y1Str != null && arrowok) {
            arrow[0].y = new Double(y1Str).doubleValue();
        } else {
	    arrowok = false;
	}

        String x2Str = getTagProperty(root, "x2");
        if (x2Str != null && arrowok) {
            arrow[1].x = new Double(x2Str).doubleValue();
        } else {
	    arrowok = false;
	}

        String y2Str = getTagProperty(root, "y2");
        if (y2Str != null && arrowok) {
            arrow[1].y = new Double(y2Str).doubleValue();
        } else {
	    arrowok = false;
	}

	if (arrowok) {
	    rxnmol.setReactionArrow(arrow);
	}

        // The arrow type is passed on as the raw attribute string.
        String arrowTypeString = getTagProperty(root, "type");
	if (arrowTypeString != null) {
	    rxnmol.setReactionArrowType(arrowTypeString);
	}

    }

    /**
     * Reads atoms in two forms: space-separated attribute lists on the atomArray element, and atom
     * child elements. Returns how many atoms the two forms gave in total.
     */
    private int readAtomArray(Node node, Molecule mol, Sgroup parentSg, Map atomIDMap,
                              Map allAtomIDMap, Map geometricParentIDMap, Map superAtomMap, Set totalH)
        throws MolFormatException {
        NamedNodeMap attributes = node.getAttributes();
        // Residue sequence numbering restarts for each atomArray, so the same residueId in two
        // arrays can get different numbers.
        Map residueSeqIDMap = new HashMap();
        int countA = readAtomAttributes(attributes, mol, parentSg, atomIDMap, allAtomIDMap,
                                        superAtomMap, residueSeqIDMap, totalH);
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeName().equalsIgnoreCase("atom")) {
                readAtom(child, mol, parentSg, atomIDMap, allAtomIDMap, superAtomMap,
                         residueSeqIDMap, geometricParentIDMap, totalH);
                countA++;
            }
        }

        return countA;
    }

    /**
     * Reads one atom element. An ID seen before at this level updates the atom already made for
     * it; otherwise a new atom is taken at the next free index.
     */
    private void readAtom(Node node, Molecule mol, Sgroup parentSg, Map atomIDMap,
                          Map allAtomIDMap, Map superAtomMap, Map residueSeqIDMap, Map geometricParentIDMap,
                          Set totalH)
        throws MolFormatException {
        String atomID = getTagProperty(node, "id");
        MolAtom atom = (MolAtom) allAtomIDMap.get(atomID);

        if (atom == null) {
            // The index is the number of IDs known so far at this level. Element number 6 is only
            // a default until elementType is applied below.
            atom = mol.reuseAtom(6, allAtomIDMap.size());
            allAtomIDMap.put(atomID, atom);
            atomIDMap.put(atom, atomID);
        }

        String elemType = getTagProperty(node, "elementType");
        Integer molFormalCharge = getTagPropertyAsInteger(node, "formalCharge");
        Integer hatom = getTagPropertyAsInteger(node, "hydrogenCount");
        Integer molValence = getTagPropertyAsInteger(node, "mrvValence");
        Integer isotope = getTagPropertyAsInteger(node, "isotope");
        String residueType = getTagProperty(node, "residueType");
        String residueSeq = getTagProperty(node, "residueId");
        String residueAtomId = getTagProperty(node, "residueAtomName");
        String xStr = getTagProperty(node, "x2");
        String yStr = getTagProperty(node, "y2");
        String x3Str = getTagProperty(node, "x3");
        String y3Str = getTagProperty(node, "y3");
        String z3Str = getTagProperty(node, "z3");
        // Coordinates start from the atom's current values, so attributes that are left out do not
        // reset an updated atom to zero.
        double x = atom.getX();
        double y = atom.getY();
        double z = atom.getZ();
        Integer map = getTagPropertyAsInteger(node, "mrvMap");
        String reactionStereo = getTagProperty(node, "reactionStereo");
        String stereoGroup = getTagProperty(node, "mrvStereoGroup");
        String specisotopePreferred = getTagProperty(node, "mrvSpecIsotopeSymbolPreferred");
        String radical = getTagProperty(node, "radical");
        String lonePairStr = getTagProperty(node, "lonePair");
        String rgroupRef = getTagProperty(node, "rgroupRef");
        String sgroupRef = getTagProperty(node, "sgroupRef");
        String attachmentPoint = getTagProperty(node, "attachmentPoint");
        String queryProps = getTagProperty(node, "mrvQueryProps");
        String alias = getTagProperty(node, "mrvAlias");
        String atextra = getTagProperty(node, "mrvExtraLabel");
        String pseudo = getTagProperty(node, "mrvPseudo");
        String setSeqStr = getTagProperty(node, "mrvSetSeq");
        String setExtraLabelSeqStr = getTagProperty(node, "mrvSetExtraLabelSeq");
        String linkNodeRep = getTagProperty(node, "mrvLinkNodeRep");
        String linkNodeOut = getTagProperty(node, "mrvLinkNodeOut");

        try {
            if (xStr != null) {
                x = Double.valueOf(xStr).doubleValue();
            }

            if (yStr != null) {
                y = Double.valueOf(yStr).doubleValue();
            }

            // 3D values are applied after 2D ones. When x2 and x3 are both given, x3 wins.
            if (x3Str != null) {
                x = Double.valueOf(x3Str).doubleValue();
            }

            if (y3Str != null) {
                y = Double.valueOf(y3Str).doubleValue();
            }

            if (z3Str != null) {
                z = Double.valueOf(z3Str).doubleValue();
            }


        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid property value");
        }

        // Parities are only recorded here. setParities resolves them after the bonds are added.
        if (node.hasChildNodes()) {
            readAtomParities(node, atom, geometricParentIDMap);
        }

        if (elemType != null) {
            setElementSymbol(atom, elemType);
        }

        boolean isRgroup = false;

        if (rgroupRef != null) {
            isRgroup = setRgroupRef(atom, rgroupRef);
        }

        // The returned atom can be the superatom that replaced this atom. Every property set after
        // this point goes to the returned object.
        if (sgroupRef != null) {
            int atomIndex = mol.indexOf(atom);
            atom = resolveSgroupAtom(mol, atomIndex, sgroupRef, parentSg, isRgroup,
                                     atomIDMap, allAtomIDMap, superAtomMap);
        }

        if (attachmentPoint != null) {
            setAttachmentPoint(atom, attachmentPoint, mol);
        }

        if (molFormalCharge != null) {
            atom.setCharge(molFormalCharge.intValue());
        }

        // The implicit count is the given total minus explicit H neighbours. For example,
        // hydrogenCount 3 with one explicit H gives 2 implicit. The atom is also added to totalH
        // so the final valence check skips it.
        if (hatom != null) {
            int explicit = atom.getExplicitHcount();
            atom.setImplicitHcount(hatom.intValue() - explicit);
	    totalH.add(atom);
        }

        if (molValence != null) {
            atom.setValenceProp(molValence);
        }

        if (isotope != null) {
            atom.setMassno(isotope.intValue());
        }

        // The residue type is set before residueAtomName, because setResidueAtomId looks the name
        // up by the atom's residue type.
        if (residueType != null) {
            setResidueType(atom, residueType);
        }

        if (residueSeq != null) {
            setResidueSeq(atom, residueSeq, residueSeqIDMap);
        }

        if (residueAtomId != null) {
            setResidueAtomId(atom, residueAtomId);
        }

        if (map != null) {
            atom.setAtomMap(map.intValue());
        }

        if (reactionStereo != null) {
            setReactionStereo(atom, reactionStereo);
        }

        if (stereoGroup != null) {
            setStereoGroup(atom, stereoGroup);
        }

        if (specisotopePreferred != null) {
            setSpecIsotopePreferred(atom, specisotopePreferred);
        }

        if (radical != null) {
            setRadical(atom, radical);
        }

        if (lonePairStr != null) {
            atom.setElectronProp(Integer.valueOf(lonePairStr));
        }

        // Query properties run before alias, because "A:" sets the element number that
        // unescapeAtomString checks when deciding whether to strip quotes.
        if (queryProps != null) {
            setQueryProps(atom, queryProps);
        }

        if (alias != null) {
            setAlias(atom, alias);
        }

        if (atextra != null) {
            setExtraLabel(atom, atextra);
        }

        if (pseudo != null) {
            setPseudoAtom(atom, pseudo);
        }

	if (setSeqStr != null) {
	    atom.setSetSeq(Integer.parseInt(setSeqStr));
	}

	if (setExtraLabelSeqStr != null) {
	    atom.setExtraLabelSetSeq(Integer.parseInt(setExtraLabelSeqStr));
	}

	if (linkNodeRep != null) {
	    setRepetitions(atom, linkNodeRep);
	}

	if (linkNodeOut != null) {
	    setLinkNodeOuter(atom, linkNodeOut);
	}
	
        // Nonzero x or y raises dimension to at least 2, and nonzero z sets 3. An atom at (0, 0,
        // 0) changes nothing.
        if ((x != 0 || y != 0) && dimension < 2) {
            dimension = 2;
        }

        if (z != 0) {
            dimension = 3;
        }
	mol.setDim(dimension);
        atom.setXYZ(x, y, z);
    }

    /**
     * Takes the attribute-list form first and then each bond child. Both forms add to the same
     * parallel lists, so indices stay aligned.
     */
    private void readBondArray(Node node, List bondAtom1, List bondAtom2, IntVector bondOrder, List bondParams)
        throws MolFormatException {
        readBondArrayRefs(node, bondAtom1, bondAtom2, bondOrder, bondParams);

        NodeList bondNodes = node.getChildNodes();

        for (int i = 0; i < bondNodes.getLength(); i++) {
            Node bondNode = bondNodes.item(i);

            if (bondNode.getNodeName().equalsIgnoreCase("bond")) {
                readBond(bondNode, bondAtom1, bondAtom2, bondOrder, bondParams);
            }
        }
    }

    /**
     * Builds one bond's flag word bo. Bits 0xf hold the order, 0x30 and 0x1c0 and 0x3f0 hold
     * stereo flags, 0xc00 holds topology, 0x3f000 holds set sequence, and bits from 0x4000000 hold
     * the reacting center. The atom IDs, flag word and query properties are then appended to the
     * lists.
     */
    private void readBond(Node bondNode, List bondAtom1, List bondAtom2, IntVector bondOrder, List bondParams)
        throws MolFormatException {
        String atom1 = null;
        String atom2 = null;
        String order = getTagProperty(bondNode, "order");
        String convention = getTagProperty(bondNode, "convention");
        String queryTypeBond = getTagProperty(bondNode, "queryType");
	String mrvQueryProps = getTagProperty(bondNode, "mrvQueryProps");
        String atomRefs2 = getTagProperty(bondNode, "atomRefs2");
	String topology = getTagProperty(bondNode, "topology");
        String setSeq = getTagProperty(bondNode, "mrvSetSeq");
	String reactingCenter = getTagProperty(bondNode, "mrvReactingCenter");
        // atomRefs2 must hold at least two tokens, checked below; extra tokens are ignored.
        if (atomRefs2 != null) {
            // Only the first two tokens are used as the bond's atoms.
            StringTokenizer tokenizer = new StringTokenizer(atomRefs2);
            atom1 = tokenizer.nextToken();
            atom2 = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
        }

        // The low order bits are overwritten by each of order, convention and queryType in turn,
        // so the last one present wins. For example, order "1" with queryType "SD" gives 5.
        int bo = 0;
        if (order != null) {
            bo = setBondOrder(order, bo);
        }
        if (convention != null) {
            bo = setBondConvention(convention, bo);
        }
	if (topology != null) {
	    bo = setBondTopology(topology, bo);
	}
        if (queryTypeBond != null) {
            bo = setBondQueryType(queryTypeBond, bo);
        }
	if (setSeq != null) {
	    // The set sequence is shifted into bits 12 and up. For example, mrvSetSeq "5" clears
	    // 0x3f000 and ORs in 0x5000.
	    bo = (bo & ~0x3f000) | (Integer.parseInt(setSeq) << 12);
	}
	if (reactingCenter != null) {
	    bo = setReactingCenterFlags(reactingCenter, bo);
	}

        if (bondNode.hasChildNodes()) {
            NodeList bondNodeChildren = bondNode.getChildNodes();

            for (int k = 0; k < bondNodeChildren.getLength(); k++) {
                Node bondNodeChild = bondNodeChildren.item(k);
                String nodeName = bondNodeChild.getNodeName();

                if (nodeName.equalsIgnoreCase("bondStereo")) {
                    String bondStereoConventionName = getTagProperty(bondNodeChild, "convention");

                    if (bondStereoConventionName == null) {
                        // The stereo code is the first text child of bondStereo, trimmed. W and H
                        // replace the 0x30 bits. C sets 0x80 and clears 0x40, and T does the
                        // reverse.
                        if (bondNodeChild.hasChildNodes()) {
                            NodeList bondStereoChildren = bondNodeChild.getChildNodes();

                            for (int i = 0; i < bondStereoChildren.getLength(); i++) {
                                Node textNode = bondStereoChildren.item(i);

                                if (textNode.getNodeType() == Node.TEXT_NODE) {
                                    nodeName = textNode.getNodeValue().trim();

                                    break;
                                }
                            }

                            if (nodeName == null) {
                                throw new MolFormatException("empty <bondStereo> element");
                            } else if (nodeName.equals("W")) {
                                bo = (bo & ~0x30) | 0x10;
                            } else if (nodeName.equals("H")) {
                                bo = (bo & ~0x30) | 0x20;
                            } else if (nodeName.equals("C")) {
                                bo = (bo & ~0x40) | 0x80;
                            } else if (nodeName.equals("T")) {
                                bo = (bo & ~0x80) | 0x40;
                            }
                        } else {
                            throw new MolFormatException("empty <bondStereo> element");
                        }
                    } else {
                        String bondStereoConventionValue = getTagProperty(bondNodeChild, "conventionValue");

                        if (bondStereoConventionValue == null) {
                            throw new MolFormatException("no conventionValue specified");
                        }

                        // An MDL code whose flags fit in 0x30 replaces the wedge bits, and one
                        // that fits in 0x1c0 replaces those. Code 3 gives 192, which goes to the
                        // second case. Unknown codes give 0, which matches the first case and
                        // clears 0x30. A non-numeric value is ignored.
                        if (bondStereoConventionName.toLowerCase().equals("mdl")) {
                            try {
                                int mdlFlags = mdlStereoFlags(Integer.parseInt(bondStereoConventionValue));

                                if (mdlFlags == (mdlFlags & 0x30)) {
                                    bo = (bo & ~0x30) | mdlFlags;
                                } else if (mdlFlags == (mdlFlags & 0x1c0)) {
                                    bo = (bo & ~0x1c0) | mdlFlags;
                                }
                            } catch (NumberFormatException ex) {
                            }
                        } else if (bondStereoConventionName.equalsIgnoreCase("BeldeTia")) {
                            // The BeldeTia convention replaces every bit in 0x3f0 with the parsed
                            // flags, discarding wedge and C/T bits set earlier for this bond.
                            bo = (bo & ~0x3f0) | beldeTiaStereoFlags(bondStereoConventionValue);
                        }
                    }
                }
            }
        }

        // Both IDs must be present, for example atomRefs2 "a1 a2". With one token or no atomRefs2,
        // the bond is rejected.
        if (atom1 == null || atom2 == null) {
            throw new MolFormatException("Less than two atomRefs defined");
        }

        bondAtom1.add(atom1);
        bondAtom2.add(atom2);
        bondOrder.add(bo);
        // Each entry is a one-element array holding mrvQueryProps, which is null when the
        // attribute is absent.
        bondParams.add(new Object[] {mrvQueryProps});
    }

    /**
     * Adds all queued bonds to mol and empties the lists. Returns false only when nothing was
     * queued, so a second flush at the same level adds nothing twice.
     */
    private boolean addBondsFromArrays(Molecule mol, Map allAtomIDMap, List bondAtom1, List bondAtom2,
    IntVector bondOrder, List bondParams) throws MolFormatException {
        if (bondAtom1.size() == 0) {
            return false;
        }

        int nbonds = bondAtom1.size();

        // The four lists must line up index by index. A bondArray attribute form with fewer order
        // tokens than atom tokens fails here.
        if (bondAtom2.size() != nbonds || bondOrder.size() != nbonds || bondParams.size() != nbonds) {
            throw new MolFormatException("Bond arrays must have equal size");
        }

        for (int i = 0; i < nbonds; i++) {
            String id1 = (String) bondAtom1.get(i);
            String id2 = (String) bondAtom2.get(i);
            // IDs are looked up only among this level's atoms.
            MolAtom from = (MolAtom) allAtomIDMap.get(id1);
            MolAtom to = (MolAtom) allAtomIDMap.get(id2);

            if (from == null || to == null) {
                throw new MolFormatException("Atom " + (from == null ? id1 : id2) + " does not exist in bond definition " + id1 + "-" + id2);
            }

            int order = 0;

            if (bondOrder.size() != 0) {
                order = bondOrder.get(i);
            }

            MolBond b;
	    String qprop = (String)(((Object [])bondParams.get(i))[0]);
            // A query property other than "0" makes a query bond from its "str:" text; otherwise a
            // plain bond of the queued order is made.
            if (qprop != null && !qprop.equals("0")) {
                b = createQueryBond(from, to, qprop);
            } else {
                b = new MolBond(from, to, order);
            }

            // An explicit bond to hydrogen (element 1) takes one implicit H from the other atom,
            // when that count is positive. For example, a carbon with 3 implicit H bonded to an
            // explicit H drops to 2.
            if (from.getAtno() == 1) {
                int aHcount = to.getNonQueryImplicitHcount();

                if (aHcount > 0) {
                    to.setNonQueryImplicitHcount(aHcount - 1);
                }
            }

            if (to.getAtno() == 1) {
                int aHcount = from.getNonQueryImplicitHcount();

                if (aHcount > 0) {
                    from.setNonQueryImplicitHcount(aHcount - 1);
                }
            }

            mol.add(b);
        }

        bondAtom1.clear();
        bondAtom2.clear();
        bondOrder.clear();
        bondParams.clear();
        return true;
    }
    
    /**
     * Turns the stored bond indices of each repeating-unit S-group into crossing bonds. A
     * non-empty correspondence list is paired with the bond list. Otherwise, exactly four bonds
     * give two head bonds and two tail bonds, and any other count is ignored.
     */
    private void linkRepeatingUnitCrossingBonds(Molecule mol, Map sgroupIDMap,
                                                Map bondArrayMap, Map correspondenceMap) {
        for (Iterator it = sgroupIDMap.keySet().iterator(); it.hasNext();) {
            Object sgID = it.next();
            RepeatingUnitSgroup rusg;
            Sgroup sg = (Sgroup) sgroupIDMap.get(sgID);
            if (!(sg instanceof RepeatingUnitSgroup)) {
                continue;
            } else {
                rusg = (RepeatingUnitSgroup) sg;
            }

            IntVector correspondence = (IntVector) correspondenceMap.get(sgID);
            IntVector bondArray = (IntVector) bondArrayMap.get(sgID);
            if (correspondence == null || bondArray == null) {
                continue;
            }
            if (correspondence.size() != 0) {
                rusg.addCrossingBonds(bondsByIndex(correspondence, mol),
                        bondsByIndex(bondArray, mol));
            } else if (bondArray.size() == 4) {
                ArrayList bonds = bondsByIndex(bondArray, mol);
                rusg.setHeadCrossingBonds(new MolBond[]{(MolBond) bonds.get(0), (MolBond) bonds.get(1)});
                rusg.setTailCrossingBonds(new MolBond[]{(MolBond) bonds.get(2), (MolBond) bonds.get(3)});
            }
        }
    }

    /**
     * Indices are zero-based positions in mol's bond list, as produced by readIndexList.
     */
    private ArrayList bondsByIndex(IntVector indeces, Molecule mol) {
        ArrayList al = new ArrayList();
        int sz = indeces.size();
        for (int i=0; i<sz; ++i) {
            al.add(mol.getBond(indeces.get(i)));
        }
        return al;
    }

    /**
     * Fills graph with the atoms named in atomRefs, checking the first map and then the second,
     * which comes from the enclosing level. Returns false without touching the maps when the
     * attribute is absent, leaving graph emptied.
     */
    private boolean readAtomRefs(Node node, SelectionMolecule graph, Map atomIDMap, Map allAtomIDMap)
        throws MolFormatException {
        graph.removeAll();

	String molRefs;
        if ((molRefs = getTagProperty(node, "atomRefs")) == null) {
            return false;
        }
	StringTokenizer tok = new StringTokenizer(molRefs);
	while (tok.hasMoreTokens()) {
	    String atomID = tok.nextToken();
	    MolAtom atom = (MolAtom) atomIDMap.get(atomID);

	    if (atom == null) {
		atom = (MolAtom) allAtomIDMap.get(atomID);
		if (atom == null) {
		    throw new MolFormatException("unknown atom ID \"" + atomID + "\"");
		}
	    }
	    graph.add(atom);
	}
	return true;
    }

    /**
     * Builds the S-group described by one nested molecule element, using its role as the type and
     * id or molID as the key. It reuses an S-group already registered under that key. Nested
     * molecule children are then read recursively, with the new S-group as their parent.
     */
    private void readSgroupMolecule(Node node, String name, Molecule imol, Sgroup parentSg,
                                    Map globalAtomIDMap, Map justAtomIDMap, Map sgroupIDMap,
                                    Map parentSgroupIDMap, Map bondArrayMap, Map correspondenceMap)
        throws MolFormatException {
        // Called only with "molecule" here, so this means the element has children to read.
        boolean hasMolChild = !name.equalsIgnoreCase("molecule") || node.hasChildNodes();
        // fall back to the enclosing sgroup registry if this level has none yet
        Map sgroupMap = sgroupIDMap.isEmpty() && parentSgroupIDMap != null ? parentSgroupIDMap : sgroupIDMap;
        // At the top level nothing encloses, so an empty map makes the fallback lookup in
        // readAtomRefs find nothing.
        if (justAtomIDMap == null) { justAtomIDMap = new HashMap(); } // none encloses the top level

        String sgType = getTagProperty(node, "role");
        // id is preferred over molID.
        String sgID = getMolID(node);
	Molecule mol = imol;
	// S-groups belong to the root structure, so an RgMolecule is replaced by its root.
	if (imol instanceof RgMolecule) {
	    mol = ((RgMolecule)imol).getRoot();
	}

        // Without an id or molID, or without a role, no sgroup is built, but nested molecule
        // children are still read below.
        if (sgID != null && sgType != null
                && (sgType.equals("Sgroup")
                || sgType.equals("SuperatomSgroup")
                || sgType.equals("MultipleSgroup")
                || sgType.equals("DataSgroup")
                || sgType.equals("ComponentSgroup")
                || sgType.equals("MixtureSgroup")
                || sgType.equals("FormulationSgroup")
                || sgType.equals("SruSgroup")
                || sgType.equals("MulticenterSgroup")
		|| sgType.equals("GenericSgroup")
                || sgType.equals("MerSgroup")
                || sgType.equals("MonomerSgroup")
                || sgroupTypeCode(sgType) > -1
                )) {
            // A registered entry may be the SuperatomSgroup that resolveSgroupAtom created for
            // atoms whose sgroupRef names this ID. The branches below treat that entry as a
            // placeholder holding those atoms.
            Sgroup sg = (Sgroup) sgroupMap.get(sgID);

            if (sg == null) {
                if (sgType.equals("SuperatomSgroup")) {
                    sg = new SuperatomSgroup(mol);
                } else if (sgType.equals("MultipleSgroup")) {
                    sg = new Sgroup(mol, 1);
                } else if (sgType.equals("DataSgroup")) {
                    sg = new Sgroup(mol, 10);
                } else if (sgType.equals("ComponentSgroup")) {
                    sg = new Sgroup(mol, 13);
                } else if (sgType.equals("MixtureSgroup")) {
                    sg = new Sgroup(mol, 8);
                } else if (sgType.equals("FormulationSgroup")) {
                    sg = new Sgroup(mol, 9);
                } else if (sgType.equals("SruSgroup")) {
                    sg = new Sgroup(mol, 2);
                } else if (sgType.equals("MulticenterSgroup")) {
                    sg = new Sgroup(mol, 14);
                } else if (sgType.equals("GenericSgroup")) {
                    sg = new Sgroup(mol, 12);
                } else if (sgType.equals("MerSgroup")) {
                    sg = new Sgroup(mol, 4);
                } else if (sgType.equals("MonomerSgroup")) {
                    sg = new Sgroup(mol, 3);
                } else if (sgroupTypeCode(sgType) > -1) {
                    sg = new Sgroup(mol, sgroupTypeCode(sgType));

                } else {
                    return;
                }
            }

            // subscript and charge location
            String dispName = getTagProperty(node, "title");
            if (dispName != null) {
                sg.setSubscript(dispName);
            }
            String charLocString = getTagProperty(node, "charge");
            if (charLocString != null) {
                // "onAtoms" sets charge location 1 and "onBracket" sets 2. Other values keep the
                // default.
                if (charLocString.equals("onAtoms")) {
                    sg.setChargeLocation(1);
                } else if (charLocString.equals("onBracket")) {
                    sg.setChargeLocation(2);
                }
            }
            if (sg instanceof SuperatomSgroup) {
                SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
                // The left and right names are set even when absent, so a missing attribute stores
                // null.
                String label = getTagProperty(node, "leftName");
                sa.setLeftName(label);
                label = getTagProperty(node, "rightName");
                sa.setRightName(label);
                String cl = getTagProperty(node, "labelCenter");
                if (cl != null) {
                    // "AUTO" is stored as -1; any other value must parse as an integer.
                    if (cl.equals("AUTO")) {
                        sa.setLabelCenter(-1);
                    } else {
                        sa.setLabelCenter(Integer.parseInt(cl));
                    }
                }
            }

            if (sgType.equals("MultipleSgroup")) {
                SelectionMolecule graph = new SelectionMolecule();
                readAtomRefs(node, graph, globalAtomIDMap, justAtomIDMap);
                // The expanded atoms are those already attached to the placeholder through their
                // sgroupRef. atomRefs supplies the repeating-unit atoms.
                MolAtom[] expatoms = sg.getAtomArray();
                MolAtom[] ruatoms = graph.getAtomArray();
                boolean calculated = dispName != null;

                // Atoms are first detached from the placeholder and then attached to the new
                // MultipleSgroup, which replaces the placeholder under sgID.
                for (int i = 0; i < expatoms.length; i++) {
                    mol.setSgroupParent(expatoms[i], sg, false);
                }

                MultipleSgroup msg = new MultipleSgroup(mol, !calculated);
                // With a title, the subscript is kept as given. Without one, the multiplier is the
                // expanded atom count over the repeating unit count, in integer division. For
                // example, 6 expanded and 2 unit atoms give 3. Without unit atoms it stays unset.
                if (calculated) {
                    msg.setSubscript(sg.getSubscript());
                } else if (ruatoms.length != 0) {
                    msg.setMultiplier(expatoms.length / ruatoms.length);
                }

                for (int i = 0; i < expatoms.length; i++) {
                    mol.setSgroupParent(expatoms[i], msg, true);
                }

                for (int i = 0; i < ruatoms.length; i++) {
                    msg.setRepeatingUnitAtom(ruatoms[i], true);
                }
		
                sgroupMap.put(sgID, msg);

                if (parentSg != null) {
                    parentSg.addChildSgroup(msg);
                }
            } else if (sgType.equals("SuperatomSgroup")) {
                // The superatom is attached to its parent before its own content is read, so
                // nested levels find it already linked.
                if (parentSg != null) {
                    parentSg.addChildSgroup(sg);
                }

                if (node.hasChildNodes()) {
                    Molecule graph = new Molecule();
                    // The superatom's content is read as a level of its own, into a temporary
                    // molecule. It gets its own ID maps, and falls back to this level's IDs and
                    // S-groups.
                    readChildNodesWithMaps(node.getChildNodes(), graph, sg, globalAtomIDMap, sgroupIDMap);

                    SelectionMolecule sgGraph = sg.getSgroupGraph();
                    sgGraph.fuse(graph);

                    // Atoms of child S-groups are added to the superatom's graph. Contracted
                    // children contribute only their visible atoms, as collectSgroupAtoms decides.
                    for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                        collectSgroupAtoms(sgGraph, sg.getChildSgroup(i));
                    }

                    sg.setSgroupGraph(sgGraph);

                    // Each child S-group's atoms are attached both to that child and to this
                    // superatom.
                    for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                        Sgroup csg = sg.getChildSgroup(i);
                        MolAtom[] satoms = csg.getSgroupGraph().getAtomArray();

                        for (int j = 0; j < satoms.length; j++) {
                            mol.setSgroupParent(satoms[j], csg, true);
                            mol.setSgroupParent(satoms[j], sg, true);
                        }
                    }
                }
            } else if (sgType.equals("DataSgroup")) {
                DataSgroup dsg = new DataSgroup(mol);
                SelectionMolecule graph = new SelectionMolecule();
                MolAtom[] sgatoms = null;

                // With atomRefs, the listed atoms form the data S-group. Without it, the
                // placeholder's atoms are used. In either case they move from the placeholder to
                // the new DataSgroup.
                if (readAtomRefs(node, graph, globalAtomIDMap, justAtomIDMap)) {
                    sgatoms = graph.getAtomArray();
                } else {
                    sgatoms = sg.getAtomArray();
                }

                for (int i = 0; i < sgatoms.length; i++) {
                    mol.setSgroupParent(sgatoms[i], sg, false);
                }

                for (int i = 0; i < sgatoms.length; i++) {
                    mol.setSgroupParent(sgatoms[i], dsg, true);
                }

                dsg.setFieldName(getTagProperty(node, "fieldName"));
                dsg.setFieldType(getTagProperty(node, "fieldType"));
                dsg.setUnits(getTagProperty(node, "units"));

                // x and y are required, since both values are parsed unconditionally.
                dsg.setX(Double.parseDouble(getTagProperty(node, "x")));
                dsg.setY(Double.parseDouble(getTagProperty(node, "y")));
                // Data is detached unless the value is "false", and placement is absolute unless
                // it is "Relative". Units are shown only for the exact text "Unit displayed".
                dsg.setDataDetached(!"false".equalsIgnoreCase(getTagProperty(node, "dataDetached")));
                dsg.setAbsolutePlacement(!"Relative".equals(getTagProperty(node, "placement")));
                dsg.setUnitDisplayed("Unit displayed".equals(getTagProperty(node, "unitsDisplayed")));

                Integer displayedChars = getTagPropertyAsInteger(node, "displayedChars");
                if (displayedChars != null) {
                    dsg.setDisplayedChars(displayedChars);
                }

                Integer displayedLines = getTagPropertyAsInteger(node, "displayedLines");
                if (displayedLines != null) {
                    dsg.setDisplayedLines(displayedLines);
                }
                String tag = getTagProperty(node, "tag");
                if (tag != null) {
                    dsg.setTag(tag.charAt(0));
                }
                Integer pos = getTagPropertyAsInteger(node, "pos");
                if (pos != null) {
                    dsg.setPos(pos);
                }
                dsg.setQueryCode(getTagProperty(node, "queryType"));
                dsg.setQueryOp(getTagProperty(node, "queryOp"));

                dsg.setChargeLocation(sg.getChargeLocation());

                // data lines: fieldData, fieldData1, fieldData2, ...
                String sfx;
                int ndx = 0;

                sfx = ndx == 0 ? "" : Integer.toString(ndx);
                // Lines are read while the next numbered attribute exists, so the first gap ends
                // the list. fieldData3 without fieldData2 is never read.
                for (String fieldData = getTagProperty(node, "fieldData" + sfx);
                        fieldData != null;
                        fieldData = getTagProperty(node, "fieldData" + sfx)) {
                    dsg.addDataLine(fieldData);
                    ndx++;
                    sfx = ndx == 0 ? "" : Integer.toString(ndx);

                }

                sgroupMap.put(sgID, dsg);

                if (parentSg != null) {
                    parentSg.addChildSgroup(dsg);
                }
            } else if (sgType.equals("ComponentSgroup")
                    || sgType.equals("MixtureSgroup")
                    || sgType.equals("FormulationSgroup")
		    || sgType.equals("GenericSgroup")
                    || sgType.equals("MerSgroup")
                    || sgType.equals("MonomerSgroup")
                    ) {
                SelectionMolecule graph = new SelectionMolecule();
                readAtomRefs(node, graph, globalAtomIDMap, justAtomIDMap);

                // The registered entry is kept when its type already matches the role. Otherwise a
                // new S-group of the role's type is made, and the old entry is detached from the
                // listed atoms and passes on its subscript.
                Sgroup rgroup = sg;

                if (sgType.equals("ComponentSgroup")) {
                    if (rgroup.getType() != 13) {
                        rgroup = new Sgroup(mol, 13);
                    }
                } else if (sgType.equals("MixtureSgroup")) {
                    if (rgroup.getType() != 8) {
                        rgroup = new Sgroup(mol, 8);
                    }
                } else if (sgType.equals("FormulationSgroup")) {
                    if (rgroup.getType() != 9) {
                        rgroup = new Sgroup(mol, 9);
                    }
                } else if (sgType.equals("GenericSgroup")) {
                    if (rgroup.getType() != 12) {
                        rgroup = new Sgroup(mol, 12);
                    }
                } else if (sgType.equals("MerSgroup")) {
                    if (rgroup.getType() != 4) {
                        rgroup = new Sgroup(mol, 4);
                    }
                } else if (sgType.equals("MonomerSgroup")) {
                    if (rgroup.getType() != 3) {
                        rgroup = new Sgroup(mol, 3);
                    }
                }
		
                MolAtom[] sgatoms = graph.getAtomArray();

                if (rgroup != sg) {
                    for (int i = 0; i < sgatoms.length; i++) {
                        mol.setSgroupParent(sgatoms[i], sg, false);
                    }
                    rgroup.setSubscript(sg.getSubscript());
                }
                if (parentSg != null) {
                    parentSg.addChildSgroup(rgroup);
                }

                for (int i = 0; i < sgatoms.length; i++) {
                    mol.setSgroupParent(sgatoms[i], rgroup, true);
                }

                rgroup.setChargeLocation(sg.getChargeLocation());

                NodeList rgChildren = node.getChildNodes();
                for (int i = 0; i < rgChildren.getLength() && i < 2; i++) {
                    Node bnode = rgChildren.item(i);
                    if (bnode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    readCoordinates(bnode, rgroup);
                }

                sgroupMap.put(sgID, rgroup);
            } else if (sgType.equals("MulticenterSgroup")) {
                // When the parent S-group is expanded, the multicenter S-group is built in the
                // parent S-group's molecule instead of this one.
                Molecule cmp = mol;
                if (parentSg != null && parentSg instanceof Expandable
                        && ((Expandable) parentSg).isExpanded()) {
                    cmp = parentSg.getParentMolecule();
                }
                readMulticenterSgroup(node, cmp, sg, sgID, parentSg,
                                sgroupMap, globalAtomIDMap, justAtomIDMap);
            } else if (sgroupTypeCode(sgType) > -1) {
                // Polymer roles become a RepeatingUnitSgroup. The copolymer subtype comes from the
                // role name, and the placeholder's subscript and charge location are copied over.
                SelectionMolecule graph = new SelectionMolecule();
                readAtomRefs(node, graph, globalAtomIDMap, justAtomIDMap);

                RepeatingUnitSgroup rgroup = new RepeatingUnitSgroup(mol, sgroupTypeCode(sgType));
                rgroup.setSubType(copolymerSubType(sgType));

                MolAtom[] sgatoms = graph.getAtomArray();
                attachSgroupParents(sgatoms, rgroup, sg);

                rgroup.setSubscript(sg.getSubscript());

                rgroup.setChargeLocation(sg.getChargeLocation());

                // Bond indices are only stored here. linkRepeatingUnitCrossingBonds resolves them
                // after all bonds of the level are added.
                IntVector correspondence = readIndexList(node, "correspondence");
                IntVector bondarray = readIndexList(node, "bondList");
                correspondenceMap.put(sgID, correspondence);
                bondArrayMap.put(sgID, bondarray);
                readConnectivity(node, rgroup);

                sgroupMap.put(sgID, rgroup);

                if (parentSg != null) {
                    parentSg.addChildSgroup(rgroup);
                }

            }
        }

        if ("SuperatomSgroup".equals(sgType)) { // superatom children were read above
            return;
        }

        // An empty molecule element has no nested S-groups to read.
        if (!hasMolChild) {
            return;
        }

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = child.getNodeName();
            if (tag.equalsIgnoreCase("molecule")) {
                // The S-group just stored under sgID becomes the parent of nested ones. It is null
                // when no S-group was built.
                readSgroupMolecule(child, tag, mol, (Sgroup)sgroupMap.get(sgID), globalAtomIDMap, justAtomIDMap,
                        sgroupIDMap, parentSgroupIDMap, bondArrayMap, correspondenceMap);
            }
        }
    }

    /**
     * Builds a MulticenterSgroup in cmp from atomRefs, moves those atoms away from the
     * placeholder, sets the optional center atom, and replaces the placeholder under sgID.
     */
    private void readMulticenterSgroup(Node node, Molecule cmp, Sgroup sg, String sgID,
                                       Sgroup parentSg, Map sgroupIDMap, Map allAtomIDMap,
                                       Map atomIDMap)
        throws MolFormatException {
        SelectionMolecule graph = new SelectionMolecule();
        readAtomRefs(node, graph, allAtomIDMap, atomIDMap);

        MulticenterSgroup mcsg = new MulticenterSgroup(cmp);
        mcsg.setChargeLocation(sg.getChargeLocation());
	
        MolAtom[] sgatoms = graph.getAtomArray();

        for (int i = 0; i < sgatoms.length; i++) {
            cmp.setSgroupParent(sgatoms[i], sg, false);
        }

        for (int i = 0; i < sgatoms.length; i++) {
            cmp.setSgroupParent(sgatoms[i], mcsg, true);
        }

        mcsg.setCentralAtom(findCenterAtom(node, allAtomIDMap, atomIDMap));

        sgroupIDMap.put(sgID, mcsg);

        if (parentSg != null) {
            parentSg.addChildSgroup(mcsg);
        }
    }

    /**
     * Returns the atom named by the center attribute, or null when there is none. An ID found in
     * neither map is an error.
     */
    private MolAtom findCenterAtom(Node node, Map allAtomIDMap, Map atomIDMap)
        throws MolFormatException {
        MolAtom cAtom = null;
        String atomID;

        if ((atomID = getTagProperty(node, "center")) != null) {
            cAtom = (MolAtom) allAtomIDMap.get(atomID);

            if (cAtom == null) {
                cAtom = (MolAtom) atomIDMap.get(atomID);
                if (cAtom == null) {
                    throw new MolFormatException("unknown atom ID \"" + atomID + "\"");
                }
            }
        }

        return cAtom;
    }

    /**
     * Parses tokens such as "b3" into zero-based bond indices by dropping the first character. For
     * example, "b1 b4" gives 0 and 3. An absent attribute gives an empty vector.
     */
    private IntVector readIndexList(Node node, String indexName)
        throws MolFormatException {

        IntVector v = new IntVector();
        String bondarray;

        if ((bondarray = getTagProperty(node, indexName)) != null) {
            StringTokenizer st = new StringTokenizer(bondarray);

            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                int idx = -1;

                try {
                    idx = Integer.parseInt(name.substring(1));
                } catch (NumberFormatException ex) {
                    throw new MolFormatException("unknown bond ID \"" + name + "\"");
                }

                v.add(idx - 1);
            }
        }

        return v;
    }

    private void readAbsStereo(NamedNodeMap attrs, Molecule mol) {
        if (attrs != null) {
            Node astr = attrs.getNamedItem("absStereo");
            if (astr != null) {
                mol.setAbsStereo(astr.getNodeValue().equals("true"));
            }
        }
    }

    /**
     * Reads the attribute-list form of atomArray. The atomID tokens create atoms at indices 0, 1,
     * 2 and so on, and each other list applies its k-th token to atom k. Returns the number of
     * atomID tokens. Without atomID it reads nothing and returns 0.
     */
    private int readAtomAttributes(NamedNodeMap attrs, Molecule mol, Sgroup parentSg, Map atomIDMap, Map allAtomIDMap, Map superAtomMap, Map residueSeqIDMap, Set totalH)
        throws MolFormatException {
        Node node;
	
        if ((node = attrs.getNamedItem("atomID")) == null) {
            return 0;
        }

        String atomIDs = node.getNodeValue();
        StringTokenizer st = new StringTokenizer(atomIDs);
        int ndx = 0;

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Indices start at 0 for each atomArray, not after atoms read earlier.
            MolAtom atom = mol.reuseAtom(6, ndx);

            allAtomIDMap.put(token, atom);
            atomIDMap.put(atom, token);
            ndx++;
        }

	int atomCount = ndx;

        if ((node = attrs.getNamedItem("elementType")) != null) {
            String elemTypes = node.getNodeValue();
            st = new StringTokenizer(elemTypes);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String elemType = st.nextToken();
                MolAtom atom = mol.getAtom(ndx);
                setElementSymbol(atom, elemType);
                ndx++;
            }
        }

	boolean isRgroup[] = null;
        if ((node = attrs.getNamedItem("rgroupRef")) != null) {
            String rgRefs = node.getNodeValue();
	    // Sized by the molecule's atom count, so sgroupRef below can check each index, even one
	    // beyond the rgroupRef tokens given.
	    isRgroup = new boolean [mol.getAtomCount()];
            st = new StringTokenizer(rgRefs);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String rgRef = st.nextToken();
            	MolAtom atom = mol.getAtom(ndx);
                isRgroup[ndx] = setRgroupRef(atom, rgRef);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("sgroupRef")) != null) {
            String atomRefs = node.getNodeValue();
            st = new StringTokenizer(atomRefs);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String atomRef = st.nextToken();

                // Only atoms whose rgroupRef was positive count as R-group references. For
                // example, rgroupRef "0 2" marks only the second atom.
                resolveSgroupAtom(mol, ndx, atomRef, parentSg, isRgroup!=null && isRgroup[ndx], atomIDMap, allAtomIDMap, superAtomMap);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("attachmentPoint")) != null) {
            String attIDs = node.getNodeValue();
            st = new StringTokenizer(attIDs);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                setAttachmentPoint(mol.getAtom(ndx), token, mol);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("isotope")) != null) {
            String massnos = node.getNodeValue();
            st = new StringTokenizer(massnos);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String massnoStr = st.nextToken();

                try {
                    int massno = Integer.parseInt(massnoStr);
                    mol.getAtom(ndx).setMassno(massno);
                } catch (NumberFormatException ex) {
                }

                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("formalCharge")) != null) {
            String charges = node.getNodeValue();
            st = new StringTokenizer(charges);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String chargeStr = st.nextToken();

                try {
		    // A leading "+" is dropped before parsing, so "+1" and "1" both give charge 1.
		    if (chargeStr.startsWith("+")) {
			chargeStr = chargeStr.substring(1);
		    }
                    int chg = Integer.parseInt(chargeStr);
                    mol.getAtom(ndx).setCharge(chg);
                } catch (NumberFormatException ex) {
                }

                ndx++;
            }
        } else {
            // Without formalCharge, every atom in the molecule gets charge 0, including atoms from
            // earlier arrays.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setCharge(0);
            }
        }

        if ((node = attrs.getNamedItem("hydrogenCount")) != null) {
            String hs = node.getNodeValue();
            st = new StringTokenizer(hs);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String hStr = st.nextToken();

                try {
                    int h = Integer.parseInt(hStr);
                    int exh;
                    MolAtom atom = mol.getAtom(ndx);
                    exh = atom.getExplicitHcount();
                    // As in readAtom, the implicit count is the given total minus explicit H
                    // neighbours, and the atom is added to totalH.
                    atom.setImplicitHcount(h - exh);
		    totalH.add(atom);
                } catch (NumberFormatException ex) {
                }

                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvValence")) != null) {
            String mrvValences = node.getNodeValue();
            st = new StringTokenizer(mrvValences);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String mrvValenceStr = st.nextToken();

                // "-" is a placeholder that leaves that atom's valence unchanged.
                if (!mrvValenceStr.equals("-")) {
                    try {
                        int vp = Integer.parseInt(mrvValenceStr);
                        mol.getAtom(ndx).setValenceProp(vp);
                    } catch (NumberFormatException ex) {
                    }
                }

                ndx++;
            }
        }
	
        if ((node = attrs.getNamedItem("residueType")) != null) {
            String residues = node.getNodeValue();
            st = new StringTokenizer(residues);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String resType = st.nextToken();
                setResidueType(mol.getAtom(ndx), resType);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("residueId")) != null) {
            String resids = node.getNodeValue();
            st = new StringTokenizer(resids);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String resSeq = st.nextToken();
                setResidueSeq(mol.getAtom(ndx), resSeq, residueSeqIDMap);
                ndx++;
            }

        }

        if ((node = attrs.getNamedItem("residueAtomName")) != null) {
            String resatids = node.getNodeValue();
            st = new StringTokenizer(resatids);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String resAtId = st.nextToken();
                setResidueAtomId(mol.getAtom(ndx), resAtId);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvMap")) != null) {
            String mapsets = node.getNodeValue();
            st = new StringTokenizer(mapsets);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String mapNum = st.nextToken();

                try {
                    int map = Integer.parseInt(mapNum);
                    mol.getAtom(ndx).setAtomMap(map);
                } catch (NumberFormatException ex) {
                }

                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("reactionStereo")) != null) {
            String rxSts = node.getNodeValue();

            st = new StringTokenizer(rxSts);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String rs = st.nextToken();

                setReactionStereo(mol.getAtom(ndx), rs);

                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvStereoGroup")) != null) {
            String grp = node.getNodeValue();

            st = new StringTokenizer(grp);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String st1 = st.nextToken();

                setStereoGroup(mol.getAtom(ndx), st1);

                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvSpecIsotopeSymbolPreferred")) != null) {
            String grp = node.getNodeValue();

            st = new StringTokenizer(grp);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String st1 = st.nextToken();

                setSpecIsotopePreferred(mol.getAtom(ndx), st1);

                ndx++;
            }
        }
	
        if ((node = attrs.getNamedItem("radical")) != null) {
            String rdsStr = node.getNodeValue();
            st = new StringTokenizer(rdsStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String rad = st.nextToken();

                setRadical(mol.getAtom(ndx), rad);

                ndx++;
            }
        }
	
        if ((node = attrs.getNamedItem("lonePair")) != null) {
            String rdsStr = node.getNodeValue();
            st = new StringTokenizer(rdsStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String ep = st.nextToken();

                mol.getAtom(ndx).setElectronProp(Integer.valueOf(ep));
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvQueryProps")) != null) {
            String qpropStr = node.getNodeValue();
            st = new StringTokenizer(qpropStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String qprop = st.nextToken();
                setQueryProps(mol.getAtom(ndx), qprop);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvAlias")) != null) {
            String aliasstr = node.getNodeValue();
            st = new StringTokenizer(aliasstr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String alias = st.nextToken();
                setAlias(mol.getAtom(ndx), alias);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvExtraLabel")) != null) {
            String atextraStr = node.getNodeValue();
            st = new StringTokenizer(atextraStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String atextra = st.nextToken();
                setExtraLabel(mol.getAtom(ndx), atextra);
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvPseudo")) != null) {
            String pseudoStr = node.getNodeValue();
            st = new StringTokenizer(pseudoStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String pseudo = st.nextToken();
                setPseudoAtom(mol.getAtom(ndx), pseudo);
                ndx++;
            }
        }
	
        if ((node = attrs.getNamedItem("mrvSetSeq")) != null) {
            String setSeqStr = node.getNodeValue();
            st = new StringTokenizer(setSeqStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String setSeq = st.nextToken();
		MolAtom atom = mol.getAtom(ndx);
                atom.setSetSeq(Integer.parseInt(setSeq));
                ndx++;
            }
        }
	
        if ((node = attrs.getNamedItem("mrvSetExtraLabelSeq")) != null) {
            String setSeqStr = node.getNodeValue();
            st = new StringTokenizer(setSeqStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String setSeq = st.nextToken();
		MolAtom atom = mol.getAtom(ndx);
                atom.setExtraLabelSetSeq(Integer.parseInt(setSeq));
                ndx++;
            }
        }

        if ((node = attrs.getNamedItem("mrvLinkNodeRep")) != null) {
            String linkNodeRepStr = node.getNodeValue();
            st = new StringTokenizer(linkNodeRepStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String linkNodeRep = st.nextToken();
                setRepetitions(mol.getAtom(ndx), linkNodeRep);
                ndx++;
            }
        }
	
        if ((node = attrs.getNamedItem("mrvLinkNodeOut")) != null) {
            String linkNodeOutStr = node.getNodeValue();
            st = new StringTokenizer(linkNodeOutStr);
            ndx = 0;

            while (st.hasMoreTokens()) {
                String linkNodeOut = st.nextToken();
                setLinkNodeOuter(mol.getAtom(ndx), linkNodeOut);
                ndx++;
            }
        }
	
        // coordinate arrays: x2, y2, z2, x3, y3, z3
        for (int axis = 2; axis <= 3; axis++) {
            for (int c = 0; c < 3; c++) {
                // The attribute names are built as x2, y2, z2, x3, y3 and z3. The 3D lists are
                // read after the 2D lists and overwrite them.
                if ((node = attrs.getNamedItem(String.valueOf((char) ('x' + c)) + axis)) != null) {
                    String coords = node.getNodeValue();
                    // The mere presence of any 3D list sets dimension 3, whatever its values. A 2D
                    // list only raises dimension to 2.
                    if (axis == 2 && dimension < 2) {
                        dimension = 2;
                    } else if (axis == 3) {
                        dimension = 3;
                    }
                    st = new StringTokenizer(coords);
                    ndx = 0;
                    for (; st.hasMoreTokens(); ndx++) {
                        String coord = st.nextToken();
                        MolAtom atom = mol.getAtom(ndx);
                        try {
                            double val = Double.valueOf(coord).doubleValue();
                            if (c == 0) {
                                atom.setX(val);
                            } else if (c == 1) {
                                atom.setY(val);
                            } else {
                                atom.setZ(val);
                            }
                        } catch (NumberFormatException ex) {
                            // ignore number error
                        }
                    }
	        }
            }
        }
	return atomCount;
    }

    /**
     * Reads the attribute-list form of bondArray: atomRefs1, atomRefs2 and order. The three must
     * be given together or not at all, as tracked by the bits in given.
     */
    private void readBondArrayRefs(Node node, List bondAtom1, List bondAtom2, IntVector bondOrder, List bondParams)
        throws MolFormatException {
        int given = 0;
        String atoms1;

        if ((atoms1 = getTagProperty(node, "atomRefs1")) != null) {
            given |= 1;

            StringTokenizer st = new StringTokenizer(atoms1);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                bondAtom1.add(token);
            }
        }

        String atoms2;

        if ((atoms2 = getTagProperty(node, "atomRefs2")) != null) {
            given |= 2;

            StringTokenizer st = new StringTokenizer(atoms2);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                bondAtom2.add(token);
            }
        }

        String orders;

        if ((orders = getTagProperty(node, "order")) != null) {
            given |= 4;

            StringTokenizer st = new StringTokenizer(orders);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                bondOrder.add(setBondOrder(token, 0));
		// An empty parameter slot is added per order token. That keeps bondParams the same length
		// as the other lists, and addBondsFromArrays reads it as no query property.
		bondParams.add(new Object[1]);
            }
        }

        // For example, atomRefs1 and atomRefs2 without order gives 3, which is neither 0 nor 7,
        // and is rejected.
        if (given != 0 && given != 1 + 2 + 4) {
            throw new MolFormatException("<bondArray> with incomplete atomRef*/order specification");
        }
    }

    /**
     * "X" and "R" get fixed element numbers. Every other symbol is looked up with MolAtom.numOf.
     */
    private static void setElementSymbol(MolAtom atom, String symbol) {
        if (symbol.equals("X")) {
            atom.setAtno(118); 
        } else if (symbol.equals("R")) {
            atom.setAtno(115); // R Group
        } else {
            atom.setAtno(MolAtom.numOf(symbol));
        }
    }

    /**
     * Records every atomParity child of the atom element in geometricParentIDMap.
     */
    private void readAtomParities(Node node, MolAtom atom, Map geometricParentIDMap) throws MolFormatException {
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeName().equalsIgnoreCase("atomParity")) {
                readAtomParity(child, atom, geometricParentIDMap);
            }
        }
    }

    /**
     * Adds to graph the atoms of sg that are visible in its current state, then recurses into the
     * child S-groups. For a contracted superatom, only the superatom is added. For a contracted
     * multiple S-group, only its repeating-unit atoms are added.
     */
    private static void collectSgroupAtoms(SelectionMolecule graph, Sgroup sg) {
        int i;
        if (sg instanceof Expandable) {
            if (((Expandable)sg).isExpanded()) {
                for (i = 0; i < sg.getAtomCount(); i++) {
                    graph.add(sg.getAtom(i));
                }
            } else {
                if (sg instanceof SuperatomSgroup) {
                    graph.add(((SuperatomSgroup) sg).getSuperAtom());
                } else if (sg instanceof MultipleSgroup) {
                    MultipleSgroup msg = (MultipleSgroup) sg;
                    for (i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                        graph.add(msg.getRepeatingUnitAtom(i));
                    }
                }

            }
        } else {
            for (i = 0; i < sg.getAtomCount(); i++) {
                // Only non-expandable groups check for duplicates before adding.
                if (graph.indexOf(sg.getAtom(i)) == -1) {
                    graph.add(sg.getAtom(i));
                }
            }
        }

        for (i = 0; i < sg.getChildSgroupCount(); i++) {
            collectSgroupAtoms(graph, sg.getChildSgroup(i));
        }
    }

    /**
     * Stores the atomRefs4 IDs followed by the trimmed parity text in one array, keyed by atom.
     * The IDs are turned into ligand positions only later, in setParities.
     */
    private void readAtomParity(Node node1, MolAtom atom, Map geometricParentIDMap) throws MolFormatException {
        String atomRefs;
        if ((atomRefs = getTagProperty(node1, "atomRefs4")) == null) {
            throw new MolFormatException("atomParity: atomRefs4 attribute missing");
        }

        StringTokenizer st = new StringTokenizer(atomRefs);
        // The array has one extra slot at the end for the parity text. With three IDs it has
        // length 4.
        String[] info = new String[st.countTokens() + 1];
        int i;

        for (i = 0; i < info.length - 1; i++) {
            info[i] = st.nextToken();
        }

        String parity = null;

        if (node1.hasChildNodes()) {
            NodeList children = node1.getChildNodes();

            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);

                if (node.getNodeType() == Node.TEXT_NODE) {
                    parity = node.getNodeValue().trim();
                    break;
                }
            }
        }

        if (parity == null) {
            throw new MolFormatException("empty <atomParity> element");
        }

        info[info.length - 1] = parity;
        geometricParentIDMap.put(atom, info);
    }

    /**
     * For each stored parity, maps the referenced atoms to their ligand positions on the parity
     * atom and gets a sign from paritySign. Three references use Integer.MAX_VALUE as the fourth
     * index. The sign is multiplied by the parity text ("1" or "-1"; anything else gives 0). A
     * result of 1 stores 32, -1 stores 16, and anything else stores 0.
     */
    private void setParities(MoleculeGraph mol, Map atomRefIDMap, Map geometricParentIDMap) {
        for (Iterator it = geometricParentIDMap.keySet().iterator(); it.hasNext();) {
            MolAtom parityAtom = (MolAtom) it.next();
            Object[] data = (Object[]) geometricParentIDMap.get(parityAtom);
            int[] index = new int[data.length - 1];

            for (int i = 0; i < index.length; i++) {
                index[i] = parityAtom.getLigandIndex((MolAtom) atomRefIDMap.get(data[i]));
            }

            Object parityText = data[index.length];

            int sign = 0;
            if (parityText.equals("1")) {
                sign = 1;
            } else if (parityText.equals("-1")) {
                sign = -1;
            }

            int val = 0;
            if (index.length == 3) {
                val = MolAtom.paritySign(index[0], index[1], index[2], Integer.MAX_VALUE);
            } else if (index.length == 4) {
                val = MolAtom.paritySign(index[0], index[1], index[2], index[3]);
            }

            val *= sign;
            mol.setParity(mol.indexOf(parityAtom),
                    val == 1 ? 32 : (val == -1 ? 16 : 0));
        }
    }

    /**
     * A positive value sets the R-group number and returns true. 0 returns false. Negative or
     * non-integer values are rejected.
     */
    private static boolean setRgroupRef(MolAtom atom, String rgroupRef) throws MolFormatException {
        int num = 0;

        try {
            num = Integer.parseInt(rgroupRef);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid rgroupRef");
        }
        if (num > 0) {
            atom.setRgroup(num);
            return true;
        } else if (num < 0) {
            throw new MolFormatException("negative rgroupRef values are not allowed");
        }
	return false;
    }

    /**
     * "0" means no S-group. Otherwise, the superatom S-group keyed by sgroupRef is found or
     * created. An R atom that is not an R-group reference is replaced in place by that S-group's
     * superatom, and both ID maps are moved to it. Any other atom is added to the S-group when it
     * belongs to mol1. Returns the atom that now sits at atomIndex.
     */
    private MolAtom resolveSgroupAtom(MoleculeGraph mol, int atomIndex, String sgroupRef,
                                      Sgroup parentSg, boolean isRgroup, Map atomIDMap,
				      Map allAtomIDMap, Map superAtomMap) {
        if (sgroupRef.equals("0")) {
            return mol.getAtom(atomIndex);
        } else {
            MolAtom atom = mol.getAtom(atomIndex);

            // an R atom that is not an R-group reference is replaced by the superatom
            boolean useSuperAtom = !isRgroup && atom.getAtno() == 115;
	    
            SuperatomSgroup sg = (SuperatomSgroup) superAtomMap.get(sgroupRef);
            // S-groups are created in the parent S-group's molecule when there is one, and
            // otherwise in mol itself.
            Molecule mol1 = parentSg != null ? parentSg.getParentMolecule() :
			    (mol instanceof Molecule ? (Molecule)mol : null);

            if (sg == null) {
                sg = new SuperatomSgroup(mol1, !useSuperAtom);
                superAtomMap.put(sgroupRef, sg);
            }
            if (useSuperAtom) {
                SgroupAtom satom = sg.getSuperAtom();
                MolAtom key = mol.getAtom(atomIndex);
                Object id = atomIDMap.get(key);

                atomIDMap.remove(key);
                mol.setNode(atomIndex, satom);

                atomIDMap.put(satom, id);
                allAtomIDMap.put(id, satom);

                return satom;
            } else {
		if (mol1.indexOf(atom)>-1) {
		    mol1.setSgroupParent(atom, sg, true);
		}
        	return atom;
            }
        }
    }

    /**
     * "both" stores attachment 3. An integer 0 to 3 is stored directly. Any nonzero value also
     * records the smallest S-group that contains the atom.
     */
    private static void setAttachmentPoint(MolAtom atom, String attachmentPoint,
					    MoleculeGraph mol)
                                     throws MolFormatException {
        if (attachmentPoint.equals("both")) {
            atom.setAttach(3, findSgroupContaining(atom, mol));
        } else {
            int attach = 0;

            try {
                attach = Integer.parseInt(attachmentPoint);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("invalid attachmentPoint value");
            }

            if (attach < 0 || attach > 3) {
                throw new MolFormatException("invalid attachmentPoint value " + attach);
            }

            atom.setAttach(attach,
                    attach > 0 ? findSgroupContaining(atom, mol) : null);
        }
    }

    /**
     * Only a full Molecule can search its S-groups; for any other graph the result is null.
     */
    private static Sgroup findSgroupContaining(MolAtom atom, MoleculeGraph mol) {
	if (mol instanceof Molecule) {
            return ((Molecule)mol).findSmallestSgroupContaining(atom);
	}
	return null;
    }

    /**
     * Residue names are looked up first. An unknown name of the form "UNK" plus digits falls back
     * to those digits, so "UNK12" gives 12. A non-numeric suffix leaves 0.
     */
    private static void setResidueType(MolAtom atom, String residueType) {
        int residueTypeNum = Molecule.residueTypeOf(residueType);

        if (residueTypeNum == 0 && residueType.startsWith("UNK") &&
                residueType.length() != 3) {
            try {
                residueTypeNum = Integer.parseInt(residueType.substring(3));
            } catch (NumberFormatException ex) {
            }
        }

        atom.setResidueType(residueTypeNum);
    }

    /**
     * Residue IDs are numbered 1, 2, 3 and so on in order of first appearance. For example, "A5 B2
     * A5" gives 1, 2, 1. "0" stays 0 and is not registered.
     */
    private static void setResidueSeq(MolAtom atom, String residueSeqIdStr, Map resSeqIdMap) {
        if (residueSeqIdStr.equals("0")) {
            atom.setResidueSeq(0);
        } else {
            Integer residueSeq = (Integer) resSeqIdMap.get(residueSeqIdStr);
            if (residueSeq == null) {
                residueSeq = new Integer(resSeqIdMap.size() + 1);
                resSeqIdMap.put(residueSeqIdStr, residueSeq);
            }

            atom.setResidueSeq(residueSeq);
        }
    }

    /**
     * The name is looked up within the atom's residue type. If that gives 0, a numeric name is
     * used as is, and any other name leaves 0.
     */
    private static void setResidueAtomId(MolAtom atom, String residueAtomId) {
        int id = ResidueInfo.getAtomId(atom.getResidueType(), residueAtomId);
        if (0 == id) {
            try {
                id = Integer.parseInt(residueAtomId); 
            } catch (NumberFormatException ex) {
            }
        }
        atom.setResidueAtomId(id);
    }

    /**
     * "Inv" gives 1 and "Ret" gives 2. Any other value gives 0.
     */
    private static void setReactionStereo(MolAtom atom, String value) {
        int stereo = 0;

        if (value.equals("Inv")) {
            stereo = 1;
        } else if (value.equals("Ret")) {
            stereo = 2;
        }

        atom.setReactionStereo(stereo);
    }

    /**
     * "abs" gives type 1. "andN" gives type 3 with number N, and "orN" gives type 2 with number N;
     * for example, "or1" gives type 2, number 1. A suffix that does not parse sets the type but
     * leaves the number unchanged. Anything else gives type 0.
     */
    private static void setStereoGroup(MolAtom atom, String value) {
        if (value.equals("abs")) {
            atom.setStereoGroupType(1);
        } else if (value.startsWith("and")) {
            atom.setStereoGroupType(3);

            try {
                atom.setStereoGroupNumber(Integer.parseInt(value.substring(3)));
            } catch (NumberFormatException ex) {
            }
        } else if (value.startsWith("or")) {
            atom.setStereoGroupType(2);

            try {
                atom.setStereoGroupNumber(Integer.parseInt(value.substring(2)));
            } catch (NumberFormatException ex) {
            }
        } else {
            atom.setStereoGroupType(0);
        }
    }

    /**
     * Only the exact string "1" turns the preference on.
     */
    private static void setSpecIsotopePreferred(MolAtom atom, String value) {
        atom.setSpecIsotopeSymbolPreferred(value.equals("1"));
    }

    /**
     * Named radical kinds map to fixed codes, with "divalent3" and "triplet" giving the same code.
     * Any other value is parsed as a number, and non-numeric text gives 0.
     */
    private static void setRadical(MolAtom atom, String radicalTypeStr) {
        if (radicalTypeStr.equals("monovalent")) {
            atom.setRadical(1);
        } else if (radicalTypeStr.equals("divalent")) {
            atom.setRadical(2);
        } else if (radicalTypeStr.equals("divalent1")) {
            atom.setRadical(6);
        } else if (radicalTypeStr.equals("divalent3")) {
            atom.setRadical(10);
        } else if (radicalTypeStr.equals("triplet")) {
            atom.setRadical(10);
        } else if (radicalTypeStr.equals("trivalent")) {
            atom.setRadical(3);
        } else if (radicalTypeStr.equals("trivalent2")) {
            atom.setRadical(7);
        } else if (radicalTypeStr.equals("trivalent4")) {
            atom.setRadical(11);
        } else {
            //default: Marvin atom property string
            int radicalType = 0;

            try {
                radicalType = Integer.parseInt(radicalTypeStr);
            } catch (NumberFormatException ex) {
            }

            atom.setRadical(radicalType);
        }
    }

    /**
     * query property and MDL query property conversion
     */
    private static void setQueryProps(MolAtom atom, String qprop) throws MolFormatException {
        // "0" means no query properties.
        if (qprop.equals("0")) {
            return;
        }
	
        int q = 0;

        // An atom list runs from the third character up to the first ':' or the end. For example,
        // "L,C,N:H1" lists C and N with ',' as the operator, and then leaves "H1" to parse.
        if (qprop.startsWith("L!") || qprop.startsWith("L,")) {
            q = qprop.indexOf(':');
	    if (q<0) {
		q = qprop.length();
	    }
            setAtomList(atom, qprop.charAt(1), qprop.substring(2, q));
        } else if (qprop.startsWith("A:")) {
            // q = 1 points at the ':' of "A:" or "Q:", so the properties start two characters in.
            q = 1;
            atom.setAtno(112);
        } else if (qprop.startsWith("Q:")) {
            q = 1;
            atom.setAtno(113);
        }

	int strqpi = qprop.indexOf("str:"); // string property appended after "str:"
	if (strqpi>=0) {
	    // append the remainder of the string as querystr
	    atom.setQuerystr(qprop.substring(strqpi+4));
	    qprop = qprop.substring(0, strqpi);
	}

	// Reached, for example, by a bare list such as "L,C,N", where q equals the length.
	if (q==qprop.length()) {
	    // nothing left to parse
	    return;
	}

        if (q > 0) {
            qprop = qprop.substring(q + 1);
        }

        StringTokenizer tok = new StringTokenizer(qprop, ";");
        // Only tokens starting with one of these letters are read. The key is the text before the
        // first '*', '-', '+' or digit. For example, "rb2" gives key "rb" with value 2.
        String qprops = "HXvRraushD";
        while (tok.hasMoreTokens()) {
            String keyval = tok.nextToken();
	    
	    int i = qprops.indexOf(keyval.charAt(0));
	    if (i<0) {
		continue;
	    }
	    int j;
            for (j = 0; j < keyval.length(); j++) {
                char c = keyval.charAt(j);
                if (c == '*' || c == '-' || c == '+' || '0' <= c && c <= '9') {
                    break;
                }
            }
            String key = keyval.substring(0, j);
            int value;
            // "s-1" and "rb-1" store 0, and "s*" and "rb*" store -2. Any other value must be an
            // integer.
            if (keyval.equals("s-1") || keyval.equals("rb-1")) {
                value = 0;
            } else if (keyval.equals("s*") || keyval.equals("rb*")) {
                value = -2;
            } else {
                try {
                    value = Integer.parseInt(keyval.substring(j));
                } catch (NumberFormatException ex) {
                    throw new MolFormatException(
                            "SMARTS or MDL property does not have an integer argument");
                }
            }

            // The key "v" sets the valence property, and every other key is stored as a query
            // property.
            if (key.equals("v")) {
                atom.setValenceProp(value);
            } else {
                atom.setQProp(key, value);
            }
        }
    }

    /**
     * Splits the list on the operator character and stores the element numbers. Each symbol must
     * resolve to 1 through 109. ',' and '!' give different element numbers for the list atom.
     */
    private static void setAtomList(MolAtom atom, char operator, String list)
                             throws MolFormatException {
        StringTokenizer tok = new StringTokenizer(list, String.valueOf(operator));

        atom.setAtno(operator == ',' ? 110 : 238);

        IntVector atv = new IntVector();

        while (tok.hasMoreElements()) {
            int atno = MolAtom.numOf(tok.nextToken());

            if (atno < 1 || atno > 109) {
                throw new MolFormatException("unknown element in list");
            }

            atv.add(atno);
        }

        atom.setList(atv.toArray());
    }

    /**
     * "0" leaves the alias unset, and "." sets an empty one.
     */
    private static void setAlias(MolAtom atom, String alias) {
	String str = unescapeAtomString(atom, alias);
	if (str!=null) {
	    atom.setAliasstr(str);
	}
    }

    private static void setExtraLabel(MolAtom atom, String atextra) {
	String str = unescapeAtomString(atom, atextra);
	if (str!=null) {
	    atom.setExtraLabel(str);
	}
    }

    /**
     * "0" means not a pseudo atom. Otherwise, the element number is set and the unescaped label is
     * stored as the alias, with "." giving an empty label.
     */
    private static void setPseudoAtom(MolAtom atom, String pseudo) {
        if (pseudo.equals("0")) {
            return;
        }

        atom.setAtno(117);
	atom.setAliasstr(pseudo.equals(".") ? "" : EncodingUtil.unescape(pseudo));
    }

    /**
     * "2-5" sets a minimum of 2 and a maximum of 5. A single number such as "4" sets a maximum of
     * 4 with a minimum of 1.
     */
    private static void setRepetitions(MolAtom atom, String value) {
	int minrep = 1;
	int maxrep = 1;
	int hyph = value.indexOf('-');
	if (hyph>0) {
	    minrep = Integer.parseInt(value.substring(0, hyph));
	    value = value.substring(hyph+1);
	    maxrep = Integer.parseInt(value);
	} else {
	    maxrep = Integer.parseInt(value);
	}

	atom.setMinRepetitions(minrep);
	atom.setMaxRepetitions(maxrep);
    }

    /**
     * Resolves neighbours that setLinkNodeOuter stored as atom IDs into ligand positions, then
     * clears the temporary query properties. The two slots are handled independently.
     */
    private void resolveLinkNodes(Molecule mol, Map atomIDMap) {
	if (!hasLinkNodeQProps) {
	    return;
	}
	int count = mol.getAtomCount();
	for (int i=0; i<count; i++) {
	    MolAtom atom = mol.getAtom(i);
	    Object nref = atom.getQProp("LINKNODE_OUTER0");
	    if (nref!=null) {
		atom.setLinkNodeOuterAtom(0, atom.getLigandIndex((MolAtom)atomIDMap.get(nref)));
		atom.setQProp("LINKNODE_OUTER0", null);
	    }
	    // An ID-form second neighbor is resolved whatever form the first was given in.
	    nref = atom.getQProp("LINKNODE_OUTER1");
	    if (nref!=null) {
		atom.setLinkNodeOuterAtom(1, atom.getLigandIndex((MolAtom)atomIDMap.get(nref)));
		atom.setQProp("LINKNODE_OUTER1", null);
	    }
	}
    }

    /**
     * "2,5" sets neighbours 2 and 5. "4" sets 4 and -1, and "-" sets -1 and -1. A part starting
     * with "a" is an atom ID: it is parked as a query property, its slot stays -1 for now, and
     * resolveLinkNodes fills it in after the bonds are added.
     */
    private void setLinkNodeOuter(MolAtom atom, String value) {
	int i = value.indexOf(',');
	int a = -1;
	int b = -1;
	if (i>0) {
	    String rep = value.substring(0, i);
	    if (rep.startsWith("a")) {
		atom.setQProp("LINKNODE_OUTER0", rep);
		hasLinkNodeQProps = true;
	    } else {
		a = Integer.parseInt(rep);
	    }
	    rep = value.substring(i+1);
	    if (rep.startsWith("a")) {
		atom.setQProp("LINKNODE_OUTER1", rep);
		hasLinkNodeQProps = true;
	    } else {
		b = Integer.parseInt(rep);
	    }
	} else if (!value.equals("-")) {
	    a = Integer.parseInt(value);
	}
	atom.setLinkNodeOuterAtom(0, a);
	atom.setLinkNodeOuterAtom(1, b);
    }

    /**
     * Maps a numeric reacting-center code to bits from 0x4000000 upward and ORs them into bo. -1
     * and 15 share one pattern. Unknown codes leave bo unchanged, and a non-integer throws
     * NumberFormatException.
     */
    static int setReactingCenterFlags(String s, int bo) {
        switch (Integer.parseInt(s)) {
        case -1:
        case 15:
            bo |= 0x14000000;
            break;
        case 0:
            bo |= 0x1c000000;
            break;
        case 1:
            bo |= 0x4000000;
            break;
        case 2:
            bo |= 0x18000000;
            break;
        case 4:
            bo |= 0x8000000;
            break;
        case 8:
            bo |= 0xc000000;
            break;
        case 12:
            bo |= 0x10000000;
            break;
        default:
            break;
        }

        return bo;
    }

    /**
     * Clears the 0xf order bits and sets S to 1, D to 2, T to 3, A to 4 and COORD to 9. Any other
     * value must be an integer, which is ORed in.
     */
    private static int setBondOrder(String s, int bo)
                             throws MolFormatException {
        bo = bo & ~0xf;

        if (s.equals("S")) {
            return bo | 1;
        } else if (s.equals("D")) {
            return bo | 2;
        } else if (s.equals("T")) {
            return bo | 3;
        } else if (s.equals("A")) {
            return bo | 4;
        } else if (s.equals("COORD")) {
            return bo | 9;
        } else {
            try {
                return bo | Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("order must be S, D, T, A, COORD or an integer");
            }
	}
    }

    /**
     * "cxn:coord" gives the same order value 9 as "COORD". Any other value must be an integer.
     */
    private static int setBondConvention(String s, int bo)
                              throws MolFormatException {
        bo = bo & ~0xf;

        if (s.equals("cxn:coord")) {
            return bo | 9; 
        } else {
            try {
                return bo | Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("convention must b cxn:coord");
            }
	}
    }

    /**
     * SD gives 5, SA gives 6, DA gives 7 and Any gives 0 in the order bits. Integers are ORed in,
     * and other text is rejected.
     */
    private static int setBondQueryType(String s, int bo)
                             throws MolFormatException {
        bo = bo & ~0xf;

        if (s.equals("SD")) {
            return bo | 5;
        } else if (s.equals("SA")) {
            return bo | 6;
        } else if (s.equals("DA")) {
            return bo | 7;
        } else if (s.equals("Any")) {
            return bo | 0; // the general query bond
        } else {
            try {
                return bo | Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new MolFormatException(
                        "unknown query type \"" + s +
                        "\", must be SD, SA, DA, Any or an integer");
            }
        }
    }

    /**
     * Only the topology bits 0xc00 are replaced: "ring" sets 0x400 and "chain" sets 0x800.
     */
    private static int setBondTopology(String s, int bo)
	throws MolFormatException {
	bo = bo & ~0xc00;
	if (s.equals("ring")) {
	    return bo | 0x400;
	} else if (s.equals("chain")) {
	    return bo | 0x800;
	} else {
	    throw new MolFormatException("unknown topology \"" + s + "\", must be \"ring\" or \"chain\"");
	}
    }

    /**
     * Only values starting with "str:" are accepted. The text after the prefix becomes the query
     * bond's string.
     */
    private static MolBond createQueryBond(MolAtom from, MolAtom to, String mrvProps)
	    throws MolFormatException {
	if (mrvProps.startsWith("str:")) {
	    return new QueryBond(from, to, mrvProps.substring(4));
	} else {
	    throw new MolFormatException("invalid mrvQueryProps \"" +mrvProps+ "\"");
	}
    }

    /**
     * MDL code 1 gives 16, 6 gives 32, 4 gives 48 and 3 gives 192. Every other code gives 0.
     */
    private static int mdlStereoFlags(int val) {
        if (val == 1) {
            return 16;
        } else if (val == 6) {
            return 32;
        } else if (val == 4) {
            return 48;
        }

        if (val == 3) {
            return 192;
        } else {
            return 0;
        }
    }

    /**
     * Comma-separated flags are ORed together. For example, "C,CARE" gives 0x280, and unknown
     * flags are ignored.
     */
    private static int beldeTiaStereoFlags(String convValue) {
        int flags = 0;
        StringTokenizer tok = new StringTokenizer(convValue, ",");
        while (tok.hasMoreTokens()) {
            String flag = tok.nextToken();
            if (flag.equals("C")) {
                flags |= 0x80;
            } else if (flag.equals("T")) {
                flags |= 0x40;
            } else if (flag.equals("CTUnspec")) {
                flags |= 0x100;
            } else if (flag.equals("CARE")) {
                flags |= 0x200;
            }
        }
        return flags;
    }

    /**
     * Only the three named copolymer roles have a subtype. Every other role gives 0.
     */
    private static int copolymerSubType(String name) {
        if (name.equals("AlternatingCopolymerSgroup")) {
            return 1;
        } else if (name.equals("BlockCopolymerSgroup")) {
            return 3;
        } else if (name.equals("RandomCopolymerSgroup")) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the S-group type code for polymer roles, or -1 when the role is not one of them. All
     * four copolymer names share code 5, and two spellings are accepted for modification.
     */
    private static int sgroupTypeCode(String name) {
        if (name.equals("AnyPolymerSgroup")) {
            return 11;
        } else if (name.equals("AlternatingCopolymerSgroup")
                || name.equals("BlockCopolymerSgroup")
                || name.equals("RandomCopolymerSgroup")
                || name.equals("CopolymerSgroup")) {
            return 5;
        } else if (name.equals("CrosslinkSgroup")) {
            return 6;
        } else if (name.equals("GraftSgroup")) {
            return 15;
        }else if (name.equals("ModificationSgrop") || name.equals("ModificationSgroup")) {
            return 7;
        } else if (name.equals("SruSgroup")) {
            return 2;
        }
         return -1;
    }

    /**
     * "hh" gives 1, "ht" gives 2 and "eu" gives 0, compared case-insensitively. Other values leave
     * the connectivity unchanged.
     */
    private static void readConnectivity(Node node, RepeatingUnitSgroup rusg) {
        String connStr;
        if ((connStr = getTagProperty(node, "connect")) != null) {
            if (connStr.equalsIgnoreCase("hh")) {
                rusg.setConnectivity(1);
            } else if (connStr.equalsIgnoreCase("ht")) {
                rusg.setConnectivity(2);
            } else if (connStr.equalsIgnoreCase("eu")) {
                rusg.setConnectivity(0);
            }
        }
    }

    private static void readCoordinates(Node node, Sgroup sg) throws MolFormatException {
        String coords;
        if ((coords = getTagProperty(node, "coordinates")) != null) {
	    StringTokenizer tok = new StringTokenizer(coords);
	    DPoint3 p1 = new DPoint3();
	    p1.x = Double.parseDouble(tok.nextToken());
	    p1.y = Double.parseDouble(tok.nextToken());
	    p1.z = Double.parseDouble(tok.nextToken());
	    DPoint3 p2 = new DPoint3();
	    p2.x = Double.parseDouble(tok.nextToken());
	    p2.y = Double.parseDouble(tok.nextToken());
	    p2.z = Double.parseDouble(tok.nextToken());
        }
    }

    /**
     * id takes precedence; molID is used only when id is absent. Returns null when neither is
     * present.
     */
    protected String getMolID(Node node) {
        String molID;
        if ((molID = getTagProperty(node, "id")) != null) {
            return molID;
        } else {
            if ((molID = getTagProperty(node, "molID")) != null) {
                return molID;
            }
        }
        return null;
    }

    /**
     * Returns null for "0" so callers leave the value unset, and "" for ".". When the atom's
     * element number is 112, a quoted value longer than two characters loses its quotes before
     * unescaping. For example, "'ab'" becomes "ab".
     */
    private static String unescapeAtomString(MolAtom atom, String str) {
	if (str.equals("0")) {
	    return null;
	}

	if (atom.getAtno()==112 && str.length()>2 // multiletter attributes need quotation
	&& str.startsWith("'") && str.endsWith("'")) {
	    str = EncodingUtil.unescape(str.substring(1, str.length()-1));
	} else {
	    str = str.equals(".") ? "" : EncodingUtil.unescape(str);
	}
	return str;
    }

    /**
     * Returns the attribute value, or null when the node has no attributes or no attribute of that
     * name.
     */
    protected static String getTagProperty(Node node, String name) {
        NamedNodeMap props = node.getAttributes();
        if (props != null) {
            Node prop = props.getNamedItem(name);
            if (prop != null) {
                return prop.getNodeValue();
            }
        }
        return null;
    }

    /**
     * A leading "+" is dropped. A missing or non-integer value gives null, so callers skip that
     * property silently.
     */
    protected Integer getTagPropertyAsInteger(Node node, String name) {
        String prop = getTagProperty(node, name);
        if (prop != null) {
            try {
		if (prop.startsWith("+")) {
		    prop = prop.substring(1);
		}
                return Integer.valueOf(prop);
            } catch (NumberFormatException ex) {
            }
        }
        return null;
    }


    /**
     * Returns null when the attribute is absent and an empty array for an empty value. A bad
     * number raises MolFormatException.
     */
    protected double[] getTagPropertyAsDoubleArray(Node node, String name)
	throws MolFormatException {
	String prop = getTagProperty(node, name);
	if (prop == null) {
	    return null;
	}
	StringTokenizer stok = new StringTokenizer(prop);
	int n = stok.countTokens();
	try {
	    double[] a = new double[n];
	    for (int i=0; i<n; i++) {
		a[i] = Double.valueOf(stok.nextToken()).doubleValue();
	    }
	    return a;
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("invalid number in floating point array");
	}
    }

    /**
     * Copies every attribute as name to value into target, replacing any entries with the same
     * keys.
     */
    protected void addTagProperties(Node node, Map target) {
        NamedNodeMap props = node.getAttributes();

        for (int i = 0; i < props.getLength(); i++) {
            Node attr = props.item(i);
            target.put(attr.getNodeName(), attr.getNodeValue());
        }
   }

   /**
    * Moves the atoms from the placeholder osg to rusg, working in the molecule that owns the first
    * atom. Nothing happens for an empty array, or when that owner is not a Molecule.
    */
   private void attachSgroupParents(MolAtom[] sgatoms, RepeatingUnitSgroup rusg, Sgroup osg) {
       if (sgatoms.length == 0) {
           return;
       }
       if (sgatoms[0].getParent() instanceof Molecule) {
           Molecule mol = (Molecule)sgatoms[0].getParent();
           for (int i=0; i<sgatoms.length; i++) {
               mol.setSgroupParent(sgatoms[i], osg, false);
           }
           for (int i=0; i<sgatoms.length; i++) {
               mol.setSgroupParent(sgatoms[i], rusg, true);
           }
       }
   }



}
