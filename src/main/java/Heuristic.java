import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

/**
 * Objects of this class keeps track of information on how to search
 * for new edges in a quick way.
 */
public class Heuristic
{
   public Heuristic(Silhouette ul)
   {
      _partial_list = ul;
      _type = UNFINISHED_LIST;
   }


   public Heuristic(Point2f pt)
   {
      // The points are copied, so later changes to the caller's point do not affect a queued
      // heuristic.
      _pt2 = new Point2f(pt);
      _type = POINT2;
   }


   public Heuristic(Point3d pt)
   {
      _pt3 = new Point3d(pt);
      _type = POINT3;
   }


   public Point2f pt2()
   {
      return _pt2;
   }


   public Point3d pt3()
   {
      return _pt3;
   }


   public Silhouette sil()
   {
      return _partial_list;
   }


   public int type()
   {
      return _type;
   }


   final public static int UNFINISHED_LIST   = 0;
   final public static int POINT3            = 1;
   final public static int POINT2            = 2;


   protected Silhouette   _partial_list;
   protected Point3d      _pt3;
   protected Point2f      _pt2;


   protected int _type;
}
