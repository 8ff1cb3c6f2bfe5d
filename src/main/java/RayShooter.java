/*
 * Casts view rays from the canvas onto an implicit surface and draws what the model tracers find
 * as line geometry under the scene group. A click fires one ray through the clicked pixel along
 * the camera's look direction; on a hit it draws the traced path, a second traced path, and the
 * silhouettes from both tracers starting at that path's end, each in its own color. shootRays
 * instead samples a pixel grid and marks each path end with a short segment colored by a curvature
 * measure.
 */
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

// need to pick a way to do this:
// - From what location do we cast the rays -- viewplate or camera
//   (array presumably)
// - View frustum restriction
class RayShooter {
    private BranchGroup _bg;
    private TrackballCamera _cam;
    private ImplCanvas3D _canvas;
    private ModelTracer _mt;
    private ModelTracer2 _mt2;
    private Point3dCache _pt_cache;


    public RayShooter(BranchGroup g, TrackballCamera cam, ImplCanvas3D canvas,
                      Function3D f) {
        // branch group for adding shapes to the scene
        _bg = g;
        _cam = cam;
        _canvas = canvas;
		_mt = new ModelTracer(f);
        _mt2 = new ModelTracer2(f);
        // The cache's proximity interval is the tracer's step size.
        _pt_cache = new Point3dCache(_mt.getTracingStepsize());
    }

	public void clearCache() {
		_pt_cache.clear();
	}
	
	/**
	 * Takes the pixel's image-plate position and applies the canvas's image-plate-to-world
	 * transform.
	 */
	public Point3d imgToWorld(int x, int y) {
        Point3d result = new Point3d();

        _canvas.getPixelLocationInImagePlate(x, y, result);

		Transform3D img_to_vw = new Transform3D();

		_canvas.getImagePlateToVworld(img_to_vw);
		img_to_vw.transform(result);

		return result;
	}

    // markEndpt(list, eye) -- create a short marker line at the end of the
    // traced path, colored by curvature
	public void markEndpt(Point3dList l, Point3d eye, BranchGroup g, double len) {
		Point3d enpt = l.getLast();

		// Make a line through -- add a branchgroup to scene instead?
        Point3d plus = new Point3d();
		Point3d minus = new Point3d();

		Vector3d grad = _mt.getFunc().gradient(enpt);
		Vector3d V = new Vector3d();

		V.sub(enpt, eye);
		Vector3d scratch = new Vector3d();
		// The segment is perpendicular to both the surface gradient and the view ray and scaled to
		// len, so the marker spans 2*len centered on the end point.
		scratch.cross(grad, V);
		scratch.normalize();
		scratch.scale(len);
		plus.add(enpt, scratch);
		minus.sub(enpt, scratch);

        float K;

		Matrix3d H = _mt.getFunc().hessian(enpt);

		Vector3d EpsV = new Vector3d();

		EpsV.sub(enpt, eye);

		Vector3d scratch2 = new Vector3d();

		H.transform(EpsV,scratch2);

		// K is the view vector's quadratic form under the Hessian, divided by 160 and offset by
		// 0.5; a form of 240 gives 1.5-0.5=1.0, drawn green, while 40 gives -0.25, drawn red at
		// 0.25.
		K = (float)EpsV.dot(scratch2) / 160.0f;
        K -= 0.5;

		if (K > 0.0) {
            g.addChild(ShapeMaker.makeLineSeg(plus, minus, new Color3f(0.0f, K, 0.0f)));
        }
		else {
            g.addChild(ShapeMaker.makeLineSeg(plus, minus, new Color3f( Math.abs(K), 0.0f, 0.0f )));
        }

    }

    public void mouseDragged(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) { // give feedback about one line
        Point3d cc = new Point3d();
        _canvas.getPixelLocationInImagePlate(evt.getX(), evt.getY(), cc);
        System.out.println("Canvas Pos:"+cc.x+","+cc.y);

        imgToWorld( evt.getX(), evt.getY());

        BranchGroup a = new BranchGroup();
        // ALLOW_DETACH lets this group be removed from the live scene later.
        a.setCapability(BranchGroup.ALLOW_DETACH);

        Vector3d look = _cam.getLook();

		Transform3D toVector = new Transform3D();
		_canvas.getImagePlateToVworld(toVector);

		Point3d hitpt = new Point3d();

		// click location in world
		Point3d cameraPt = new Point3d();
		_canvas.getPixelLocationInImagePlate(evt.getX(), evt.getY(), cameraPt);
		toVector.transform(cameraPt);

		// Try to hit the model
        if (_mt.intersect(cameraPt, look, 100.0, hitpt)) {

			// Compute tracePath
            Point3dList l = _mt.tracePath(hitpt, look);

            // Take tracePath list and draw it
            if (l!=null && l.num() > 1)
				a.addChild(ShapeMaker.makeLineStrip(l,
													new Color3f(0.0f, 0.2f, 1.0f)));

            // The second tracer path replaces l, and its last point seeds both silhouette traces.
            l = _mt.newTracePath(hitpt, look);

            if (l!=null && l.num() > 1) {

                a.addChild(ShapeMaker.makeLineStrip(l,
                                                    new Color3f(0.7f, 0.7f, 0.0f)));
                Point3d endPt = l.getLast();

                Silhouette sl = _mt.traceSilh(endPt, look);
                Silhouette sl2 = _mt2.traceSilh(endPt, look);

                Point3dList l_=sl.list();
                if (l_!=null && l_.num() > 1) {
					a.addChild(ShapeMaker.makeLineStrip(l_,
														new Color3f(0.7f, 0.0f, 1.0f)));
                }


                l_=sl2.list();
                if (l_!=null && l_.num() > 1) {
                    a.addChild(ShapeMaker.makeLineStrip(l_,
														new Color3f(0.9f, 0.0f, 0.0f)));
                }


            }
        }
        // The group is attached even when nothing was hit, so each click adds one branch group.
        _bg.addChild(a);
    }

    public void mouseReleased(MouseEvent evt) {
    }

    public void shootRays() {

		Dimension viewPane = _canvas.getSize();

		_canvas.getLocationOnScreen();

		BranchGroup a = new BranchGroup();

		a.setCapability(BranchGroup.ALLOW_DETACH);

		// Stuff for viewplate to vector transform
		Transform3D toImagePlate = new Transform3D();
		_canvas.getImagePlateToVworld(toImagePlate);

		// Allocate a container for the look Vector
		Vector3d look = _cam.getLook();

		Point3d cameraPt = new Point3d();

		// The eye position, not a pixel, is the reference point for the curvature markers.
		_canvas.getCenterEyeInImagePlate(cameraPt);
		toImagePlate.transform(cameraPt);

		Point3d hitpt = new Point3d();

		// Samples every 20th pixel each way; a 400x300 canvas gives 20 by 15, so 300 rays.
		for (int x = 0; x < viewPane.width; x+=20) {
			for (int y = 0; y < viewPane.height; y+=20) {
				 Point3d tpt = new Point3d();
				_canvas.getPixelLocationInImagePlate(x, y, tpt);
				toImagePlate.transform(tpt);
				// hitpt is shared by all rays and read only when intersect reports a hit.
				if (_mt.intersect(tpt, look, 100.0, hitpt)) {
					Point3dList l = _mt.tracePath(hitpt, look);
					if (l!=null && l.num() > 1)
						markEndpt(l, cameraPt, a, 0.1);

				}
			}
		}
		// All markers go into one detachable group added in a single step.
		_bg.addChild(a);
	}

}
