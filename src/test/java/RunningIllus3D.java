import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Test helper: starts the program through Illus3D.main in this JVM, with the window shown under
 * the test display, and hands mouse events to its canvas on the AWT thread.
 */
class RunningIllus3D {

    final Illus3D app;
    final ImplCanvas3D canvas;

    RunningIllus3D(String model) throws Exception {
        Illus3D.main(model == null ? new String[0] : new String[] { model });
        Frame frame = null;
        // Takes the last frame that is showing, so Illus3D.main must have shown its window before
        // returning; with none showing, the next line throws a NullPointerException.
        for (Frame f : Frame.getFrames()) if (f.isShowing()) frame = f;
        app = (Illus3D) frame.getComponent(0);
        canvas = (ImplCanvas3D) app.getComponent(0);
    }

    /** Three blobs of weight 1 at level 0.5. */
    static BlobbyFunction3D threeBlobFunction() {
        BlobList list = new BlobList();
        list.add(new Blob(new Point3d(-1, 0, 0), 1));
        list.add(new Blob(new Point3d(1, 0, 0), 1));
        list.add(new Blob(new Point3d(0, 1.2, 0), 1));
        return new BlobbyFunction3D(list, 0.5);
    }

    /** The three blobs written by BlobbyFunction3D.write to a temporary file. */
    static String threeBlobs() throws Exception {
        File f = File.createTempFile("three", ".blob");
        f.deleteOnExit();
        assertTrue(threeBlobFunction().write(f.getPath()));
        return f.getPath();
    }

    static Component find(Container c, Predicate<Component> which) {
        for (Component k : c.getComponents()) {
            if (which.test(k)) return k;
            // Depth-first search in component order: the first match wins, and null means none.
            if (k instanceof Container && find((Container) k, which) != null) return find((Container) k, which);
        }
        return null;
    }

    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // The check is polled every 50 ms and fails the test after 120 s.
        long end = System.currentTimeMillis() + 120000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Also returns if the thread ends, and has no time limit.
     */
    static void waitUntilWaiting(Thread t) throws InterruptedException {
        while (t.getState() != Thread.State.WAITING && t.isAlive()) Thread.sleep(5);
    }

    void mouse(int id, int x, int y, int mods, int button) throws Exception {
        MouseEvent e = new MouseEvent(canvas, id, System.currentTimeMillis(), mods, x, y, 1, false, button);
        // invokeAndWait makes the canvas handle the event before this returns. It cannot be called
        // from the AWT thread itself.
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(e));
    }

    /** Press, drag through the given points and release, with the given button held. */
    void drag(int button, int mods, int... xy) throws Exception {
        // Press and drag events carry the button's down mask, and release drops it. xy holds x,y
        // pairs, so one pair gives a press and release in place.
        int held = InputEvent.getMaskForButton(button) | mods;
        mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], held, button);
        for (int i = 2; i < xy.length; i += 2) mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], held, 0);
        mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], mods, button);
    }
}
