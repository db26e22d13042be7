package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A marked point of a rectangle with n corner points (4 normally): position 0..n-1 is that
 * corner, n..2n-1 the middle of the edge from corner pos-n to the next corner, any other position
 * (such as -1) the centre. This form keeps the coordinates it was given; the Sticky form follows
 * the rectangle as its points change.
 */
public class MRectanglePoint extends MPoint {
    private MRectangle rect;
    private int pos;

    public MRectanglePoint(MRectangle rect, int pos, double x, double y, double z) {
        super(x, y, z);
        this.rect = rect;
        this.pos = pos;
    }

    public MRectangle getRectangle() {
        return rect;
    }

    public int getPositionInRect() {
        return pos;
    }

    /**
     * A rectangle point bound to the rectangle: its coordinates are computed from the rectangle's
     * current points. Without a rectangle (an unknown id) it stays at the origin.
     */
    public static class Sticky extends MRectanglePoint {
        public Sticky(MRectangle rect, int pos) {
            super(rect, pos, 0, 0, 0);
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
            if (getRectangle() == null) {
                return 0;
            }
            MPoint[] p = getRectangle().getPoints();
            int n = p.length, i = getPositionInRect();
            if (i >= 0 && i < n) {
                return MMidPoint.coord(p[i], axis);
            }
            if (i >= n && i < 2 * n) {
                return (MMidPoint.coord(p[i - n], axis)
                        + MMidPoint.coord(p[(i - n + 1) % n], axis)) / 2;
            }
            double s = 0;
            for (int j = 0; j < n; ++j) {
                s += MMidPoint.coord(p[j], axis);
            }
            return s / n;
        }
    }
}
