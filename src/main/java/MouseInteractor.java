/*
 * Routes mouse input on a Java 3D canvas by the event's modifier bits: button 1 goes to the
 * modeler, Alt to the search guide and button 3 to the trackball camera. Each mask is tested on
 * its own, so one event can reach several handlers. Drag events arrive only between a press and a
 * release, because the motion listener is attached on press and detached on release. Only the
 * modeler hears about releases.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.media.j3d.Canvas3D;

public class MouseInteractor extends MouseAdapter implements MouseMotionListener {

	private TrackballCamera _cam;
	private Canvas3D _canvas;
	private RayShooter _ray_shooter;
	private SearchGuide _search_guide;
    private Modeler _modeler;

	public MouseInteractor(Canvas3D c, TrackballCamera cam, RayShooter shooter,
						   SearchGuide search_guide, Modeler modeler) {
		_canvas = c;
		_cam = cam;
		_ray_shooter = shooter;
		_search_guide = search_guide;
        _modeler = modeler;
		// Only the click listener is attached here; motion events begin with the first press.
		_canvas.addMouseListener(this);
	}

	public void mouseDragged(MouseEvent evt) {
        if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) !=0)
            _modeler.mouseDragged(evt);

		if ((evt.getModifiers() & InputEvent.ALT_MASK) !=0) {
			_search_guide.mouseDragged(evt);
		}

		if( (evt.getModifiers() & InputEvent.BUTTON3_MASK) !=0) {
			_cam.mouseDragged(evt);
		}
	}

	public void mouseMoved(MouseEvent evt) {}

	public void mousePressed(MouseEvent evt) {
		_canvas.addMouseMotionListener(this);
        // Every button-1 press, with or without Shift or Ctrl, goes to the modeler, as drag and
        // release do.
        if ( (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ) {
            _modeler.mousePressed(evt);
        }
		if ((evt.getModifiers() & InputEvent.ALT_MASK) !=0) {
			_search_guide.mousePressed(evt);
		}

		if( (evt.getModifiers() & InputEvent.BUTTON3_MASK) !=0) {
			_cam.mousePressed(evt);
		}
	}

	public void mouseReleased(MouseEvent evt) {
		// Detaching on any release stops drag delivery until the next press.
		_canvas.removeMouseMotionListener(this);

        if ( (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ) {
            _modeler.mouseReleased(evt);
        }
	}
}
