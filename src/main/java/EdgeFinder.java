import java.awt.Dimension;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Background thread that picks rays, either from queued heuristics or from random pixels, casts
 * them into the scene and hands every silhouette it traces to the EdgeProcessor. It is a daemon
 * thread, so it never keeps the JVM alive.
 */
class EdgeFinder extends Thread
{

   /** 
    * temporary!!! for debug only
    */
   public BranchGroup _bg; 


   /**
    * A list of randomly generated trial points.  This is for
    * debugging only, to display on the canvas the locations of trial
    * points.
    */
   public Point3dList _trial_points = new Point3dList();


   /**
    * A list of points on any already existing edges when they are
    * reused.  This is for debugging only.
    */
   public Point3dList _reused_points = new Point3dList();


   /**
    * A list containing points where visible surface are intersected.
    * For modelling edge-profile lines.
    */
   protected Point3dList _vis_surface_pts;

   EdgeFinder(Function3D func, TrackballCamera cam)
   {
      super("EdgeFinder");

      setDaemon(true);

      _mt         = new ModelTracer(func);
      _cam        = cam;

      _redraw_required  = true;
      _cam_rotated      = true;
      _pause            = false;
      _has_paused       = false;
      
      // The proximity cache uses the tracer's step size as its interval; intervalSizeChanged()
      // must keep the two in step.
      _pt_cache  = new Point3dCache(_mt.getTracingStepsize());
      _hlist     = new HeuristicList();
      _vw2ip     = new Transform3D();
      _ip2vw     = new Transform3D();
      _viewdir   = new Vector3d();

      // _hlist_lock guards the heuristic list, which both this thread and the EdgeProcessor thread
      // change.
      _hlist_lock   = new Mutex();
      _access_lock  = new Mutex();

      _vis_surface_pts = new Point3dList();
   }


   public Mutex accessLock()
   {
      return _access_lock;
   }


   public void addNewHeuristic(Heuristic heur)
   {
      _hlist_lock.lock();

      _hlist.add(heur);

      _hlist_lock.unlock();
   }


   /**
    * Only a zoom or rotation (zoomed true) makes run() clear the caches and recompute the view
    * direction; otherwise only the debug lists are reset.
    */
   public void camChanged(boolean zoomed)
   {
      _redraw_required = true;
      _cam_rotated     = zoomed;
   }


   public void clearHeuristics()
   {
      _hlist_lock.lock();
      
      _hlist.clear();

      _hlist_lock.unlock();
   }


   /**
    * Clears both flags so the next pass of run() will not block on the access lock again.
    */
   public void cont()
   {
      _mt.canCont();

      _pause      = false;
      _has_paused = false;
   }


   /**
    * Casts a ray from pt along dir.  If it hits the surface, a
    * silhouette point is searched near the hit point and traced,
    * unless it lies close to an already known edge.
    */
   protected Silhouette findEdge(Point3d pt, Vector3d dir,
                                 Vector3d viewdir)
   {
      Point3d surface_pt = new Point3d();

      // The ray runs at most 100 units along dir, so surfaces farther from pt than that are not
      // found.
      if (_mt.intersect(pt, dir,
                        100., // len
                        surface_pt)) {

         // Every visible hit is recorded, even when no silhouette follows, so draw() can shade it.
         _vis_surface_pts.add(surface_pt);

         Point3d silh_pt = new Point3d();

         if (_mt.newFindSilhPoint(surface_pt, viewdir, silh_pt)) {

            // A silhouette point close to an edge that is already known is dropped, so the same
            // edge is not traced twice.
            if (_pt_cache.proximityTest(silh_pt)) return null;

            Silhouette s = _mt.traceSilh(silh_pt, viewdir);

            return s;
         }
      }

      return null;
   }


   public ImplCanvas3D getCanvas()
   {
      return _canvas;
   }


   public EdgeProcessor getEdgeProcessor()
   {
      return _edge_proc;
   }


   public boolean hasPaused()
   {
      return _has_paused;
   }


