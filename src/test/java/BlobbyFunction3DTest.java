/*
 * Checks a blob field function from several sides: gradients and Hessians computed in two threads
 * at once, a tracer meeting a surface made with a negative weight, and writing then reading a
 * model file, including a file cut short and a path that cannot be opened.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import java.util.concurrent.atomic.AtomicReference;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class BlobbyFunction3DTest {

    @Test(timeout = 60000)
    public void gradientsAndHessiansFromTwoThreadsMatchTheSingleThreadValues() throws Exception {
        // Reference values are taken in this thread first, before any other thread calls the
        // function.
        BlobbyFunction3D f = RunningIllus3D.threeBlobFunction();
        Point3d[] at = { new Point3d(0.3, 0.2, 0.1), new Point3d(-0.5, 1, 0.4) };
        Vector3d[] grad = new Vector3d[2];
        Matrix3d[] hess = new Matrix3d[2];
        for (int k = 0; k < 2; k++) {
            grad[k] = f.gradient(at[k]);
            hess[k] = f.hessian(at[k]);
        }
        AtomicReference<String> wrong = new AtomicReference<>();
        Thread[] threads = new Thread[2];
        for (int k = 0; k < 2; k++) {
            final int n = k;
            threads[k] = new Thread(() -> {
                Vector3d g = new Vector3d();
                Matrix3d h = new Matrix3d();
                // Each thread stops early once either one has recorded a failure.
                for (int i = 0; i < 200000 && wrong.get() == null; i++) {
                    try {
                        f.gradient(at[n], g);
                        f.hessian(at[n], h);
                    } catch (RuntimeException e) {
                        wrong.set(e.toString());
                    }
                    // Exact equals rather than a tolerance, so any interference between the two
                    // threads' calls shows as a mismatch.
                    if (!g.equals(grad[n]) || !h.equals(hess[n])) wrong.set("thread " + n + " got " + g + " " + h);
                }
            });
            threads[k].start();
        }
        for (Thread t : threads) t.join();
        assertNull(wrong.get());
    }

    @Test
    public void aSurfaceWithMixedWeightsIsFoundByTheTracer() {
        BlobList list = new BlobList();
        list.add(new Blob(new Point3d(0, 0, 0), 1));
        list.add(new Blob(new Point3d(3, 0, 0), -1));
        BlobbyFunction3D f = new BlobbyFunction3D(list, 0.5);
        Point3d hit = new Point3d();
        // A ray from (0, 5, 0) straight down, over a length of 100, should meet the level surface.
        assertTrue(new ModelTracer(f).intersect(new Point3d(0, 5, 0), new Vector3d(0, -1, 0), 100, hit));
        // The hit point's field value must be the level 0.5 within 0.01.
        assertEquals(0.5, f.eval(hit), 0.01);
    }

    @Test
    public void readLeavesTheFunctionReadyToTrace() throws Exception {
        File file = File.createTempFile("model", ".blob");
        file.deleteOnExit();
        assertTrue(RunningIllus3D.threeBlobFunction().write(file.getPath()));
        BlobbyFunction3D f = new BlobbyFunction3D();
        assertTrue(f.read(file.getPath()));
        assertEquals(0.5, f.getDefaultVal(), 0.0);
        // Read also sets the slope bound, to the 3.0 expected for the three-blob model.
        assertEquals(3.0, f.slopeHighBound(), 0.0);
        assertEquals(f.gradient(new Point3d(1, 1, 1)), RunningIllus3D.threeBlobFunction().gradient(new Point3d(1, 1, 1)));
    }

    @Test
    public void aFileCutShortLeavesTheFunctionAsItWas() throws Exception {
        File file = File.createTempFile("cut", ".blob");
        file.deleteOnExit();
        assertTrue(RunningIllus3D.threeBlobFunction().write(file.getPath()));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Cuts the file to 54 bytes: the fixed 12 bytes, one whole 32-byte blob record and 10
            // bytes of the next.
            raf.setLength(12 + 32 + 10);
        }
        BlobbyFunction3D f = new BlobbyFunction3D();
        assertFalse(f.read(file.getPath()));
        // A failed read must leave no blobs and the default level of a new function, so nothing of
        // the part-read file is kept.
        assertEquals(0, f.getList().num());
        assertEquals(new BlobbyFunction3D().getDefaultVal(), f.getDefaultVal(), 0.0);
    }

    @Test
    public void aNameThatCantBeOpenedGivesTheEmptyDefaultFunction() {
        BlobbyFunction3D f = new BlobbyFunction3D(new File("no-such-folder", "nosuch.blob").getPath());
        assertEquals(0, f.getList().num());
        assertEquals(new BlobbyFunction3D().getDefaultVal(), f.getDefaultVal(), 0.0);
        // With no blobs the field at the origin is 0.
        assertEquals(0.0, f.eval(new Point3d()), 0.0);
    }
}
