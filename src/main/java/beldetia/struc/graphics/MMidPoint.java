package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * The middle of segment pos of a polyline, the segment from point pos to the next point (the
 * last segment of a closed shape wraps to point 0). This form keeps the coordinates it was given;
 * the Sticky form follows the polyline as its points change.
 */
public class MMidPoint extends MPoint {
    private MPolyline line;
    private int pos;

    public MMidPoint(MPolyline line, int pos, double x, double y, double z) {
        super(x, y, z);
        this.line = line;
        this.pos = pos;
    }

    public MPolyline getPolyline() {
        return line;
    }

    public int getPositionInPolyline() {
        return pos;
    }

    /** Coordinate axis (0 x, 1 y, 2 z) of a point. */
    static double coord(MPoint p, int axis) {
        return axis == 0 ? p.getX() : axis == 1 ? p.getY() : p.getZ();
    }

    /**
     * A midpoint bound to the polyline: its coordinates are computed from the polyline's current
     * points. Without a polyline (an unknown id) it stays at the origin.
     */
    public static class Sticky extends MMidPoint {
        public Sticky(MPolyline line, int pos) {
            super(line, pos, 0, 0, 0);
        }

        public double getX() {
            return at(0);
        }

        public double getY() {
            return at(1);
        }

        public double getZ() {
            return at(2);
        }

        private double at(int axis) {
            if (getPolyline() == null) {
                return 0;
            }
            MPoint[] p = getPolyline().getPoints();
            int i = getPositionInPolyline();
            return (coord(p[i], axis) + coord(p[(i + 1) % p.length], axis)) / 2;
        }
    }
}
