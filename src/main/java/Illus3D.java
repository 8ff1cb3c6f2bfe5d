/*
 * Runs as an applet or, through main, inside a frame, building a Java 3D scene for a blobby
 * implicit function and a control panel that steers it. The constructor creates the function,
 * model and canvas, wires the edge finder and edge processor to each other and to the canvas, and
 * points the model tracer, edge finder and ray shooter at one shared silhouette group. Buttons and
 * checkboxes arrive through the old action callback, sliders and the target box through listener
 * callbacks. Target and function changes reach the canvas as pending updates, and the two worker
 * threads start only once all wiring is done.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class Illus3D extends Applet
implements AdjustmentListener, ActionListener {

    /**
     * Null when hosted as an applet; then Load and Save are not offered and the panel grid is one
     * column narrower.
     */
    private Frame	   _frame; // Frame instance, if run as application
    private MyUniverseBuilder	_universe_builder;
    private ImplCanvas3D	   _canvas;
    private EdgeFinder	   _edge_finder;
    private EdgeProcessor	_edge_proc;

    private BlobbyFunction3D _func;
    private BlobbyModel		   _model;
    private Modeler	   _md;
    private ModelTracer	   _mt;
    private RayShooter	   _rs;

    private double		_targetval;
    /**
     * _sphere_group and _ground_plane are in the scene only while Edit is checked, and the lights
     * hang from _sphere_group.
     */
    private BranchGroup    _root, _sphere_group,
	_light_group, _surface_group, _silh_group;
    private BranchGroup		_ground_plane;  // reference geometry

    private Checkbox	   _auto_draw;
    /**
     * Each boolean mirrors its checkbox and is flipped in action on every toggle rather than read
     * back from the box.
     */
    private boolean		_auto_switch;
    private Checkbox		_show_lines;
    private boolean		_line_switch;
    private Checkbox		_show_points;
    private boolean		_point_switch;
    private Checkbox		_show_silh;
    private boolean		_silh_switch;
    private Label		_fps_label;
    private Scrollbar		_fps_slider;
    private Label		_res_label;
    private Scrollbar		_res_slider;
    private FileDialog		_loader, _saver;
    private TextField		_target_box;
    private Label		_blank;

    /**
     * For an applet host: the default empty function, with no frame.
     */
    public Illus3D() {
	this(null, null);
    }

