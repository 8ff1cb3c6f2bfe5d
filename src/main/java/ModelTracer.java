import javax.media.j3d.BranchGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/* modelTracer
 *
 * This class handles the actual work of tracing out the silhouette
 * on a function.  The most important functions are traceSilh and findSilhPoint.
 *
 */

class ModelTracer {

  protected Function3D _func;
  protected double _targetval;
  public double _eps_intersect;  // used in the intersect methods below
  public double _eps_findedge_stepsize;  // used in the findSilhPoint method
  public double _eps_findedge_resolution;  // used in the findSilhPoint method
  public double _eps_trace_stepsize;  // used in the tracePath method
  public double _eps_trace_correctiondist;  // used in the correction method
  public double _eps_default[]; // stores default values for changeable epsilon's, correspond to values above
  public BranchGroup _bg;
  protected volatile boolean _stop_now;

  public ModelTracer( Function3D func ) {
    _func = func;
    _targetval = func.getDefaultVal();  // silhouette value defaults to that specified by the function
    initLocalVars();
    initEps();
  }

  public ModelTracer( Function3D func, double targetval ) {
    _func = func;
    _targetval = targetval;
    initLocalVars();
    initEps();
  }

  public void canCont() {
    _stop_now = false;
  }

  /**
   * Scales the current values, so repeated calls compound: 0.5 twice gives 0.25 times the
   * defaults. setEps instead always scales from the defaults.
   */
  public void changeEps( double percent ) {
    _eps_intersect *= percent;
    _eps_findedge_stepsize *= percent;
    _eps_findedge_resolution *= percent;
    _eps_trace_stepsize *= percent;
    _eps_trace_correctiondist *= percent;
  }

  /**
   * Projects p back onto the silhouette after predict. First it steps along plus or minus the
   * gradient onto the level set. Then it slides along that level set to where gradient·v changes
   * sign. Only steps that succeed move p.
   */
  protected void correct( Point3d p, Vector3d v ) {

    boolean intersected;

    // project it onto the silhouette curve
    _func.gradient( p, crt_grad );
    // intersect moves along the vector it is given. Below the target that is the gradient, above
    // it the negated gradient. The second negate restores crt_grad.
    if( lowside(p) ) intersected = this.intersect( p, crt_grad, _eps_trace_correctiondist, crt_temppt );
    else {
      crt_grad.negate();
      intersected = this.intersect( p, crt_grad, _eps_trace_correctiondist, crt_temppt );
      crt_grad.negate();
    }
    if( intersected ) {
      p.set( crt_temppt );
    }
    else
      return;  // only if error

    // might as well find the nearest POINT on the silhouette
    _func.gradient( p, crt_grad );
    boolean findsuc;
    // newFindSilhPoint fixes its search side from the sign of grad·v, so v is flipped to make that
    // sign positive and then restored.
    if( crt_grad.dot(v) > 0 ) findsuc = this.newFindSilhPoint( p, v, crt_temppt );
    else {
      v.negate();
      findsuc = this.newFindSilhPoint( p, v, crt_temppt );
      v.negate();
    }
    if( findsuc ) p.set( crt_temppt );
  }

  // ---- debugging intersection ------------- //
  public boolean dbgintersect( Point3d p, Vector3d v, double maxdist, Point3d dest ) {
    int ctr = 0;

    inter_currpt.set( p );
    double dist_traveled;
    double nextjump = 123.0;
    double slope = 1.0;
    double me = _eps_intersect;

    double lbnd = _func.slopeLowBound();
    double hbnd = _func.slopeHighBound();

    // get the value where we start at
    double fv = _func.eval(p);

    dist_traveled = 0.0;

    // make sure this is a unit vector
    v.normalize();

    // determine the slope bound to use for our guesses
    if( fv > _targetval ) {
        if( lbnd >= 0 ) return false;
        slope = lbnd;
    } else if( fv < _targetval ) {
        if( hbnd <= 0 ) return false;
        slope = hbnd;
    }

    while( (nextjump>me) && (fv != _targetval) && (dist_traveled<maxdist) ) {
        nextjump = (_targetval-fv)/slope;
        inter_currpt.scaleAdd(nextjump,v,inter_currpt);
        dist_traveled += nextjump;
        ctr++;
        fv = _func.eval(inter_currpt);
    }

    System.out.println("Num steps:" + ctr);

    if( dist_traveled < maxdist ) {
        dest.set( inter_currpt );
        return true;
    }
    return false;
  }




