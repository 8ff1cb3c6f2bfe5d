/*
 * Holds one blob's centre and signed weight; every constructor copies the point it is given.
 */
import javax.vecmath.Point3d;

class Blob {
    public Point3d _point;
    public double _rad;

    public Blob() {
        _point = new Point3d();
        _rad = 1.0;
    }

    public Blob(Point3d pt, double r) {
        _point = new Point3d(pt);
        _rad = r;
    }

    public Blob(Point3d pt) {
        _point = new Point3d(pt);
    }
}
