/*
 * Holds one silhouette curve as an edge and turns it into drawable line shapes. It keeps the
 * curve's world-space points, the screen-space segments between consecutive points, a visibility
 * value per point and an offset vector per point. The constructor copies the points from a
 * Silhouette and projects them through the given transform; callers then record visibility with
 * setVis and offsets with setOffset. On draw, updateShapes rebuilds the fragment list, splitting
 * the curve where visibility changes, and makeLines adds a solid strip plus faded, jittered
 * shading strips.
 */
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

class SilhEdge
{

     protected Point3d _world_pts[];
     protected LineSeg2d _screen_edges[];   // screen

     protected Shape3DList _edge_fragments;
     /**
      * One entry per world point; each starts as EdgeProcessor.VIS_UNKNOWN until setVis marks it.
      */
     protected int _ptvis[];

     protected boolean _shapes_uptodate;

     protected Color3f _color;
     protected Color3f _color_occluded;

     protected boolean _show_occl;

     protected boolean _shade;
     protected int _num_shade_lines;
     /**
      * Per-point displacement used by the shading strips. Entries start as zero vectors, so
      * shading lies on the edge plus jitter until setOffset is called.
      */
     protected javax.vecmath.Vector3d _offsets[];






     SilhEdge ( Silhouette s, Transform3D M, Point3dList pts )  // note, pass in appropriate s, M combo
     {
          _world_pts = new Point3d[s.list().num()];
          _ptvis = new int[_world_pts.length];

          for ( int i = 0; i < _ptvis.length; i++ ) _ptvis[i] = EdgeProcessor.VIS_UNKNOWN;

          _shade = true;

          if ( _shade )
          {
               _offsets = new javax.vecmath.Vector3d[_world_pts.length];
               for ( int i = 0; i < _offsets.length; i++ ) _offsets[i] = new javax.vecmath.Vector3d();
          }

          _num_shade_lines = 3;

          _color = new Color3f( 0.0f, 0.0f, 0.6f );
          _color_occluded = new Color3f( 1.0f, 1.0f, 1.0f );

          _show_occl = false;

          _shapes_uptodate = false;


          // One screen segment per pair of consecutive points. The silhouette must hold at least
          // one point, since an empty one makes this array size negative.
          _screen_edges = new LineSeg2d[_world_pts.length-1];

          Point3d p = new Point3d();
          Point3d prev = new Point3d();

          int i = 0;

          Point3dIterator iter = new Point3dIterator( s.list() );
          iter.init();

          pts.add( iter.curr() );

          _world_pts[i] = iter.curr();
          p.set( iter.curr() );

          M.transform( p );    // screen

          iter.incr();

          i++;


          while ( iter.isDone() == false )
          {
               // Index 0 was added before the loop, so pts receives indices 0, 5, 10 and so on.
               if ( i%5 == 0 ) pts.add( iter.curr() ); // note, only every fifth point goes into pts


               _world_pts[i] = iter.curr();
               prev = p;
               // A new object is made each step, so the Point3d passed to LineSeg2d as prev is
               // never overwritten afterwards.
               p = new Point3d( iter.curr() );
               M.transform( p );    // screen
               _screen_edges[i-1] = new LineSeg2d( prev, p, this );

               iter.incr();
               i++;
          } // while

          _edge_fragments = new Shape3DList();
     } // constructor


     public void draw ( GraphicsContext3D g )
     {
          // Fragments are rebuilt only while the flag is false; updateShapes sets it, so later
          // draws reuse the same shapes.
          if ( _shapes_uptodate == false )
          {
               updateShapes();
          }

          Shape3DIterator u = new Shape3DIterator( _edge_fragments );
          u.init();
          while( u.isDone() == false )
          {
               g.draw( u.curr() );
               u.incr();
          }
     } // draw


     public LineSeg2d getScreenEdge ( int index )
     {
          return _screen_edges[index];
     }


     public LineSeg2d[] getScreenEdges ()
     {
          return _screen_edges;
     }


     public int len ()
     {
          return _screen_edges.length;
     }