  /**
   * Fills in a drawable silhouette
   */
  public void fillinSilh( Silhouette outv ) {
    Vector3d v = outv.viewdir();
    int h;
    // Resumes an existing silhouette. The CCW pass continues from the list's last point and the CW
    // pass from its first point, matching where each pass adds points.
    h = traceSilhCCW( outv.list().getLast(), v, outv.list() );
    switch( h ) {
      case STATE_REACHED_END:
        h = traceSilhCW( outv.list().getFirst(), v, outv.list() );
        if( h == STATE_REACHED_END )
          outv.completed();
        else if( h == STATE_BROKE_EARLY )
          outv.notcompleted();
        else
          outv.completed();
        return;

      case STATE_ERROR:
        h = traceSilhCW( outv.list().getFirst(), v, outv.list() );
        if( h == STATE_REACHED_END )
          outv.completed();
        else if( h == STATE_BROKE_EARLY )
          outv.notcompleted();
        else
          outv.completed();
        return;

      case STATE_BROKE_EARLY:
        outv.notcompleted();
        return;

      // A closed loop needs no CW pass. It falls through to completed below.
      case STATE_REACHED_BEGINNING:
        break;

      default:
        return;
    }
    outv.completed();
  }

    protected static final int CCW = 0;
    protected static final int CW = 1;

  /**
   * Walks along the level set in the part of v perpendicular to the gradient, re-projecting with
   * intersect after each step. When grad·v changes sign from its starting sign the step halves,
   * and the walk ends once the step is below _eps_findedge_resolution. dest is written only when
   * true is returned.
   */
  public boolean findSilhPoint( Point3d initialpt, Vector3d v, Point3d dest ) {
    double stepsize = _eps_findedge_stepsize;
    find_currpt.set( initialpt );
    _func.gradient( initialpt, find_grad );
    int inside;
    if( find_grad.dot(v) > 0 )
      inside = CCW;
    else
      inside = CW;
    int numiter = 0;
    while( true ) {
      // we're reached the iteration point
      if( ++numiter % 100 == 0  ) {
        return false;
      }
      // g × (v × g) = v|g|² - g(g·v), which is v with its component along the gradient removed.
      find_shortjump.cross( v, find_grad );
      find_shortjump.cross( find_grad, find_shortjump );
      find_shortjump.normalize();
      find_shortjump.scale( stepsize );
      find_nextpt.add( find_currpt, find_shortjump );  // stepsize in 'direction'
      boolean intersected;
      // Same low/high side choice as in correct. The search reaches at most five step lengths.
      if( lowside(find_nextpt) ) intersected = this.intersect( find_nextpt, find_grad, 5.0*stepsize, find_nextpt );
      else {
        find_grad.negate();
        intersected = this.intersect( find_nextpt, find_grad, 5.0*stepsize, find_nextpt );
        find_grad.negate();
      }

      if( intersected ) {
        _func.gradient( find_nextpt, find_next_grad );
        // The sign of grad·v has flipped, so the silhouette was crossed. The current point is kept
        // and the step is retried at half size.
        if( ( ( find_next_grad.dot(v) > 0 ) && ( inside == CW ))
        || ( ( find_next_grad.dot(v) < 0 ) && ( inside == CCW )) ){
          stepsize /= 2.0;
          if( stepsize < _eps_findedge_resolution ) {
            break;
          }
        }
        else {
          find_currpt.set( find_nextpt );
          find_grad.set( find_next_grad );
        }
      }
      else {
        System.out.println( "Unusual case" );
        return false;
      }
    }
    dest.set( find_currpt );
    return true;
  }
  public Function3D getFunc() { return _func; }



    /**
     * Returns the silhouette's target, or level set value
     */
    public double getTargetVal() {
        return _targetval;
    }



 /**
  * Returns the current step size in the silhouette tracing direction
  */
  public double getTracingStepsize() {
      return _eps_trace_stepsize;
  }

  // If fv is > than the target value, this function returns true
  // A point is on the high side if it has a function value that
  // is greater than the silhouette's target value 
  public boolean highside( Point3d p ) {
    // A point exactly on the target is on neither side, so both highside and lowside return false
    // for it.
    if( _func.eval(p) > _targetval ) return true;
    else return false;
  }



