/*
 * Traces silhouette curves of an implicit surface: the points where a Function3D equals _targetval
 * and its gradient is perpendicular to a view direction. traceSilh and fillinSilh drive
 * traceSilhCCW and traceSilhCW. These step along the curve with predict, a Hessian-based tangent
 * step plus a Newton pull back toward the level. Every tenth step they call correct, which
 * re-projects the point onto the surface with intersect and onto the silhouette with
 * newFindSilhPoint. The _eps_* fields set every step size and tolerance. The prefixed private
 * vectors are scratch storage reused across calls, so one instance must not run two traces at
 * once. stopNow, called from another thread, ends a trace early until canCont clears it.
 */
import javax.media.j3d.BranchGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

// use Hessian matrix to predict next point


class ModelTracer2 {
  /**
   * The implicit function whose level set is traced; every value, gradient and Hessian comes from
   * it.
   */
  protected Function3D _func;
  /**
   * Level that defines the surface: points where _func.eval is below this count as lowside, points
   * above it as highside.
   */
  protected double _targetval;

  /**
   * Stopping threshold of intersect: the line search ends once its increment is no larger than
   * this.
   */
  public double _eps_intersect;
  /**
   * Initial step length of findSilhPoint, newFindSilhPoint, tracePath and newTracePath; each of
   * them halves it whenever a step crosses the silhouette.
   */
  public double _eps_findedge_stepsize;
  /**
   * Smallest step those searches allow: once halving drops the step below this, the search stops
   * at its last accepted point.
   */
  public double _eps_findedge_resolution;
  /**
   * Length of each predict step. Twice this is the largest move correct may make before a trace
   * treats the curve as ended, and coming within it of the list's other end closes a loop.
   */
  public double _eps_trace_stepsize;
  /**
   * Furthest distance correct lets intersect search along the gradient when pulling a point back
   * onto the surface.
   */
  public double _eps_trace_correctiondist;
  /**
   * Base values for the five tolerances, in field order, kept so setEps can rescale from them
   * rather than from the current values.
   */
  public double _eps_default[];



  public BranchGroup _bg;

  /**
   * Volatile so that a stopNow call on another thread is seen by the tracing loops, which check it
   * at the start of every step.
   */
  protected volatile boolean _stop_now;


  /**
   * The target level comes from the function's default value; the scratch vectors must be
   * allocated before any tracing method runs.
   */
  public ModelTracer2 (Function3D f) {
    _func = f;
    _targetval = _func.getDefaultVal ();
    initLocalVars ();
    initEps ();
  }
  public ModelTracer2 (Function3D f, double val) {
    _func = f;
    _targetval = val;
    initLocalVars ();
    initEps ();
  }

