/*
 * Builds a Java 3D view branch (BranchGroup, TransformGroup, ViewPlatform) whose View draws to the
 * given canvas with parallel projection, and steers it with mouse drags. A press resets the drag
 * mode and the reference point. The first drag step then picks rotate, pan or zoom, and each step
 * changes the orbit direction rot_, the look-at point offset_ or the scale zoom_, then tells the
 * registered listeners. updateCamera turns those three values into a look-at matrix on the
 * transform group and refreshes the image-plate projections of the world axes. Drags only change
 * the stored values, so the view moves only when updateCamera is called.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Group;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class TrackballCamera {

   protected Canvas3D      canvas_;
   protected BranchGroup   camRoot_;      // I stick the view in here
   protected TransformGroup xform_;        // View Platform Transform Group
   protected ViewPlatform  vp_;            // ViewPlatform 
   protected View          view_;          // View

   /**
    * Unit direction from the look-at point to the eye; updateCamera places the eye at offset_ + 16
    * * rot_.
    */
   protected Vector3d rot_;     // Rotation Vector
   /**
    * Look-at point in world coordinates, moved by panning.
    */
   protected Point3d  offset_;   // Pan Vector

   /**
    * Uniform scale applied to the axes of the view matrix. zoomCamera keeps it near 0.6..20, but a
    * single step can pass either limit by a little.
    */
   protected double   zoom_;    // Distance to the 0 point

   protected int lastx_;        // Last mouse_x
   protected int lasty_;        // Last mouse_y

   /**
    * Image-plate images of the world X, Y and Z unit axes, refreshed by updateProjections and
    * copied out by the getXProj family.
    */
   protected Vector3d xi_, yi_, zi_;  // Camera axis projections

   /**
    * Replaced by a new vector on each hackLookAt call, so a reference from getLook is not changed
    * by later updates.
    */
   protected Vector3d look_;    // Give out camera vector

   /**
    * Chosen on the first processed drag after a press and kept until the next press.
    */
   protected int mode_;         // Camera Mode



   // Last transform we installed, used to spot outside changes:
      protected Transform3D old_xf;

   // Some constants
   private static final double ROT_PCT = .1;
   /**
    * Each pixel of vertical drag changes zoom_ by 0.02, so a 10 pixel drag upward adds 0.2.
    */
   private static final double ZOOM_FACTOR = .02;

   // Modes
   public static final int MODE_NONE   = 0;
   public static final int MODE_ROTATE = 1;
   public static final int MODE_PAN    = 2;
   public static final int MODE_ZOOM   = 3;


   // Who wants to know what the camera's doing
   private ObjectList _cam_listeners;
   /**
    * Reused for every notification; init() rewinds it before each loop.
    */
   private ObjectIterator _cam_iter;