  /**
   * The indices of _eps_default match the field order: intersect, findedge step, findedge
   * resolution, trace step, correction distance.
   */
  protected void initEps() {
      _eps_default = new double[5];
      _eps_default[0] = 0.001;
      _eps_intersect = _eps_default[0];
      _eps_default[1] = 0.1;
      _eps_findedge_stepsize = _eps_default[1];
      _eps_default[2] = 0.005;
      _eps_findedge_resolution = _eps_default[2];
      _eps_default[3] = 0.1;
      _eps_trace_stepsize = _eps_default[3];
      _eps_default[4] = 0.5;
      _eps_trace_correctiondist = _eps_default[4];
  }



  private void initLocalVars() {
    inter_currpt = new Point3d();
    trc_currpt = new Point3d();
    trc_grad = new Vector3d();
    trc_next_grad = new Vector3d();
    trc_shortjump = new Vector3d();
    trc_nextpt = new Point3d();
    find_currpt = new Point3d();
    find_grad = new Vector3d();
    find_next_grad = new Vector3d();
    find_shortjump = new Vector3d();
    find_nextpt = new Point3d();
    prd_grad = new Vector3d();
    prd_hessian_transp = new Matrix3d();
    prd_hv = new Vector3d();
    prd_solution = new Vector3d();
    crt_grad = new Vector3d();
    crt_temppt = new Point3d();
  }

  /**
   * Marches from p along v toward the level f == _targetval. Each step is (target - f) / slope,
   * where slope is a bound on the directional derivative. Example: target 0, f = -0.5, hbnd = 2
   * gives a jump of 0.25. Returns true and writes dest only if the total distance stays under
   * maxdist.
   */
  public boolean intersect( Point3d p, Vector3d v, double maxdist, Point3d dest ) {
    inter_currpt.set( p );
    double dist_traveled;
    // Starts above any sensible _eps_intersect so the first pass of the loop always runs.
    double nextjump = 123.0;
    double slope = 1.0;
    double me = _eps_intersect;

    double lbnd = _func.slopeLowBound();
    double hbnd = _func.slopeHighBound();

    // get the value where we start at
    double fv = _func.eval(p);


    dist_traveled = 0.0;

    // make sure this is a unit vector
    v.normalize();

    // determine the slope bound to use for our guesses
    if( fv > _targetval ) {
        if( lbnd >= 0 ) return false;
        slope = lbnd;
    } else if( fv < _targetval ) {
        if( hbnd <= 0 ) return false;
        slope = hbnd;
    }

    // make the projection
    while( true ) {
        // Stops when the value is hit, when the last jump is no larger than _eps_intersect, or
        // when maxdist is used up. If p already lies on the level, slope stays 1.0 and p itself is
        // returned.
        if( (fv==_targetval) || (!(nextjump>me)) || (!(dist_traveled<maxdist)) )
            break;
        nextjump = (_targetval-fv)/slope;
        inter_currpt.scaleAdd(nextjump,v,inter_currpt);
        dist_traveled += nextjump;
        fv = _func.eval(inter_currpt);
    }

    if( dist_traveled < maxdist ) {
        dest.set( inter_currpt );
        return true;
    }

    return false;

}



// If fv is < than the target value, this function returns true.
// A point is on the low side if it is inside the surface, as it
// has a lower function value than the silhouette's target value.
public boolean lowside( Point3d p ) {
  if( _func.eval(p) < _targetval ) return true;
  else return false;
}