   /**
    * Maps pixel (ix, iy) onto the image plate and then into world space, reading a fresh
    * image-plate transform on each call.
    */
   protected Point3d imgToWorld(int ix, int iy)
   {
      Point3d p = new Point3d();

      _canvas.getPixelLocationInImagePlate(ix, iy, p);

      Transform3D ip2vw = new Transform3D();

      _canvas.getImagePlateToVworld(ip2vw);
      ip2vw.transform(p);

      return p;
   }


   public void intervalSizeChanged()
   {
      _pt_cache.setInterval(_mt.getTracingStepsize());
      _redraw_required = true;
   }


   public void pause()
   {
      _pause = true;
   }


   public void prependNewHeuristic(Heuristic heur)
   {
      _hlist_lock.lock();

      _hlist.prepend(heur);

      _hlist_lock.unlock();
   }


   /**
    * Returns null when the list is empty; the lock is released on both paths.
    */
   public Heuristic removeFirstHeuristic()
   {
      _hlist_lock.lock();

      if (_hlist.num() == 0) {
         _hlist_lock.unlock();
         return null;
      }

      Heuristic heur = _hlist.getFirst();

      _hlist.remove(heur);

      _hlist_lock.unlock();

      return heur;
   }


   /**
    * Tries to find unknown silhouette edges.
    */
   public void run()
   {
      // Held while searching, so a frame never draws while this thread changes its lists; each
      // pause hands it to the canvas for one frame.
      _access_lock.lock();

      while (true) 
      {
         if (_pause) {
            // Pausing is skipped while heuristics are queued, so queued work is finished before
            // the thread stops.
            if (_hlist.num() == 0) { // pause only before anticipated work

               _has_paused = true;

               // Unlock then lock blocks this thread for as long as another thread holds the
               // access lock, which is how a pause takes effect.
               _access_lock.unlock();
               _access_lock.lock();
            }
         }

         if (_redraw_required) {
            _redraw_required  = false;

            if (_cam_rotated) {
               _cam_rotated      = false;
               // need to reset certain things if the viewing angle
               // has changed.

               _pt_cache.clear();
               _vis_surface_pts.clear();

               // The camera looks down -z in its own frame; the camera transform turns that into
               // the world view direction.
               _viewdir.set(0., 0., -1);

               Transform3D tr = new Transform3D();

               _cam.getTransform().getTransform(tr);
               tr.transform(_viewdir);
               _viewdir.normalize();
            }

            _trial_points.clear();
            _reused_points.clear();
         }

         // Both transforms are reread on every pass because the canvas view may have changed since
         // the last one.
         _canvas.getVworldToImagePlate(_vw2ip);
         _canvas.getImagePlateToVworld(_ip2vw);

         Heuristic heur = removeFirstHeuristic();
         Vector3d dir = new Vector3d();

         if (heur != null) {

            Point3d start = new Point3d();

            switch (heur.type()) {

               // A partial silhouette is extended and sent back out; only once it is complete do
               // its points go into the proximity cache.
               case Heuristic.UNFINISHED_LIST:
               {
                     Silhouette s = heur.sil();

                     _mt.fillinSilh(s);
                     
                     _edge_proc.addNewEdge(s);
                     
                     if (s.isComplete()) _pt_cache.add(s.list());
                  }
                  continue;

               case Heuristic.POINT3: {
                  _reused_points.add(heur.pt3());

                  start.set(heur.pt3());

                  // Projects the known 3D point onto the image plate (z = 0) and back, so the ray
                  // starts on the plate and points at the known point.
                  _vw2ip.transform(start);
                  start.set(start.x, start.y, 0);
                  _ip2vw.transform(start);

                  dir.sub(heur.pt3(), start);

                  Silhouette s = findEdge(start, dir, _viewdir);

                  // A silhouette with a single point is discarded.
                  if (s != null && s.list().num() > 1) {
                     _edge_proc.addNewEdge(s);
                     if (s.isComplete()) _pt_cache.add(s.list());
                  }
               }
               continue;

               case Heuristic.POINT2: {
                  Point2f p2 = heur.pt2();

                  // The 2D point is rounded to the nearest pixel before it is mapped to world
                  // space.
                  int ix = Math.round(p2.x);
                  int iy = Math.round(p2.y);

                  _canvas.getPixelLocationInImagePlate(ix, iy, start);
                  _ip2vw.transform(start);

                  dir.set(_viewdir);

                  // For image-space starts, the ray direction and the view direction are the same
                  // vector.
                  Silhouette s = findEdge(start, dir, dir);

                  if (s != null && s.list().num() > 1) {
                     _edge_proc.addNewEdge(s);
                     if (s.isComplete()) _pt_cache.add(s.list());
                  }
               }
               continue;

               default:
                  continue;
            }
         }

         // With no heuristic queued, a random pixel is tried.
         Dimension d = _canvas.getSize();

         Point3d start = new Point3d();

         // Math.random() is below 1, so lx ranges from 0 to width; rounding can produce width
         // itself, e.g. 640 * 0.9995 = 639.68, which rounds to 640.
         long lx = Math.round(d.width * Math.random());
         long ly = Math.round(d.height * Math.random());

         _canvas.getPixelLocationInImagePlate((int)lx, (int)ly, start);
         _ip2vw.transform(start);

         dir.set(_viewdir);

         Silhouette s = findEdge(start, dir, dir);

         if (s != null && s.list().num() > 1) {
            _edge_proc.addNewEdge(s);
            if (s.isComplete()) _pt_cache.add(s.list());
         }

         // The start point is recorded even when nothing was found, so the trial positions can be
         // shown for debugging.
         _trial_points.add(start);
      }
   } 
   