public Illus3D(String fname, Frame frame) {

	super();

	setLayout(new BorderLayout());

	// Canvas
	_frame = frame;
	_canvas = new ImplCanvas3D();
	add("Center",_canvas);

	// A null or empty name, as main passes with no argument, yields the default function.
	if (fname != null && !fname.equals("")) {
	    _func = new BlobbyFunction3D(fname);
	} else {
	    _func = new BlobbyFunction3D();
	}
	_targetval = _func.getDefaultVal();
	_mt = new ModelTracer(_func);
	_model = new BlobbyModel(_func, this);
	_universe_builder = new MyUniverseBuilder(_canvas);
	_canvas._cam = _universe_builder.getCam();

	// Construct branch groups to be added
	_root = createScene();

	// Make silhouette branchgroup
	_silh_group = new BranchGroup();
	// Capabilities must be set before the group goes live under addBranchGraph, since Java 3D
	// rejects capability changes on live nodes; they let silhouette children be added and removed
	// at run time.
	_silh_group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	_silh_group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	_silh_group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	_silh_group.setCapability(BranchGroup.ALLOW_DETACH);
	_root.addChild(_silh_group);

	_mt._bg = _silh_group;

	_edge_finder = new EdgeFinder(_func, _universe_builder.getCam());
	_edge_proc = new EdgeProcessor(_func);
	_edge_finder.setCanvas(_canvas);
	_edge_finder.setEdgeProcessor(_edge_proc);
	_edge_proc.setCanvas(_canvas);
	_edge_proc.setEdgeFinder(_edge_finder);

	/* _edge_proc has reference to _edge_finder
	   and vice-versa;
	   the canvas needs to know both
	*/
	_canvas.setEdgeProcessor(_edge_proc);
	_canvas.setEdgeFinder(_edge_finder);
	_canvas.setModel(_model);
	_canvas.setFunction(_func);

	// link camera to canvas
	_universe_builder.getCam().addCamListener(_canvas);

	// continue structure construction
	_edge_finder._bg = _silh_group;
	_rs = new RayShooter(_silh_group,_universe_builder.getCam(),
			     _canvas, _func);
	SearchGuide g = new SearchGuide(_edge_finder);
	_md = new Modeler(_model, _canvas);

	MouseInteractor mi = new MouseInteractor(_canvas,
			_universe_builder.getCam(), _rs, g, _md);

	// Set before addBranchGraph for the same reason; they let the Edit toggle and Randomize attach
	// groups to the live root later.
	_root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	_root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	_root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

	_universe_builder.addBranchGraph(_root);

	MouseBehavior behavior = new MouseBehavior();
	behavior.setSchedulingBounds(new BoundingSphere(
		   new Point3d(0.0d,0.0d,0.0d), 100.0d));

	BranchGroup behaviorGroup = new BranchGroup();
	behaviorGroup.addChild(behavior);
	_root.addChild(behaviorGroup);

	// Control panel
	Panel p = new Panel();
	// With a frame, Load and Save make twelve cells, a 2 by 6 grid; without them ten cells fill 2
	// by 5.
	if (_frame != null) {
	    p.setLayout(new GridLayout(2,6));
	} else {
	    p.setLayout(new GridLayout(2,5));
	}

	_auto_draw = new Checkbox("Auto-Draw", true);
	_auto_switch = true;
	p.add(_auto_draw);

	_fps_label = new Label("FPS 5");
	p.add(_fps_label);
	// An AWT scrollbar tops out at maximum minus visible amount, so with visible 3 the FPS range
	// is 1 to 27, starting at 5.
	_fps_slider = new Scrollbar(Scrollbar.HORIZONTAL,5,3,1,30);
	_fps_slider.addAdjustmentListener(this);
	p.add(_fps_slider);

	_target_box = new TextField(String.valueOf(_func.getDefaultVal()));
	_target_box.addActionListener(this);
	p.add(_target_box);

	// Lines start hidden: _surface_group is created but not added to the root here.
	_line_switch = false;

	if (_frame != null) {
	    p.add(new Button("Load"));
	}
	p.add(new Button("Clear"));

	_show_points = new Checkbox("Edit", false);
	_point_switch = false;
	p.add(_show_points);

	_res_label = new Label("Resolution");
	p.add(_res_label);
	// Range -10 to 10 for the same reason; adjustmentValueChanged turns the value into an interval
	// size.
	_res_slider = new Scrollbar(Scrollbar.HORIZONTAL,0,3,-10,13);
	_res_slider.addAdjustmentListener(this);
	p.add(_res_slider);

	_blank = new Label("");
	p.add(_blank);

	_silh_switch = true;

	if (_frame != null) {
	    p.add(new Button("Save"));
	}
	p.add(new Button("Quit"));

	add("South",p);

	_loader = new FileDialog(_frame, "Load Model", FileDialog.LOAD);
	_loader.setDirectory(".");
	_saver = new FileDialog(_frame, "Save Model", FileDialog.SAVE);
	_saver.setDirectory(".");

	// start threads
	_edge_finder.start();
	_edge_proc.start();
    }

    /**
     * For buttons arg is the label; for checkboxes it is a Boolean, which matches no label and
     * falls through to the target tests. Returning false lets the event travel on to the parent.
     */
    public boolean action(Event evt, Object arg) {
	if (arg.equals("Quit")) {
	    System.exit(0);
	} else if (arg.equals("Clear")) {
	    // Removing from the last index down keeps the remaining indices valid.
	    for (int i = _silh_group.numChildren()-1; i >= 0; i--) {
		_silh_group.removeChild(i);
	    }
	    _rs.clearCache();
	} else if (arg.equals("Shoot")) {
	    _rs.shootRays();
	} else if (arg.equals("Randomize")) {
	    BlobIterator i = new BlobIterator(_func.getList());
	    i.init();
	    while (! i.isDone()) {
		// Each blob centre gets coordinates drawn uniformly from -2 inclusive to 2 exclusive.
		double x = Math.random()*4.0d - 2.0d;
		double y = Math.random()*4.0d - 2.0d;
		double z = Math.random()*4.0d - 2.0d;
		System.out.println("New X: " + x);
		i.curr()._point.set(x,y,z);
		i.incr();
	    }
	    // The old spheres and grid are attached only in Edit mode, so only then are they detached.
	    if (_point_switch) {
		_sphere_group.detach();
		_ground_plane.detach();
	    }
	    updateDisplay();
	    _sphere_group = _model.makeBranchGroup();
	    // A scene graph node may have only one parent, so the lights leave the old sphere group
	    // before joining the new one.
	    _light_group.detach();
	    _sphere_group.addChild(_light_group);
	    _sphere_group.setCapability(BranchGroup.ALLOW_DETACH);
	    if (_point_switch) {
		_root.addChild(_sphere_group);
		_root.addChild(_ground_plane);
	    }
	} else if (arg.equals("Load")) {
	    // show blocks until the modal dialog closes; getFile is null when the user cancels.
	    _loader.show();
	    String fname = _loader.getFile();
	    if (fname == null) return true;
	    fname = new File(_loader.getDirectory(), fname).getPath();
	    BlobbyFunction3D fd = new BlobbyFunction3D();
	    if (fd.read(fname)) {
		System.out.println("!@#$%" + fd.eval(new Point3d()));
		this.setFunc(fd);
	    }
	} else if (arg.equals("Save")) {
	    _saver.show();
	    String fname = _saver.getFile();
	    if (fname == null) return true;
	    fname = new File(_saver.getDirectory(), fname).getPath();
	    System.out.println("Saving as " + fname);
	    if (_func instanceof BlobbyFunction3D) {
		_func.setDefaultVal(_targetval);
		_func.write(fname);
	    }
	} else if (evt.target.equals(_auto_draw)) {
	    _auto_switch = !_auto_switch;
	    _canvas.setDrawingEnabled(_auto_switch);
	} else if (evt.target.equals(_show_lines)) {
	    _line_switch = !_line_switch;
	    if (!_line_switch) {
		_surface_group.detach();
	    } else {
		_root.addChild(_surface_group);
	    }
	} else if (evt.target.equals(_show_points)) {
	    _point_switch = !_point_switch;
	    if (!_point_switch) {
		_sphere_group.detach();
		_ground_plane.detach();
		_canvas.showModel(false);
	    } else {
		_root.addChild(_sphere_group);
		_root.addChild(_ground_plane);
		_canvas.showModel(true);
	    }
	} else if (evt.target.equals(_show_silh)) {
	    _silh_switch = !_silh_switch;
	    if (!_silh_switch) {
		_silh_group.detach();
	    } else {
		_root.addChild(_silh_group);
	    }
	} else {
	    return false;
	}
	return true;
    }

    /**
     * Fired by Enter in the target box; the number becomes a pending canvas update applied at the
     * next frame, and text that does not parse leaves both the canvas and _targetval unchanged.
     */
    public void actionPerformed(ActionEvent ae) {
	System.out.println(ae.getActionCommand());
	try {
	    double val = Double.valueOf(ae.getActionCommand()).doubleValue();
	    _canvas.updateTargetVal(val);
	    _targetval = val;
	} catch (NumberFormatException nfe) {
	    // ignore input that is not a number
	}
    }

    public Background addBackground() {
	BoundingSphere bounds = new BoundingSphere(new Point3d(0.0d,0.0d,0.0d),100.0d);
	Color3f backColor = new Color3f(1.0f,1.0f,1.0f);
	Background bg = new Background(backColor);
	bg.setApplicationBounds(bounds);
	return bg;
    }

    /**
     * A dim grey ambient light plus a white directional light shining toward negative x, y and z.
     */
    public BranchGroup addLights() {
 
	        BranchGroup lightGroup = new BranchGroup();
 
	        BoundingSphere bounds = new BoundingSphere(
			new Point3d(0.0d,0.0d,0.0d), 100.0d);
 
	        Color3f ambientColor = new Color3f(0.1f, 0.1f, 0.1f);
	        Color3f directionalColor = new Color3f(1.0f, 1.0f, 1.0f);
 
	        Vector3f direction = new Vector3f(-0.5f, -0.5f, -1.0f);
 
	        Light lightA = new AmbientLight(ambientColor);
	        lightA.setInfluencingBounds(bounds);
	        lightGroup.addChild(lightA);
 
	        Light lightD = new DirectionalLight(directionalColor, direction);
	        lightD.setInfluencingBounds(bounds);
	        lightGroup.addChild(lightD);
 
	        return lightGroup;
    }

    /**
     * A green unit grid on the y = 0 plane from -5 to 5: 44 vertices make 22 segments, 11 each
     * way.
     */
    public BranchGroup addRefGeometry() {
	BranchGroup tg = new BranchGroup();
	
	Color3f gridColor = new Color3f(0.0f,0.5f,0.0f);
	LineArray la = new LineArray(22+22, LineArray.COORDINATES |
		    LineArray.COLOR_3);
	// x axis - graph paper
	for (int i = 0; i < 22; i+=2) {
	    // i/2 is integer division, so i = 0, 2, ..., 20 gives x = -5 to 5 in unit steps, each line
	    // running z from -5 to 5.
	    la.setCoordinate(i, new Point3d(-5+i/2, 0.0d, -5));
	    la.setCoordinate(i+1, new Point3d(-5+i/2, 0.0d, 5));
	    la.setColor(i, gridColor);
	    la.setColor(i+1, gridColor);
	}
	// z axis - graph paper
	for (int i = 22; i < 22+22; i+=2) {
	    // (i-22)/2-5 maps i = 22 to 42 onto z = -5 to 5, each line spanning x from -5 to 5.
	    la.setCoordinate(i, new Point3d(-5, 0.0d, (i-22)/2-5));
	    la.setCoordinate(i+1, new Point3d(5, 0.0d, (i-22)/2-5));
	    la.setColor(i, gridColor); la.setColor(i+1, gridColor);
	}
	tg.addChild(new Shape3D(la, new Appearance()));
	return tg;
    }

    public void adjustmentValueChanged(AdjustmentEvent ae) {
	if (ae.getAdjustable() == _fps_slider) {
	    _canvas.requestFramesPerSecond(_fps_slider.getValue());
	    _fps_label.setText("FPS " + Integer.toString(_fps_slider.getValue()));
	} else if (ae.getAdjustable() == _res_slider) {
	    // Slider value v gives eps = 1.15^v: 0 gives 1, 10 about 4.05, -10 about 0.25.
	    _edge_finder.setEps(Math.pow(1.15,_res_slider.getValue()));
	    _edge_finder.intervalSizeChanged();
	}
    }

    /**
     * Only the background goes on the returned root; the sphere group with its lights, the surface
     * group and the grid are built detachable for later toggling.
     */
    public BranchGroup createScene() {

	// Create a simple scene and attach it to the virtual universe
	BranchGroup objRoot = new BranchGroup();

	_sphere_group = _model.makeBranchGroup();
	_light_group = addLights();
	_sphere_group.addChild(_light_group);
	_surface_group = new BranchGroup();
	Background bg = addBackground();

	_ground_plane = addRefGeometry();
	_ground_plane.setCapability(BranchGroup.ALLOW_DETACH);

	objRoot.addChild(bg);
	_sphere_group.setCapability(BranchGroup.ALLOW_DETACH);
	_surface_group.setCapability(BranchGroup.ALLOW_DETACH);

	return objRoot;

    }

    public boolean handleEvent(Event evt) {
	if (evt.id == Event.WINDOW_DESTROY) {
	    System.exit(0);
	    return true;
	}
	return super.handleEvent(evt);
    }

