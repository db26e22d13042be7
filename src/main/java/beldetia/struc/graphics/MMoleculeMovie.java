package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.Molecule;

/**
 * A document object holding a sequence of structures shown one after the other, its frames.
 */
public class MMoleculeMovie extends MObject {
    private Molecule[] frames;

    public MMoleculeMovie(Molecule[] frames) {
        this.frames = frames;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public Molecule getFrame(int i) {
        return frames[i];
    }
}
