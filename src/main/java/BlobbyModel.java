import com.sun.j3d.utils.geometry.Sphere;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * This class builds the scene-graph representation of the blobby model that is
 * being edited, handles selection of its nodes and applies edits to it.
 */

class BlobbyModel {
    /**
     * Transforms placing each node of the model.
     */
    protected Vector _positions;

    /**
     * Cached references to the TransformGroup nodes of the BlobbyModel.
     */
    protected Vector _nodes;

    /** 
     * Cached references to the BranchGroups wrapping each node, used for detaching.
     */
    protected Vector _bgs;

    /**
     * BranchGroup that contains the root of the BlobbyModel for displaying in Java 3D.
     */
    protected BranchGroup _bg;

    /**
     * The radius with which to draw the spheres representing each
     * Blob. It is scaled by each blob's radius.
     */
    protected double _def_rad = 0.15;

    /**
     * The default Appearance of all the nodes of the model.
     */
    protected Appearance _ap;

    /**
     * Helper object for computing ray-sphere intersections.
     */
    protected Intersector _i;

    /**
     * Index of the currently selected node in the model, or -1 if none.
     */
    protected int _selected;

    /**
     * Set to the origin and not changed by any code here.
     */
    protected Point3d _downpt;

    /**
     * The sum of changes in position to be applied to the selected
     * node during a drag of the node.  
     */
    protected Vector3d _deltasum;

    /**
     * The blobs added by clicks, to be processed on the next update.
     */
    protected BlobList _new_blobs;

    /**
     * True iff the selected blob should be deleted from the model
     * and scene graph during the next update.
     */
    protected boolean _delete_selection;

    /**
     * True iff the selected blob's influence should be increased during the
     * next update.
     */
    protected boolean _increase_influence;

	/**
     * True iff the selected blob's influence should be decreased during the
     * next update.
     */
    protected boolean _decrease_influence;

    /**
     * True iff the selected blob should be negated during the next update.
     */
    protected boolean _negate_influence;

    /**
     * The blobby function being edited.
     */
    protected BlobbyFunction3D _func;

	/**
	 * Needed to update the display when changes are made to the model.
	 */
	protected Illus3D _illus;
    
    /**
     * Build a model for the blobs of the given function and make the
     * master appearance used by its nodes.
     */
    BlobbyModel(BlobbyFunction3D func, Illus3D illus) {
        _func = func;
		_illus = illus;
        _i = new Intersector();
        _selected = -1;
        _downpt = new Point3d();
        _deltasum = new Vector3d(0.0, 0.0, 0.0);

		BlobList list = _func.getList();
        /* Initialize positions, nodes, and bgs as Vector's sized to
           hold this model's initial list of blobs. */
        _positions = new Vector(list.num(), 5);
        // setSize fills with nulls so each slot can be assigned by index below.
        _positions.setSize(list.num());
        int i = 0;
        BlobIterator bi = new BlobIterator(list);
        bi.init();
        while (!bi.isDone()) {
            // Sphere scale is _def_rad times the weight, so a negative weight gives a negative
            // scale.
            _positions.setElementAt(
                new Transform3D(
                    new Matrix3d(1.0, 0.0, 0.0,
                                 0.0, 1.0, 0.0,
                                 0.0, 0.0, 1.0),
                    new Vector3d(bi.curr()._point), 
                    _def_rad * bi.curr()._rad), 
                i);
            bi.incr();
            i++;
        }
        _nodes = new Vector(list.num(), 5);
        // Filled by makeBranchGroup; until it runs these entries are null.
        _nodes.setSize(list.num());
        _bgs = new Vector(list.num(), 5);
        _bgs.setSize(list.num());

        /* For the _new_blobs BlobList, just clear it initially. */
        _new_blobs = new BlobList();

        /* Now make the master appearance by building a basic
           material and appearance. */
        Color3f ambientColor = new Color3f(.1f, .1f, .1f);
        Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f diffuseColor = new Color3f(.6f, .6f, .6f);
        // Black, so the material has no specular highlight.
        Color3f specularColor = new Color3f(0.0f, 0.0f, 0.0f);
        Material mat = new Material(ambientColor, black, diffuseColor, specularColor, 0.8f);
        _ap = new Appearance();

        /* Turn on lighting for this material. */
        mat.setLightingEnable(true);
        _ap.setMaterial(mat);

	_delete_selection = false;
	_increase_influence = false;
	_decrease_influence = false;
	_negate_influence = false;
    }