// Camera Stuff
   public TrackballCamera (Canvas3D canvas) {

      // Set up our vars
      canvas_ = canvas;
      camRoot_ = new BranchGroup();
      offset_ = new Point3d(0,0,0);
      // Starts at (1,1,1)/sqrt(3), about (0.577,0.577,0.577), which puts the first eye near
      // (9.24,9.24,9.24).
      rot_ = new Vector3d(1,1,1);
      rot_.normalize();
      zoom_ = 1.0;
      
      // Set up the View Transform
      xform_ = new TransformGroup();
      // Both capabilities let updateCamera read and write the transform once the branch is live.
      xform_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      xform_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      
      camRoot_.addChild(xform_);
      
      vp_ = new ViewPlatform();
      vp_.setViewAttachPolicy(View.NOMINAL_SCREEN);
      
      xform_.addChild(vp_);
      
      view_ = new View();
      view_.addCanvas3D(canvas_);
      PhysicalBody pb = new
         PhysicalBody(new Point3d(0,0,0), new Point3d(0,0,0));
      pb.setLeftEyePosition(new Point3d(0,0,0)); 
      pb.setNominalEyeHeightFromGround(0);
      
      // With no perspective, the fixed eye distance of 16 does not change apparent size; zooming
      // works through the zoom_ scale instead.
      view_.setProjectionPolicy(View.PARALLEL_PROJECTION);
      view_.setPhysicalBody(pb);
      view_.setPhysicalEnvironment(new PhysicalEnvironment());
      
      view_.attachViewPlatform(vp_);
      
      // Some temp stuff
      xi_ = new Vector3d();
      yi_ = new Vector3d();
      zi_ = new Vector3d();

      _cam_listeners = new ObjectList();
      _cam_iter = new ObjectIterator(_cam_listeners);


      // A new Transform3D is the identity, as is the new group's transform, so the first
      // comparison in updateCamera matches.
      old_xf = new Transform3D();

      // Install it:
      updateCamera();
   }



   public void addCamListener (CamListener cl) {
      _cam_listeners.add(cl);
   }

   // Some accessors
   public Vector3d  getLook() { return look_;}
   /**
    * This branch has to be added to the scene before the view renders anything.
    */
   public BranchGroup  getRoot() {return camRoot_;}
   public TransformGroup  getTransform() {return xform_;}
   public View getView() { return view_;}
   /**
    * The getXProj family copies into the caller's vector, so the internal vectors stay private.
    */
   public void getXProj (Vector3d v) { v.set(xi_);}
   public void getYProj (Vector3d v) { v.set(yi_);}
   public void getZProj (Vector3d v) { v.set(zi_);}


   // Hokey Matrix Fabrication
   public Matrix4d  hackLookAt(
            Point3d from, Point3d to, Vector3d in_up,double zoom){
      Matrix4d result;
      Vector3d up,left,dir;

      // look_ = to - from, the viewing direction.
      look_ = new Vector3d();
      look_.set(to);
      look_.sub(from);


      // Build Part of a LookAt Matrix
      left   = new Vector3d();
      // If look_ is parallel to in_up, the cross product is zero and normalize gives NaN
      // components; with up (0,1,0) that happens when rot_ is (0,±1,0).
      left.cross(look_,in_up);
      left.normalize();

      dir    = new Vector3d();
      // dir points from the target back to the eye and becomes the view platform's +Z axis.
      dir.set(look_);
      dir.scale(-1.);
      dir.normalize();

      up     = new Vector3d();
      // dir and left are unit length and perpendicular, so up is unit too and left × up = dir,
      // giving a right-handed basis.
      up.cross(dir,left);


      // Scaling all three columns by the same factor gives a uniform scale of the view platform.
      left.scale(zoom);
      up.scale(zoom);
      dir.scale(zoom);
      // Columns are the scaled basis and the eye position, so the matrix maps view-platform
      // coordinates to the world with the viewer at from.
      result = new Matrix4d(
         left.x, up.x, dir.x, from.x,
         left.y, up.y, dir.y, from.y,
         left.z, up.z, dir.z, from.z,
         0,0,0,1
         );

      return result;
   }


   public void     mouseDragged(MouseEvent  event) {

      // No jittering please!
      if ((Math.abs(event.getX() - lastx_) +
           Math.abs(event.getY() - lasty_)) < 4) {
         return;
      }

      // Check if we're near the border:
      Dimension d = canvas_.getSize();
      boolean fx = false;
      if ((event.getX() < (int)(d.width*ROT_PCT)) ||
         (event.getX() > (int)(d.width-d.width*ROT_PCT))) {
         fx = true;
      }
      boolean fy = false;
      if ((event.getY() < (int)(d.height*ROT_PCT)) || 
         (event.getY() > (int)(d.height-d.height*ROT_PCT))) {
         fy = true;
      }

      // Which Mode (if unspecified) ?
      if (mode_ == MODE_NONE) {
         if (event.isShiftDown()) {
            mode_ = MODE_ROTATE;
         }
         else if (fx || fy)
         {
            mode_ = MODE_ROTATE;
         } 
         else if (event.isControlDown()) {
            mode_ = MODE_ZOOM;
         } else if (Math.abs(event.getX() - lastx_) < 
                    Math.abs(event.getY() - lasty_)) {
            mode_ = MODE_ZOOM;
         } else {
            mode_ = MODE_PAN;
         }
      }

      // Do it
      switch (mode_) {
         case MODE_ROTATE:
            spinCamera(event);
            break;
         case MODE_PAN:
            panCamera(event);
            break;
         case MODE_ZOOM:
            zoomCamera(event);
            break;
         default:
            break;
      }
      // Updated only after the handlers run, because they read lastx_/lasty_ as the previous
      // point.
      lastx_ = event.getX();
      lasty_ = event.getY();

      // Who's watching?
      _cam_iter.init();
      while (!_cam_iter. isDone()) {
         ((CamListener)_cam_iter.curr()).camMoved(mode_);
         _cam_iter.incr();
      }

   }

   public void     mouseMoved(MouseEvent  event){}
   /**
    * Must come before a drag; otherwise the previous drag's mode and a stale reference point would
    * be used.
    */
   public void     mousePressed(MouseEvent  event) {
      // Reset the camera mode, save reference
      mode_ = MODE_NONE;
      lastx_ = event.getX();
      lasty_ = event.getY();
   }
   public void     mouseReleased(MouseEvent  event) {
   }

   protected void panCamera(MouseEvent  event) {
      // Do a screen-to-camera
      Transform3D xform = new Transform3D();
      canvas_.getImagePlateToVworld(xform);

      // Get points in Image Plate coords
      Point3d p_last = new Point3d();
      Point3d p_this = new Point3d();
      canvas_.getPixelLocationInImagePlate(lastx_, lasty_, p_last);
      canvas_.getPixelLocationInImagePlate(event.getX(), event.getY(), p_this);

      // Translate to camera coords
      xform.transform(p_last);
      xform.transform(p_this);

      // Get difference vector
      Vector3d diff = new Vector3d();
      diff.set(p_last);
      diff.sub(p_this);

      // Add and change scene
      offset_.add(diff);
   }

   protected void spinCamera(MouseEvent  event) {
      Point3d p_screen_last = new Point3d();
      Point3d p_screen_this = new Point3d();
      Vector3d p_screen_diff = new Vector3d();

      // Grab points to find motion vector
      canvas_.getPixelLocationInImagePlate(lastx_, lasty_, p_screen_last);
      canvas_.getPixelLocationInImagePlate(event.getX(), 
                        event.getY(), p_screen_this);
      p_screen_diff.set(p_screen_this);
      p_screen_diff.sub(p_screen_last);

      // Transform motion vector to camera coordinates
      Transform3D xform = new Transform3D();
      canvas_.getImagePlateToVworld(xform);
      // Transforming a Vector3d applies rotation and scale but no translation, which suits a
      // difference of two points.
      xform.transform(p_screen_diff);

      // Modify Altitude Vector
      rot_.sub(p_screen_diff);
      rot_.normalize();
   }

   // Update the whole camera business:
   public void updateCamera() {
      Transform3D d2;

      d2 = new Transform3D();
      xform_.getTransform(d2);
      // A mismatch means something other than this method changed xform_ since the last install;
      // both transforms are printed.
      if (!d2.equals(old_xf)) {
         System.out.println("Krazy Kamera stuff");
         System.out.println(old_xf);
         System.out.println(d2);
      }
      Point3d eye = new Point3d();
      Vector3d eye_scale = new Vector3d(rot_);
      eye_scale.scale(16);
      // eye = offset_ + 16 * rot_; with offset (0,0,0) and the initial rot_, eye is about
      // (9.24,9.24,9.24).
      eye.set(eye_scale);
      eye.add(offset_);


      // Look from the eye point back at the pan offset
      Matrix4d m = hackLookAt(eye, offset_, 
               new Vector3d(0,1,0),zoom_);
      xform_.setTransform(new Transform3D(m));
      // The axis projections are recomputed after the new transform is installed.
      updateProjections();

      // Remembered so the next call can spot outside changes.
      xform_.getTransform(old_xf);
   }


   // Update projections for the view thingy
   public void updateProjections(){
      Transform3D t = new Transform3D();
      canvas_.getVworldToImagePlate(t);
      
      // Project the world axes onto the image plate:
      t.transform(new Vector3d(1,0,0),xi_);
      t.transform(new Vector3d(0,1,0),yi_);
      t.transform(new Vector3d(0,0,1),zi_);
   }


   protected void zoomCamera(MouseEvent  event) {
      final double MAX_MOVE     = 20;
      final double MIN_MOVE     = .6;

      // Screen y grows downward, so dy is positive when the mouse moves up.
      int dy = lasty_ - event.getY();
      // A step is allowed inside (0.6, 20) or when moving back toward the range. For example,
      // zoom_ = 19.99 with dy = 5 passes the second test and becomes 20.09.
      if ((zoom_ > MIN_MOVE && zoom_ < MAX_MOVE) ||
        (dy > 0 && zoom_ < MAX_MOVE) || 
        (dy < 0 && zoom_ > MIN_MOVE)) {
        zoom_ += dy * ZOOM_FACTOR;
      } 
   }

}
