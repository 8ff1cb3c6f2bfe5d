/*
 * Stresses the linked lists from two threads at once and checks them two ways, by num() and by
 * walking the links, so a count and a chain that disagree show a lost or shared node. Each stress
 * ends with a known count, such as seven points added after the last clear. It also checks that
 * prepending an empty list of each kind changes nothing, and that heuristics queued while setFunc
 * runs in another thread leave a whole queue.
 */
import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicReference;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.junit.Test;

/** The lists share one static free list per class, and are changed from several threads. */
public class ListsTest {

    /** Runs both bodies at once and fails with the first exception either one threw. */
    private static void together(Runnable a, Runnable b) throws InterruptedException {
        // Only the first failure is kept, by compareAndSet from null.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread ta = new Thread(a), tb = new Thread(b);
        for (Thread t : new Thread[] { ta, tb }) {
            t.setUncaughtExceptionHandler((th, ex) -> failure.compareAndSet(null, ex));
            t.start();
        }
        ta.join();
        tb.join();
        // Both threads are joined before the failure is rethrown in the test's own thread, where
        // JUnit sees it.
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /**
     * Counts links by following _next from the head, apart from num().
     */
    private static int reachable(link head) {
        int n = 0;
        for (link l = head; l != null; l = l._next) n++;
        return n;
    }

    private static Runnable addAndClear(Point3dList list) {
        return () -> {
            for (int i = 1; i <= 200000; i++) {
                list.add(new Point3d(i, 0, 0));
                // 200000 is a multiple of 50, so each loop ends right after a clear with the list
                // empty, and the seven adds after it give exactly 7.
                if (i % 50 == 0) list.clear();
            }
            for (int i = 0; i < 7; i++) list.add(new Point3d());
        };
    }

    @Test(timeout = 60000)
    public void point3dListsAddedToAndClearedFromTwoThreadsStayWhole() throws Exception {
        Point3dList a = new Point3dList(), b = new Point3dList();
        together(addAndClear(a), addAndClear(b));
        assertEquals(7, a.num());
        assertEquals(7, reachable(a.getFirstLink()));
        assertEquals(7, b.num());
        assertEquals(7, reachable(b.getFirstLink()));
    }

    @Test(timeout = 60000)
    public void blobsAddedInOneThreadWhileAnotherRemovesAreNotLost() throws Exception {
        // One thread only adds to kept while the other adds two blobs, removes one and clears
        // churned in each step; none of kept's 100000 adds may be lost.
        BlobList kept = new BlobList(), churned = new BlobList();
        together(() -> {
            for (int i = 0; i < 100000; i++) kept.add(new Blob(new Point3d(), 1));
        }, () -> {
            for (int i = 0; i < 100000; i++) {
                Blob b = new Blob(new Point3d(), 1);
                churned.add(b);
                churned.add(new Blob(new Point3d(), 1));
                churned.remove(b);
                churned.clear();
            }
        });
        assertEquals(100000, kept.num());
        assertEquals(100000, reachable(kept.getFirstLink()));
    }

    @Test
    public void prependingAnEmptyListLeavesTheListAsItWas() {
        // Types with getFirstLink are checked by walking the links, the others by num().
        Point3dList pts = new Point3dList();
        pts.add(new Point3d());
        pts.prepend(new Point3dList());
        assertEquals(1, reachable(pts.getFirstLink()));
        HeuristicList heuristics = new HeuristicList();
        heuristics.add(new Heuristic(new Point3d()));
        heuristics.prepend(new HeuristicList());
        assertEquals(1, reachable(heuristics.getFirstLink()));
        ObjectList objects = new ObjectList();
        objects.add(new Object());
        objects.prepend(new ObjectList());
        assertEquals(1, objects.num());
        Shape3DList shapes = new Shape3DList();
        shapes.add(new Shape3D());
        shapes.prepend(new Shape3DList());
        assertEquals(1, shapes.num());
        Silhouette s = new Silhouette();
        s.list().add(new Point3d());
        SilhouetteList silhouettes = new SilhouetteList();
        silhouettes.add(s);
        silhouettes.prepend(new SilhouetteList());
        assertEquals(1, silhouettes.num());
        SilhEdgeList edges = new SilhEdgeList();
        edges.add(new SilhEdge(s, new Transform3D(), new Point3dList()));
        edges.prepend(new SilhEdgeList());
        assertEquals(1, edges.num());
        BlobList blobs = new BlobList();
        blobs.add(new Blob(new Point3d(), 1));
        blobs.prepend(new BlobList());
        assertEquals(1, reachable(blobs.getFirstLink()));
    }

    @Test(timeout = 60000)
    public void heuristicsQueuedWhileANewFunctionIsSetStayWhole() throws Exception {
        // The finder is made with null as its second argument and is not started here; one thread
        // queues heuristics while the other sets a function over and over.
        EdgeFinder finder = new EdgeFinder(new BlobbyFunction3D(), null);
        BlobbyFunction3D f = new BlobbyFunction3D();
        together(() -> {
            for (int i = 0; i < 200000; i++) finder.addNewHeuristic(new Heuristic(new Point3d()));
        }, () -> {
            for (int i = 0; i < 200000; i++) finder.setFunc(f);
        });
        // After both threads end, one more setFunc and seven adds must give exactly 7 queued
        // heuristics, so setFunc is expected to empty the queue.
        finder.setFunc(f);
        for (int i = 0; i < 7; i++) finder.addNewHeuristic(new Heuristic(new Point3d()));
        assertEquals(7, finder._hlist.num());
        assertEquals(7, reachable(finder._hlist.getFirstLink()));
    }
}