     protected void makeLines ( int i, int j, boolean occl )
     {
          if ( i == j ) return;

          Shape3D shape;

          if ( occl == false ) shape = ShapeMaker.makeLineStrip( _world_pts, i, j, _color );
          else shape = ShapeMaker.makeLineStrip( _world_pts, i, j, _color_occluded );

          _edge_fragments.add( shape );


          //////////////////////////////////////////////////////////////////////////////////////
          // FUR

          if ( _shade && occl == false )
          {

               // make a Point3d array from this edge

               // use ShapeMaker.makeBrokenLineStrip to make the twisting lines

               Point3d pts[] = new Point3d[j-i+1];

               // The points are copied rather than aliased, because the shading passes below move
               // them in place.
               for ( int t = 0; t < pts.length; t++ ) pts[t] = new Point3d( _world_pts[t+i] ); // start at 0 offset


               for ( int m = 0; m < _num_shade_lines; m++ )
               {
                    double outwardexpansion = 0.35;
                    for ( int t = 0; t < pts.length; t++ )
                    {
                         // Displacement accumulates because pts is reused across passes: pass m
                         // leaves each point (m+1)*0.35 offsets from the edge, plus jitter.
                         pts[t].scaleAdd( outwardexpansion, _offsets[t+i], pts[t] );

                         // jitter each point slightly

                         javax.vecmath.Vector3d v = new javax.vecmath.Vector3d( Math.random(),  Math.random(),  Math.random() );

                         v.scale( 0.01 );

                         pts[t].add( v );
                    }

                    // draw a series from _color to a faded color
                    Color3f fade = new Color3f( _color );
                    Color3f white = new Color3f( 0.9f, 0.9f, 0.9f );


                    // fade = (color*(N-m) + white*m)/N. With N=3, pass 0 is the edge colour, pass
                    // 1 is two thirds colour and one third white, and pass 2 is one third colour
                    // and two thirds white.
                    fade.scale( _num_shade_lines - m );
                    fade.scaleAdd( m, white, fade );
                    fade.scale( 1.0f/_num_shade_lines );

                    // An alpha of m/N gives the later, paler passes more white vertices: almost
                    // none at m=0, about a third at m=1 and about two thirds at m=2.
                    shape = ShapeMaker.makeBrokenLineStrip( pts, 0, pts.length-1, fade, white, (double)m/_num_shade_lines );

                    _edge_fragments.add( shape );
               } // for loop for drawing each shading line
          } // if _shade is true
     } // makeLines


     public javax.vecmath.Vector3d[] offsets () { return _offsets; }

     public void setOffset ( int i, javax.vecmath.Vector3d v )
     {
          _offsets[i].set( v );
     }


     public void setVis( int i, boolean b )
     {
          if( b )
          {
               _ptvis[i] = EdgeProcessor.VISIBLE;
          }
          else
          {
               _ptvis[i] = EdgeProcessor.INVISIBLE;
          }
     }


     public boolean shade () { return _shade; }


     protected void updateShapes()
     {
          _edge_fragments.clear();

          int pvis = -1;
          int vis = -1;
          int i = 0;
          int j = 0;
          int prev = 0;
          int t;
          for ( t = 0; t < _ptvis.length; t++ )
          {
               if ( _ptvis[t] != EdgeProcessor.VIS_UNKNOWN )
               {
                    vis = _ptvis[t];
                    break;
               }
          }


          if ( vis == -1 ) // if only unknown points, draw the whole edge as visible
          {
               makeLines( 0, _world_pts.length-1, false );
               return;
          }
          prev = t;

          // Unknown points are skipped. Points before the first known one take its visibility,
          // since the first fragment starts at index 0.
          for ( t = t+1; t < _ptvis.length; t++ )
          {
               if ( _ptvis[t] == EdgeProcessor.VIS_UNKNOWN ) continue;

               pvis = vis;
               vis = _ptvis[t];

               if ( vis != pvis )
               {
                    // The split falls midway between the last two known points. For example, with
                    // point 0 visible, points 1 and 2 unknown and point 3 invisible, points 0..1
                    // are drawn as visible and the next fragment starts at 1, so adjacent
                    // fragments share a vertex.
                    int mid = ( prev + t ) / 2;

                    if ( pvis == EdgeProcessor.VISIBLE ) makeLines( i, mid, false );
                    else
                    {
                         // Occluded stretches are drawn in _color_occluded only when _show_occl is
                         // set; otherwise they leave a gap.
                         if ( _show_occl ) makeLines( i, mid, true );
                    }


                    i = mid;
               }
               prev = t;
          }

          // Closes the last fragment, from the final split to the end, using the last known
          // visibility. It is skipped when a split landed on the final point.
          if ( i != _ptvis.length-1 )
          {
               j = _ptvis.length-1;
               if ( vis == EdgeProcessor.VISIBLE ) makeLines( i, j, false );
               else
               {
                    if ( _show_occl ) makeLines( i, j, true );
               }
          }

          _shapes_uptodate = true;
     } // updateShapes


     public Point3d[] worldPts () { return _world_pts; }

} // SilhEdge
