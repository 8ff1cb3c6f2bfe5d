/*
 * Edits the model of one shared running Illus3D through mouse events on its canvas: clicks add,
 * delete, grow, shrink or negate blobs by modifier keys, and drags move them or turn the camera. A
 * blob's world point is mapped to a canvas pixel through the image plate, so clicks land on it
 * wherever the camera is. Each test reads the blob count at its own start, since earlier tests
 * change it, and Save and Load are driven through AWT's file dialog.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

/** Edits, saves and loads the model of a running Illus3D through its canvas and buttons. */
public class ModelEditTest {

    static RunningIllus3D run;

    @BeforeClass
    public static void start() throws Exception {
        run = new RunningIllus3D(RunningIllus3D.threeBlobs());
        // Waits so no test clicks before the view direction is known and edges are drawn.
        RunningIllus3D.waitFor("frames and a view direction",
                () -> run.canvas._edge_proc._edges.num() > 0 && run.canvas.viewdir().length() > 0);
    }

    /**
     * Read afresh on each call, because Load replaces the model's function.
     */
    static BlobList blobs() {
        return run.canvas._model._func.getList();
    }

    /**
     * No bounds check: index must be below the list's count.
     */
    static Blob blob(int index) {
        BlobIterator it = new BlobIterator(blobs());
        it.init();
        for (int i = 0; i < index; i++) it.incr();
        return it.curr();
    }

    /**
     * World to image-plate coordinates with the canvas's current transform, then to pixel
     * coordinates.
     */
    static Point2d pixel(Point3d world) {
        Transform3D t = new Transform3D();
        run.canvas.getVworldToImagePlate(t);
        Point3d p = new Point3d(world);
        t.transform(p);
        Point2d px = new Point2d();
        run.canvas.getPixelLocationFromImagePlate(p, px);
        return px;
    }

