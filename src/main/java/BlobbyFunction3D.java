/*
 * Defines a scalar field over 3D space as a sum of terms r/(1+d²), one per blob with weight r and
 * squared distance d² from its centre, and gives its value, gradient and Hessian plus a bound on
 * its slope. The blobs live in a BlobList walked by BlobIterators: eval builds a fresh one, while
 * gradient and hessian reuse two held iterators that initIterators or setList must point at the
 * current list. read and write keep the default value and the blobs in a binary file; read, like
 * the constructors, rebuilds the iterators and the slope bound after loading.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class BlobbyFunction3D extends Function3D {
    private BlobList _list;
    private double _slope_highbound;

    private BlobIterator _grad_iter;
    private BlobIterator _hess_iter;

    /**
     * An empty list makes eval 0 everywhere and the slope bound 0.
     */
    public BlobbyFunction3D() {
    _list = new BlobList();
	_default_val = 1.0;
	initIterators();
	computeSlopeBound();
    }

    /**
     * The given list is stored, not copied, so later edits to it change this function.
     */
    public BlobbyFunction3D(BlobList list) {
    _list = list;
	_default_val = 1.0;
	initIterators();
	computeSlopeBound();
    }

    public BlobbyFunction3D(BlobList list, double default_val) {
	_list = list;
	_default_val = default_val;
	initIterators();
	computeSlopeBound();
    }

    /**
     * A file that can't be read leaves the empty function of the default constructor.
     */
    public BlobbyFunction3D(String file_name) {
	this();
	read(file_name);
    }

    /**
     * Sum of the weights' sizes, which bounds every term's slope; for weights 1, 1 and -0.5 it
     * gives 2.5.
     */
    protected void computeSlopeBound() {
		_slope_highbound = 0.0;
		BlobIterator bi = new BlobIterator(_list);
		bi.init();
		while (!bi.isDone()) {
		    _slope_highbound += Math.abs(bi.curr()._rad);
		    bi.incr();
		}
    }

    /**
     * With one blob of weight 1 at the origin and pos (1,0,0), the sum is 1/(1+1) = 0.5; an empty
     * list gives 0.
     */
    public double eval(Point3d pos) {
	double fval = 0.0;

	BlobIterator bi = new BlobIterator(_list);
	bi.init();
	while (!bi.isDone()) {
	    fval += bi.curr()._rad / (1 + pos.distanceSquared(bi.curr()._point));
	    bi.incr();
	}
	return fval;
    }

    public BlobList getList() {
	return _list;
    }

    /**
     * Each term's derivative is -2r(pos-centre)/(1+d²)²; for one blob of weight 1 at the origin
     * and pos (1,0,0) that is -2·1·1/4 = -0.5 in x and 0 in y and z.
     */
    public synchronized void gradient(Point3d pos, Vector3d result) {
	double val;
	double resx = 0.0;
	double resy = 0.0;
	double resz = 0.0;
	_grad_iter.init();
	while (!_grad_iter.isDone()) {
	    // Uses the shared iterator; synchronized keeps the callers' threads from interleaving.
	    val = 1 + pos.distanceSquared(_grad_iter.curr()._point);
	    val = Math.pow(val, 2.0);
	    double rad = _grad_iter.curr()._rad;
	    resx += -2 * rad * (pos.x - _grad_iter.curr()._point.x) / val;
	    resy += -2 * rad * (pos.y - _grad_iter.curr()._point.y) / val;
	    resz += -2 * rad * (pos.z - _grad_iter.curr()._point.z) / val;
	    _grad_iter.incr();
	}
	result.set(resx, resy, resz);
    }

    /**
     * Per blob, a diagonal entry gains 8r·diff²/(1+d²)³ - 2r/(1+d²)² and an off-diagonal one
     * 8r·diffA·diffB/(1+d²)³; only six sums are kept because the matrix is symmetric, and the rows
     * set at the end mirror them.
     */
    public synchronized void hessian(Point3d pos, Matrix3d result) {
		double rad;
		double xdiff, ydiff, zdiff;
		double mat00r, mat01r, mat02r, mat11r, mat12r, mat22r;
		double mat_denom1, mat_denom2;
		
		mat00r = 0.0;
		mat01r = 0.0;
		mat02r = 0.0;
		mat11r = 0.0;
		mat12r = 0.0;
		mat22r = 0.0;
		_hess_iter.init();
		while (!_hess_iter.isDone()) {
		    rad = _hess_iter.curr()._rad;
		    mat_denom1 = 1 + pos.distanceSquared(_hess_iter.curr()._point);
		    // The cube must be taken before mat_denom1 is overwritten, first with its square and
		    // then with the shared diagonal term -2r/(1+d²)².
		    mat_denom2 = Math.pow(mat_denom1, 3.0);
		    mat_denom1 = Math.pow(mat_denom1, 2.0);
		    mat_denom1 = -2 * rad / mat_denom1;
		    xdiff = pos.x - _hess_iter.curr()._point.x;
		    ydiff = pos.y - _hess_iter.curr()._point.y;
		    zdiff = pos.z - _hess_iter.curr()._point.z;
		    mat00r += (8 * xdiff * xdiff * rad / mat_denom2) + mat_denom1;
		    mat01r += 8 * xdiff * ydiff * rad / mat_denom2;
		    mat02r += 8 * xdiff * zdiff * rad / mat_denom2;
		    mat11r += (8 * ydiff * ydiff * rad / mat_denom2) + mat_denom1;
		    mat12r += 8 * ydiff * zdiff * rad / mat_denom2;
		    mat22r += (8 * zdiff * zdiff * rad / mat_denom2) + mat_denom1;
		    _hess_iter.incr();
		}
		result.setRow(0, mat00r, mat01r, mat02r);
		result.setRow(1, mat01r, mat11r, mat12r);
		result.setRow(2, mat02r, mat12r, mat22r);
    }

    private void initIterators() {
	_grad_iter = new BlobIterator(_list);
	_hess_iter = new BlobIterator(_list);
    }

    /**
     * Writes three blobs and a default of 1.2 to test2.blob in the working directory, reads them
     * back and prints each centre and weight as a round-trip check.
     */
    public static void main(String[] Args) {
	BlobList list = new BlobList();
	list.add(new Blob(new Point3d(-1.521224, -1.107608, .235120), 
			   1.0));
	list.add(new Blob(new Point3d(1.061630, -0.968311, .605700),
			   1.0));
	list.add(new Blob(new Point3d(0.214358, 1.532390, 1.939333), 
			   -.5));
	BlobbyFunction3D test = new BlobbyFunction3D(list);
	test.setDefaultVal(1.2);
	test.write("test2.blob");
	test.read("test2.blob");
	System.out.println("def: " + test.getDefaultVal());
	BlobIterator bi = new BlobIterator(test.getList());
	bi.init();
	while (!bi.isDone()) {
	    System.out.println(bi.curr()._point + "  " + bi.curr()._rad);
	    bi.incr();
	}
    }

    /**
     * Layout, as write produces it: a double default value, an int count, then count groups of
     * four doubles x, y, z and weight, all big-endian as DataInputStream reads them; three blobs
     * take 8 + 4 + 3·32 = 108 bytes. On any failure it returns false and the function keeps its
     * old blobs and default.
     */
    public boolean read(String filename) {
	FileInputStream in_stream;
	try {
	    in_stream = new FileInputStream(filename);
	} catch (IOException e) {
	    System.err.println("Error opening file " + filename);
	    return false;
	}
	DataInputStream data_stream = new DataInputStream(in_stream);
	// Read into a new list and level, which replace the old ones only once the whole file is read.
	BlobList list = new BlobList();
	double default_val;
	try {
	    default_val = data_stream.readDouble();
	    int num = data_stream.readInt();
	    double x, y, z;
	    double r;
	    // A zero or negative count reads no blobs and yields an empty list.
	    for (int i = 0; i < num; i++) {
		x = data_stream.readDouble();
		y = data_stream.readDouble();
		z = data_stream.readDouble();
		r = data_stream.readDouble();
		list.add(new Blob(new Point3d(x, y, z), r));
	    }
	} catch (IOException e) {
	    System.err.println("Error reading file " + filename);
	    try {
		data_stream.close();
	    } catch (IOException ce) {
	    }
	    return false;
	}
	try {
	    data_stream.close();
	} catch (IOException e) {
	    System.err.println("Error closing file " + filename);
	    return false;
	}
	_list = list;
	_default_val = default_val;
	// Iterators and the slope bound are rebuilt for the new list.
	initIterators();
	computeSlopeBound();
	return true;
    }

    /**
     * Points both held iterators at the new list so gradient and hessian walk it; the slope bound
     * keeps its old value until computeSlopeBound runs.
     */
    public void setList(BlobList list) {
    _list = list;
	_grad_iter.setList(_list);
	_hess_iter.setList(_list);
    }

    public double slopeHighBound() {
	return _slope_highbound;
    }
    
    /**
     * Mirrors the high bound about zero: a high bound of 2.5 gives -2.5.
     */
    public double slopeLowBound() {
	return -_slope_highbound;
    }

    /**
     * The count written comes from num() before the blobs are walked, and read relies on it
     * matching the number of records that follow.
     */
    public boolean write(String filename) {
	FileOutputStream out_stream;
	try {
	    out_stream = new FileOutputStream(filename);
	} catch (IOException e) {
	    System.err.println("Error opening file " + filename);
	    return false;
	}
	DataOutputStream data_stream = new DataOutputStream(out_stream);
	try {
	    data_stream.writeDouble(_default_val);
	    data_stream.writeInt(_list.num());
	    BlobIterator bi = new BlobIterator(_list);
	    bi.init();
	    while (!bi.isDone()) {
		data_stream.writeDouble(bi.curr()._point.x);
		data_stream.writeDouble(bi.curr()._point.y);
		data_stream.writeDouble(bi.curr()._point.z);
		data_stream.writeDouble(bi.curr()._rad);
		bi.incr();
	    }
	} catch (IOException e) {
	    System.err.println("Error writing to file " + filename);
	    try {
		data_stream.close();
	    } catch (IOException ce) {
	    }
	    return false;
	}
	// true is returned only once the stream has closed without error.
	try {
	    data_stream.close();
	    return true;
	} catch (IOException e) {
	    System.err.println("Error closing file " + filename);
	    return false;
	}
    }
}
