import java.awt.event.MouseEvent;

import javax.vecmath.Point2f;

/**
   A user interaction for "guiding" the EdgeFinder search by marking
   points with other points. The importance of the mark points is
   computed by a Heuristic subclass for use in searching the model
   space.

   It assumes that the MouseEvents it receives are from the Java3d
   displayplate coord system. This may become untrue, but could be
   relegated to EdgeFinder's implementation.   
*/
class SearchGuide {

    protected EdgeFinder _edge_finder;

    /**
     * Extra jittered points added for every press or drag event.
     */
    protected int _num_random_rays=2;
    protected float _rad=20F;
    
    public SearchGuide( EdgeFinder f) {
        _edge_finder=f;
    }

    /**
     * Adds the cursor point plus _num_random_rays points scattered uniformly within plus or minus
     * _rad/2 pixels, e.g. +/-10 for radius 20, on each axis.
     */
    protected void addHeur(MouseEvent e) {
        Heuristic h=new Heuristic( new Point2f(e.getX(), 
                                               e.getY()));
        _edge_finder.addNewHeuristic( h);

        // create paramaterizable number of new rays proximal to
        // (above) new center
        for (int i=0; i<_num_random_rays; i++) {
            h=new Heuristic( 
                            new Point2f(e.getX()+_rad*(float)Math.random()-_rad/2F, 
                                        e.getY()+_rad*(float)Math.random()-_rad/2F));
            _edge_finder.addNewHeuristic( h);
        }
    }

    /**
     * Fires on every drag event with Alt, so a long drag adds many heuristics.
     */
    public void mouseDragged(MouseEvent e) {
        // interesting possible behaviour -- on drag set radius
        // based on usability of region when hit?
        addHeur(e);
    }
    
    public void mousePressed(MouseEvent e) {
        // maybe this pushes into the heuristic object that is
        // being added to the _edge_finder
        addHeur(e);
    }
    
    public void mouseReleased(MouseEvent e) {
    }
}
