import java.awt.Point;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This class, besides holding all silhouette that are still forming
 * their visibilities and organizing the silhouettes, also contains
 * many methods which is used by the DrawCallback in various ways.
 */
class EdgeProcessor extends Thread
{

   public EdgeProcessor(Function3D f)
   {
      super("EdgeProcessor");

      setDaemon(true);
      setPriority(Thread.MAX_PRIORITY);

      _func             = f;
      _mt               = new ModelTracer(f);

      _vw_to_ip         = new Transform3D();
      _edges            = new SilhEdgeList();
      _new_edges        = new SilhouetteList();
      _partial_edges    = new SilhouetteList();
      _has_paused       = false;

      _color      = new Color3f[6];
      _color[0]   = new Color3f(0, 0, 7);
      _color[1]   = new Color3f(0.7f, 0.7f, 0);
      _color[2]   = new Color3f(0, 0.7f, 0);
      _color[3]   = new Color3f(0.9f, 0.4f, 0);
      _color[4]   = new Color3f(0.7f, 0, 0);
      _color[5]   = new Color3f(0.7f, 0, 1);

      _access_lock   = new Mutex();
      _heur_pts      = new Point3dList();
      _shade_list    = new Shape3DList();
      _table         = new LineHashTable();
   }


   /**
    * Synchronized and calling notify() so that removeFirstEdge() can wake up. Incomplete edges are
    * also kept so that draw() can send them back to the finder.
    */
   public synchronized void addNewEdge(Silhouette s)
   {
      _new_edges.add(s);

      _has_paused = false;

      if (!s.isComplete()) _partial_edges.add(s);

      notify();
   }


   public void camChanged(boolean zoomed)
   {
      /* The camera is rotated because the viewing direction has
       * changed or the view has zoomed out--we need to find all
       * visible edges, because it is possible that one of the
       * outer edges becomes hidden so that an inner edge become
       * visible.
       */
      if (zoomed) {

         // The finder's queue is replaced with the saved silhouette end points, so tracing starts
         // again from known edges under the new view.
         _edge_finder.clearHeuristics();

         Point3dIterator it = new Point3dIterator(_heur_pts);

         for (it.init(); !it.isDone(); it.incr()) {
            _edge_finder.addNewHeuristic(new Heuristic(it.curr()));
         }

         _heur_pts.clear();

         canvasChanged();
         // clear() also empties _heur_pts, which is why the points are handed over first.
         clear();
      }
   }


   public void canvasChanged()
   {   
      _canvas.getVworldToImagePlate(_vw_to_ip);
      _table.updateSize(_canvas);
   }


   public void clear()
   {
      _access_lock.lock();
      _edges.clear();
      _heur_pts.clear();

      _new_edges.clear();
      _partial_edges.clear();

      _shade_list.clear();

      canvasChanged();
      _access_lock.unlock();
   }


   public void detectIntersections(Silhouette s)
   {
      SilhEdge e = new SilhEdge(s, _vw_to_ip, _heur_pts);
      _edges.add(e);

      Point3d p = new Point3d();

      // Compares every pair of screen segments i > j of the edge, reporting each crossing once,
      // together with the grid cells of its end points.
      for (int i = 1; i < e.len(); i++) 
         for (int j = 0; j < i; j++) {
            LineSeg2d l1 = e.getScreenEdge(i);
            LineSeg2d l2 = e.getScreenEdge(j);
            
            int ret = LineSeg2d.intersect(l1, l2, p);

            if (ret != 0) {
               System.out.println("crossed at " + p);
               System.out.println(j + "  " + i);

               Point gp = new Point();

               _table.ip2grid(l1.v1(), gp);
               System.out.println(gp);

               _table.ip2grid(l1.v2(), gp);
               System.out.println(gp);

               _table.ip2grid(l2.v1(), gp);
               System.out.println(gp);

               _table.ip2grid(l2.v2(), gp);
               System.out.println(gp);
            }
         }
   }


