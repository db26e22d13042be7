import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.cml.CMLImport;
import beldetia.marvin.io.formats.cml.CMLRecordReader;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

/**
 * Splits a CML or MRV file into records and prints each record's structure as MRV.
 * Run after the build: java -cp target/classes examples/ReadRecords.java FILE
 */
public class ReadRecords {

    public static void main(String[] args) throws Exception {
        CMLRecordReader reader = new CMLRecordReader(new FileInputStream(args[0]), null);
        MRecord rec;
        while ((rec = reader.nextRecord()) != null) {
            // header + record + footer make one whole document
            String doc = reader.getHeaderAsString() + rec.getString() + reader.getFooterAsString();
            MolInputStream in = new MolInputStream(new ByteArrayInputStream(doc.getBytes("UTF-8")));
            Molecule mol;
            if (reader.getRecognizedFormat().equals("mrv")) {
                MrvImport imp = new MrvImport();
                imp.initMolImport(in);
                mol = (Molecule) imp.readDocument(null).getMainMoleculeGraph();
            } else {
                CMLImport imp = new CMLImport();
                imp.initMolImport(in);
                mol = imp.createMol();
                imp.readMol(mol);
            }
            System.out.println(mol.toFormat("mrv"));
        }
        reader.close();
    }
}
