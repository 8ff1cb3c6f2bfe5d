/*
 * Sets up a universe with one locale whose first branch graph is the trackball camera's root, so
 * the view exists before addBranchGraph adds any content.
 */
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;

public class MyUniverseBuilder {
	Canvas3D canvas;
	VirtualUniverse universe;
	Locale locale;
	TransformGroup vpTrans;
	View view;
	private TrackballCamera _cam;

	
	public MyUniverseBuilder(Canvas3D c) {
		canvas = c;
        _cam = new TrackballCamera(canvas);

		universe = new VirtualUniverse();
		locale = new Locale(universe);
		locale.addBranchGraph(_cam.getRoot());
	}
	
	public void addBranchGraph(BranchGroup b) {
		locale.addBranchGraph(b);
	}

    public TrackballCamera getCam() {
        return _cam;
    }

	public TransformGroup getVPTrans() {
		return vpTrans;
	}

	/**
	 * Replaces only the reference; the new camera's root is not attached to the locale.
	 */
	public void setCam(TrackballCamera cam) {
		_cam = cam;
	}
    
}