    /**
     * Shift alone grows, Ctrl alone shrinks and Ctrl+Shift negates the selected weight; a plain
     * click deletes the selection. With nothing selected, a click adds a blob at xpt, or nothing
     * if the ray has no ground point (xpt null). A click while an edit of the selection waits for
     * the next update is dropped.
     */
    public synchronized void click(Point3d xpt, MouseEvent evt) {
		System.out.println(xpt);
		if (selectionEditPending()) return;
		if (evt.isShiftDown() && !evt.isControlDown() && _selected != -1) {
		    _increase_influence = true;
		} else if (evt.isControlDown() && !evt.isShiftDown() &&
			   _selected != -1) {
		    _decrease_influence = true;
		} else if (evt.isControlDown() && evt.isShiftDown() &&
			   _selected != -1) {
		    _negate_influence = true;
		}
		else if (_selected == -1) {
		    if (xpt == null) return;
		    	/* add node */
		    System.out.println("Adding new blob");
		    	Blob b = new Blob(xpt, 1.0);
	    		_new_blobs.add(b);
		} else {
		    _delete_selection = true;
		}
    }
    
    public void draw(GraphicsContext3D gc) {
        Color3f color = new Color3f(0.5f, 0.0f, 0.0f);
        LineArray cross = new LineArray(4, LineArray.COORDINATES |
                                    LineArray.COLOR_3);
        cross.setColor(0, color);
        cross.setColor(1, color);
        cross.setColor(2, color);
        cross.setColor(3, color);
        Point3d coord = new Point3d(0.0, 0.0, 0.0);
        double offset;

	BlobIterator blobby = new BlobIterator(_func.getList());
	blobby.init();
	while (!blobby.isDone()) {
	    coord.set(blobby.curr()._point);
	    // 0.707 spreads the arms on the diagonals; for weight 1 the offset is about 0.106.
	    offset = blobby.curr()._rad * _def_rad * .707; // half-extent of the cross arms
	    // The cross is drawn in the y = 0 plane whatever the blob height is.
	    cross.setCoordinate(0, new Point3d(coord.x + offset, 0, 
					       coord.z + offset));
	    cross.setCoordinate(1, new Point3d(coord.x - offset, 0, 
					       coord.z - offset));
	    cross.setCoordinate(2, new Point3d(coord.x + offset, 0,
					       coord.z - offset));
	    cross.setCoordinate(3, new Point3d(coord.x - offset, 0,
					       coord.z + offset));
	    gc.draw(new Shape3D(cross, new Appearance()));
	    blobby.incr();
	}
    }
    
    /**
     * Create the actual graph representation of this model, and
     * return it.
     */
    BranchGroup makeBranchGroup() {
        BranchGroup result = new BranchGroup();

        /* Build the spheres and add them to the root BG. */
        for (int i = 0; i < _positions.size(); i++) {
            TransformGroup tg = new TransformGroup((Transform3D)_positions.elementAt(i));
            tg.addChild(new Sphere(1.0f, Sphere.GENERATE_NORMALS, 10, _ap));
            tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            BranchGroup bg = new BranchGroup();
            // ALLOW_DETACH lets update remove this node while the scene is live.
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            bg.addChild(tg);
            _nodes.setElementAt(tg, i);
            _bgs.setElementAt(bg, i);
            result.addChild(bg);
        }

        // These capabilities let update add children to the live root group.
        result.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        result.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        result.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        _bg = result;
        return result;
    }

    /**
     * True while a drag or an edit of the selected blob waits for the next update.
     */
    protected boolean selectionEditPending() {
	return !_deltasum.equals(new Vector3d(0.0, 0.0, 0.0)) || _delete_selection ||
	    _increase_influence || _decrease_influence || _negate_influence;
    }

