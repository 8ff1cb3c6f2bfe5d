/*
 * Holds a 2D segment as two 3D end points plus its SilhEdge, and intersect tests two segments in
 * the x/y plane while comparing depth. At a crossing it writes the x,y and the smaller z into
 * point and returns 1 if A is the nearer segment, 2 otherwise. It returns 0 for no crossing or
 * parallel segments.
 */
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineSeg2d
{
  protected Point3d _a, _b;
  protected SilhEdge _edge;
  protected Point3dList _intersections;

  LineSeg2d(Point3d a, Point3d b, SilhEdge edge)
  {
    _a=a; _b=b;
    _edge=edge;
    _intersections=null;
  }
  
  public static int intersect(LineSeg2d A, LineSeg2d B, Point3d point)
  {
    Point3d a1=A._a,a2=A._b,b1=B._a,b2=B._b;
    Vector3d va=new Vector3d();
    va.sub(a2,a1);
    Vector3d vb=new Vector3d();
    vb.sub(b2,b1);
    
    //handle degenerate problems
    if ( (va.y==0 && vb.y==0) ||
         Math.abs((va.x/va.y)-(vb.x/vb.y)) < 0.00001 )
    {
      return 0;
    }
    else
    {
      //paramaterize the two lines: a(t)=a1+va*t' ; b(t)=b1+vb*t'  where 0<=t<=1
      //to find t',t':
      //a(t)=b(t)
      //ax+t*vax = bx + t*vbx
      //ay+t*vay = by + t*vby
      double t1,t2;
      if (va.y!=0)
      {
        // t2 comes from eliminating t1: the y equation gives t1=(b1.y-a1.y+t2*vb.y)/va.y, which is
        // substituted into the x equation.
        t2 = ( (b1.x-a1.x) - (b1.y-a1.y)*va.x/va.y ) / ( (-vb.x) - (-vb.y)*va.x/va.y );
  
        //y = b1.y + t*vb.y = a1.y + t3*va.y
        t1 = ((b1.y-a1.y) + t2*vb.y) / va.y;
      }
      else
      {
        // With va.y zero, A is horizontal, so B's y must equal a1.y, which fixes t2 first.
        t2 = -(b1.y-a1.y) / vb.y;
        t1 = ((b1.x-a1.x) + t2*vb.x) / va.x;
      }

      // Strict bounds exclude crossings at either end point.
      if (t1>0 && t1<1 && t2>0 && t2<1)
      {
        //z result
        point.set(a1);
        point.scaleAdd(t1, va, point);
        double z1=point.z;
              
        // Both parameters give the same x,y, so only z differs between the two evaluations.
        point.set(b1);
        point.scaleAdd(t2, vb, point);
        double z2=point.z;
        
        if (z1<z2)
        {
          point.z=z1;
          return 1;
        }
        else
        {
          point.z=z2;
          return 2;
        }
      }
      else
      {
        return 0;
      }
    }
  }//-intersect
  
  public static void main(String[] args)
  {
    // Both segments have an x/y slope of -5, so the parallel test returns 0 and result stays
    // (0,0,0).
    Point3d a1 = new Point3d(0,3,1);
    Point3d a2 = new Point3d(5,2,1);
    Point3d b1 = new Point3d(2,9,2);
    Point3d b2 = new Point3d(12,7,2);
    LineSeg2d A = new LineSeg2d(a1,a2,null);
    LineSeg2d B = new LineSeg2d(b1,b2,null);
    Point3d result = new Point3d();
    int x = intersect(A,B,result);
    System.out.println("x = "+x);
    System.out.println(result);
  }
  
  public Point3d v1()
  {
    return _a;
  }
  
  public Point3d v2()
  {
    return _b;
  }
}