  // Find point on silhouette which is closest to p
  // We use a "side step" algorithm.
  // The basic idea here is to walk along the silhouette using the formula
  // next_pt = silhpt + move_stepsize*normalized(u) (where u is perpendicular to normal)
  // and then dropping perpendicularly to next_pt_close, a point which lies on the
  // silhouette if the gradient hasn't changed too much.
  // below, u is expressed as
  // u = v - component_to_remove, where component_to_remove = (v*n/mag(n)^2)*n
  public boolean newFindSilhPoint( Point3d initialpt, Vector3d v, Point3d dest ) {
    double moveRatio;
    double stepsize = _eps_findedge_stepsize;
    find_currpt.set( initialpt );
    _func.gradient( initialpt, find_grad );
    int inside;
    if( find_grad.dot(v) > 0 )
      inside = CCW;
    else
      inside = CW;
    int numiter = 0;
    while( true ) {
      // we're reached the iteration point
      if( ++numiter % 100 == 0 ) {
        return false;
      }
      // With a zero gradient this divides by zero.
      moveRatio = -v.dot(find_grad)/find_grad.lengthSquared();
      find_shortjump.scaleAdd( moveRatio, find_grad, v ); // this gives u
      find_shortjump.normalize();
      find_shortjump.scale( stepsize );
      // we want to drop perpendicularly to the silhouette.  We use our knowledge of the gradient
      double evalFromTarget = _func.eval(find_currpt)-_targetval;
      // we imagine that the gradient is roughly linear.  We need to move against it towards the
      // silhouette, so we multiply by -1 below
      double distToMove = (-1*evalFromTarget)/find_grad.lengthSquared();
      find_shortjump.scaleAdd( distToMove, find_grad, find_shortjump ); // add perpendicular force
      find_nextpt.add( find_currpt, find_shortjump );  // move a little in the tracing direction and
                                                       // then drop perpendicularly to the gradient
      boolean intersected = true;

      if( intersected ) {
        _func.gradient( find_nextpt, find_next_grad );
        if( ( ( find_next_grad.dot(v) > 0 ) && ( inside == CW ))
        || ( ( find_next_grad.dot(v) < 0 ) && ( inside == CCW )) ){
          stepsize /= 2.0;
          if( stepsize < _eps_findedge_resolution ) {
            break;
          }
        }
        else {
          find_currpt.set( find_nextpt );
          find_grad.set( find_next_grad );
        }
      }
      else {
        System.out.println( "Unusual case" );
        return false;
      }

    }


    dest.set( find_currpt );
    return true;
  }
  


  /**
   * Same stepping as newFindSilhPoint, but every accepted point is recorded. Returns null if 99
   * steps pass without converging. The step starts at _eps_findedge_stepsize, not
   * _eps_trace_stepsize.
   */
  public Point3dList newTracePath( Point3d initialpt, Vector3d v ) {
    // generate the point list as we go
    Point3dList li = new Point3dList();
    li.add(initialpt);

    double moveRatio;
    double stepsize = _eps_findedge_stepsize;
    trc_currpt.set( initialpt );
    _func.gradient( initialpt, trc_grad );
    int inside;
    if( trc_grad.dot(v) > 0 )
      inside = CCW;
    else
      inside = CW;
    int numiter = 0;
    while( true ) {
      // we're reached the iteration point
      if( ++numiter % 100 == 0 ) {
        return null;
      }
      moveRatio = -v.dot(trc_grad)/trc_grad.lengthSquared();
      trc_shortjump.scaleAdd( moveRatio, trc_grad, v ); // this gives u
      trc_shortjump.normalize();
      trc_shortjump.scale( stepsize );
      // we want to drop perpendicularly to the silhouette.  We use our knowledge of the gradient
      double evalFromTarget = _func.eval(trc_currpt)-_targetval;
      // we imagine that the gradient is roughly linear.  We need to move against it towards the
      // silhouette, so we multiply by -1 below
      double distToMove = (-1*evalFromTarget)/trc_grad.lengthSquared();
      trc_shortjump.scaleAdd( distToMove, trc_grad, trc_shortjump ); // add perpendicular force
      trc_nextpt.add( trc_currpt, trc_shortjump );  // move a little in the tracing direction and
                                                       // then drop perpendicularly to the gradient
      boolean intersected = true;

      if( intersected ) {
        _func.gradient( trc_nextpt, trc_next_grad );
        if( ( ( trc_next_grad.dot(v) > 0 ) && ( inside == CW ))
        || ( ( trc_next_grad.dot(v) < 0 ) && ( inside == CCW )) ){
          stepsize /= 2.0;
          if( stepsize < _eps_findedge_resolution ) {
            break;
          }
        }
        else {
          trc_currpt.set( trc_nextpt );
          trc_grad.set( trc_next_grad );
          li.add( trc_currpt );
        }
      }
      else {
        System.out.println( "Unusual case" );
        return null;
      }

    }


    return li;
  }
  




