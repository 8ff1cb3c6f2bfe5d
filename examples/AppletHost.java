import java.awt.Frame;

/**
 * Example: does an applet viewer's part for Illus3D and no more. It creates the applet, puts it
 * in a window, and calls init and start.
 */
public class AppletHost {

    /**
     * Does what an applet viewer would do: init runs once before start, after the window shows.
     */
    public static void main(String[] args) {
	Illus3D applet = new Illus3D();
	Frame window = new Frame("Illus3D");
	window.add(applet);
	window.setSize(512, 512);
	window.setVisible(true);
	applet.init();
	applet.start();
    }
}
