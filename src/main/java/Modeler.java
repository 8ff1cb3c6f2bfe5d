/*
 * Turns mouse input on a 3D canvas into edits of a BlobbyModel. A press casts a ray from the pixel
 * along the view direction, lets the model select a point, and fixes a drag plane through that
 * point facing the viewer. Each drag intersects the new ray with the plane and sends the move
 * since the last event to the model. A release with no drag since the press becomes a click at the
 * ray's hit on the y = 0 plane.
 */
import java.awt.event.MouseEvent;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Modeler {
  protected Intersector _i;
  
  protected Point3d _downpt;
  protected Point3d _lastpt;
  protected Point3d _currpt;
  protected Vector3d _planevec;
  protected Point3d _planept;
  protected boolean _mouse_dragged;

  protected BlobbyModel _model;
  protected ImplCanvas3D _canvas;
  
  public Modeler (BlobbyModel model, ImplCanvas3D canvas) {
    _model = model;
    _canvas = canvas;
    _i = new Intersector ();
  }
  public void mouseDragged (MouseEvent e) {
  
    // The flag is set even when nothing was selected, so such a drag still suppresses the click on
    // release.
    _mouse_dragged = true;
    if (_downpt == null) return;
    
    Point3d pt = new Point3d ();
    // Converts pixel to image-plate to virtual-world coordinates, giving the ray's origin.
    _canvas.getPixelLocationInImagePlate (e.getX (), e.getY (), pt);
    Transform3D trans = new Transform3D ();
    _canvas.getImagePlateToVworld (trans);
    trans.transform (pt);
    Vector3d viewdir = new Vector3d (_canvas.viewdir ());
    viewdir.normalize ();

    _currpt = MathHelper.plane_intersect (pt, viewdir, _planept, _planevec);
    // When the ray misses the plane, _lastpt is kept, so the next hit reports the whole move since
    // the last hit.
    if (_currpt != null) {
      Vector3d movevec = new Vector3d ();
      movevec.sub (_currpt, _lastpt);
      _model.notify (movevec);
      _lastpt = _currpt;
    }
  }
  public void mousePressed (MouseEvent e) {

    Point3d pt = new Point3d ();
    _canvas.getPixelLocationInImagePlate (e.getX (), e.getY (), pt);
    Transform3D trans = new Transform3D ();
    _canvas.getImagePlateToVworld (trans);
    trans.transform (pt);
    Vector3d viewdir = new Vector3d (_canvas.viewdir ());
    viewdir.normalize ();

    _downpt = _model.select (pt, viewdir);
    _lastpt = _downpt;
    
    if (_downpt != null) {
      // The plane's normal is the view direction, so dragging moves the selection parallel to the
      // screen.
      _planevec = viewdir;
      _planept = _downpt;
    }
    _mouse_dragged = false;
  }
  public void mouseReleased (MouseEvent e) {

    if (!_mouse_dragged) { 
      Point3d pt = new Point3d ();
      _canvas.getPixelLocationInImagePlate (e.getX (), e.getY (), pt);
      Transform3D trans = new Transform3D ();
      _canvas.getImagePlateToVworld (trans);
      trans.transform (pt);
      Vector3d viewdir = new Vector3d (_canvas.viewdir ());
      viewdir.normalize ();
      Point3d nearest_pt = MathHelper.plane_intersect (pt, viewdir,
                    new Point3d (0,0,0), new Vector3d (0,1,0));
      _model.click (nearest_pt, e);
      System.out.println ("" + e.isShiftDown () + "   " + e.isControlDown ());
      
    }
  }
  public void setModel (BlobbyModel bm) {
    _model = bm;
  }
}
