package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;

/**
 * A document object holding a structure: a molecule, a reaction or an R-group structure.
 */
public class MChemicalStruct extends MObject {
    private MoleculeGraph graph;

    public MChemicalStruct(MoleculeGraph graph) {
        this.graph = graph;
    }

    public MoleculeGraph getMoleculeGraph() {
        return graph;
    }
}
