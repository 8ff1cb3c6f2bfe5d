import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class EdgeProcessorTest {

    @Test(timeout = 60000)
    public void eachPointTestedWhileNarrowingAVisibilityChangeKeepsItsOwnResult() throws Exception {
        // One blob at level 0.5: a sphere of radius 1 round the origin, seen along -z.
        BlobList list = new BlobList();
        list.add(new Blob(new Point3d(), 1));
        EdgeProcessor ep = new EdgeProcessor(new BlobbyFunction3D(list, 0.5));
        ep.start();

        // Behind the sphere: p[0] to p[6] lie outside its outline, p[7] and p[8] inside it.
        Silhouette s = new Silhouette();
        // x runs -2.3, -2.1, ..., -0.7, so only p[7] at -0.9 and p[8] at -0.7 lie within radius 1.
        for (int i = 0; i <= 8; i++) s.list().add(new Point3d(-2.3 + 0.2 * i, 0, -3));
        s.setViewdir(new Vector3d(0, 0, -1));
        s.completed();
        ep.addNewEdge(s);
        // The worker processes edges on its own thread, so the result is polled for.
        RunningIllus3D.waitFor("the processed edge", () -> ep._edges.num() > 0);

        int[] vis = ep._edges.getFirst()._ptvis;
        // p[4] and p[6] lie on the outside and p[7] and p[8] on the inside; a result shared
        // between tested points would mix the two values.
        assertEquals(0, vis[4]);
        assertEquals(0, vis[6]);
        assertEquals(1, vis[7]);
        assertEquals(1, vis[8]);
    }

    static Silhouette through(double... xy) {
        Silhouette s = new Silhouette();
        for (int i = 0; i < xy.length; i += 2) s.list().add(new Point3d(xy[i], xy[i + 1], 0));
        return s;
    }

    @Test(timeout = 60000)
    public void aFrameDrawsBetweenTwoQueuedEdges() throws Exception {
        EdgeProcessor ep = new EdgeProcessor(new BlobbyFunction3D());
        ep.addNewEdge(through(0, 0));
        ep.addNewEdge(through(1, 1));
        // This thread stands for the worker: it takes the first edge and holds the lock for it.
        ep.removeFirstEdge();
        Thread frame = new Thread(() -> {
            ep._access_lock.lock();
            ep._access_lock.unlock();
        });
        frame.start();
        // The frame must hold its ticket before the second take, so ticket order lets it in
        // between the two edges.
        RunningIllus3D.waitUntilWaiting(frame);
        ep.removeFirstEdge();
        frame.join(5000);
        // The second take returns only after the frame unlocks, so a live frame here means it was
        // passed over.
        assertFalse("the frame got the lock before the second edge", frame.isAlive());
    }

    @Test(timeout = 60000)
    public void aQueueClearedWhileTheWorkerWaitsForTheLockIsWaitedOnAgain() throws Exception {
        EdgeProcessor ep = new EdgeProcessor(new BlobbyFunction3D());
        ep.addNewEdge(through(0, 0));
        Silhouette[] taken = new Silhouette[1];
        Thread worker = new Thread(() -> taken[0] = ep.removeFirstEdge());
        // An exception in the worker leaves a different silhouette, so the assertSame below fails.
        worker.setUncaughtExceptionHandler((t, ex) -> taken[0] = new Silhouette());
        // This thread stands for a frame that clears the edges, as clear() does under the lock.
        ep._access_lock.lock();
        worker.start();
        // The worker must already be blocked on the lock before the queue is emptied under it.
        RunningIllus3D.waitUntilWaiting(worker);
        // Once the worker gets the lock the queue is empty; it has to wait for the next edge
        // instead of taking from nothing.
        ep._new_edges.clear();
        ep._access_lock.unlock();
        Silhouette next = through(1, 1);
        // The edge added afterwards is the one the worker must return.
        ep.addNewEdge(next);
        worker.join();
        assertSame(next, taken[0]);
    }

    @Test
    public void aSelfCrossingEdgeIsReportedWhereItCrosses() {
        EdgeProcessor ep = new EdgeProcessor(new BlobbyFunction3D());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The crossing is only printed, so stdout is captured and put back in finally even if the
        // call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            // A bow tie: its first and last segments cross at (1, 1).
            ep.detectIntersections(through(0, 0, 2, 2, 2, 0, 0, 2));
        } finally {
            System.setOut(out);
        }
        assertEquals(3, ep._edges.getFirst().len());
        assertTrue(printed.toString(), printed.toString().contains("crossed at (1.0, 1.0, 0.0)"));
    }

    @Test
    public void aVisibleRunEndsHalfwayBetweenItsLastVisiblePointAndTheFirstHiddenOne() {
        Silhouette s = new Silhouette();
        for (int i = 0; i <= 12; i++) s.list().add(new Point3d(i, 0, 0));
        SilhEdge e = new SilhEdge(s, new Transform3D(), new Point3dList());
        e.setVis(4, true);
        e.setVis(12, false);
        // Halfway between 4 and 12 is 8, so the first fragment holds points 0 to 8: nine vertices.
        e.updateShapes();
        // Points 0 to 8: 4 is the last seen visible and 12 the first seen hidden.
        assertEquals(9, ((GeometryArray) e._edge_fragments.getFirst().getGeometry()).getVertexCount());
    }

    @Test
    public void aSilhouetteWhoseSecondPassIsStoppedStaysIncomplete() {
        // Weight 100 at level 0.5: a sphere of radius about 14, too long an outline for one pass.
        BlobList list = new BlobList();
        list.add(new Blob(new Point3d(), 100));
        BlobbyFunction3D f = new BlobbyFunction3D(list, 0.5);
        // The stop arrives while the first pass ends, so the second pass breaks off at once.
        ModelTracer mt = new ModelTracer(f) {
            protected int traceSilhCCW(Point3d p, Vector3d v, Point3dList li) {
                int h = super.traceSilhCCW(p, v, li);
                // Stopping after every pass means the pass that follows the first breaks off at
                // once.
                stopNow();
                return h;
            }
        };
        ModelTracer2 mt2 = new ModelTracer2(f) {
            protected int traceSilhCCW(Point3d p, Vector3d v, Point3dList li) {
                int h = super.traceSilhCCW(p, v, li);
                stopNow();
                return h;
            }
        };
        Silhouette s = new Silhouette(), s2 = new Silhouette();
        for (Silhouette t : new Silhouette[] { s, s2 }) {
            // sqrt(199) is about 14.11, close to the outline of radius about 14.
            t.list().add(new Point3d(Math.sqrt(199), 0, 0));
            t.setViewdir(new Vector3d(0, 0, -1));
        }
        mt.fillinSilh(s);
        mt2.fillinSilh(s2);
        // More than 100 points shows the first pass ran; isComplete false shows the stop was kept.
        assertTrue(s.list().num() > 100);
        assertFalse(s.isComplete());
        assertTrue(s2.list().num() > 100);
        assertFalse(s2.isComplete());
    }
}