  /**
   * The silhouette is where f == target and grad·v == 0. Its tangent is perpendicular to grad and
   * to the gradient of grad·v, which is H v when the Hessian is symmetric. Their cross product
   * gives that tangent, and side picks its orientation. pt is advanced by _eps_trace_stepsize
   * along it.
   */
  protected void predict( Point3d pt, Vector3d unitvec, int side ) {
    _func.gradient( pt, prd_grad );
    _func.hessian( pt, prd_hessian_transp );
    prd_hessian_transp.transform( unitvec, prd_hv );
    if( side == CCW ) prd_solution.cross( prd_hv, prd_grad );
    else prd_solution.cross( prd_grad, prd_hv );
    prd_solution.normalize();
    prd_solution.scale( _eps_trace_stepsize );
    pt.add( prd_solution );
  }

  //Used in predict:
  private Vector3d prd_grad, prd_hv, prd_solution;
  private Matrix3d prd_hessian_transp;

  public void setEps( double percent ) {
    _eps_intersect = _eps_default[0] * percent;
    _eps_findedge_stepsize = _eps_default[1] * percent;
    _eps_findedge_resolution = _eps_default[2] * percent;
    _eps_trace_stepsize = _eps_default[3] * percent;
    _eps_trace_correctiondist = _eps_default[4] * percent;
    System.out.println( "New Stepsize: " + _eps_trace_stepsize );
  }


  /**
   * Also resets the target to the new function's default value.
   */
  public void setFunc( Function3D func ) {
      _func = func;
      _targetval = _func.getDefaultVal();
  }

  /**
    * Sets the level set value of the desired silhouette.
    */
  public void setTargetVal( double t ) {
    _targetval = t;
  }



  public void stopNow() { _stop_now = true; }

  // tracePath steps along the silhouette from the initial point,
  // collecting points until the step size falls below the
  // resolution.
  public Point3dList tracePath( Point3d initialpt, Vector3d v ) {
    // generate the point list as we go
    Point3dList li = new Point3dList();
    li.add(initialpt);

    double stepsize = _eps_findedge_stepsize;
    trc_currpt.set( initialpt );
    _func.gradient( initialpt, trc_grad );
    int inside;
    if( trc_grad.dot(v) > 0 )
      inside = CCW;
    else
      inside = CW;
    int numiter = 0;
    while( true ) {
      // we're reached the iteration point
      if( ++numiter % 100 == 0 ) {
        return null;
      }
      trc_shortjump.cross( v, trc_grad );
      trc_shortjump.cross( trc_grad, trc_shortjump );
      trc_shortjump.normalize();
      trc_shortjump.scale( stepsize );
      trc_nextpt.add( trc_currpt, trc_shortjump );  // stepsize in 'direction'
      boolean intersected;
      // The search limit here is two step lengths, tighter than findSilhPoint's five.
      if( lowside(trc_nextpt) ) intersected = this.intersect( trc_nextpt, trc_grad, 2.0*stepsize, trc_nextpt );
      else {
        trc_grad.negate();
        intersected = this.intersect( trc_nextpt, trc_grad, 2.0*stepsize, trc_nextpt );
        trc_grad.negate();
      }

      if( intersected ) {
        _func.gradient( trc_nextpt, trc_next_grad );
        if( ( ( trc_next_grad.dot(v) > 0 ) && ( inside == CW ))
        || ( ( trc_next_grad.dot(v) < 0 ) && ( inside == CCW )) ){
          stepsize /= 2.0;
          if( stepsize < _eps_findedge_resolution ) {
            break;
          }
        }
        else {
          trc_currpt.set( trc_nextpt );
          trc_grad.set( trc_next_grad );
          li.add( trc_currpt );
        }
      }
      else {
        System.out.println( "Unusual case" );
        return null;
      }

    }


    return li;
  }




 /**
  * Trace a silhouette from a starting point
  */
  public Silhouette traceSilh( Point3d initialpt, Vector3d v ) {

    int h;
    Silhouette outv = new Silhouette();
    outv.list().add(initialpt);
    outv.setViewdir(v);
    h = traceSilhCCW( initialpt, v, outv.list() );

    // If the CCW pass ended at a break or hit the cap, the other half of the curve is traced CW
    // from the same start.
    switch( h ) {
      case STATE_REACHED_END:
        h = traceSilhCW( initialpt, v, outv.list() );
        if( h == STATE_REACHED_END )
          outv.completed();
        else if( h == STATE_BROKE_EARLY )
          outv.notcompleted();
        else
          outv.completed();
        break;

      case STATE_ERROR:
        h = traceSilhCW( initialpt, v, outv.list() );
        if( h == STATE_REACHED_END )
          outv.completed();
        else if( h == STATE_BROKE_EARLY )
          outv.notcompleted();
        else
          outv.completed();
        break;

      case STATE_BROKE_EARLY:
        outv.notcompleted();
        break;

      case STATE_REACHED_BEGINNING:
        outv.completed();
        break;

      default:
        break;

    }
    return outv;
  }