    /**
     * Update the sum of changes in position of the currently
     * selected node.
     */
    public synchronized void notify(Vector3d delta) {
	// Drag motion with no selection is discarded.
	if (_selected != -1) {
	    _deltasum.add(delta);
	}
    }

	/**
	 * Select the nearest node hit by the given ray and return the hit
	 * point, or null if no node is hit.
	 */
	public synchronized Point3d select(Point3d base, Vector3d dir) {
	    // The next update applies pending edits to the selected index, so it is kept until then.
	    if (selectionEditPending()) return null;
	    /* Clear out selection. */
	    _selected = -1;
    	double dist = Double.MAX_VALUE;
        double tst;
        Transform3D tmp = new Transform3D();
    	Point3d tmp_base = new Point3d();
    	Vector3d tmp_dir = new Vector3d();
	    // The ray is mapped into each sphere's unit space, so the hit distance is in that space
	    // and is compared across spheres.
	    for (int i = 0; i < _positions.size(); i++) {
    		tmp.invert((Transform3D) _positions.elementAt(i));
    		tmp_base.set(base);
    		tmp.transform(tmp_base);
    		tmp_dir.set(dir);
    		tmp.transform(tmp_dir);
    		tst = _i.intersect(tmp_base, tmp_dir, Intersector.UNIT_SPHERE, null);
    		// The nearest hit wins.
    		if (tst != Intersector.MISS && tst < dist) {
    		    dist = tst;
    		    _selected = i;
    		}
	    }
        if (_selected == -1) {
	    return null;
	} else {
	    // dist is measured in sphere space, so base + dist * dir is exact only when that scaling
	    // keeps dir's length.
	    Point3d result = new Point3d(base);
	    result.scaleAdd(dist, dir, result);
	    return result;
	}
	}
    