   public void setCanvas(ImplCanvas3D canvas)
   {
      _canvas = canvas;
   }


   public void setEdgeProcessor(EdgeProcessor edge_proc)
   {
      _edge_proc = edge_proc;
   }


   /**
    * Set the error bound of tracer to nearest surface.
    */
   public void setEps(double eps)
   {
      _mt.setEps(eps);
   }


   public void setFunc(Function3D f)
   {
      _mt.setFunc(f);
      // Queued heuristics refer to the old function, so they are dropped.
      clearHeuristics();
   }


   /**
    * Set the target isosurface value.
    */
   public void setTargetVal(double target)
   {
      _mt.setTargetVal(target);
   }


   public Vector3d viewdir()
   {
      return _viewdir;
   }

   public Point3dList visSurfacePts()
   {
      return _vis_surface_pts;
   }


   protected ModelTracer _mt;

   /**
    * Remembers points of already traced edges, to prevent
    * re-discovery of known edges.
    */
   protected Point3dCache _pt_cache;


   /** 
    * The viewing direction.  It is recomputed from the camera
    * transform when the camera has rotated.
    */
   protected Vector3d _viewdir;


   /** 
    * The only image-space frame information required is the pair of
    * transfer matrices.  They are re-computed on every iteration of
    * run() by copying from the _canvas object.
    */
   protected Transform3D      _vw2ip;
   protected Transform3D      _ip2vw;
   protected ImplCanvas3D     _canvas;
   protected TrackballCamera  _cam;

   /**
    * Set when the camera changes or when the size of the tracing
    * interval changes; the debug lists (and, after a rotation, the
    * caches) are reset on the next iteration of run().
    */
   protected boolean _redraw_required;
   protected boolean _cam_rotated;

   /**
    * A list of unfinished works for efficiency.  Every heuristic is
    * used to accelerate the generation of the correct work.  The
    * priorities of greedy-traced partial edges are much higher than
    * the others, because we want to trace all visible edges first to
    * construct a rough sketch, and then go on fill in the details
    * later.
    *
    * We can distinguish three different ways of grouping works:
    * (1) added in partially traced silhouette
    * (2) added as an exact 3-space coordinate of known silhouette
    *     point, or
    * (3) added as an 2-space coordinate.
    */
   protected HeuristicList _hlist;


   protected Mutex _hlist_lock;


   /**
    * Written by other threads and read by run() without synchronization.
    */
   protected boolean _pause;
   public boolean _has_paused;
   protected Mutex _access_lock;

   
   protected EdgeProcessor _edge_proc;


}