  /**
   * Needed before a new trace once stopNow has been called; otherwise the trace returns
   * STATE_BROKE_EARLY on its first step.
   */
  public void canCont () {
    _stop_now = false;
  }
  /**
   * Compounds with earlier calls, unlike setEps: calling it twice with 0.5 turns a trace step of
   * 0.1 into 0.025.
   */
  public void changeEps (double multiplier) {
    // changes trace stepsize and silh precision
    // multiplies the current values by multiplier
    _eps_intersect *= multiplier;
    _eps_findedge_stepsize *= multiplier;
    _eps_findedge_resolution *= multiplier;
    _eps_trace_stepsize *= multiplier;
    _eps_trace_correctiondist *= multiplier;
  }
  /**
   * Uses crt_grad and crt_temppt as scratch. The silhouette search runs only if the surface search
   * within _eps_trace_correctiondist succeeds. On any failure startpt keeps the last position
   * reached.
   */
  protected void correct (Point3d startpt, Vector3d viewdir) {
    // moves point onto the model surface, then onto the silhouette

    boolean ok;

    _func.gradient (startpt, crt_grad);
    // A point below the level is searched along +gradient and one above along −gradient; the
    // gradient is then negated back so later lines see its true direction.
    if (lowside (startpt)) {
      ok = intersect (startpt, crt_grad, _eps_trace_correctiondist, crt_temppt);
    } else {
      crt_grad.negate ();
      ok = intersect (startpt, crt_grad, _eps_trace_correctiondist, crt_temppt);
      crt_grad.negate ();
    }
    if (ok) {
      startpt.set (crt_temppt);
      // The gradient is recomputed at the new surface point because the choice of viewdir sign
      // below depends on it.
      _func.gradient (startpt, crt_grad);
      if (crt_grad.dot (viewdir) > 0)
        ok = newFindSilhPoint (startpt, viewdir, crt_temppt);
      else {
        // viewdir is negated when its dot product with the gradient is not positive and restored
        // afterwards, so the caller's vector ends unchanged.
        viewdir.negate ();
        ok = newFindSilhPoint (startpt, viewdir, crt_temppt);
        viewdir.negate ();
      }
      if (ok)
        startpt.set (crt_temppt);
    }
  }
  /**
   * Same search as intersect, sharing inter_currpt with it, but it also prints how many steps were
   * taken.
   */
  public boolean dbgintersect (Point3d srcpt, Vector3d dir, double maxdist, Point3d resultpt) {
  
    Point3d currpt = inter_currpt;
    currpt.set (srcpt);
    double slope, startval, currval;

    double high_slope = _func.slopeHighBound ();
    double low_slope = _func.slopeLowBound ();

    double increment = 123;
    double precision = _eps_intersect;
    double totaldist = 0;
    slope = 1.0;
    startval = _func.eval (srcpt);
    currval = startval;


    dir.normalize ();
    if (startval > _targetval) {
      if (low_slope >= 0) return false;
      else slope = low_slope;
    } else if (startval < _targetval) {
      if (high_slope <= 0) return false;
      else slope = high_slope;
    }


    int count = 0;


    while (increment > precision &&
              currval != _targetval && totaldist < maxdist) {
      increment = (_targetval - currval) / slope;
      currpt.scaleAdd (increment, dir, currpt);
      currval =  _func.eval (currpt);
      totaldist += increment; count++;
    }
    System.out.println ("Num steps:" + count);

    if (totaldist < maxdist) {
      resultpt.set (currpt);
      return true;
    } else return false;

  }
  /**
   * Uses the silhouette's own stored view direction. It first continues counter-clockwise from the
   * list's last point. Only if that run hit a curve end or its step limit does it trace clockwise
   * from the first point. A loop closed by the first run, or any clockwise result other than
   * STATE_BROKE_EARLY, marks the silhouette completed; a stop request marks it not completed.
   */
  public void fillinSilh (Silhouette sequencelist) {

    // extends a partial silhouette by tracing further from each end

    Vector3d viewdir = sequencelist.viewdir ();
    int retflag;

    retflag = traceSilhCCW (sequencelist.list().getLast(), viewdir, sequencelist.list());
	switch ( retflag ) {
	  case STATE_REACHED_END:
	  case STATE_ERROR:
	    retflag = traceSilhCW (sequencelist.list().getFirst(), viewdir, sequencelist.list());
	    switch ( retflag ) {
		  case STATE_REACHED_END:
		    sequencelist.completed ();
		    break;
	      case STATE_REACHED_BEGINNING:
		    sequencelist.completed ();
		    break;
		  case STATE_BROKE_EARLY:
		    sequencelist.notcompleted ();
		    break;
		  default:
		    sequencelist.completed ();
	    }
		break;
      case STATE_REACHED_BEGINNING:
	    sequencelist.completed ();
		break;
      case STATE_BROKE_EARLY:
	    sequencelist.notcompleted ();
		break;
    }
  }
  /**
   * Walks in the direction of viewdir projected onto the tangent plane and snaps each step back to
   * the surface with intersect along ±gradient, within five step lengths. A step that flips the
   * sign of gradient·viewdir has crossed the silhouette, so it is discarded and the step halved.
   * With defaults, 0.1 shrinks to 0.05, 0.025, 0.0125 and 0.00625; then 0.003125 falls below 0.005
   * and the last point on the starting side goes to edgept. It returns false on the hundredth
   * iteration or when intersect fails.
   */
  public boolean findSilhPoint (Point3d currentpt, Vector3d viewdir, Point3d edgept) {

    // tries to find a point which lies along the silhouette curve
    // of the model
    // viewdir should be normalized beforehand
    // gradient is cached

    Vector3d grad = find_grad;
    Vector3d nextgrad = find_next_grad;
    double epsilon = _eps_findedge_stepsize;
    Point3d nextpt = find_nextpt;          // cache pts;
    Point3d currpt = find_currpt;
    currpt.set (currentpt);
    boolean ok;
    int sign;
    int count = 0;
    _func.gradient (currentpt, grad);
    if (grad.dot (viewdir) > 0) sign = 1;
    else sign = -1;
    for (;;) {
      count++;
      if (count % (100) == 0) return false;
      // grad × (viewdir × grad) equals viewdir·|grad|² − grad·(grad·viewdir): viewdir's component
      // in the tangent plane, scaled by |grad|².
      find_shortjump.cross (viewdir, grad);
      find_shortjump.cross (grad, find_shortjump);
      find_shortjump.normalize ();
      find_shortjump.scale (epsilon);
      nextpt.add (currpt, find_shortjump);
      // nextpt serves as both input and output of intersect; this works because intersect copies
      // its start into inter_currpt before it writes resultpt.
      if (lowside (nextpt))
        ok = intersect (nextpt, grad, epsilon * 5, nextpt);
      else {
        grad.negate ();
        ok = intersect (nextpt, grad, epsilon * 5, nextpt);
        grad.negate ();
      }
      if (!ok) {
        System.out.println ("Unusual case");
        return false;
      }

      _func.gradient (nextpt, nextgrad);
      if ((nextgrad.dot (viewdir) > 0 && sign == -1) ||
          (nextgrad.dot (viewdir) < 0 && sign == 1)) {
        epsilon /= 2;
        if (epsilon < _eps_findedge_resolution) {
          edgept.set (currpt);
          break;
        }
      } else {                                     // if safe to go on
        currpt.set (nextpt);
        grad.set (nextgrad);
      }
    }           // end of for loop
    return true;
  }
  public Function3D getFunc () {
    return _func;
  }
  public double getTargetVal () {
    return _targetval;
  }
  public double getTracingStepsize () {
    return _eps_trace_stepsize;
  }
  /**
   * The comparison is strict, so a point exactly on the level is neither highside nor lowside.
   */
  public boolean highside (Point3d p) {
    return (_func.eval (p) > _targetval) ? true : false;
  }
  /**
   * The index order of _eps_default matches the field order that setEps uses: intersect, findedge
   * step, findedge resolution, trace step, correction distance.
   */
  protected void initEps () {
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
  /**
   * Each cache group belongs to one family of methods. Nested calls across families, such as
   * correct calling intersect and newFindSilhPoint, therefore do not overwrite each other's
   * vectors.
   */
  private void initLocalVars () {
    inter_currpt = new Point3d ();
    trc_currpt = new Point3d ();
    trc_grad = new Vector3d ();
    trc_next_grad = new Vector3d ();
    trc_shortjump = new Vector3d ();
    trc_nextpt = new Point3d ();
    find_currpt = new Point3d ();
    find_grad = new Vector3d ();
    find_next_grad = new Vector3d ();
    find_shortjump = new Vector3d ();
    find_nextpt = new Point3d ();
    prd_grad = new Vector3d ();
    prd_hessian_transp = new Matrix3d ();
    prd_hv = new Vector3d ();
    prd_solution = new Vector3d ();
    crt_grad = new Vector3d ();
    crt_temppt = new Point3d ();
  }
  /**
   * Steps along the normalized dir by (target − value)/slope. The slope is the high bound when
   * starting below the level and the low bound when starting above. For example, value −1, target
   * 0 and high bound 2 give a first step of 0.5. It returns false when the chosen bound lacks the
   * sign needed to move toward the level, or when the steps total maxdist or more. A start exactly
   * on the level returns srcpt unchanged.
   */
  public boolean intersect (Point3d srcpt, Vector3d dir, double maxdist, Point3d resultpt) {

    // finds intersection of curve and a line
    // steps are sized using the bounds on the slope
    // *** only returns a point found within maxdist of startpt ***

    Point3d currpt = inter_currpt;
    currpt.set (srcpt);
    double slope, startval, currval;

    double high_slope = _func.slopeHighBound ();
    double low_slope = _func.slopeLowBound ();

    double increment = 123;
    double precision = _eps_intersect;
    double totaldist = 0;
    slope = 1.0;
    startval = _func.eval (srcpt);
    currval = startval;


    // Normalizes the caller's vector in place, so gradients passed in by correct and the finder
    // methods come back with unit length.
    dir.normalize ();
    if (startval > _targetval) {
      if (low_slope >= 0) return false;
      else slope = low_slope;
    } else if (startval < _targetval) {
      if (high_slope <= 0) return false;
      else slope = high_slope;
    }



    // increment starts at 123 only so the first pass runs. A step at or below precision, including
    // a negative one after overshooting, ends the loop, and so does landing exactly on the level.
    while (increment > precision &&
              currval != _targetval && totaldist < maxdist) {
      increment = (_targetval - currval) / slope;
      currpt.scaleAdd (increment, dir, currpt);
      currval =  _func.eval (currpt);
      totaldist += increment;
    }


    // totaldist sums signed steps, so it measures net travel along dir.
    if (totaldist < maxdist) {
      resultpt.set (currpt);
      return true;
    } else return false;

  }
  public boolean lowside (Point3d p ) {
    return (_func.eval (p) < _targetval) ? true : false;
  }
  /**
   * Like findSilhPoint, but it computes the tangent projection directly and never calls intersect.
   * Instead it adds a Newton correction −(f − target)/|grad|² along the gradient, taken at the
   * current point: f − target = 0.02 with |grad|² = 4 moves −0.005 along grad. Step halving, the
   * 100-iteration cap and the result in edgept match findSilhPoint.
   */
  public boolean newFindSilhPoint (Point3d currentpt, Vector3d viewdir, Point3d edgept) {

    // tries to find a point which lies along the silhouette curve
    // of the model
    // viewdir should be normalized beforehand
    // gradient is cached

    Vector3d grad = find_grad;
    Vector3d nextgrad = find_next_grad;
    double epsilon = _eps_findedge_stepsize;
    Point3d nextpt = find_nextpt;          // cache pts;
    Point3d currpt = find_currpt;
    currpt.set (currentpt);
    int sign;
    int count = 0;
    _func.gradient (currentpt, grad);
    if (grad.dot (viewdir) > 0) sign = 1;
    else sign = -1;
    for (;;) {
      count++;
      if (count % (100) == 0) return false;

      double gradmagsq = grad.lengthSquared ();

      // project viewdir onto the plane normal to the gradient
      find_shortjump.scaleAdd (- viewdir.dot (grad)/gradmagsq, grad, viewdir);
      find_shortjump.normalize ();
      find_shortjump.scale (epsilon);

      // correction
      double corrlength = - 1.0 * (_func.eval (currpt) - _targetval) / gradmagsq;
      find_shortjump.scaleAdd (corrlength, grad, find_shortjump);
      nextpt.add (currpt, find_shortjump);
      boolean ok = true;
      if (!ok) {
        System.out.println ("Unusual case");
        return false;
      }

      _func.gradient (nextpt, nextgrad);
      if ((nextgrad.dot (viewdir) > 0 && sign == -1) ||
          (nextgrad.dot (viewdir) < 0 && sign == 1)) {
        epsilon /= 2;
        if (epsilon < _eps_findedge_resolution) {
          edgept.set (currpt);
          break;
        }
      } else {                                     // if safe to go on
        currpt.set (nextpt);
        grad.set (nextgrad);
      }
    }           // end of for loop
    return true;
  }
  /**
   * Uses the same stepping as newFindSilhPoint, but along startdir, adding each accepted point to
   * a new list that begins with startpt. It returns null when the iteration cap is reached,
   * otherwise the list once the step falls below the resolution.
   */
  public Point3dList newTracePath(Point3d startpt, Vector3d startdir) {

    Point3dList sequencing  = new Point3dList ();
    sequencing.add (startpt);

    Vector3d grad = trc_grad;
    Vector3d nextgrad = trc_next_grad;
    Point3d currpt = trc_currpt;
    double epsilon = _eps_findedge_stepsize;
    Point3d nextpt = trc_nextpt;          // cache pts;
    currpt.set (startpt);
    int sign;
    int count = 0;
    _func.gradient (startpt, grad);
    if (grad.dot (startdir) > 0) sign = 1;
    else sign = -1;
    for (;;) {
      count++;
      if (count % (100) == 0) return null;

      // project startdir onto the plane normal to the gradient
      double gradmagsq = grad.lengthSquared ();
      trc_shortjump.scaleAdd (- startdir.dot (grad)/gradmagsq, grad, startdir);
      trc_shortjump.normalize ();
      trc_shortjump.scale (epsilon);

      // correction
      double corrlength = - 1.0 * (_func.eval (currpt) - _targetval) / gradmagsq;
      trc_shortjump.scaleAdd (corrlength, grad, trc_shortjump);
      nextpt.add (currpt, trc_shortjump);

      boolean ok = true;
      if (!ok) {
        System.out.println ("Unusual case");
        return null;
      }

      _func.gradient (nextpt, nextgrad);
      if ((nextgrad.dot (startdir) > 0 && sign == -1) ||
          (nextgrad.dot (startdir) < 0 && sign == 1)) {
        epsilon /= 2;
        if (epsilon < _eps_findedge_resolution) {
          break;
        }
      } else {                                     // if safe to go on
        currpt.set (nextpt);
        grad.set (nextgrad);
        sequencing.add (currpt);
      }
    }           // end of for loop
    return sequencing;
  }
  /**
   * Uses the same stepping as findSilhPoint along startdir, with the intersect search limited to
   * twice the step, and adds each accepted point after startpt. It returns null on the hundredth
   * iteration or when intersect fails.
   */
  public Point3dList tracePath (Point3d startpt, Vector3d startdir) {

    // startdir is not normalized

    Point3dList sequencing  = new Point3dList ();
    sequencing.add (startpt);

    Vector3d grad = trc_grad;
    Vector3d nextgrad = trc_next_grad;
    Point3d currpt = trc_currpt;
    double epsilon = _eps_findedge_stepsize;
    Point3d nextpt = trc_nextpt;          // cache pts;
    currpt.set (startpt);
    boolean ok;
    int sign;
    int count = 0;
    _func.gradient (startpt, grad);
    if (grad.dot (startdir) > 0) sign = 1;
    else sign = -1;
    for (;;) {
      count++;
      if (count % (100) == 0) return null;
      trc_shortjump.cross (startdir, grad);
      trc_shortjump.cross (grad, trc_shortjump);
      trc_shortjump.normalize ();
      trc_shortjump.scale (epsilon);
      nextpt.add (currpt, trc_shortjump);
      if (lowside (nextpt))
        ok = intersect (nextpt, grad, epsilon * 2, nextpt);
      else {
        grad.negate ();
        ok = intersect (nextpt, grad, epsilon * 2, nextpt);
        grad.negate ();
      }
      if (!ok) {
        System.out.println ("Unusual case");
        return null;
      }

      _func.gradient (nextpt, nextgrad);
      if ((nextgrad.dot (startdir) > 0 && sign == -1) ||
          (nextgrad.dot (startdir) < 0 && sign == 1)) {
        epsilon /= 2;
        if (epsilon < _eps_findedge_resolution) {
          break;
        }
      } else {                                     // if safe to go on
        currpt.set (nextpt);
        grad.set (nextgrad);
        sequencing.add (currpt);
      }
    }           // end of for loop
    return sequencing;
  }
  /**
   * The silhouette is where f equals the target and grad·viewdir is zero. Its tangent is
   * perpendicular both to the gradient and to H·viewdir, the gradient of grad·viewdir, so their
   * cross product gives the step; the order of the cross product picks CCW or CW. The step is
   * scaled to _eps_trace_stepsize, and then a Newton term pulls it back toward the level.
   */
  protected void predict (Point3d currentpt, Vector3d viewdir, int dir) {

    // predicts the next point to test for intersection
    // requires:
    //      hessian matrix of function
    //		gradient of the surface
    // modifies current point by changing it to next point

    Vector3d grad = prd_grad;
    _func.gradient (currentpt, grad);

    Matrix3d hessian_transp = prd_hessian_transp;
    _func.hessian (currentpt, hessian_transp);

    Vector3d hv = prd_hv;
    hessian_transp.transform (viewdir, hv);

    Vector3d solution = prd_solution;
    if (dir == CCW) solution.cross (hv, grad);
    else solution.cross (grad, hv);
    solution.normalize ();
    solution.scale (_eps_trace_stepsize);

    double gradmagsq = grad.lengthSquared ();
    double corrlength = - 1.0 * (_func.eval (currentpt) - _targetval) / gradmagsq;
    solution.scaleAdd (corrlength, grad, solution);

    double corrveclength = - 0.0 * viewdir.dot (grad) / gradmagsq;
    solution.scaleAdd (corrveclength, hv, solution);

    currentpt.add (solution);
  }
  /**
   * Sets absolute values: each tolerance becomes its default times precision, so setEps(2) gives a
   * trace step of 0.2 whatever changeEps did before.
   */
  public void setEps (double precision) {
    _eps_intersect = _eps_default[0] * precision;
    _eps_findedge_stepsize = _eps_default[1] * precision;
    _eps_findedge_resolution = _eps_default[2] * precision;
    _eps_trace_stepsize = _eps_default[3] * precision;
    _eps_trace_correctiondist = _eps_default[4] * precision;

    System.out.println ("New Stepsize: " + _eps_trace_stepsize);

  }
  /**
   * Replacing the function also resets the target to the new function's default, discarding any
   * earlier setTargetVal.
   */
  public void setFunc ( Function3D f) {
    _func = f;
    _targetval = _func.getDefaultVal ();
  }
  public void setTargetVal (double v) {
    _targetval = v;
  }
  /**
   * Takes effect at the next step of traceSilhCCW or traceSilhCW, which then return
   * STATE_BROKE_EARLY; the flag stays set until canCont.
   */
  public void stopNow () {
    _stop_now = true;
  }


  /**
   * Starts a new silhouette holding startpt and viewdir and traces CCW from startpt. When that run
   * ends without closing a loop, it traces CW from the same point, prepending points so the list
   * runs end to end in one direction. Completion follows the same rules as fillinSilh.
   */
  public Silhouette traceSilh (Point3d startpt, Vector3d viewdir) {

    Silhouette sequencelist = new Silhouette ();
    sequencelist.list ().add (startpt);
    sequencelist.setViewdir (viewdir);
    int retflag;

    retflag = traceSilhCCW (startpt, viewdir, sequencelist.list());
	switch ( retflag ) {
	  case STATE_REACHED_END:
	  case STATE_ERROR:
	    retflag = traceSilhCW (startpt, viewdir, sequencelist.list());
	    switch ( retflag ) {
		  case STATE_REACHED_END:
		    sequencelist.completed ();
		    break;
	      case STATE_REACHED_BEGINNING:
		    sequencelist.completed ();
		    break;
		  case STATE_BROKE_EARLY:
		    sequencelist.notcompleted ();
		    break;
		  default:
		    sequencelist.completed ();
	    }
		break;
      case STATE_REACHED_BEGINNING:
	    sequencelist.completed ();
		break;
      case STATE_BROKE_EARLY:
	    sequencelist.notcompleted ();
		break;
    }

    return sequencelist;
  }


  /**
   * Passed to predict to choose the cross-product order and so the direction of travel.
   */
  protected static final int CCW = 0;
  protected static final int CW = 1;
  /**
   * Each of up to 500 steps predicts a point and corrects it on steps 0, 10, 20 and so on. prevpt
   * is taken after predict, so nextdist measures only the correction's move and is zero on other
   * steps. A correction that moves more than twice the step (beyond 0.2 for a 0.1 step) means the
   * curve ended. Coming within one step of the list's first point after the second iteration
   * closes the loop by appending that point.
   */
  protected int traceSilhCCW(Point3d startpt, Vector3d dir, Point3dList sequencing) {
    // required:
    // startpt must be on the edge of the curve

    Point3d start = startpt;
    Point3d prevpt = new Point3d();
    Point3d currpt = new Point3d(start);                    
    double nextdist, dist;

	int absolute_limit = 500;
    for(int i = 0; i < absolute_limit; i++) {

	  if (_stop_now) {
	  	System.out.println("MT: stop_now = true");
	    return STATE_BROKE_EARLY;       
	  }

	  // Yields every 20 steps so other threads, such as one calling stopNow, get to run during
	  // long traces.
	  if (i % 20 == 0) Thread.yield ();

      predict (currpt, dir, CCW);              // changes the current point to the predicted one

      prevpt.set (currpt);
      if (i % 10 == 0) correct (currpt, dir);

      nextdist = currpt.distance (prevpt);

	  if (nextdist > 2 * _eps_trace_stepsize) {
		return STATE_REACHED_END;
	  }
	  dist = currpt.distance(sequencing.getFirst());
	 
      if (dist < _eps_trace_stepsize && i > 1) {
		sequencing.add(sequencing.getFirst());
        return STATE_REACHED_BEGINNING;
      }
      sequencing.add(currpt);
    }
	System.out.println("runaway tracing");
	return STATE_ERROR;
  }


  /**
   * Mirrors traceSilhCCW in the clockwise direction, prepending points. It checks closeness
   * against the list's last point, which after traceSilh is where the CCW run stopped, and closes
   * the loop by prepending that point.
   */
  protected int traceSilhCW(Point3d startpt, Vector3d dir, Point3dList pl) {

    int i;
    Point3d start = startpt;
    Point3d prevpt = new Point3d ();
    Point3d currpt = new Point3d(start);     
    double distfromstart;

	int absolute_limit = 500;

    for(i = 0; i < absolute_limit; i++) {

	  if (_stop_now) {
	    return STATE_BROKE_EARLY;       
	  }
	  if (i % 20 == 0) Thread.yield ();

      predict (currpt, dir, CW);       

      prevpt.set (currpt);
      if (i % 10 == 0) correct (currpt, dir);
      distfromstart = currpt.distance (prevpt);
	  if (distfromstart > 2 * _eps_trace_stepsize)
		return STATE_REACHED_END;
	  distfromstart = currpt.distance (pl.getLast());
      if (distfromstart < _eps_trace_stepsize && i > 1) {
		pl.prepend(pl.getLast());
        return STATE_REACHED_BEGINNING;
      }
      pl.prepend(currpt);
    }

	System.out.println("runaway tracing");
	return STATE_ERROR;
  }


  /**
   * Results of traceSilhCCW and traceSilhCW, read by traceSilh and fillinSilh: a curve end found,
   * a closed loop, the 500-step limit reached, or a stop request.
   */
  protected static final int STATE_REACHED_END = 1;
  protected static final int STATE_REACHED_BEGINNING = 2;
  protected static final int STATE_ERROR = 3;
  protected static final int STATE_BROKE_EARLY = 4;

  // *********************** local variables 

  // dbgintersect, intersect
  private Point3d
    inter_currpt;
  
  // tracePath, newTracePath
  private Point3d trc_currpt;
  private Vector3d trc_grad;
  private Vector3d trc_next_grad;
  private Vector3d trc_shortjump;
  private Point3d trc_nextpt;

  // findSilhPoint, newFindSilhPoint
  private Point3d find_currpt;
  private Vector3d find_grad;
  private Vector3d find_next_grad;
  private Vector3d find_shortjump;
  private Point3d find_nextpt;

  // pred
  private Vector3d prd_grad;
  /**
   * Filled by _func.hessian and used only to multiply viewdir in predict.
   */
  private Matrix3d prd_hessian_transp;
  private Vector3d prd_hv;
  private Vector3d prd_solution;

  // crt
  private Vector3d crt_grad;
  private Point3d crt_temppt;

}