    /**
     * Apply pending drags, additions, deletions and influence changes.
     */
    public synchronized void update() {
    	/* If no changes to the graph are necessary, return. */
        if (_deltasum.equals(new Vector3d(0.0, 0.0, 0.0)) &&
		    _new_blobs.num() == 0 &&
    		!_delete_selection &&
    		!_increase_influence &&
            !_decrease_influence &&
    		!_negate_influence) {
    	    return;
    	}
	    /* If a drag has affected the _selected node, update the appropriate
    	   Transform3D to reflect the new position, and tell the Sphere node
    	   to refresh -- its transform has been changed. */
	    if (!_deltasum.equals(new Vector3d(0.0, 0.0, 0.0))) {
		    Transform3D t = new Transform3D();
	    	// The drag is applied as a translation before the existing transform, then written to
	    	// the blob center.
	    	t.set(_deltasum);
    		((Transform3D)_positions.elementAt(_selected)).mul(t, 
    			(Transform3D)_positions.elementAt(_selected));
    		((TransformGroup) _nodes.elementAt(_selected)).setTransform(
    			(Transform3D)_positions.elementAt(_selected));
	    	BlobIterator bi = new BlobIterator(_func.getList());
    		bi.init();
    		int i = 0;
    		while (!bi.isDone() && i != _selected) {
    		    bi.incr();
    		    i++;
	    	}
		    // The list walk stops at the selected index; if the list is shorter, the blob is not
		    // moved.
		    if (i == _selected) {
    		    bi.curr()._point.add(_deltasum);
    		}
	    }
    	/* Add any blobs from _new_blobs to the scene graph. */
    	BlobIterator biter = new BlobIterator(_new_blobs);
    	biter.init();
    	while (!biter.isDone()) {
    	    System.out.println("Processing the new blob");
    	    // New blobs are appended, keeping the blob list aligned with the appended scene nodes.
    	    _func.getList().add(biter.curr());
    	    Transform3D t = new Transform3D(new Matrix3d(1.0, 0.0, 0.0,
							     0.0, 1.0, 0.0,
							     0.0, 0.0, 1.0),
						new Vector3d(biter.curr()._point), 
						_def_rad * biter.curr()._rad);
	    	_positions.addElement(t);
	    	TransformGroup tg = new TransformGroup(t);
	    	tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	    	tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	    	tg.addChild(new Sphere(1.0f, Sphere.GENERATE_NORMALS, 10, _ap));
	    	_nodes.addElement(tg);
	    	BranchGroup bg = new BranchGroup();
	    	bg.setCapability(BranchGroup.ALLOW_DETACH);
	    	bg.addChild(tg);
	    	_bgs.addElement(bg);
	    	_bg.addChild(bg);
	        biter.incr();
    	}
    	// Clearing sends the new links to the free list while the blobs stay in the function list
    	// through their own links.
    	_new_blobs.clear();

    	// Deletion runs after additions, so _selected still refers to the same index.
    	if (_delete_selection) {
    	    BlobIterator bi = new BlobIterator(_func.getList());
    	    bi.init();
    	    int i = 0;
    	    while (!bi.isDone() && i != _selected) {
     			bi.incr();
			i++;
    	    }
    	    if (i == _selected) {
     			// remove deletes the first equal blob, which is the selected one unless an earlier
     			// entry is equal.
     			_func.getList().remove(bi.curr());
		}
    	    System.out.println("remove " + _selected);
    	    _positions.removeElementAt(_selected);
    	    _nodes.removeElementAt(_selected);
    	    ((BranchGroup) _bgs.elementAt(_selected)).detach();
    	    _bgs.removeElementAt(_selected);
    	    _delete_selection = false;
    	}
	if (_increase_influence) {
	    System.out.println("Increasing influence of " + _selected);
	    BlobIterator bi = new BlobIterator(_func.getList());
	    bi.init();
	    int i = 0;
	    while (!bi.isDone() && i != _selected) {
		bi.incr();
		i++;
	    }
	    if (i == _selected) {
		bi.curr()._rad += 0.1;
	    }
	    // Rebuilding the transform resets rotation and updates the scale to the new weight.
	    _positions.setElementAt(new Transform3D(
		    new Matrix3d(1.0, 0.0, 0.0,
				 0.0, 1.0, 0.0,
				 0.0, 0.0, 1.0),
		    new Vector3d(bi.curr()._point), 
		    _def_rad * bi.curr()._rad), 
			   _selected);
	    ((TransformGroup) _nodes.elementAt(_selected)).setTransform(
		    (Transform3D)_positions.elementAt(_selected));
	    _increase_influence = false;
	}
	if (_decrease_influence) {
	    System.out.println("Decreasing influence of " + _selected);
	    BlobIterator bi = new BlobIterator(_func.getList());
	    bi.init();
	    int i = 0;
	    while (!bi.isDone() && i != _selected) {
		bi.incr();
		i++;
	    }
	    if (i == _selected) {
		bi.curr()._rad -= 0.1;
	    }
	    _positions.setElementAt(new Transform3D(
		    new Matrix3d(1.0, 0.0, 0.0,
				 0.0, 1.0, 0.0,
				 0.0, 0.0, 1.0),
		    new Vector3d(bi.curr()._point), 
		    _def_rad * bi.curr()._rad), 
			   _selected);
	    ((TransformGroup) _nodes.elementAt(_selected)).setTransform(
		    (Transform3D)_positions.elementAt(_selected));
	    _decrease_influence = false;
	}
	if (_negate_influence) {
	    System.out.println("Negating influence of " + _selected);
	    BlobIterator bi = new BlobIterator(_func.getList());
	    bi.init();
	    int i = 0;
	    while (!bi.isDone() && i != _selected) {
		bi.incr();
		i++;
	    }
	    if (i == _selected) {
		bi.curr()._rad *= -1.0;
	    }
	    _positions.setElementAt(new Transform3D(
		    new Matrix3d(1.0, 0.0, 0.0,
				 0.0, 1.0, 0.0,
				 0.0, 0.0, 1.0),
		    new Vector3d(bi.curr()._point), 
		    _def_rad * bi.curr()._rad), 
			   _selected);
	    ((TransformGroup) _nodes.elementAt(_selected)).setTransform(
			    (Transform3D)_positions.elementAt(_selected));
	    _negate_influence = false;
	}
	// The slope bound is refreshed after every applied change.
	_func.computeSlopeBound();
    	_illus.updateDisplay();
    	// Reset last so the next call sees no pending drag.
    	_deltasum.set(0.0, 0.0, 0.0);
    }
}
