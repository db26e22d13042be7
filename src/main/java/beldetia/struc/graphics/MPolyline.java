package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A graphic object given by a sequence of points (a line, an arrow, a curve).
 */
public class MPolyline extends MObject {
    private MPoint[] points = new MPoint[0];

    /** Takes a copy of the array; the points themselves are shared. */
    public void setPoints(MPoint[] p) {
        points = (MPoint[]) p.clone();
    }

    /** A copy of the point array, so changing it does not change the line until setPoints. */
    public MPoint[] getPoints() {
        return (MPoint[]) points.clone();
    }
}
