/**
 * Notified when the camera is moved.
 */
public interface CamListener {

	/**
	 * mode is the TrackballCamera mode of the move.
	 */
	public void camMoved(int mode);
}
