import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.media.j3d.Transform3D;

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
        // Button 3 dragged upward in the middle of the canvas zooms the camera.
        run.drag(MouseEvent.BUTTON3, 0, 256, 300, 256, 250, 256, 200);
        RunningIllus3D.waitFor("the camera change applied by a frame", () -> !c._cam_has_moved);
        Transform3D after = new Transform3D();
        c._cam.getTransform().getTransform(after);
        assertNotEquals(before, after);
        RunningIllus3D.waitFor("edges traced again for the new view", () -> c._edge_proc._edges.num() > 0);
    }

    @Test
    public void aFrameWithDrawingOnEmptiesTheTrialPoints() throws Exception {
        EdgeFinder ef = run.canvas._edge_finder;
        RunningIllus3D.waitFor("edges", () -> run.canvas._edge_proc._edges.num() > 0);
        RunningIllus3D.waitFor("no redraw pending", () -> !run.canvas._cam_has_moved && !ef._redraw_required);
        RunningIllus3D.waitFor("trial points", () -> ef._trial_points.num() > 0);
        int seen = ef._trial_points.num();
        RunningIllus3D.waitFor("a frame that empties them", () -> ef._trial_points.num() < seen);
    }
}
