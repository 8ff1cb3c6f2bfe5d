/*
 * Drives one running Illus3D on the three-blob model, started once and shared by all tests,
 * through mouse drags and through checkbox and slider events dispatched on the AWT event thread.
 * It checks that edges are retraced after the camera turns, that frames empty the finder's trial
 * points, that Auto-Draw off holds the edge finder under the canvas's lock until it is turned back
 * on, and that clearing the edge processor waits for the lock held while an edge is processed.
 * Since the app is shared, each test waits for its own starting state.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

public class Illus3DTest {

    static RunningIllus3D run;

    @BeforeClass
    public static void start() throws Exception {
        run = new RunningIllus3D(RunningIllus3D.threeBlobs());
    }

    @Test
    public void startsOnAModelAndKeepsDrawingEdgesThatFollowTheCamera() throws Exception {
        ImplCanvas3D c = run.canvas;
        RunningIllus3D.waitFor("silhouette edges at the EdgeProcessor", () -> c._edge_proc._edges.num() > 0);

        Transform3D before = new Transform3D();
        c._cam.getTransform().getTransform(before);
        // Kept so a later wait can tell edges traced for the new view from this old one by
        // identity.
        SilhEdge old = c._edge_proc._edges.getFirst();
        // Button 3 dragged with Shift turns the camera.
        run.drag(MouseEvent.BUTTON3, InputEvent.SHIFT_DOWN_MASK, 256, 300, 226, 250, 196, 200);
        // A cleared _cam_has_moved flag is what shows that a frame has applied the drag.
        RunningIllus3D.waitFor("the camera change applied by a frame", () -> !c._cam_has_moved);
        Transform3D after = new Transform3D();
        c._cam.getTransform().getTransform(after);
        assertNotEquals(before, after);
        RunningIllus3D.waitFor("edges traced for the new view", () -> c._edge_proc._edges.num() > 0
                && c._edge_proc._edges.getFirst() != old);
    }

    @Test
    public void aFrameWithDrawingOnEmptiesTheTrialPoints() throws Exception {
        EdgeFinder ef = run.canvas._edge_finder;
        RunningIllus3D.waitFor("edges", () -> run.canvas._edge_proc._edges.num() > 0);
        // Waits until neither a camera move nor a redraw is pending before watching the trial
        // points.
        RunningIllus3D.waitFor("no redraw pending", () -> !run.canvas._cam_has_moved && !ef._redraw_required);
        RunningIllus3D.waitFor("trial points", () -> ef._trial_points.num() > 0);
        // The finder only adds points and soon refills the list, so a drop between two looks is
        // a frame's clear.
        int[] last = { ef._trial_points.num() };
        RunningIllus3D.waitFor("a frame that empties them", () -> {
            int now = ef._trial_points.num();
            boolean dropped = now < last[0];
            last[0] = now;
            return dropped;
        });
    }

    /**
     * Flips the box on the event thread and dispatches the matching item event carrying the new
     * state, so listeners see it as a user's click.
     */
    static void toggle(Checkbox box) throws Exception {
        EventQueue.invokeAndWait(() -> {
            box.setState(!box.getState());
            box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(),
                    box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
    }

    @Test
    public void autoDrawOffHoldsTheFinderAndOnTakesUpTheViewTurnedMeanwhile() throws Exception {
        ImplCanvas3D c = run.canvas;
        EdgeFinder ef = c._edge_finder;
        Checkbox autoDraw = (Checkbox) RunningIllus3D.find(run.app, k -> k instanceof Checkbox && ((Checkbox) k).getLabel().equals("Auto-Draw"));
        RunningIllus3D.waitFor("edges", () -> c._edge_proc._edges.num() > 0);

        // Held means the finder has paused, is waiting, and the lock it uses is owned by some
        // thread other than the finder itself.
        BooleanSupplier held = () -> ef.hasPaused() && ef.getState() == Thread.State.WAITING
                && ef.accessLock()._owner != null && ef.accessLock()._owner != ef;
        toggle(autoDraw);
        Thread.sleep(1000); // a frame begun with drawing on ends first
        RunningIllus3D.waitFor("the finder held by the canvas", held);
        Vector3d oldView = new Vector3d(ef.viewdir());
        Transform3D before = new Transform3D();
        c._cam.getTransform().getTransform(before);
        run.drag(MouseEvent.BUTTON3, InputEvent.SHIFT_DOWN_MASK, 256, 200, 256, 275, 256, 350);
        RunningIllus3D.waitFor("the turn applied to the camera", () -> {
            Transform3D now = new Transform3D();
            c._cam.getTransform().getTransform(now);
            return !now.equals(before);
        });
        // Sampled right after the turn reaches the camera, while drawing is still off; it is
        // asserted only after drawing is turned back on, so a failure still leaves Auto-Draw on
        // for later tests.
        boolean heldAfterTheMove = held.getAsBoolean();

        SilhEdge old = c._edge_proc._edges.getFirst();
        toggle(autoDraw);
        assertTrue("the finder stays held while drawing is off", heldAfterTheMove);
        // The finder's view direction must move off the one copied before the turn by more than
        // 1e-3 in some component.
        RunningIllus3D.waitFor("the finder looking along the turned view", () -> !ef.viewdir().epsilonEquals(oldView, 1e-3));
        RunningIllus3D.waitFor("new edges", () -> c._edge_proc._edges.num() > 0 && c._edge_proc._edges.getFirst() != old);
    }

    @Test
    public void theFpsSliderSetsTheFrameTimeAndItsLabel() throws Exception {
        Label label = (Label) RunningIllus3D.find(run.app, k -> k instanceof Label && ((Label) k).getText().startsWith("FPS"));
        Scrollbar slider = (Scrollbar) RunningIllus3D.find(run.app, k -> k instanceof Scrollbar);
        EventQueue.invokeAndWait(() -> {
            slider.setValue(7);
            slider.dispatchEvent(new AdjustmentEvent(slider, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 7));
        });
        assertEquals("FPS 7", label.getText());
        assertEquals(129, run.canvas._time_to_complete);
    }

    @Test(timeout = 120000)
    public void clearingTheEdgesWaitsForTheEdgeBeingProcessed() throws Exception {
        EdgeProcessor ep = run.canvas._edge_proc;
        RunningIllus3D.waitFor("edges", () -> ep._edges.num() > 0);
        // The same check runs for clear and for viewChanged in turn.
        for (Runnable clear : new Runnable[] { ep::clear, ep::viewChanged }) {
            // This thread stands for the worker, which holds the lock while it processes an edge.
            ep._access_lock.lock();
            Thread t = new Thread(clear);
            t.start();
            // Once t waits on the lock held here, the edge added next stands for one finished for
            // the old view while the clear was pending.
            RunningIllus3D.waitUntilWaiting(t);
            Silhouette one = new Silhouette();
            one.list().add(new Point3d());
            SilhEdge late = new SilhEdge(one, new Transform3D(), new Point3dList());
            ep._edges.add(late);
            ep._access_lock.unlock();
            // Only after this thread unlocks can the clear finish, so the late edge must be gone
            // from the list.
            t.join();
            SilhEdgeIterator it = new SilhEdgeIterator(ep._edges);
            for (it.init(); !it.isDone(); it.incr()) {
                assertNotSame("the edge processed for the old view is cleared", late, it.curr());
            }
        }
    }
}