    /**
     * The press carries BUTTON1_DOWN_MASK with the modifiers and the release only the modifiers,
     * as a real release no longer has the button down.
     */
    static void click(Point2d at, int mods) throws Exception {
        int x = (int) Math.round(at.x), y = (int) Math.round(at.y);
        run.mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK | mods, MouseEvent.BUTTON1);
        run.mouse(MouseEvent.MOUSE_RELEASED, x, y, mods, MouseEvent.BUTTON1);
    }

    @Test
    public void clickOnEmptySpaceAddsABlobOnTheGround() throws Exception {
        int n = blobs().num();
        // The top-left corner is taken to be empty space; the new blob must sit on the ground y =
        // 0 with weight 1.
        click(new Point2d(20, 20), 0);
        RunningIllus3D.waitFor("a new blob", () -> blobs().num() == n + 1);
        assertEquals(0.0, blobs().getLast()._point.y, 1e-9);
        assertEquals(1.0, blobs().getLast()._rad, 0.0);
    }

    @Test
    public void dragMovesTheSelectedBlobWithTheCursor() throws Exception {
        Blob b = blob(1);
        Point2d from = pixel(b._point);
        int x = (int) Math.round(from.x), y = (int) Math.round(from.y);
        // Three moves of 10 pixels right each and 0, 5 and 5 down, so the blob should end within 2
        // pixels of (x + 30, y + 10).
        run.drag(MouseEvent.BUTTON1, 0, x, y, x + 10, y, x + 20, y + 5, x + 30, y + 10);
        Point2d to = new Point2d(x + 30, y + 10);
        RunningIllus3D.waitFor("the blob under the cursor", () -> pixel(b._point).distance(to) < 2);
    }

    @Test
    public void shiftCtrlAndCtrlShiftClicksChangeTheSelectedWeight() throws Exception {
        Blob b = blob(0);
        double w = b._rad;
        click(pixel(b._point), InputEvent.SHIFT_DOWN_MASK);
        // Shift adds 0.1 to the weight, Ctrl takes 0.1 off, and Ctrl with Shift negates it;
        // negating twice must give back the exact weight, e.g. 1.0 to -1.0 to 1.0.
        RunningIllus3D.waitFor("grown", () -> Math.abs(b._rad - (w + 0.1)) < 1e-9);
        click(pixel(b._point), InputEvent.CTRL_DOWN_MASK);
        RunningIllus3D.waitFor("shrunk", () -> Math.abs(b._rad - w) < 1e-9);
        click(pixel(b._point), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        RunningIllus3D.waitFor("negated", () -> b._rad == -w);
        click(pixel(b._point), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        RunningIllus3D.waitFor("negated back", () -> b._rad == w);
    }

    @Test
    public void plainClickOnABlobDeletesIt() throws Exception {
        int n = blobs().num();
        Blob b = blobs().getLast();
        click(pixel(b._point), 0);
        RunningIllus3D.waitFor("one blob fewer", () -> blobs().num() == n - 1);
        assertNotSame(b, blobs().getLast());
    }

    @Test
    public void aClickBeforeTheFrameAppliesADeleteLeavesTheDeleteWhole() throws Exception {
        int n = blobs().num();
        click(new Point2d(60, 400), 0);
        RunningIllus3D.waitFor("a new blob", () -> blobs().num() == n + 1);
        Blob b = blobs().getLast();
        Mutex frames = run.canvas._edge_finder.accessLock();
        frames.lock(); // no frame applies an edit until this unlocks
        try {
            // Both clicks land before any frame can apply the first, so the delete is still
            // pending when the second click comes.
            click(pixel(b._point), 0);
            click(new Point2d(490, 420), 0);
        } finally {
            frames.unlock();
        }
        // The count must be back to n with b gone, so the pending delete was applied whole.
        RunningIllus3D.waitFor("the blob deleted", () -> blobs().num() == n && blobs().getLast() != b);
        // A camera drag afterwards shows that frames still run once the lock is released.
        run.drag(MouseEvent.BUTTON3, 0, 256, 300, 256, 250, 256, 200);
        RunningIllus3D.waitFor("the camera change applied by a frame", () -> !run.canvas._cam_has_moved);
    }

    @Test
    public void ctrlShiftClickOnEmptySpaceAddsABlobAndFramesGoOn() throws Exception {
        int n = blobs().num();
        click(new Point2d(490, 20), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        RunningIllus3D.waitFor("a new blob", () -> blobs().num() == n + 1);
        run.drag(MouseEvent.BUTTON3, 0, 256, 300, 256, 250, 256, 200);
        RunningIllus3D.waitFor("the camera change applied by a frame", () -> !run.canvas._cam_has_moved);
    }

    /** True once the canvas's image plate, which lags the camera by a frame, stands upright. */
    static boolean level() {
        // Maps world up through the vworld-to-image-plate transform; a z part near 0 means up lies
        // in the plate.
        Transform3D t = new Transform3D();
        run.canvas.getVworldToImagePlate(t);
        Vector3d up = new Vector3d(0, 1, 0);
        t.transform(up);
        return Math.abs(up.z) < 1e-6;
    }

    @Test
    public void withTheCameraLevelAClickOnEmptySpaceAddsNothingAndAShiftClickStillGrows() throws Exception {
        TrackballCamera cam = run.canvas._cam;
        Vector3d turn = new Vector3d(cam.rot_);
        cam.rot_.set(0, 0, 1); // the eye level with the ground plane y = 0
        run.canvas.camMoved(1);
        try {
            // Waits for both the view direction and the image plate, since the plate lags the
            // camera by a frame and clicks are mapped through it.
            RunningIllus3D.waitFor("a level view", () -> Math.abs(run.canvas.viewdir().y) < 1e-6 && level());
            int n = blobs().num();
            // A plain click on empty space with the view level must add nothing, which the count
            // check after the grow confirms.
            click(new Point2d(20, 20), 0);
            Blob front = blob(0); // the blob nearest the eye, which looks down -z
            for (int i = 1; i < n; i++) if (blob(i)._point.z > front._point.z) front = blob(i);
            Blob b = front;
            double w = b._rad;
            click(pixel(b._point), InputEvent.SHIFT_DOWN_MASK);
            RunningIllus3D.waitFor("grown", () -> Math.abs(b._rad - (w + 0.1)) < 1e-9);
            assertEquals(n, blobs().num());
        } finally {
            cam.rot_.set(turn);
            run.canvas.camMoved(1);
        }
        // Waits until the view is tilted again, so later tests start from a tilted view.
        RunningIllus3D.waitFor("the view turned back", () -> Math.abs(run.canvas.viewdir().y) > 0.1 && !level());
    }

    /** Presses the button, then types the file's path in the dialog it opens and presses Enter. */
    static void pressAndChoose(String label, File file) throws Exception {
        Button b = (Button) RunningIllus3D.find(run.app, k -> k instanceof Button && ((Button) k).getLabel().equals(label));
        // Dispatched with invokeLater so this thread can go on to type in the dialog while the
        // event thread shows it.
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
        RunningIllus3D.waitFor("the file dialog", () -> typeInShowingFileDialog(file.getPath()));
    }

    static boolean typeInShowingFileDialog(String path) {
        boolean[] typed = new boolean[1];
        try {
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof FileDialog) || !w.isShowing()) continue;
                    // The name field is the last text field of AWT's own file dialog.
                    TextField name = null;
                    for (Component k : w.getComponents()) if (k instanceof TextField) name = (TextField) k;
                    // Returning leaves typed false, so waitFor tries again once the dialog has its
                    // fields.
                    if (name == null) return;
                    name.setText(path);
                    name.dispatchEvent(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, path));
                    typed[0] = true;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return typed[0];
    }

    @Test
    public void saveThenLoadAModelInAnotherFolder() throws Exception {
        File dir = Files.createTempDirectory("models").toFile();
        File saved = new File(dir, "saved.blob");
        int n = blobs().num();
        pressAndChoose("Save", saved);
        // The file must reach 12 bytes plus 32 per blob, e.g. 12 + 32 * 3 = 108 for three blobs.
        RunningIllus3D.waitFor("the saved file", () -> saved.length() == 12 + 32 * n);

        BlobbyFunction3D before = run.canvas._model._func;
        pressAndChoose("Load", saved);
        RunningIllus3D.waitFor("the loaded model in use", () -> run.canvas._func != before);
        assertEquals(n, blobs().num());
        RunningIllus3D.waitFor("edges of the loaded model", () -> run.canvas._edge_proc._edges.num() > 0);
        // The light group's parent must be the very sphere group object the app holds now.
        assertSame("the lights hang under the loaded model's spheres", field("_sphere_group"),
                ((Node) field("_light_group")).getParent());
    }

    /**
     * Reads a private field of the running app by reflection.
     */
    static Object field(String name) throws Exception {
        Field f = Illus3D.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(run.app);
    }
}
