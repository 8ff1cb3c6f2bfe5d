/*
 * Finds where a ray first meets a unit primitive, giving back the ray parameter t and, if asked,
 * the hit point. intersect picks the test by primitive code. sphere_intersect builds the quadratic
 * for the unit sphere, and solve_quadratic_formula picks a positive root or gives MISS.
 */
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

//-----------------------------------------------------------------------------

class Intersector 
{
  
  //---------------------------------------------------------------------------
  //Constants
  
  //planes for projection
  protected static final int XY=0;
  protected static final int XZ=1;
  protected static final int YZ=2;

  //returned when there is no intersection
  protected static final double MISS = -1.0;
  
  //primitive types for which there is an intersector
  public static final int UNIT_CUBE    =0;
  public static final int UNIT_CONE    =1;
  public static final int UNIT_CYL     =2;
  public static final int UNIT_SPHERE  =3;// center at origin with a radius of 1

  //results
  protected static final int RETURN_MINIMUM_POSITIVE_VALUE	=0;
  protected static final int RETURN_MAXIMUM_POSITIVE_VALUE	=1;

  //---------------------------------------------------------------------------

  double intersect(Point3d org, Vector3d direction, int object, Vector3d location)
  {
    // The cube, cylinder and sphere codes all take the sphere test; UNIT_CONE and any unknown code
    // give MISS.
    switch (object)
	{
	  case UNIT_CUBE: case UNIT_CYL: case UNIT_SPHERE: return sphere_intersect(org,direction,location);
	  default: return MISS;
	}
  }// intersect method

  //---------------------------------------------------------------------------

  double solve_quadratic_formula( double a, double b, double c, int result_type)
  {
    double d;
    
    // With a zero a the equation is linear, b*t+c=0, so its single root -c/b is returned; if b is
    // also zero there is no root.
    if (a == 0.0)
    {
      if (b != 0.0)
        return -c/b;
      else
        return MISS;
    }
    else
    {
      // A negative discriminant means no real root, so the ray misses.
      d = b*b-4*a*c;
      if (d >= 0.0)
      {
        d = Math.sqrt(d);
        double ta = (-b-d)/(2*a);
        double tb = (-b+d)/(2*a);
        
        // For a positive a, ta is the smaller root. Example a=1, b=-6, c=8: d=2, ta=2, tb=4, so 2
        // is returned; with ta=-1 and tb=3 (start inside) tb is returned. When ta equals tb, tb is
        // taken.
        if (result_type == RETURN_MINIMUM_POSITIVE_VALUE)
        {
          if (ta > 0.0 && ta < tb)
            return ta;
          else
          {
        	  if (tb > 0.0)
        		return tb;
        	  else
        		return MISS;
          }
        }
        else
        {
          // Maximum mode returns the larger root when ta is positive, otherwise tb if that is
          // positive.
          if (ta > 0.0)
          {
            if (ta>tb)
              return ta;
            else
              return tb;
          }
          else
          {
        	  if (tb > 0.0)
        		return tb;
        	  else
        		return MISS;
          }
        }
      }
      else
      {
    	  return MISS;
      }
    }
  }//-quadratic method

  //---------------------------------------------------------------------------

  double sphere_intersect(Point3d org,Vector3d direction, Vector3d location)
  {
    double a,b,c;
    
    // This could be better    by checking to see if the location->orig
    //distance is less than one...or later on by checking if c <0
    double rtn=MISS;
    
    // Putting org+t*direction into x*x+y*y+z*z=1 gives a*t*t+b*t+c=0 with these three terms.
    // Example org (0,0,-5), direction (0,0,1): a=1, b=-10, c=24, roots 4 and 6, so t=4 and the hit
    // point is (0,0,-1).
    a = direction.x*direction.x +
        direction.y*direction.y + 
        direction.z*direction.z;

    b = 2*(org.x*direction.x + org.y*direction.y + org.z*direction.z);

    c = (org.x*org.x + org.y*org.y + org.z*org.z)-1;
    
    rtn = solve_quadratic_formula(a,b,c,RETURN_MINIMUM_POSITIVE_VALUE);
    if (rtn != MISS)
    {
      Point3d ints = new Point3d(org);
      // scaleAdd gives rtn*direction+org; t is measured in lengths of direction, so it equals
      // distance only for a unit direction.
      ints.scaleAdd(rtn, direction, ints);
      // location is optional; when null, only t is returned.
      if (location != null)
    	location.set(ints);
      return rtn;
    }
    else
    {
      return MISS;
    }
  }//--sphere intersector

}//-object