  /**
   *  Trace a silhouette on the function in a counter clockwise direction
   *  Directions are relative to the projection of v (the viewing direction)
   *  onto a viewing plane parallel to z-axis (moving from left to right
   *  when viewed along -z axis is counter clockwise, and right to left is clockwise)
   *  Direction here actually doesn't really matter as long as both the CW/CCW
   *  versions of this method are consistent.
   */
  protected int traceSilhCCW( Point3d initialpt, Vector3d v, Point3dList li ) {

    int maxiter = 500;
    int responseMod = 20;  // controls response capabilities of ModelTracer

    Point3d prevpt = new Point3d();
    Point3d currpt = new Point3d( initialpt );

    for( int numiter = 0; numiter < maxiter; numiter++ ) {
      // Once stopNow sets this, every trace returns STATE_BROKE_EARLY until canCont clears it.
      if( _stop_now ) {
        System.out.println( "MT: stop_now = true" );
        return STATE_BROKE_EARLY;
      }
      // allow for thread reponsiveness
      if( numiter % responseMod == 0 ) {
        Thread.yield();
      }

      // do it
      predict( currpt, v, CCW );
      prevpt.set( currpt );
      correct( currpt, v );

      // did we find a break?
      if( currpt.distance( prevpt ) > 2.0*_eps_trace_stepsize ) {
        return STATE_REACHED_END;
      }
      // did we reach the initial point?
      else if( (currpt.distance( li.getFirst() ) < _eps_trace_stepsize) && (numiter>1) ){
        // We would normally only add in the first point at the end if we've reached
        // the last point.
        li.add( li.getFirst() );

        return STATE_REACHED_BEGINNING;
      }

      li.add( currpt );
    }
    // we've reached the iteration limit before convergence
    System.out.println( "runaway tracing" );
    return STATE_ERROR;
  }


  /**
  * This is the version for tracing in the direction opposite of
  * the direction that traceSilhCCW traces in.  The CCW version
  * does most of the work.
  */
  protected int traceSilhCW( Point3d initialpt, Vector3d v, Point3dList li ) {

    int maxiter = 500;
    int responseMod = 20;  // increase if toolkit messages backup

    Point3d prevpt = new Point3d();
    Point3d currpt = new Point3d( initialpt );

    for( int numiter = 0; numiter < maxiter; numiter++ ) {
      if( _stop_now )
        return STATE_BROKE_EARLY;

      // allow for thread responsiveness
      if( numiter % responseMod == 0 ) Thread.yield();

      // do it
      predict( currpt, v, CW );
      prevpt.set( currpt );
      correct( currpt, v );

      // did we find a break?
      if( currpt.distance( prevpt ) > 2.0*_eps_trace_stepsize ) {
        return STATE_REACHED_END;
      }
      // did we reach the initial point?
      else if( (currpt.distance( li.getLast() ) < _eps_trace_stepsize) && (numiter>1) ){
        // The CW pass grows the list at the front, so the start point is at the end of the list.
        // Closure is checked against getLast and marked by prepending it.
        li.prepend( li.getLast() );
        return STATE_REACHED_BEGINNING;
      }

      li.prepend( currpt );
    }
    // we've reached the iteration limit before convergence
    System.out.println( "runaway tracing" );
    return STATE_ERROR;
  }





  // used by tracePath and newTracePath
  private Point3d trc_currpt, trc_nextpt;
  private Vector3d trc_grad, trc_next_grad, trc_shortjump;

  // used by findSilhPoint and newFindSilhPoint
  private Point3d find_currpt, find_nextpt;
  private Vector3d find_grad, find_next_grad, find_shortjump;


  // used by intersect
  private Point3d inter_currpt;

  // used by correct
  private Point3d crt_temppt;
  private Vector3d crt_grad;

  protected static final int STATE_REACHED_END = 1;
  protected static final int STATE_REACHED_BEGINNING = 2;
  protected static final int STATE_ERROR = 3;
  protected static final int STATE_BROKE_EARLY = 4;



}
