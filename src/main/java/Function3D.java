import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A scalar field over 3D space. Its isosurface at a target value is the surface being traced.
 */
public abstract class Function3D
{
   /**
    * Convenience overload that packs the coordinates into a Point3d.
    */
   public double eval(double x, double y, double z)
   {
      Point3d p = new Point3d(x, y, z);
      return eval(p);
   }


   public abstract double eval(Point3d pt);


   /**
    * Lower and upper bounds on the field's slope, as each subclass reports them.
    */
   public abstract double slopeLowBound();
   public abstract double slopeHighBound();


   /**
    * The first derivative.
    */
   public Vector3d gradient(double x, double y, double z)
   {
      Point3d p = new Point3d(x, y, z);
      return gradient(p);
   }


   // just call gradient(p) --> dest by passing dest as a reference
   public Vector3d gradient(Point3d p)
   {
      Vector3d dest = new Vector3d();
      gradient(p, dest);
      return dest;
   }


   /**
    * The first derivative on the specified point.
    * 
    * The result is stored in the 'dest' vector so that new 3D-vector
    * objects don't have to be created every time this method is
    * called.
    */
   public abstract void gradient(Point3d p, Vector3d dest);


   /**
    * The second derivative (Hessian matrix) on the specified point.
    *
    * The result is stored in the 'dest' matrix.  It is used in
    * rendering of the offset lines to provide visual shading
    * information.
    */
   public abstract void hessian(Point3d p, Matrix3d dest);


   // just call hessian(new Point3d(x, y, z))
   public Matrix3d hessian(double x, double y, double z)
   {
      Point3d p = new Point3d(x, y, z);
      return hessian(p);
   }


   // just call hessian(p) --> dest by passing dest as a reference
   public Matrix3d hessian(Point3d p)
   {
      Matrix3d dest = new Matrix3d();
      hessian(p, dest);
      return dest;
   }


   public void setDefaultVal(double val)
   {
      _default_val = val;
   }


   public double getDefaultVal()
   {
      return _default_val;
   }


   protected double _default_val;


}
