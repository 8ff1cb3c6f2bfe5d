/*
 * Builds Java 3D Shape3D line geometry with per-vertex colours: a single segment, or one connected
 * strip over a point list or an index range of a point array. Each builder fills a COORDINATES
 * plus COLOR_3 geometry array vertex by vertex and wraps it in a Shape3D. The strip builders
 * return null when given fewer than two points. The two array-range builders share one static
 * Appearance, while the other two create a fresh Appearance per shape.
 */
import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

public class ShapeMaker
{

     /**
      * Shared by every shape from the two Point3d-array builders, so a change to it affects all of
      * those shapes at once.
      */
     static Appearance appearance = new Appearance();


     public static Shape3D makeBrokenLineStrip ( Point3d pts[], int start, int end, Color3f color, Color3f color2, double alpha )
     {
          int num = end - start + 1;

          if ( num < 2 ) return null;

          int[] strips = new int[1];    // # of points in each strip

          strips[0] = num;

          LineStripArray linestrip = new LineStripArray( num ,
                         GeometryArray.COORDINATES | GeometryArray.COLOR_3,
                         strips );

          for ( int j = start; j <= end; j++ )
          {
               linestrip.setCoordinate( j-start, pts[j] );
               // Math.random() lies in [0,1), so each vertex takes color2 with a chance of about
               // alpha; for example alpha 0.25 gives roughly one vertex in four in color2, and
               // alpha 0 almost never does.
               if ( Math.random() > alpha ) linestrip.setColor( j-start, color );
               else linestrip.setColor( j-start, color2 );
          }

          Shape3D shape = new Shape3D( linestrip, appearance );
          return shape;
     } // makeBrokenLineStrip


     public static Shape3D makeLineSeg ( Point3d p1, Point3d p2, Color3f color )
     {
          LineArray linearray = new LineArray( 2,
                         GeometryArray.COORDINATES | GeometryArray.COLOR_3 );

          linearray.setCoordinate( 0, p1 );
          linearray.setCoordinate( 1, p2 );

          linearray.setColor( 0, color );
          linearray.setColor( 1, color );

          Shape3D shape = new Shape3D( linearray, new Appearance() );
          return shape;
     } // makeLineSeg


     public static Shape3D makeLineStrip ( Point3dList pts, Color3f color )
     {
          int num = pts.num();

          if ( num < 2 ) return null;

          int[] strips = new int[1];    // # of points in each strip
          strips[0] = num;

          LineStripArray linestrip = new LineStripArray( num ,
                            GeometryArray.COORDINATES | GeometryArray.COLOR_3,
                            strips );

          Point3dIterator iter = new Point3dIterator( pts );

          int i = 0;

          iter.init();
          while( iter.isDone() == false )
          {
               Point3d p = iter.curr();
               linestrip.setCoordinate( i, p );
               // The first vertex is always red, marking where the list starts; every later vertex
               // gets the given colour.
               if ( i == 0 ) linestrip.setColor( i, new Color3f( 1.0f, 0, 0 ) );
               else linestrip.setColor( i, color );
               i++;
               iter.incr();
          }

          Shape3D shape = new Shape3D( linestrip, new Appearance() );
          return shape;
     } // makeLineStrip


     /**
      * The range is inclusive: start 2 and end 5 draw the four points pts[2..5] as strip vertices
      * 0..3.
      */
     public static Shape3D makeLineStrip ( Point3d pts[], int start, int end, Color3f color )
     {
          int num = end - start + 1;

          if ( num < 2 ) return null;

          int[] strips = new int[1];    // # of points in each strip
          strips[0] = num;

          LineStripArray linestrip = new LineStripArray( num ,
                            GeometryArray.COORDINATES | GeometryArray.COLOR_3,
                            strips );

          for ( int j = start; j <= end; j++ )
          {
               linestrip.setCoordinate( j-start, pts[j] );
               linestrip.setColor( j-start, color );
          }

          Shape3D shape = new Shape3D( linestrip, appearance );
          return shape;
     } // makeLineStrip

} // ShapeMaker