/**
 * The first argument, if any, names the model file; otherwise the empty name selects the default
 * function.
 */
public static void main(String[] args) {
	    Frame frame = new Frame();
	    Illus3D a;
	    if (args.length > 0) {
		a = new Illus3D(args[0], frame);
	    } else {
		a = new Illus3D("", frame);
	    }
	    frame.add(a);
	    // Old-style window events go up to the frame, never down to the applet, so closing the
	    // frame is handed to the applet's handleEvent.
	    frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    a.handleEvent(new Event(frame, Event.WINDOW_DESTROY, null));
		}
	    });
	    frame.resize(512,512);
	    frame.show();
    }

    /**
     * fd must be a BlobbyFunction3D or the cast throws. The tracer switches at once, while the
     * edge finder, processor and canvas switch at the next frame through distributeFunc; the
     * sphere group is rebuilt as in Randomize.
     */
    public void setFunc(Function3D fd) {
	_func = (BlobbyFunction3D) fd;
	_mt.setFunc(fd);
	_targetval = _func.getDefaultVal();
	_model = new BlobbyModel(_func,this);
	_md.setModel(_model);
	if (_point_switch) {
	    _sphere_group.detach();
	    _ground_plane.detach();
	}
	_sphere_group = _model.makeBranchGroup();
	_light_group.detach();
	_sphere_group.addChild(_light_group);
	_sphere_group.setCapability(BranchGroup.ALLOW_DETACH);
	if (_point_switch) {
	    _root.addChild(_sphere_group);
	    _root.addChild(_ground_plane);
	}
	_canvas.distributeFunc(fd,_model);
    }

    public void updateDisplay() {
	_edge_finder.camChanged(true);
	_edge_proc.clear();
    }

}
