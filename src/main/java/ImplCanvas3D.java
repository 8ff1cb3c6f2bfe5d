import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Java 3D canvas whose renderField drives one frame: it draws edges and model, applies pending
 * function, target value and camera changes, then sleeps to keep the requested frame rate.
 */
public class ImplCanvas3D extends Canvas3D
						implements CamListener {

    protected boolean			_cam_has_rotated;
    protected boolean			_cam_has_moved;
    protected boolean			_first_time;
    protected boolean			_draw_switch;
    protected long				_time_to_complete;
    protected Color3f			_background_color;
    protected Color3f			_foreground_color;
    protected Function3D		_new_func;
    protected boolean			_update_func;
    protected BlobbyModel	_new_model;
    protected boolean			_show_model;
    protected boolean			_update_targetval;
    protected double			_new_targetval;
    protected Transform3D		_vw2ip;
    protected Transform3D		_ip2vw;

// extra references for camera and mouse handling
    protected EdgeFinder    _edge_finder = null;
	protected EdgeProcessor		_edge_proc = null;
    protected MouseInteractor   _mouse_int;

// model extras
    protected BlobbyModel		    _model;
    protected Function3D		    _func;
	public TrackballCamera	_cam;

    protected long 			framecount;

    public ImplCanvas3D() {
	super(null);

	_draw_switch = true;
	_time_to_complete = 200l;
	_cam_has_rotated = false;
	_cam_has_moved = false;
	_background_color = new Color3f(1.0f,1.0f,1.0f);
	_foreground_color = new Color3f(0.0f,0.0f,0.6f);
	_vw2ip = new Transform3D();
	_ip2vw = new Transform3D();
	framecount = 0l;
	_first_time = true;
	_update_func = false;
	_update_targetval = false;
    }

    public Color3f backgroundColor() {
	return _background_color;
    }

    /**
     * Any move marks the camera as changed; only MODE_ROTATE also counts as a rotation, which is
     * passed on to camChanged.
     */
    public void camMoved(int mode) {
	_cam_has_moved = true;
	if (mode == TrackballCamera.MODE_ROTATE) _cam_has_rotated = true;
    }

    /**
     * Stored as pending and applied only inside renderField, so the worker threads see the change
     * while locked.
     */
    public void distributeFunc(Function3D nf, BlobbyModel nm) {
	_new_func = nf;
	_new_model = nm;
	_update_func = true;
    }

    public Color3f foregroundColor() {
	return _foreground_color;
    }

    /**
     * Flattens a world point onto the image plate by zeroing its plate z, then maps it back to
     * world coordinates.
     */
    public void projectPoint(Point3d p) {
	this.getVworldToImagePlate(_vw2ip);
	this.getImagePlateToVworld(_ip2vw);
	_vw2ip.transform(p);
	p.set(p.x,p.y,0.0d);
	_ip2vw.transform(p);
    }

    public void renderField(int time) {

    // Java 3D renders only when its scene changes, so every frame asks for the next one.
    getView().repaint();

    // With drawing off the edge finder is held: it is paused and its access lock is kept until
    // drawing is on again. The edges found so far are still drawn and camera moves still applied,
    // so the view keeps following the mouse; the move stays marked, so the first frame with
    // drawing on hands it to the workers.
    if (!_draw_switch) {
	_edge_finder.pause();
	_edge_finder.accessLock().lock();
	GraphicsContext3D gc = this.getGraphicsContext3D();
	_edge_proc.draw(gc);
	if (_cam_has_moved) {
	    _cam.updateCamera();
	}
	_edge_finder._trial_points.clear();
	return;
    }

    if (_first_time) {
	_edge_finder.camChanged(true);
	_edge_proc.camChanged(true);
	_first_time = false;
    }

    GraphicsContext3D gc = this.getGraphicsContext3D();

    // Pause the EdgeFinder while in rendering stage
    _edge_finder.pause();
   
    // lock edge finder; paired with the unlock below
    _edge_finder.accessLock().lock();
    _edge_proc.draw(gc);
    _edge_finder._trial_points.clear();
    if (_show_model) _model.draw(gc);

    _model.update();

	if (_update_targetval) {
	    _edge_finder.setTargetVal(_new_targetval);
	    _edge_proc.setTargetVal(_new_targetval);
	    _update_targetval = false;
	
	    // notify both of the change
	    _edge_finder.camChanged(true);
	    _edge_proc.camChanged(true);
	}
		
	if (_update_func) {
	    _edge_finder.setFunc(_new_func);
	    _edge_proc.setFunc(_new_func);
	
	    // notify both of the change
	    _edge_finder.camChanged(true);
	    _edge_proc.camChanged(true);
	
	    // replace pointers to model and function
	    _model = _new_model;
	    _func = _new_func;
	    _update_func = false;
	}


    // A pure move without rotation passes false so the workers can keep more of their current
    // work. The flags are cleared before the camera is read, so a move reported meanwhile waits
    // for the next frame.
    if (_cam_has_moved) {
	_cam_has_moved = false;
	boolean rotated = _cam_has_rotated;
	_cam_has_rotated = false;
	_cam.updateCamera();
	_edge_finder.camChanged(rotated);
	_edge_proc.camChanged(rotated);
    }

    // Unlock EdgeFinder after a frame is rendered
    _edge_finder.cont();
    _edge_finder.accessLock().unlock();

    Thread.yield();

    try {
	// Fixed sleep after each frame; it does not subtract the time the frame took.
	Thread.sleep(_time_to_complete);
    } catch (InterruptedException e) {
    }

    } 

    public void requestFramesPerSecond(int req_frames_per_second) {
	// Aims at 90% of the frame period: 5 fps gives round(200 * 0.9) = 180 ms.
	_time_to_complete = Math.round((1000.0d/req_frames_per_second) * .90);
	System.out.println("fps " + req_frames_per_second + " ms " + _time_to_complete);
    }

    public void setDrawingEnabled(boolean status) {
	_draw_switch = status;
    }

    public void setEdgeFinder(EdgeFinder ef) {
	_edge_finder = ef;
    }

    public void setEdgeProcessor(EdgeProcessor ep) {
	_edge_proc = ep;
    }

    public void setFunction(Function3D func) {
	_func = func;
    }

    public void setModel(BlobbyModel m) {
	_model = m;
    }

    public void setMouseInteractor(MouseInteractor mi) {
	_mouse_int = mi;
    }

    public void showModel(boolean status) {
	_show_model = status;
    }

    public void updateTargetVal(double val) {
	_new_targetval = val;
	_update_targetval = true;
    }

    public Vector3d viewdir() {
		return _edge_finder.viewdir();
	}
}
