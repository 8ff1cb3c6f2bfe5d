/*
 * Walks a Point3dList link by link, casting each link's stored object to Point3d; curr gives null
 * once the walk passes the tail.
 */
import javax.vecmath.Point3d;

class Point3dIterator {
    protected Point3dList _list;

    protected link _curr;

    public Point3dIterator(Point3dList list) {
        _list = list;
    }

    public Point3d curr() {
        if (_curr != null)
            return (Point3d)_curr._ob;
        else
            return null;
    }

    public Point3dList getList() {
        return _list;
    }

    public void incr() {
        if (_curr != null)
            _curr = _curr._next;
    }

    public void init() {
        _curr = _list.getFirstLink();
    }

    public boolean isDone() {
        return (_curr == null);
    }

    /**
     * Switching lists also restarts the walk at the new head.
     */
    public void setList(Point3dList l) {
        _list = l;
        init();
    }

}
