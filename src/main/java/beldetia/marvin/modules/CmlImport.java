/*
 * Reads CML-style XML molecules and reactions into the struc object model. readMol scans for a
 * molecule or reaction element; reactions are split into reactant, agent and product lists, and
 * each molecule goes through readMol0 and readMoleculeBody. Atoms come either from atomArray
 * attribute lists or from atom elements. Bonds are first queued as atom-ID pairs with packed flags
 * and only built by createBonds, after which atom parities and link-node references are resolved
 * through ligand indices. Lookup tables and queued bonds live in a stack of nine entries per
 * nesting level, so a superatom body read recursively sees its parent's atom IDs and sgroups but
 * keeps its own queued bonds.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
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
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CmlImport extends XmlImport implements MolImportIface, StereoConstants {
    /**
     * Parallel to REACTION_LIST_IDS: the list element name at index i fills the reaction component
     * list with the ID at the same index.
     */
    protected static final String[] REACTION_LIST_STRINGS = new String[]{"reactantList", "agentList", "productList"};
    protected static final int[] REACTION_LIST_IDS = new int[]{RxnMolecule.REACTANTS, RxnMolecule.AGENTS,
            RxnMolecule.PRODUCTS};
    // Parsing state per nesting level: nine entries each, pushed by pushState and removed by popState.
    private Vector stateStack = new Vector();
    /**
     * Highest coordinate dimension seen while reading the current molecule; reset to 0 by
     * readMol0, raised by coordinate attributes and written back with mol.setDim at the end.
     */
    private int dim;
    /**
     * Set when a link-node outer reference names an atom ID rather than an index, so
     * resolveLinkNodes only scans the atoms when such references exist.
     */
    private boolean hasLinkNodeOuter = false;

    /**
     * Only the stream is used for setup; all reading state is built later per molecule.
     */
    public void initMolImport(MolInputStream stream, String options) throws IOException {
        this.initImport(stream);
    }

    /**
     * Returns true when a molecule or reaction was read into mol, false at end of input or when
     * the first matching tag met is a closing one.
     */
    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("cml");
        String tag = null;

        while (true) {
            while ((tag = this.nextElement()) != null) {
                // Elements other than molecule and reaction are passed over: start tags are
                // skipped whole, closing tags are ignored.
                if (!tag.equals("molecule") && !tag.equals("reaction")) {
                    if (!this.isEndTag()) {
                        this.skipElement(tag);
                    }
                } else if (!this.isEndTag() || this.isTagSingle()) {
                    boolean read = false;
                    if (tag != null && tag.equals("molecule")) {
                        this.readMol0(mol);
                        read = true;
                    } else if (tag != null && tag.equals("reaction")) {
                        RxnMolecule rxn = null;
                        if (mol instanceof RxnMolecule) {
                            rxn = (RxnMolecule) mol;
                        } else if (mol instanceof RgMolecule) {
                            RgMolecule rgMol = (RgMolecule) mol;
                            Molecule root = rgMol.getRoot();
                            if (root instanceof RxnMolecule) {
                                rxn = (RxnMolecule) root;
                            } else {
                                rxn = new RxnMolecule();
                                rgMol.setRoot(rxn);
                            }
                        }

                        // Any other molecule type cannot hold a reaction and fails the read.
                        if (rxn == null) {
                            throw new IOException("cannot read reaction into non-reaction molecule object");
                        }

                        this.readReaction(rxn);
                        read = true;
                    } else {
                        mol.setStartPosition(this.getPosition());
                        mol.setEndPosition(this.getPosition());
                    }

                    if (read) {
                        mol.setGUIContracted(false);
                    }

                    return read;
                } else {
                    return false;
                }
            }

            // At end of input both positions are set to the current stream position, so the
            // molecule spans nothing.
            mol.setStartPosition(this.getPosition());
            mol.setEndPosition(this.getPosition());
            return false;
        }
    }

    /**
     * Reads title, arrowType and absStereo, then reactant, agent and product lists until the
     * reaction closes. A reaction element met where isEndTag() is false fails the read, and so
     * does end of input.
     */
    protected final void readReaction(RxnMolecule rxn) throws IOException {
        rxn.setStartPosition(this.getPosition());
        String attr = this.getAttribute("title");
        if (attr != null) {
            rxn.setName(attr);
        }

        attr = this.getAttribute("arrowType");
        if (attr != null) {
            rxn.setReactionArrowType(attr);
        }

        this.readAbsStereo(rxn);

        String tag;
        do {
            readLoop:
            {
                // Each pass takes one child of the reaction; the labelled block is left with break
                // to resume scanning, and falling out of this while means input ended.
                while ((tag = this.nextElement()) != null) {
                    if (tag.equals("reaction")) {
                        if (!this.isEndTag()) {
                            throw new IOException("<reaction> cannot be nested");
                        }

                        rxn.setEndPosition(this.getPosition());
                        return;
                    }

                    // A reaction-level propertyList fills the reaction's own property container,
                    // not that of a component.
                    if (tag.equals("propertyList")) {
                        this.readPropertyList(rxn.properties());
                    } else {
                        boolean handled = false;

                        // The tag is compared with the three list names; on a match the molecules
                        // inside are each read into a new Molecule and added under that list's ID,
                        // in document order.
                        for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
                            String listTag = REACTION_LIST_STRINGS[i];
                            if (tag.equals(listTag)) {
                                int listId = REACTION_LIST_IDS[i];

                                while ((tag = this.nextElement()) != null) {
                                    if (tag.equals("molecule")) {
                                        Molecule component = new Molecule();
                                        component.setInputFormat("cml");
                                        this.readMol0(component);
                                        rxn.addStructure(component, listId);
                                    } else {
                                        // A repeated list tag ends the list only when isEndTag()
                                        // holds; otherwise it fails the read.
                                        if (tag.equals(listTag)) {
                                            if (!this.isEndTag()) {
                                                throw new IOException("<" + listTag + "> cannot be nested");
                                            }
                                            break;
                                        }

                                        if (!this.isEndTag()) {
                                            this.skipElement(tag);
                                        }
                                    }
                                }

                                handled = true;
                            }
                        }

                        // After a list, and on any closing tag, scanning goes on with the next
                        // element; any other opening tag is skipped with its content.
                        if (handled || this.isEndTag()) {
                            break readLoop;
                        }

                        this.skipElement(tag);
                    }
                }

                throw new IOException("unexpected end of file");
            }
        } while (true);
    }

    protected final void readMol0(Molecule mol) throws IOException {
        // Link-node state and dim belong to one molecule, so both are reset before each molecule,
        // including each reaction component.
        this.hasLinkNodeOuter = false;
        mol.setStartPosition(this.getPosition());
        String title = this.getAttribute("title");
        if (title != null) {
            mol.setName(title);
        }

        this.readAbsStereo(mol);
        // dim starts at 0 and only grows while atoms are read; the final value is written back
        // after the body, so a molecule with all coordinates at zero keeps dimension 0.
        this.dim = 0;
        mol.setDim(0);
        this.readMoleculeBody(mol, (Sgroup) null);
        mol.setDim(this.dim);
        mol.setEndPosition(this.getPosition());
    }

    /**
     * Only the exact value "true" sets absolute stereo; any other value clears it, and a missing
     * attribute leaves it unchanged.
     */
    private void readAbsStereo(Molecule mol) {
        String absStereo = this.getAttribute("absStereo");
        if (absStereo != null) {
            mol.setAbsStereo(absStereo.equals("true"));
        }

    }

    /**
     * An RgMolecule is returned so readMol can take either a molecule or a reaction, the latter by
     * becoming the root.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Works on raw lines, not elements: lines are read until one contains "</molecule>", giving
     * true, while end of input or an IOException give false.
     */
    public boolean skipToNext() {
        String line = null;

        try {
            do {
                if ((line = super.input.readLine()) == null) {
                    return false;
                }
            } while (line.trim().indexOf("</molecule>") < 0);

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads everything up to the closing molecule tag into mol, then finishes the molecule: queued
     * bonds are built, atom reuse ends, and parities and link nodes are resolved.
     */
    private void readMoleculeBody(Molecule mol, Sgroup parentSgroup) throws IOException {
        // A nested sgroup body (parentSgroup set) inherits the parent's atom IDs and sgroups; a
        // top-level molecule starts with empty tables.
        this.pushState(parentSgroup != null);
        boolean bondsCreated = false;

        try {
            int atomCount = 0;
            // These depths count open propertyList, atomArray and bondArray elements, so tags
            // inside one container are not taken for another's; an array depth above 1 or below 0
            // is rejected further down.
            int propertyListDepth = 0;
            int atomArrayDepth = 0;
            int bondArrayDepth = 0;
            String tag = null;

            // Stops at a molecule tag that is a closing tag and not self-contained; nested
            // molecule start tags go to readSgroup and do not end the loop.
            while ((tag = this.nextElement()) != null && (!tag.equals("molecule") || !this.isEndTag() || this.isTagSingle())) {
                if (tag.equals("propertyList")) {
                    if (atomArrayDepth == 0 && bondArrayDepth == 0) {
                        if (this.isEndTag()) {
                            --propertyListDepth;
                        } else {
                            ++propertyListDepth;
                        }
                    }
                } else if (tag.equals("atomArray")) {
                    if (propertyListDepth == 0 && bondArrayDepth == 0) {
                        // A self-contained atomArray carries all atom data in attribute lists; an
                        // opening one does the same and then also lets atom children follow.
                        if (this.isTagSingle()) {
                            atomCount = this.readAtomArray(mol, parentSgroup);
                        } else if (this.isEndTag()) {
                            --atomArrayDepth;
                        } else {
                            atomCount = this.readAtomArray(mol, parentSgroup);
                            ++atomArrayDepth;
                        }
                    }
                } else if (tag.equals("bondArray")) {
                    // Once bonds were built for an sgroup element, any later bond input is
                    // rejected, since the queue was already consumed.
                    if (bondsCreated) {
                        throw new IOException("bonds already specified");
                    }

                    if (propertyListDepth == 0 && atomArrayDepth == 0) {
                        if (this.isTagSingle()) {
                            this.readBondArray(true);
                        } else if (this.isEndTag()) {
                            --bondArrayDepth;
                        } else {
                            this.readBondArray(false);
                            ++bondArrayDepth;
                        }
                    }
                } else if (tag.equals("molecule")) {
                    // Queued bonds are built before an sgroup element is handled, so sgroup
                    // processing sees the bonded atoms; the flag remembers that this happened.
                    bondsCreated |= this.createBonds(mol);
                    this.readSgroup(tag, mol, parentSgroup);
                    continue;
                } else if (tag.equals("property")) {
                    // Properties are read directly into the molecule only when at most one
                    // propertyList is open.
                    if ((propertyListDepth == 0 || propertyListDepth == 1) && !this.isEndTag()) {
                        this.readProperty(tag, mol.properties());
                        continue;
                    }
                } else if (tag.equals("atom")) {
                    // An atom that is not a closing tag may have children, such as atomParity,
                    // which readAtom then reads.
                    this.readAtom(mol, !this.isEndTag(), parentSgroup);
                    ++atomCount;
                    continue;
                } else if (tag.equals("bond")) {
                    if (bondsCreated) {
                        throw new IOException("bonds already specified");
                    }

                    this.readBond(!this.isEndTag());
                    continue;
                } else if (!this.isEndTag() && atomArrayDepth == 0 && bondArrayDepth == 0) {
                    this.skipElement(tag);
                }

                // Checked after every tag that did not continue above, so nesting errors are
                // reported on the tag that caused them.
                if (atomArrayDepth > 1) {
                    throw new IOException("<atomArray> cannot be nested");
                }

                if (atomArrayDepth < 0) {
                    throw new IOException("</atomArray> closing without opening");
                }

                if (bondArrayDepth > 1) {
                    throw new IOException("<bondArray> cannot be nested");
                }

                if (bondArrayDepth < 0) {
                    throw new IOException("</bondArray> closing without opening");
                }

                if (atomArrayDepth == 1) {
                    if (tag.equals("atom")) {
                        this.readAtom(mol, !this.isEndTag(), parentSgroup);
                        ++atomCount;
                    }
                    continue;
                }

                if (bondArrayDepth == 1 && tag.equals("bond")) {
                    if (bondsCreated) {
                        throw new IOException("bonds already specified");
                    }

                    this.readBond(!this.isEndTag());
                }
            }

            // Bonds still queued are built here; parities and link nodes are resolved after this
            // because both look up ligand indices, which need the bonds to exist.
            this.createBonds(mol);
            mol.endReuse(atomCount);
            this.applyAtomParities(mol);
            this.resolveLinkNodes(mol);
            mol.valenceCheck();
        } finally {
            // The nine state entries are removed even when reading fails, so the caller's level
            // stays on top of the stack.
            this.popState();
        }

    }

    /**
     * Turns link-node outer references given as atom IDs into ligand indices of the atom, then
     * clears the temporary query properties that held the IDs.
     */
    private void resolveLinkNodes(Molecule mol) {
        if (this.hasLinkNodeOuter) {
            Hashtable byId = null;
            int atomCount = mol.getAtomCount();

            for (int i = 0; i < atomCount; ++i) {
                MolAtom atom = mol.getAtom(i);
                Object outerRef = atom.getQProp("LINKNODE_OUTER0");
                if (outerRef != null) {
                    // The ID table is fetched only on the first atom that needs it.
                    if (byId == null) {
                        byId = this.atomsById();
                    }

                    atom.setLinkNodeOuterAtom(0, atom.getLigandIndex((MolAtom) byId.get(outerRef)));
                    atom.setQProp("LINKNODE_OUTER0", null);
                }
                outerRef = atom.getQProp("LINKNODE_OUTER1");
                if (outerRef != null) {
                    if (byId == null) {
                        byId = this.atomsById();
                    }

                    atom.setLinkNodeOuterAtom(1, atom.getLigandIndex((MolAtom) byId.get(outerRef)));
                    atom.setQProp("LINKNODE_OUTER1", null);
                }
            }
        }
    }

    /**
     * Appends the whitespace-separated atomRefs1, atomRefs2 and order lists to the queued bond
     * vectors; createBonds later pairs them by position and requires equal lengths.
     */
    private void readBondArray(boolean emptyTag) throws IOException {
        String attr;
        StringTokenizer tokens;
        Vector refs;
        // A self-contained bondArray must give all three lists; an opening one may omit them
        // because bond children can supply the data.
        if ((attr = this.getAttribute("atomRefs1")) != null) {
            tokens = new StringTokenizer(attr);

            for (refs = this.firstAtomRefs(); tokens.hasMoreTokens(); refs.addElement(tokens.nextToken())) {
                ;
            }
        } else if (emptyTag) {
            throw new IOException("Empty <bondArray> tag must have an atomRefs1 attribute");
        }

        if ((attr = this.getAttribute("atomRefs2")) != null) {
            tokens = new StringTokenizer(attr);

            for (refs = this.secondAtomRefs(); tokens.hasMoreTokens(); refs.addElement(tokens.nextToken())) {
                ;
            }
        } else if (emptyTag) {
            throw new IOException("Empty <bondArray> tag must have an atomRefs2 attribute");
        }

        if ((attr = this.getAttribute("order")) != null) {
            tokens = new StringTokenizer(attr);

            Vector queryProps;
            // For each order token a one-element array holding null is queued as query properties,
            // so that vector stays as long as the others and these bonds are built as plain bonds.
            for (refs = this.bondOrders(), queryProps = this.bondQueryProps(); tokens.hasMoreTokens(); queryProps.addElement(new Object[1])) {
                attr = tokens.nextToken();
                refs.addElement(new Integer(parseBondOrder(attr, 0)));
            }
        } else if (emptyTag) {
            throw new IOException("Empty <bondArray> tag must have an order attribute");
        }

    }

    /**
     * Reads property children into the container until the closing propertyList tag; other opening
     * tags are skipped, and end of input ends the loop quietly.
     */
    protected void readPropertyList(MPropertyContainer container) throws IOException {
        String tag = null;

        while ((tag = this.nextElement()) != null) {
            if (tag.equals("property")) {
                if (!this.isEndTag()) {
                    this.readProperty(tag, container);
                }
            } else {
                if (tag.equals("propertyList") && this.isEndTag()) {
                    return;
                }

                if (!this.isEndTag()) {
                    this.skipElement(tag);
                }
            }
        }

    }

    /**
     * Fills the selection from the atomRefs list, resolved through the current ID table; an
     * unknown ID fails the read.
     */
    private void readSelectionAtoms(SelectionMolecule selection) throws IOException {
        Hashtable byId = this.atomsById();
        selection.removeAll();
        String atomRefs;
        if ((atomRefs = this.getAttribute("atomRefs")) != null) {
            StringTokenizer tokens = new StringTokenizer(atomRefs);

            while (tokens.hasMoreTokens()) {
                final String id;
                MolAtom atom = (MolAtom) byId.get(id = tokens.nextToken());
                if (atom == null) {
                    throw new IOException("unknown atom ID \"" + id + "\"");
                }

                selection.add(atom);
            }
        }

        // The rest of a non-self-contained molecule element is consumed here, so the caller does
        // not skip it again.
        if (!this.isTagSingle()) {
            this.skipElement("molecule");
        }

    }

    /**
     * Returns the number of atoms created from atomID; without that attribute nothing is read and
     * 0 is returned. Every other attribute is a whitespace-separated list whose token i applies to
     * atom i.
     */
    private int readAtomArray(Molecule mol, Sgroup parentSgroup) throws IOException {
        int index = 0;
        int result = 0;
        String attr;
        if ((attr = this.getAttribute("atomID")) != null) {
            StringTokenizer tokens = new StringTokenizer(attr);
            int count = 0;
            Hashtable byId = this.atomsById();
            Hashtable ids = this.atomIds();

            MolAtom atom;
            while (tokens.hasMoreTokens()) {
                String id = tokens.nextToken();
                // Atoms are taken with reuseAtom using atomic number 6 and a running index, and
                // registered in both ID tables so bonds and sgroups can find them by ID.
                atom = mol.reuseAtom(6, count);
                byId.put(id, atom);
                ids.put(atom, id);
                ++count;
            }

            if ((attr = this.getAttribute("elementType")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setElement(mol.getAtom(index), tokens.nextToken());
                }
            }

            // R-group flags are collected first because resolveSuperAtom uses them: an atom that
            // is an R-group reference is never replaced by a superatom.
            boolean[] rgroupFlags = null;
            if ((attr = this.getAttribute("rgroupRef")) != null) {
                rgroupFlags = new boolean[mol.getAtomCount()];
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token = tokens.nextToken();
                    rgroupFlags[index] = setRgroupRef(mol.getAtom(index), token);
                }
            }

            // sgroupRef comes after elementType and rgroupRef because resolveSuperAtom checks the
            // atomic number and the R-group flag, and before attachmentPoint because that one
            // looks up the containing sgroup.
            if ((attr = this.getAttribute("sgroupRef")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    this.resolveSuperAtom(mol, index, tokens.nextToken(), parentSgroup, rgroupFlags != null && rgroupFlags[index]);
                }
            }

            if ((attr = this.getAttribute("attachmentPoint")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token = tokens.nextToken();
                    setAttachmentPoint(mol.getAtom(index), token, mol);
                }
            }

            // Unparsable numeric tokens in this and the following lists are ignored, and that atom
            // keeps its previous value.
            if ((attr = this.getAttribute("isotope")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token = tokens.nextToken();

                    try {
                        int massno = Integer.parseInt(token);
                        mol.getAtom(index).setMassno(massno);
                    } catch (NumberFormatException e) {
                        ;
                    }
                }
            }

            if ((attr = this.getAttribute("formalCharge")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token = tokens.nextToken();

                    try {
                        // A leading plus sign is removed before parsing, so "+1" and "1" both give
                        // charge 1.
                        if (token.startsWith("+")) {
                            token = token.substring(1);
                        }

                        int charge = Integer.parseInt(token);
                        mol.getAtom(index).setCharge(charge);
                    } catch (NumberFormatException e) {
                        ;
                    }
                }
            } else {
                // Without a formalCharge list every atom of the molecule gets charge 0.
                for (index = 0; index < mol.getAtomCount(); ++index) {
                    mol.getAtom(index).setCharge(0);
                }
            }

            if ((attr = this.getAttribute("hydrogenCount")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token = tokens.nextToken();

                    try {
                        int hcount = Integer.parseInt(token);
                        atom = mol.getAtom(index);
                        // hydrogenCount is the total, so explicit hydrogens are subtracted: 3 with
                        // 1 explicit H gives an implicit count of 2; createBonds later lowers the
                        // implicit count for each bonded hydrogen it creates.
                        atom.setImplicitHcount(hcount - atom.getExplicitHcount());
                    } catch (NumberFormatException e) {
                        ;
                    }
                }
            }

            if ((attr = this.getAttribute("mrvValence")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token;
                    // "-" marks an atom without a valence property.
                    if (!(token = tokens.nextToken()).equals("-")) {
                        try {
                            int valence = Integer.parseInt(token);
                            mol.getAtom(index).setValenceProp(valence);
                        } catch (NumberFormatException e) {
                            ;
                        }
                    }
                }
            }

            if ((attr = this.getAttribute("residueType")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setResidueType(mol.getAtom(index), tokens.nextToken());
                }
            }

            // Residue IDs are numbered through a table shared by the current level, so equal IDs
            // get equal sequence numbers.
            if ((attr = this.getAttribute("residueId")) != null) {
                tokens = new StringTokenizer(attr);
                Hashtable residueIds = this.residueIds();

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    assignResidueSeq(mol.getAtom(index), tokens.nextToken(), residueIds);
                }
            }

            if ((attr = this.getAttribute("residueAtomName")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setResidueAtomName(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.getAttribute("mrvMap")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    String token = tokens.nextToken();

                    try {
                        int map = Integer.parseInt(token);
                        mol.getAtom(index).setAtomMap(map);
                    } catch (NumberFormatException e) {
                        ;
                    }
                }
            }

            if ((attr = this.getAttribute("reactionStereo")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setReactionStereo(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.getAttribute("mrvStereoGroup")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setStereoGroup(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.getAttribute("radical")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setRadical(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.getAttribute("mrvQueryProps")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setQueryProps(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.d("mrvAlias")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setAlias(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.d("mrvExtraLabel")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setExtraLabel(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.d("mrvPseudo")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setPseudoAtom(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.d("mrvSetSeq")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    // Unlike the lists above, an unparsable token here throws
                    // NumberFormatException.
                    int setSeq = Integer.parseInt(tokens.nextToken());
                    mol.getAtom(index).setSetSeq(setSeq);
                }
            }

            if ((attr = this.d("mrvLinkNodeRep")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setRepetitions(mol.getAtom(index), tokens.nextToken());
                }
            }

            if ((attr = this.d("mrvLinkNodeOut")) != null) {
                tokens = new StringTokenizer(attr);

                for (index = 0; tokens.hasMoreTokens(); ++index) {
                    setLinkNodeOuter(mol.getAtom(index), tokens.nextToken());
                }
            }

            // coordinate attributes x2, y2, z2, x3, y3, z3
            for (int dimension = 2; dimension <= 3; ++dimension) {
                for (int axis = 0; axis < 3; ++axis) {
                    // 'x' + axis gives 'x', 'y' and 'z', so the attribute names tried are x2,
                    // y2, z2, x3, y3 and z3.
                    if ((attr = this.getAttribute(String.valueOf((char) ('x' + axis)) + String.valueOf(dimension))) != null) {
                        if (dimension == 2 && this.dim < 2) {
                            this.dim = 2;
                        } else if (dimension == 3) {
                            this.dim = 3;
                        }

                        tokens = new StringTokenizer(attr);

                        for (int i = 0; tokens.hasMoreTokens(); ++i) {
                            String token = tokens.nextToken();
                            MolAtom target = mol.getAtom(i);

                            try {
                                double value = Double.valueOf(token);
                                if (axis == 0) {
                                    target.setX(value);
                                } else if (axis == 1) {
                                    target.setY(value);
                                } else {
                                    target.setZ(value);
                                }
                            } catch (NumberFormatException e) {
                                ;
                            }
                        }
                    }
                }
            }

            // The count of atomID tokens is returned, not the number of atoms touched by the other
            // lists.
            result = count;
        }

        return result;
    }

    /**
     * Parses "first,second" or a single value: each part is an integer index, or an atom ID
     * starting with "a" kept as a query property for resolveLinkNodes; "-" or a missing part gives
     * -1.
     */
    private void setLinkNodeOuter(MolAtom atom, String value) {
        int commaIndex = value.indexOf(',');
        int outer0 = -1;
        int outer1 = -1;
        String part;
        if (commaIndex > 0) {
            part = value.substring(0, commaIndex);
            // For "3,a5", outer atom 0 becomes 3 while outer atom 1 is set to -1 for now and "a5"
            // is resolved once bonds exist.
            if (part.startsWith("a")) {
                atom.setQProp("LINKNODE_OUTER0", part);
                this.hasLinkNodeOuter = true;
            } else {
                outer0 = Integer.parseInt(part);
            }

            part = value.substring(commaIndex + 1);
            if (part.startsWith("a")) {
                atom.setQProp("LINKNODE_OUTER1", part);
                this.hasLinkNodeOuter = true;
            } else {
                outer1 = Integer.parseInt(part);
            }
        } else if (!value.equals("-")) {
            outer0 = Integer.parseInt(value);
        }

        atom.setLinkNodeOuterAtom(0, outer0);
        atom.setLinkNodeOuterAtom(1, outer1);
    }

    /**
     * Builds bonds from the queued vectors and returns true if any were built; an empty queue
     * returns false and lengths that differ fail the read.
     */
    private boolean createBonds(Molecule mol) throws IOException {
        Vector refs1 = this.firstAtomRefs();
        Vector refs2 = this.secondAtomRefs();
        Vector orders = this.bondOrders();
        Vector queryProps = this.bondQueryProps();
        int size;
        if ((size = refs1.size()) == 0) {
            return false;
        } else if (refs2.size() == size && orders.size() == size && queryProps.size() == size) {
            Hashtable byId = this.atomsById();

            for (int i = 0; i < size; ++i) {
                String id1 = (String) refs1.elementAt(i);
                String id2 = (String) refs2.elementAt(i);
                MolAtom atom1 = (MolAtom) byId.get(id1);
                MolAtom atom2 = (MolAtom) byId.get(id2);
                // Both IDs must already be in the table; the message names the first one missing.
                if (atom1 == null || atom2 == null) {
                    throw new IOException("Atom " + ((atom1 == null ? id1 : id2)) + " does not exist in bond definition " + id1 + "-" + id2);
                }

                int order = 0;
                if (orders.size() != 0) {
                    order = (Integer) orders.elementAt(i);
                }

                String query = (String) ((Object[]) queryProps.elementAt(i))[0];
                MolBond bond;
                // Queued query properties turn the bond into a QueryBond; otherwise the packed
                // flags are used as the bond's order value.
                if (query != null) {
                    bond = createQueryBond(atom1, atom2, query);
                } else {
                    bond = new MolBond(atom1, atom2, order);
                }

                int hcount;
                // Bonding to a hydrogen atom lowers the partner's implicit hydrogen count by one
                // while it is above 0, so a hydrogenCount that included this hydrogen is not
                // counted twice.
                if (atom1.getAtno() == 1 && (hcount = atom2.getNonQueryImplicitHcount()) > 0) {
                    atom2.setNonQueryImplicitHcount(hcount - 1);
                }

                if (atom2.getAtno() == 1 && (hcount = atom1.getNonQueryImplicitHcount()) > 0) {
                    atom1.setNonQueryImplicitHcount(hcount - 1);
                }

                mol.add(bond);
            }

            // The queue is emptied so a later call, such as the final one in readMoleculeBody,
            // does not create the same bonds again.
            refs1.removeAllElements();
            refs2.removeAllElements();
            orders.removeAllElements();
            queryProps.removeAllElements();
            return true;
        } else {
            throw new IOException("Bond arrays must have equal size");
        }
    }

    /**
     * Handles a nested molecule only if it has an id or molID and one of the four sgroup roles. It
     * must also name an sgroup already registered through an sgroupRef; otherwise it is handed to
     * skipElement(tag) without effect.
     */
    private void readSgroup(String tag, Molecule mol, Sgroup parentSgroup) throws IOException {
        // Sgroups are looked up by the molecule ID of the nested element, the same key
        // resolveSuperAtom used when atoms named an sgroupRef.
        Hashtable sgroups = this.sgroupTable();
        String role = this.getAttribute("role");
        String molId = this.getMolID();
        if (molId == null || !"Sgroup".equals(role) && !"SuperatomSgroup".equals(role) && !"MultipleSgroup".equals(role) && !"DataSgroup".equals(role)) {
            if (!this.isTagSingle() && !this.isEndTag()) {
                this.skipElement(tag);
            }

        } else {
            Sgroup sgroup;
            SelectionMolecule selection;
            if ((sgroup = (Sgroup) sgroups.get(molId)) == null) {
                if (!this.isTagSingle()) {
                    this.skipElement(tag);
                }

            } else {
                String attr;
                // Within a superatom body, the sgroup is recorded as a child of the sgroup being
                // read.
                if (parentSgroup != null) {
                    parentSgroup.addChildSgroup(sgroup);
                }

                if ((attr = this.getAttribute("title")) != null) {
                    sgroup.setSubscript(attr);
                }

                if (role.equals("MultipleSgroup")) {
                    selection = new SelectionMolecule();
                    this.readSelectionAtoms(selection);
                    // The placeholder sgroup's atoms are moved into a new MultipleSgroup, and the
                    // selected atoms become its repeating unit. If the counts differ, the
                    // multiplier is atoms / unit with integer division; 6 atoms with a 2-atom unit
                    // give 3. Without unit atoms it stays unset.
                    MolAtom[] atoms = sgroup.getAtomArray();
                    MolAtom[] unitAtoms = selection.getAtomArray();
                    boolean sameSize = unitAtoms.length == atoms.length;

                    for (int i = 0; i < atoms.length; ++i) {
                        mol.setSgroupParent(atoms[i], sgroup, false);
                    }

                    MultipleSgroup multiple = new MultipleSgroup(mol, !sameSize);
                    if (sameSize) {
                        multiple.setSubscript(sgroup.getSubscript());
                    } else if (unitAtoms.length != 0) {
                        multiple.setMultiplier(atoms.length / unitAtoms.length);
                    }

                    for (int i = 0; i < atoms.length; ++i) {
                        mol.setSgroupParent(atoms[i], multiple, true);
                    }

                    for (int i = 0; i < unitAtoms.length; ++i) {
                        multiple.setRepeatingUnitAtom(unitAtoms[i], true);
                    }

                    sgroups.put(molId, multiple);
                    return;
                } else if (role.equals("SuperatomSgroup") && !this.isTagSingle()) {
                    // The superatom's body is read recursively with this sgroup as parent, so it
                    // sees the enclosing atom IDs; its atoms are fused into the sgroup graph
                    // together with the atoms of child sgroups.
                    Molecule body = new Molecule();
                    this.readMoleculeBody(body, sgroup);
                    selection = sgroup.getSgroupGraph();
                    selection.fuse(body);

                    for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
                        addSgroupAtoms(selection, sgroup.getChildSgroup(i));
                    }

                    sgroup.setSgroupGraph(selection);
                } else if (role.equals("DataSgroup")) {
                    // As with MultipleSgroup, the atoms gathered under the placeholder move to the
                    // new DataSgroup, which then replaces it in the table.
                    DataSgroup data = new DataSgroup(mol);
                    MolAtom[] atoms = sgroup.getAtomArray();

                    for (int i = 0; i < atoms.length; ++i) {
                        mol.setSgroupParent(atoms[i], sgroup, false);
                    }

                    for (int i = 0; i < atoms.length; ++i) {
                        mol.setSgroupParent(atoms[i], data, true);
                    }

                    data.setFieldName(this.getAttribute("fieldName"));
                    data.setFieldType(this.getAttribute("fieldType"));
                    data.setUnits(this.getAttribute("units"));
                    // x and y are required here: Double.valueOf throws on a missing or non-numeric
                    // value.
                    data.setX(Double.valueOf(this.getAttribute("x")));
                    data.setY(Double.valueOf(this.getAttribute("y")));
                    // Detached unless dataDetached is "false" in any case; placement is absolute
                    // unless it is exactly "Relative"; units show only for the exact text "Unit
                    // displayed".
                    data.setDataDetached(!"false".equalsIgnoreCase(this.getAttribute("dataDetached")));
                    data.setAbsolutePlacement(!"Relative".equals(this.getAttribute("placement")));
                    data.setUnitDisplayed("Unit displayed".equals(this.getAttribute("unitsDisplayed")));
                    Integer number;
                    if ((number = this.getAttributeAsInteger("displayedChars")) != null) {
                        data.setDisplayedChars(number);
                    }

                    if ((number = this.getAttributeAsInteger("displayedLines")) != null) {
                        data.setDisplayedLines(number);
                    }

                    if ((attr = this.getAttribute("tag")) != null) {
                        data.setTag(attr.charAt(0));
                    }

                    if ((number = this.getAttributeAsInteger("pos")) != null) {
                        data.setPos(number);
                    }

                    data.setQueryCode(this.getAttribute("queryType"));
                    data.setQueryOp(this.getAttribute("queryOp"));
                    int lineIndex = 0;
                    String suffix = lineIndex == 0 ? "" : Integer.toString(lineIndex);

                    // Data lines come from fieldData, fieldData1, fieldData2 and so on, stopping
                    // at the first missing name; with fieldData and fieldData1 present, two lines
                    // are added.
                    for (String line = this.getAttribute("fieldData" + suffix); line != null; line = this.getAttribute("fieldData" + suffix)) {
                        data.addDataLine(line);
                        ++lineIndex;
                        suffix = lineIndex == 0 ? "" : Integer.toString(lineIndex);
                    }

                    sgroups.put(molId, data);
                }

                // The remaining content of the element is skipped for every role but
                // MultipleSgroup, whose content was already consumed.
                if (!this.isTagSingle() && !this.isEndTag()) {
                    this.skipElement(tag);
                }

            }
        }
    }

    /**
     * The id attribute wins over molID when both are present; null when neither is set.
     */
    protected String getMolID() {
        String id = this.getAttribute("id");
        if (id == null) {
            id = this.getAttribute("molID");
        }

        return id;
    }

    /**
     * Adds what represents the sgroup in a graph: all atoms when expanded, otherwise the superatom
     * or the repeating unit atoms, then does the same for each child sgroup.
     */
    private static void addSgroupAtoms(SelectionMolecule selection, Sgroup sgroup) {
        if (sgroup instanceof Expandable) {
            if (((Expandable) sgroup).isExpanded()) {
                for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                    selection.add(sgroup.getAtom(i));
                }
            } else if (sgroup instanceof SuperatomSgroup) {
                selection.add(((SuperatomSgroup) sgroup).getSuperAtom());
            } else if (sgroup instanceof MultipleSgroup) {
                MultipleSgroup multiple = (MultipleSgroup) sgroup;

                for (int i = 0; i < multiple.getRepeatingUnitAtomCount(); ++i) {
                    selection.add(multiple.getRepeatingUnitAtom(i));
                }
            }
        }

        // Children are visited even for sgroups that add nothing themselves.
        for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
            addSgroupAtoms(selection, sgroup.getChildSgroup(i));
        }

    }

    /**
     * The key is dictRef, else title; without either, values are read but not stored.
     */
    private void readProperty(String tag, MPropertyContainer container) throws IOException {
        String key = this.getAttribute("dictRef");
        if (key == null) {
            key = this.getAttribute("title");
        }

        // propertyDepth starts at 1 for the already opened property, so nested property elements
        // do not end the read early.
        int propertyDepth = 1;
        int scalarDepth = 0;
        String current = null;

        while ((current = this.nextElement()) != null) {
            if (current.equals("property")) {
                if (this.isEndTag()) {
                    if (--propertyDepth == 0) {
                        return;
                    }
                } else {
                    ++propertyDepth;
                }
            } else if (current.equals("scalar")) {
                if (this.isEndTag()) {
                    --scalarDepth;
                } else if (++scalarDepth == 1) {
                    String value = this.b();
                    if (key != null) {
                        container.setString(key, value);
                    }
                }
            }
        }

    }

    /**
     * Reads one atom element, creating it or updating the atom already registered under its ID,
     * then applies every attribute given; attributes left out leave the atom as it is.
     */
    private void readAtom(Molecule mol, boolean hasContent, Sgroup parentSgroup) throws IOException {
        String id = this.getAttribute("id");
        Hashtable byId = this.atomsById();
        Hashtable ids = this.atomIds();
        MolAtom atom;
        // An atom already known by ID, from an atomArray or a parent level, is updated in place,
        // so data given both ways adds up.
        if ((atom = (MolAtom) byId.get(id)) == null) {
            atom = mol.reuseAtom(6, byId.size());
            byId.put(id, atom);
            ids.put(atom, id);
        }

        String elementType = this.getAttribute("elementType");
        Integer formalCharge = this.getAttributeAsInteger("formalCharge");
        Integer hydrogenCount = this.getAttributeAsInteger("hydrogenCount");
        Integer valence = this.getAttributeAsInteger("mrvValence");
        Integer isotope = this.getAttributeAsInteger("isotope");
        String residueType = this.getAttribute("residueType");
        String residueId = this.getAttribute("residueId");
        String residueAtomName = this.getAttribute("residueAtomName");
        String x2 = this.getAttribute("x2");
        String y2 = this.getAttribute("y2");
        String x3 = this.getAttribute("x3");
        String y3 = this.getAttribute("y3");
        String z3 = this.getAttribute("z3");
        // Coordinates start from the atom's current values, so missing attributes keep them; 3D
        // attributes are applied after 2D ones, so x2="1" x3="5" gives x = 5.
        double x = atom.getX();
        double y = atom.getY();
        double z = atom.getZ();
        Integer atomMap = this.getAttributeAsInteger("mrvMap");
        String reactionStereo = this.getAttribute("reactionStereo");
        String stereoGroup = this.getAttribute("mrvStereoGroup");
        String radical = this.getAttribute("radical");
        String rgroupRef = this.getAttribute("rgroupRef");
        String sgroupRef = this.getAttribute("sgroupRef");
        String attachmentPoint = this.getAttribute("attachmentPoint");
        String queryProps = this.getAttribute("mrvQueryProps");
        String alias = this.d("mrvAlias");
        String extraLabel = this.d("mrvExtraLabel");
        String pseudo = this.d("mrvPseudo");
        String setSeq = this.d("mrvSetSeq");
        String linkNodeRep = this.d("mrvLinkNodeRep");
        String linkNodeOut = this.d("mrvLinkNodeOut");

        try {
            if (x2 != null) {
                x = Double.valueOf(x2);
            }

            if (y2 != null) {
                y = Double.valueOf(y2);
            }

            if (x3 != null) {
                x = Double.valueOf(x3);
            }

            if (y3 != null) {
                y = Double.valueOf(y3);
            }

            if (z3 != null) {
                z = Double.valueOf(z3);
            }
        } catch (NumberFormatException e) {
            throw new IOException("invalid property value");
        }

        // Parities are only read when the atom has children; they are applied after bonds exist.
        if (hasContent) {
            this.readAtomParities(atom);
        }

        if (elementType != null) {
            setElement(atom, elementType);
        }

        // rgroupRef must be applied before sgroupRef, whose handling depends on whether the atom
        // is an R-group reference.
        boolean isRgroup = false;
        if (rgroupRef != null) {
            isRgroup = setRgroupRef(atom, rgroupRef);
        }

        // The atom may be replaced by a superatom here, so every later attribute applies to the
        // replacement.
        if (sgroupRef != null) {
            atom = this.resolveSuperAtom(mol, mol.indexOf(atom), sgroupRef, parentSgroup, isRgroup);
        }

        if (attachmentPoint != null) {
            setAttachmentPoint(atom, attachmentPoint, mol);
        }

        if (formalCharge != null) {
            atom.setCharge(formalCharge);
        }

        int explicitHcount;
        // The total count minus explicit hydrogens gives the implicit count, as in the atomArray
        // path.
        if (hydrogenCount != null) {
            explicitHcount = atom.getExplicitHcount();
            atom.setImplicitHcount(hydrogenCount - explicitHcount);
        }

        if (valence != null) {
            atom.setValenceProp(valence);
        }

        if (isotope != null) {
            atom.setMassno(isotope);
        }

        if (residueType != null) {
            setResidueType(atom, residueType);
        }

        if (residueId != null) {
            assignResidueSeq(atom, residueId, this.residueIds());
        }

        if (residueAtomName != null) {
            setResidueAtomName(atom, residueAtomName);
        }

        if (atomMap != null) {
            atom.setAtomMap(atomMap);
        }

        if (reactionStereo != null) {
            setReactionStereo(atom, reactionStereo);
        }

        if (stereoGroup != null) {
            setStereoGroup(atom, stereoGroup);
        }

        if (radical != null) {
            setRadical(atom, radical);
        }

        if (queryProps != null) {
            setQueryProps(atom, queryProps);
        }

        if (alias != null) {
            setAlias(atom, alias);
        }

        if (extraLabel != null) {
            setExtraLabel(atom, extraLabel);
        }

        if (pseudo != null) {
            setPseudoAtom(atom, pseudo);
        }

        if (setSeq != null) {
            atom.setSetSeq(Integer.parseInt(setSeq));
        }

        if (linkNodeRep != null) {
            setRepetitions(atom, linkNodeRep);
        }

        if (linkNodeOut != null) {
            setLinkNodeOuter(atom, linkNodeOut);
        }

        // dim only grows: nonzero x or y raises it to 2, nonzero z to 3, and an atom at the origin
        // leaves it unchanged.
        if ((x != 0.0D || y != 0.0D) && this.dim < 2) {
            this.dim = 2;
        }

        if (z != 0.0D) {
            this.dim = 3;
        }

        mol.setDim(this.dim);
        atom.setXYZ(x, y, z);
    }

    /**
     * Consumes the atom's children up to the closing atom tag, reading each atomParity and passing
     * over everything else.
     */
    private void readAtomParities(MolAtom atom) throws IOException {
        String tag = null;

        while ((tag = this.nextElement()) != null && (!tag.equals("atom") || !this.isEndTag())) {
            if (tag.equals("atomParity")) {
                this.readAtomParity(atom);
            }
        }

    }

    /**
     * Stores the atomRefs4 IDs with the parity value last, keyed by atom, for applyAtomParities; a
     * null from c() is taken as end of input, and the next element must be the closing atomParity.
     */
    private void readAtomParity(MolAtom atom) throws IOException {
        String atomRefs = this.getAttribute("atomRefs4");
        if (atomRefs == null) {
            throw new IOException("atomParity: atomRefs4 attribute missing");
        } else {
            StringTokenizer tokens = new StringTokenizer(atomRefs);
            // referenced atom IDs followed by the parity value
            String[] parity = new String[tokens.countTokens() + 1];

            for (int i = 0; i < parity.length - 1; ++i) {
                parity[i] = tokens.nextToken();
            }

            String text = this.c();
            if (text == null) {
                throw new IOException("unexpected end of file");
            } else {
                parity[parity.length - 1] = text;
                this.atomParities().put(atom, parity);
                text = this.nextElement();
                if (text == null || !text.equals("atomParity")) {
                    throw new IOException("</atomParity> expected");
                }
            }
        }
    }

    /**
     * Converts each stored parity into the graph's parity value, using where the referenced atoms
     * sit in the atom's ligand list.
     */
    private void applyAtomParities(MoleculeGraph graph) {
        Hashtable parities = this.atomParities();
        Hashtable byId = this.atomsById();
        Enumeration keys = parities.keys();

        while (true) {
            while (keys.hasMoreElements()) {
                MolAtom atom = (MolAtom) keys.nextElement();
                Object[] parity;
                // The last entry is the parity value, so the ligand count is one less than the
                // stored length.
                int[] ligands = new int[(parity = (Object[]) parities.get(atom)).length - 1];

                for (int i = 0; i < ligands.length; ++i) {
                    ligands[i] = atom.getLigandIndex((MolAtom) byId.get(parity[i]));
                }

                Object value = parity[ligands.length];
                int sign = 0;
                if (value.equals("1")) {
                    sign = 1;
                } else if (value.equals("-1")) {
                    sign = -1;
                }

                int orderSign = 0;
                // Three references use Integer.MAX_VALUE as the fourth ligand index; any other
                // count leaves orderSign 0 and so gives parity 0.
                if (ligands.length == 3) {
                    orderSign = MolAtom.paritySign(ligands[0], ligands[1], ligands[2], Integer.MAX_VALUE);
                } else if (ligands.length == 4) {
                    orderSign = MolAtom.paritySign(ligands[0], ligands[1], ligands[2], ligands[3]);
                }

                int product = sign * orderSign;
                // The given sign is multiplied by the sign of the ligand order: "-1" with an order
                // sign of -1 gives 1, stored as 32; -1 is stored as 16, and anything else as 0.
                graph.setParity(graph.indexOf(atom), product == 1 ? 32 : (product == -1 ? 16 : 0));
            }

            return;
        }
    }

    /**
     * Builds the packed flags for one bond and queues it with its two atom IDs; the bond itself is
     * made later by createBonds.
     */
    private void readBond(boolean hasContent) throws IOException {
        int flags = 0;
        String order = this.getAttribute("order");
        final String queryType = this.getAttribute("queryType");
        String queryProps = this.getAttribute("mrvQueryProps");
        String ref1 = null;
        String ref2 = null;
        final String atomRefs;
        // Only the first two IDs of atomRefs2 are used; fewer than two fail the read at the end,
        // after any children are consumed.
        if ((atomRefs = this.getAttribute("atomRefs2")) != null) {
            StringTokenizer tokens = new StringTokenizer(atomRefs);
            ref1 = tokens.nextToken();
            ref2 = tokens.hasMoreTokens() ? tokens.nextToken() : null;
        }

        String topology = this.getAttribute("topology");
        String setSeq = this.getAttribute("mrvSetSeq");

        if (order != null) {
            flags = parseBondOrder(order, flags);
        }

        if (topology != null) {
            flags = parseTopology(topology, flags);
        }

        // queryType is applied after order and clears the same low three bits, so order "S" with
        // queryType "SD" ends as 5.
        if (queryType != null) {
            flags = parseQueryType(queryType, flags);
        }

        if (setSeq != null) {
            // The set sequence is stored from bit 11 up after clearing bits 11 to 16; "3" adds 3
            // << 11 = 6144.
            flags = flags & ~0x1F800 | Integer.parseInt(setSeq) << 11;
        }

        if (hasContent) {
            String tag;
            while ((tag = this.nextElement()) != null && (!tag.equals("bond") || !this.isEndTag())) {
                if (tag.equals("bondStereo")) {
                    final String convention;
                    if ((convention = this.getAttribute("convention")) != null) {
                        final String conventionValue;
                        if ((conventionValue = this.getAttribute("conventionValue")) == null) {
                            throw new IOException("no conventionValue specified");
                        }

                        if (convention.toLowerCase().equals("mdl")) {
                            try {
                                int stereo = mdlStereoToFlags(Integer.parseInt(conventionValue));
                                // A mapped value inside mask 24 replaces only those bits, one
                                // inside mask 224 replaces those; 0, returned for unknown values,
                                // passes the first test and so clears bits 8 and 16.
                                if (stereo == (stereo & 24)) {
                                    flags = flags & ~24 | stereo;
                                } else if (stereo == (stereo & 224)) {
                                    flags = flags & ~224 | stereo;
                                }
                            } catch (NumberFormatException e) {
                                ;
                            }
                        } else if (convention.equals("BeldeTia")) {
                            // The BeldeTia convention replaces every stereo bit from 8 to 256 at
                            // once.
                            flags = flags & ~504 | parseStereoConvention(conventionValue);
                        }
                    } else {
                        String stereoText;
                        if ((stereoText = this.c()) == null) {
                            throw new IOException("unexpected end of file");
                        }

                        // W and H share mask 24 and replace each other; C and T each clear the
                        // other's bit; any other text leaves the flags unchanged.
                        if (stereoText.equals("W")) {
                            flags = flags & ~24 | 8;
                        } else if (stereoText.equals("H")) {
                            flags = flags & ~24 | 16;
                        } else if (stereoText.equals("C")) {
                            flags = flags & ~32 | 64;
                        } else if (stereoText.equals("T")) {
                            flags = flags & ~64 | 32;
                        }

                        String closing;
                        if ((closing = this.nextElement()) == null || !closing.equals("bondStereo")) {
                            throw new IOException("</bondStereo> expected");
                        }
                    }
                }
            }
        }

        // The four vectors always grow together, which createBonds relies on when it checks their
        // sizes.
        if (ref1 != null && ref2 != null) {
            this.firstAtomRefs().addElement(ref1);
            this.secondAtomRefs().addElement(ref2);
            this.bondOrders().addElement(new Integer(flags));
            this.bondQueryProps().addElement(new Object[]{queryProps});
        } else {
            throw new IOException("Less than two atomRefs defined");
        }
    }

    /**
     * The low three bits are cleared and set to S=1, D=2, T=3, A=4, or to the integer given; any
     * other text fails the read.
     */
    private static int parseBondOrder(String order, int flags) throws IOException {
        flags &= ~7;
        if (order.equals("S")) {
            flags |= 1;
        } else if (order.equals("D")) {
            flags |= 2;
        } else if (order.equals("T")) {
            flags |= 3;
        } else if (order.equals("A")) {
            flags |= 4;
        } else {
            try {
                flags |= Integer.parseInt(order);
            } catch (NumberFormatException e) {
                throw new IOException("order must be S, D, T, A or an integer");
            }
        }

        return flags;
    }

    /**
     * Shares the low three bits with the order: SD=5, SA=6, DA=7, Any=0, else the integer given.
     */
    private static int parseQueryType(String queryType, int flags) throws IOException {
        flags &= ~7;
        if (queryType.equals("SD")) {
            flags |= 5;
        } else if (queryType.equals("SA")) {
            flags |= 6;
        } else if (queryType.equals("DA")) {
            flags |= 7;
        } else if (queryType.equals("Any")) {
            flags |= 0;
        } else {
            try {
                flags |= Integer.parseInt(queryType);
            } catch (NumberFormatException e) {
                throw new IOException("unknown query type \"" + queryType + "\", must be SD, SA, DA, Any or an integer");
            }
        }

        return flags;
    }

    /**
     * Bits 512 and 1024 are cleared first, then "ring" sets 512 and "chain" 1024; any other value
     * fails the read.
     */
    private static int parseTopology(String topology, int flags) throws IOException {
        flags &= ~1536;
        if (topology.equals("ring")) {
            flags |= 512;
        } else {
            if (!topology.equals("chain")) {
                throw new IOException("unknown topology \"" + topology + "\", must be \"ring\" or \"chain\"");
            }

            flags |= 1024;
        }

        return flags;
    }

    /**
     * "R" gets atomic number 115; any other symbol goes through MolAtom.numOf.
     */
    private static void setElement(MolAtom atom, String symbol) {
        if (symbol.equals("R")) {
            atom.setAtno(115);
        } else {
            atom.setAtno(MolAtom.numOf(symbol));
        }

    }

    /**
     * A name unknown to residueTypeOf that starts with "UNK" may carry the type number: "UNK12"
     * gives 12, while "UNK" or a non-numeric suffix leaves 0.
     */
    private static void setResidueType(MolAtom atom, String name) {
        int type = Molecule.residueTypeOf(name);
        if (type == 0 && name.startsWith("UNK") && name.length() != 3) {
            try {
                type = Integer.parseInt(name.substring(3));
            } catch (NumberFormatException e) {
                ;
            }
        }

        atom.setResidueType(type);
    }

    /**
     * The lookup uses the atom's residue type, so the residue type has to be set first, as both
     * callers do; an unknown name is tried as a number.
     */
    private static void setResidueAtomName(MolAtom atom, String name) {
        int atomId = ResidueInfo.getAtomId(atom.getResidueType(), name);
        if (atomId == 0) {
            try {
                atomId = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                ;
            }
        }

        atom.setResidueAtomId(atomId);
    }

    /**
     * "0" means no residue; other IDs are numbered 1, 2, 3 in order of first appearance, so "A",
     * "B", "A" give 1, 2, 1.
     */
    private static void assignResidueSeq(MolAtom atom, String residueId, Hashtable residueIds) {
        if (residueId.equals("0")) {
            atom.setResidueSeq(0);
        } else {
            Integer seq;
            if ((seq = (Integer) residueIds.get(residueId)) == null) {
                seq = new Integer(residueIds.size() + 1);
                residueIds.put(residueId, seq);
            }

            atom.setResidueSeq(seq);
        }

    }

    /**
     * "Inv" gives 1, "Ret" 2, anything else 0.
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
     * "abs" gives type 1, "andN" type 3 and "orN" type 2 with group number N, so "and2" gives type
     * 3, group 2; an unparsable number keeps the type but sets no number.
     */
    private static void setStereoGroup(MolAtom atom, String value) {
        if (value.equals("abs")) {
            atom.setStereoGroupType(1);
        } else if (value.startsWith("and")) {
            atom.setStereoGroupType(3);

            try {
                atom.setStereoGroupNumber(Integer.parseInt(value.substring(3)));
            } catch (NumberFormatException e) {
                ;
            }
        } else if (value.startsWith("or")) {
            atom.setStereoGroupType(2);

            try {
                atom.setStereoGroupNumber(Integer.parseInt(value.substring(2)));
            } catch (NumberFormatException e) {
                ;
            }
        } else {
            atom.setStereoGroupType(0);
        }

    }

    /**
     * Named values map to fixed codes, with "divalent3" and "triplet" both giving 10; other values
     * are parsed as integers, and unparsable ones give 0.
     */
    private static void setRadical(MolAtom atom, String value) {
        if (value.equals("monovalent")) {
            atom.setRadical(1);
        } else if (value.equals("divalent")) {
            atom.setRadical(2);
        } else if (value.equals("divalent1")) {
            atom.setRadical(6);
        } else if (value.equals("divalent3")) {
            atom.setRadical(10);
        } else if (value.equals("triplet")) {
            atom.setRadical(10);
        } else if (value.equals("trivalent")) {
            atom.setRadical(3);
        } else if (value.equals("trivalent2")) {
            atom.setRadical(7);
        } else if (value.equals("trivalent4")) {
            atom.setRadical(11);
        } else {
            int radical = 0;

            try {
                radical = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                ;
            }

            atom.setRadical(radical);
        }

    }

    /**
     * Returns true when a positive R-group number was set; 0 returns false and leaves the atom
     * alone, while negative or non-integer values fail the read.
     */
    private static boolean setRgroupRef(MolAtom atom, String value) throws IOException {
        int rgroup = 0;

        try {
            rgroup = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("invalid rgroupRef");
        }

        if (rgroup > 0) {
            atom.setRgroup(rgroup);
            return true;
        } else if (rgroup < 0) {
            throw new IOException("negative rgroupRef values are not allowed");
        } else {
            return false;
        }
    }

    /**
     * Links the atom at index to the sgroup named by sgroupRef, creating that sgroup on first use,
     * and returns the atom now at that index; "0" means no sgroup.
     */
    private MolAtom resolveSuperAtom(MoleculeGraph graph, int index, String sgroupRef, Sgroup parentSgroup, boolean isRgroup) {
        if (sgroupRef.equals("0")) {
            return graph.getAtom(index);
        } else {
            MolAtom atom = graph.getAtom(index);
            boolean replaceBySuperAtom = false;
            // An atom with atomic number 115, which setElement gives to symbol R, is replaced by
            // the superatom unless it is an R-group reference.
            if (!isRgroup && atom.getAtno() == 115) {
                replaceBySuperAtom = true;
            }

            Hashtable sgroups = this.sgroupTable();
            SuperatomSgroup superSgroup = (SuperatomSgroup) sgroups.get(sgroupRef);
            Molecule parentMol;
            if (parentSgroup != null) {
                parentMol = parentSgroup.getParentMolecule();
            } else if (graph instanceof Molecule) {
                parentMol = (Molecule) graph;
            } else {
                parentMol = null;
            }

            // The sgroup belongs to the enclosing molecule: the parent sgroup's molecule inside a
            // superatom body, otherwise the graph being read.
            if (superSgroup == null) {
                sgroups.put(sgroupRef, superSgroup = new SuperatomSgroup(parentMol, !replaceBySuperAtom));
            }

            // Both ID tables are pointed at the superatom, so bonds queued against the old atom's
            // ID attach to the superatom in createBonds.
            if (replaceBySuperAtom) {
                SgroupAtom superAtom = superSgroup.getSuperAtom();
                Hashtable ids = this.atomIds();
                Hashtable byId = this.atomsById();
                MolAtom oldAtom = graph.getAtom(index);
                Object id = ids.get(oldAtom);
                ids.remove(oldAtom);
                graph.setNode(index, superAtom);
                ids.put(superAtom, id);
                byId.put(id, superAtom);
                return superAtom;
            } else {
                // Otherwise the atom stays in place and becomes a member of the sgroup.
                parentMol.setSgroupParent(atom, superSgroup, true);
                return atom;
            }
        }
    }

    /**
     * "both" gives 3 and 1 or 2 give that value, each tied to the smallest sgroup containing the
     * atom; 0 clears the sgroup; anything else fails the read.
     */
    private static void setAttachmentPoint(MolAtom atom, String value, MoleculeGraph graph) throws IOException {
        if (value.equals("both")) {
            atom.setAttach(3, findSmallestSgroup(atom, graph));
        } else {
            int attach;
            try {
                attach = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new IOException("invalid attachmentPoint value");
            }

            if (attach >= 0 && attach <= 2) {
                atom.setAttach(attach, attach > 0 ? findSmallestSgroup(atom, graph) : null);
            } else {
                throw new IOException("invalid attachmentPoint value " + attach);
            }
        }
    }

    /**
     * Only a Molecule can search its sgroups; other graphs give null.
     */
    private static Sgroup findSmallestSgroup(MolAtom atom, MoleculeGraph graph) {
        return graph instanceof Molecule ? ((Molecule) graph).findSmallestSgroupContaining(atom) : null;
    }

    /**
     * "0" means no query properties. The value may begin with an atom list ("L," or "L!" up to
     * ':') or "A:" or "Q:", may end with "str:" plus a query string, and has ';'-separated
     * properties in between.
     */
    private static void setQueryProps(MolAtom atom, String value) throws IOException {
        int propsStart = 0;
        if (value.equals("0")) {
            return;
        }

        int strIndex;
        // For "L,C,N:H2;str:abc" the list holds C and N, propsStart is the colon at index 5, "abc"
        // becomes the query string, and "H2" sets property H to 2.
        if (!value.startsWith("L!") && !value.startsWith("L,")) {
            if (value.startsWith("A:")) {
                propsStart = 1;
                atom.setAtno(112);
            } else if (value.startsWith("Q:")) {
                propsStart = 1;
                atom.setAtno(113);
            }
        } else {
            propsStart = value.indexOf(':');
            if (propsStart < 0) {
                propsStart = value.length();
            }

            setAtomList(atom, value.charAt(1), value.substring(2, propsStart));
        }

        // The query string runs to the end, so it is cut off before the properties are split.
        if ((strIndex = value.indexOf("str:")) >= 0) {
            atom.setQuerystr(value.substring(strIndex + 4));
            value = value.substring(0, strIndex);
        }

        // propsStart equal to the remaining length means no properties follow; otherwise the text
        // after the prefix and its colon is split on ';'.
        if (propsStart != value.length()) {
            if (propsStart > 0) {
                value = value.substring(propsStart + 1);
            }

            StringTokenizer tokens = new StringTokenizer(value, ";");
            String knownProps = "HXvRraushD";

            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                // Tokens whose first letter is not one of the known property letters are ignored.
                if (knownProps.indexOf(token.charAt(0)) < 0) {
                    continue;
                }

                int numberStart;
                for (numberStart = 0; numberStart < token.length(); ++numberStart) {
                    char ch = token.charAt(numberStart);
                    if (ch == '*' || ch == '-' || ch == '+' || ch >= '0' && ch <= '9') {
                        break;
                    }
                }

                String propName = token.substring(0, numberStart);
                int propValue;
                // "s-1" and "rb-1" give 0, "s*" and "rb*" give -2, and other tokens need an
                // integer after the name; "v" sets the valence property instead of a query
                // property.
                if (!token.equals("s-1") && !token.equals("rb-1")) {
                    if (!token.equals("s*") && !token.equals("rb*")) {
                        try {
                            propValue = Integer.parseInt(token.substring(numberStart));
                        } catch (NumberFormatException e) {
                            throw new IOException("SMARTS or MDL property does not have an integer argument");
                        }
                    } else {
                        propValue = -2;
                    }
                } else {
                    propValue = 0;
                }

                if (propName.equals("v")) {
                    atom.setValenceProp(propValue);
                } else {
                    atom.setQProp(propName, propValue);
                }
            }

        }
    }

    /**
     * Only query properties of the form "str:" plus text are accepted for bonds; the text after
     * the prefix goes to QueryBond.
     */
    private static MolBond createQueryBond(MolAtom atom1, MolAtom atom2, String queryProps) throws IOException {
        if (queryProps.startsWith("str:")) {
            return new QueryBond(atom1, atom2, queryProps.substring(4));
        } else {
            throw new IOException("invalid mrvQueryProps \"" + queryProps + "\"");
        }
    }

    private static void setAlias(MolAtom atom, String value) {
        String text;
        if ((text = decodeAliasText(atom, value)) != null) {
            atom.setAliasstr(text);
        }

    }

    private static void setExtraLabel(MolAtom atom, String value) {
        String text;
        if ((text = decodeAliasText(atom, value)) != null) {
            atom.setExtraLabel(text);
        }

    }

    /**
     * Returns null for "0", meaning nothing is set. For an atom with atomic number 112, a quoted
     * value longer than two characters loses its quotes, so "'abc'" gives abc; otherwise "." gives
     * an empty string.
     */
    private static String decodeAliasText(MolAtom atom, String value) {
        String result = null;
        if (!value.equals("0")) {
            String decoded = XmlImport.unescape(value);
            String text;
            if (atom.getAtno() == 112 && decoded.length() > 2 && decoded.startsWith("'") && decoded.endsWith("'")) {
                text = decoded.substring(1, decoded.length() - 1);
            } else {
                text = decoded.equals(".") ? "" : decoded;
            }

            result = text;
        }

        return result;
    }

    /**
     * Any value but "0" turns the atom into atomic number 117 with the value as alias, "." giving
     * an empty alias.
     */
    private static void setPseudoAtom(MolAtom atom, String value) {
        if (!value.equals("0")) {
            atom.setAtno(117);
            atom.setAliasstr(value.equals(".") ? "" : XmlImport.unescape(value));
        }

    }

    /**
     * A ',' separator gives atomic number 110 and any other gives 238; every listed element must
     * have an atomic number from 1 to 109, or the read fails.
     */
    private static void setAtomList(MolAtom atom, char separator, String elements) throws IOException {
        StringTokenizer tokens = new StringTokenizer(elements, String.valueOf(separator));
        atom.setAtno(separator == ',' ? 110 : 238);
        Vector atnos = new Vector();

        int atno;
        while (tokens.hasMoreElements()) {
            atno = MolAtom.numOf(tokens.nextToken());
            if (atno < 1 || atno > 109) {
                throw new IOException("unknown element in list");
            }

            atnos.addElement(new Integer(atno));
        }

        int[] list = new int[atnos.size()];

        for (atno = 0; atno < list.length; ++atno) {
            list[atno] = (Integer) atnos.elementAt(atno);
        }

        atom.setList(list);
    }

    /**
     * MDL values 1, 6, 4 and 3 map to 8, 16, 24 and 96; any other value gives 0.
     */
    private static int mdlStereoToFlags(int mdlStereo) {
        if (mdlStereo == 1) {
            return 8;
        } else if (mdlStereo == 6) {
            return 16;
        } else if (mdlStereo == 4) {
            return 24;
        } else {
            return mdlStereo == 3 ? 96 : 0;
        }
    }

    /**
     * ORs the bits for each comma-separated token: C=64, T=32, CTUnspec=128, CARE=256; unknown
     * tokens add nothing.
     */
    private static int parseStereoConvention(String value) {
        int flags = 0;
        StringTokenizer tokens = new StringTokenizer(value, ",");

        while (tokens.hasMoreTokens()) {
            String token;
            if ((token = tokens.nextToken()).equals("C")) {
                flags |= 64;
            } else if (token.equals("T")) {
                flags |= 32;
            } else if (token.equals("CTUnspec")) {
                flags |= 128;
            } else if (token.equals("CARE")) {
                flags |= 256;
            }
        }

        return flags;
    }

    /**
     * "1-3" gives minimum 1 and maximum 3; a value without a dash sets only the maximum, so "4"
     * gives 1 to 4.
     */
    private static void setRepetitions(MolAtom atom, String value) {
        int dashIndex = value.indexOf('-');
        int min = 1;
        int max = 1;
        if (dashIndex > 0) {
            min = Integer.parseInt(value.substring(0, dashIndex));
            max = Integer.parseInt(value.substring(dashIndex + 1));
        } else {
            max = Integer.parseInt(value);
        }

        atom.setMinRepetitions(min);
        atom.setMaxRepetitions(max);
    }

    /**
     * Pushes five tables (atoms by ID, IDs by atom, residue IDs, sgroups, parities) and four bond
     * vectors; the accessors below count back from the top, so they always see the newest level.
     */
    private void pushState(boolean inheritParent) {
        Hashtable parentAtoms = null;
        Hashtable parentSgroups = null;
        // The parent's tables are taken before pushing, because afterwards the accessors return
        // the new level.
        if (inheritParent) {
            parentAtoms = this.atomsById();
            parentSgroups = this.sgroupTable();
        }

        this.stateStack.addElement(new Hashtable());
        this.stateStack.addElement(new Hashtable());
        this.stateStack.addElement(new Hashtable());
        this.stateStack.addElement(new Hashtable());
        this.stateStack.addElement(new Hashtable());
        this.stateStack.addElement(new Vector());
        this.stateStack.addElement(new Vector());
        this.stateStack.addElement(new Vector());
        this.stateStack.addElement(new Vector());
        // Atom IDs are copied both ways, and sgroups by key; residue IDs, parities and queued
        // bonds start empty at the new level.
        if (inheritParent) {
            Hashtable byId = this.atomsById();
            Hashtable ids = this.atomIds();

            String id;
            Object atom;
            for (Enumeration keys = parentAtoms.keys(); keys.hasMoreElements(); ids.put(atom, id)) {
                atom = parentAtoms.get(id = (String) keys.nextElement());
                byId.put(id, atom);
            }

            Hashtable sgroups = this.sgroupTable();
            Enumeration sgroupKeys = parentSgroups.keys();

            while (sgroupKeys.hasMoreElements()) {
                String key;
                sgroups.put(key = (String) sgroupKeys.nextElement(), parentSgroups.get(key));
            }

        }
    }

    /**
     * Removes exactly the nine entries pushState added, making the enclosing level current again.
     */
    private void popState() {
        this.stateStack.setSize(this.stateStack.size() - 9);
    }

    /**
     * Each accessor reads a fixed offset from the top of the stack, so a call is valid only
     * between pushState and the matching popState.
     */
    private Hashtable atomsById() {
        return (Hashtable) this.stateStack.elementAt(this.stateStack.size() - 9);
    }

    private Hashtable atomIds() {
        return (Hashtable) this.stateStack.elementAt(this.stateStack.size() - 8);
    }

    private Hashtable residueIds() {
        return (Hashtable) this.stateStack.elementAt(this.stateStack.size() - 7);
    }

    private Hashtable sgroupTable() {
        return (Hashtable) this.stateStack.elementAt(this.stateStack.size() - 6);
    }

    private Hashtable atomParities() {
        return (Hashtable) this.stateStack.elementAt(this.stateStack.size() - 5);
    }

    private Vector firstAtomRefs() {
        return (Vector) this.stateStack.elementAt(this.stateStack.size() - 4);
    }

    private Vector secondAtomRefs() {
        return (Vector) this.stateStack.elementAt(this.stateStack.size() - 3);
    }

    private Vector bondOrders() {
        return (Vector) this.stateStack.elementAt(this.stateStack.size() - 2);
    }

    private Vector bondQueryProps() {
        return (Vector) this.stateStack.elementAt(this.stateStack.size() - 1);
    }
}
