/*
 * A Java 3D behavior that wakes on mouse press, release and drag, and hands each delivered AWT
 * event to processMouseEvent, which branches on the event ID.
 */
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;

public class MouseBehavior extends Behavior {
  WakeupCriterion[] _mouse_events;
  WakeupOr _mouse_criterion;
  MouseBehavior () {
  }
  public void initialize () {
    // Only these three mouse events are registered, which lets processStimulus cast each criterion
    // to WakeupOnAWTEvent and each event to MouseEvent.
    _mouse_events = new WakeupCriterion[3];
    _mouse_events[0] = new WakeupOnAWTEvent (MouseEvent.MOUSE_DRAGGED);
    _mouse_events[1] = new WakeupOnAWTEvent (MouseEvent.MOUSE_PRESSED);
    _mouse_events[2] = new WakeupOnAWTEvent (MouseEvent.MOUSE_RELEASED);

    _mouse_criterion = new WakeupOr (_mouse_events);
    wakeupOn (_mouse_criterion);
  }
  public void processMouseEvent (MouseEvent e) {
    if (e.getID () == MouseEvent.MOUSE_PRESSED) {
    } else if (e.getID () == MouseEvent.MOUSE_RELEASED) {
    } else if (e.getID () == MouseEvent.MOUSE_DRAGGED) {
    }
  }
  public void processStimulus (Enumeration criteria_enum) {
    WakeupCriterion i_criterion;
    AWTEvent[] events;
    
    while (criteria_enum.hasMoreElements ()) {
      i_criterion = (WakeupCriterion) criteria_enum.nextElement ();
      events = ((WakeupOnAWTEvent)i_criterion).getAWTEvent ();
      
      for (int i = 0; i < events.length;i++) {
        processMouseEvent ((MouseEvent) events[i]);
      }
    }
    // Java 3D wakeup conditions fire once, so re-arming here keeps the behavior receiving events.
    wakeupOn (_mouse_criterion);
  }
}
