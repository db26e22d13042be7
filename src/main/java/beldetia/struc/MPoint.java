package beldetia.struc;

/**
 * A point of a graphic object. Subclasses that follow other objects compute their coordinates.
 */
public class MPoint implements Cloneable {
    private double x, y, z;

    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** A shallow copy: a copy of a point bound to other objects stays bound to the same ones. */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
