/**
 * Notified when the camera is moved.
 */
public interface CamListener {

	/**
	 * The meaning of direction is set by the caller.
	 */
	public void camMoved(int direction);
}