   /**
    * The method is called by drawing callback.  It displays all the
    * edges currently stored that appears valid to the eye.
    */
   public void draw(GraphicsContext3D gc)
   {   
      // Yielding first lets the worker threads move forward before the access lock is taken.
      Thread.yield();

      _access_lock.lock();

      SilhEdgeIterator it = new SilhEdgeIterator(_edges);
      int size = 0;

      for (it.init(); !it.isDone(); it.incr()) {
         it.curr().draw(gc);
         
         ++size;
      }

      /* Get a list of partial edges that are still being grown and
       * send all of this to the heuristics list.
       */
      SilhouetteIterator sit = new SilhouetteIterator(_partial_edges);

      for (sit.init(); !sit.isDone(); sit.incr()) {
         // Prepended, so partial edges go ahead of point heuristics in the finder's queue.
         _edge_finder.prependNewHeuristic(new Heuristic(sit.curr()));
      }

      _partial_edges.clear();


      Shape3DIterator shade_it = new Shape3DIterator(_shade_list);

      for (shade_it.init(); !shade_it.isDone(); shade_it.incr()) {
         gc.draw(shade_it.curr());
      }

      Point3dList vis_surface_pts = _edge_finder.visSurfacePts();

      if (_func != null && vis_surface_pts.num() != 0) {
         Vector3d n = new Vector3d();
         Vector3d e2 = new Vector3d();
         Point3d p1 = new Point3d();
         Point3d p2 = new Point3d();

         Color3f c = new Color3f();

         LineArray la;
         Shape3D lines;

         _edge_finder.viewdir().normalize();

         // Two vertices per surface point: one short line across each point.
         la = new LineArray(2 * vis_surface_pts.num(),
                            GeometryArray.COORDINATES |
                            GeometryArray.COLOR_3);
         Point3dIterator pit = new Point3dIterator(vis_surface_pts);
         int count = 0;

         for (pit.init(); !pit.isDone(); pit.incr()) {
            p1.set(pit.curr());
            p2.set(pit.curr());

            _func.gradient(pit.curr(), n);

            // The line lies across both the surface normal and the view direction, 0.05 units to
            // either side of the point.
            e2.cross(n, _edge_finder.viewdir());
            e2.normalize();
            e2.scale(0.05);

            p1.add(e2);
            p2.sub(e2);

            n.normalize();

            // k runs from 0.1 to 1.0. Where the surface faces the viewer the colour moves toward
            // the background, so silhouettes stand out. For example, n·v = 0.5 gives k = 0.55.
            double k = 0.9 * Math.abs(n.dot(_edge_finder.viewdir())) + 0.1;

            c.set(_canvas.foregroundColor());
            c.scale((float)(1 - k));
            c.scaleAdd((float)k, _canvas.backgroundColor(), c);

            la.setCoordinate(count, p1);
            la.setCoordinate(count + 1, p2);
            la.setColor(count, c);
            la.setColor(count + 1, c);

            count += 2;
         }

         lines = new Shape3D(la, _ap);
         
         gc.draw(lines);
         
         // Kept so the shading stays drawn in later frames after the point list is cleared.
         _shade_list.add(lines);

         vis_surface_pts.clear();
      }

      _access_lock.unlock();
   }


   /**
    * Lets go of the access lock held for the previous edge, so a frame can draw between two
    * edges, and takes it back before returning, so run() handles each edge while holding the
    * lock. An interrupt ends the wait early.
    */
   public synchronized Silhouette removeFirstEdge()
   {
      _access_lock.unlock();

      try {
         while (_new_edges.num() == 0) {

            _has_paused = true;

            wait();
         }

      } catch (InterruptedException ex) {
      }

      _access_lock.lock();

      // clear() may empty the queue while this thread waits for the lock; then it waits again.
      if (_new_edges.num() == 0) return removeFirstEdge();

      Silhouette s = _new_edges.getFirst();

      _new_edges.remove(s);

      return s;
   }


   public ImplCanvas3D getCanvas()
   {
      return _canvas;
   }


   public boolean hasPaused()
   {
      return _has_paused;
   }


   protected Transform3D   _vis_vw2ip  = new Transform3D();
   protected Transform3D   _vis_ip2vw  = new Transform3D();
   protected Point3d       _vis_pt     = new Point3d();
   protected Vector3d      _vis_vec    = new Vector3d();
   protected Point3d       _hit_pt     = new Point3d();


   /**
    * The visibility test does not have to be super accurate.  This
    * class uses a simple hack to provide visible test of any given
    * world point: the input point is moved towards the viewer by 20
    * units along the viewing direction.
    *
    * A line segment from this point to the input point is tested for
    * intersection of the surface.
    */
   public boolean isVisible(Point3d p, Vector3d viewdir)
   {
      Vector3d dir = new Vector3d(viewdir);
      dir.normalize();

      _vis_pt.set(p);
      // Starts 20 units toward the viewer and casts a ray back along the view direction.
      _vis_pt.scaleAdd(-20.0, dir, _vis_pt);

      _vis_vec.sub(p, _vis_pt);

      if (_mt.intersect(_vis_pt, _vis_vec, 100., _hit_pt)) {
         // The point counts as visible if the first hit is close to it: squared distance below 500
         // times the tracer's intersection tolerance.
         return (p.distanceSquared(_hit_pt) < _mt._eps_intersect * 500.0);
      }

      _vis_pt.scaleAdd(+10.0, dir, _vis_pt);

      return true;
   }


