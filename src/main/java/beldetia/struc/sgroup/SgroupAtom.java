package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The node standing for a contracted superatom S-group. It takes the place of an R atom, so its
 * atomic number is that of R (115).
 */
public class SgroupAtom extends MolAtom {
    private String leftName;
    private String rightName;
    private int labelCenter = -1; // -1: AUTO, the default

    public SgroupAtom() {
        super(115);
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String s) {
        leftName = s;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String s) {
        rightName = s;
    }

    public int getLabelCenter() {
        return labelCenter;
    }

    public void setLabelCenter(int c) {
        labelCenter = c;
    }
}
