/*
 * Builds an Illus3D with no host calling init, and checks its second component: a panel on a
 * two-row, five-column grid holding ten components, whose buttons are labelled only Clear or Quit.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Panel;

import org.junit.Test;

public class AppletStartTest {

    @Test
    public void anAppletHostGetsThePanelWithoutLoadAndSave() {
        Illus3D applet = new Illus3D();
        Panel controls = (Panel) applet.getComponent(1);
        GridLayout grid = (GridLayout) controls.getLayout();
        assertEquals(2, grid.getRows());
        assertEquals(5, grid.getColumns());
        assertEquals(10, controls.getComponentCount());
        for (Component c : controls.getComponents())
            if (c instanceof Button) assertTrue(((Button) c).getLabel().matches("Clear|Quit"));
    }
}