   public void run()
   {
      Silhouette s;
      Point3d p[];

      while (true) {

         s = removeFirstEdge();

         SilhEdge e = new SilhEdge(s, _vw_to_ip, _heur_pts);
         p = e.worldPts();

         boolean vis0, vis1; 
         vis0 = isVisible(p[0], s.viewdir());

         // Visibility is sampled at every fourth point. When it flips between samples, the points
         // in between are narrowed down by bisection.
         for (int k = 0; k < p.length; k += 4) {

            vis1 = isVisible(p[k], s.viewdir());

            e.setVis(k, vis1);
             
            if (vis0 != vis1) {
               // Needs k >= 3. At k = 0, vis0 equals vis1 because both test p[0], so this branch
               // is not taken there.
               boolean tmp = isVisible(p[k-2], s.viewdir());

               e.setVis(k-2, tmp);

               if (tmp == vis0) {
                  e.setVis(k-1, isVisible(p[k-1], s.viewdir()));
               }

               else {
                  e.setVis(k-3, isVisible(p[k-3], s.viewdir()));
               }
            }

            vis0 = vis1;
         }

         /* the hardwork is done here: find the offset vector for
          * each point in the edge.
          */
         if (e.shade()) {
            Matrix3d hess = new Matrix3d();

            Vector3d g = new Vector3d();

            Vector3d off = new Vector3d();
            Vector3d tangent = new Vector3d();
            Vector3d nml = new Vector3d();
            Vector3d dual = new Vector3d();

            for (int i = 0; i < p.length; i++) {

               // The last point reuses the tangent of the previous segment.
               if (i != p.length - 1) {
                  tangent.sub(p[i+1], p[i]);
                  tangent.normalize();
               }

               _func.gradient(p[i], g);
               _func.hessian(p[i], hess);

               nml.cross(tangent, g);

               dual.set(nml);
               hess.transform(nml);
               
               // The offset length grows with the gradient's size and shrinks as the Hessian
               // applied to (tangent × gradient) grows, scaled by 0.05.
               double mul = 0.05 * g.length() / nml.length();

               // The offset is perpendicular to both the view direction and the edge tangent, so
               // it lies in the screen plane.
               off.cross(s.viewdir(), tangent);
               off.normalize();
               off.scale(mul);

               e.setOffset(i, off);
            }
         }

         _edges.add(e);         
      }
   }


   public void setCanvas(ImplCanvas3D c)
   {
      _canvas = c;
   }


   public void setEdgeFinder(EdgeFinder ef)
   {
      _edge_finder = ef;
   }


   public void setFunc(Function3D f)
   {
      _func = f;
      _mt.setFunc(f);
   }


   public void setTargetVal(double target)
   {
      _mt.setTargetVal(target);
   }


   /**
    * Edges are rebuilt from scratch for every frame, so the old ones are dropped.
    */
   public void viewChanged()
   {
      /* The edges of the new frame are reconstructed from scratch,
       * so the old edges are removed.
       */
      _access_lock.lock();
      _canvas.getVworldToImagePlate(_vw_to_ip);
      _framenum++;

      _edges.clear();
      _new_edges.clear();
      _access_lock.unlock();
   }

   protected Function3D _func;
   protected ModelTracer _mt;
   protected Transform3D _vw_to_ip;

   /**
    * The list of finished edges of the current frame.
    */
   protected SilhEdgeList _edges;

   /**
    * Maps image-plate points to grid cells; used when reporting
    * self-intersections of an edge.
    */
   protected LineHashTable _table;

   /**
    * How many times the image has been updated for the camera.
    */
   protected long _framenum;

   /**
    * The list of newly traced silhouettes waiting to be processed.
    */
   protected SilhouetteList _new_edges;

   /**
    * A list of partial silhouettes that are still being grown.  They
    * are sent back to the edge finder as heuristics for further
    * tracing.
    */
   protected SilhouetteList _partial_edges;

   protected Color3f[] _color;

   protected boolean _has_paused;

   protected Mutex _access_lock;


   /**
    * A list of new silhouette ends added to the list as heuristics
    * for the tracer.  When the camera is zoomed out, these points are
    * handed to the edge finder as heuristics and the list is cleared.
    */
   protected Point3dList _heur_pts;

   protected EdgeFinder _edge_finder;

   protected ImplCanvas3D _canvas;

   /**
    * Shapes of the shading lines drawn at visible surface points;
    * they are redrawn on every call of draw().
    */
   protected Shape3DList _shade_list;

   protected Appearance _ap = new Appearance();

   final public static int VISIBLE       = 0;
   final public static int INVISIBLE     = 1;
   final public static int VIS_UNKNOWN   = 2;


}
