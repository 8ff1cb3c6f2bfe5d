/*
 * Intersects the ray eye+t*dir with a plane, returning null when the ray is nearly parallel;
 * t=(pt_on_plane-eye)·normal/(dir·normal) may be negative, giving points behind eye.
 */
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class MathHelper
{
  static Point3d plane_intersect(Point3d eye, Vector3d dir, Point3d pt_on_plane, Vector3d normal)
  {
    if (Math.abs(dir.dot(normal)) <= 0.00001)
    {//parallel so no intersect
      return null;
    }
    else
    {
      //find t for plane intersect
      Vector3d vE = new Vector3d();
      vE.sub(pt_on_plane,eye);
      
      double t = vE.dot(normal) / dir.dot(normal);
      
      Point3d rtn = new Point3d(eye);
      rtn.scaleAdd(t, dir, rtn);
      
      return rtn;
    }
  }
  
}//-class
