import javax.vecmath.Point3d;

// Singly linked list of points; links are recycled through a shared freelist.
class Point3dList {

    protected link _head = null;
    protected link _tail = null;

    protected int _num = 0;

    // singleton freelist
    protected static Point3dList _freelist = new Point3dList();

    public Point3dList() {}

    /**
     * Shares l's links instead of copying; l keeps its own view of them.
     */
    public synchronized void add(Point3dList l) {
        if (l._num == 0)
            return;

        if (_head != null) {
            _tail._next = l._head;
            _tail = l._tail;
            _num += l._num;
        } else {
            _head = l._head;
            _tail = l._tail;
            _num = l._num;
        }
    }


    // add to tail
    public void add(Point3d ob) {
        add(makeNewLink(ob, null));
    }

    protected synchronized void add(link l) {
        l._next = null;
        if (_head == null) { // empty
            _tail = l;
            _head = l;
        } else {
            _tail._next = l;
            _tail = l;
        }
        _num++;
    }

    /**
     * Recycled links keep their Point3d objects, which makeNewLink overwrites, so points read
     * earlier from this list may change later.
     */
    public synchronized void clear() {
        _freelist.add(this);
        _head = null;
        _tail = null;
        _num = 0;
    }

    public Point3d getFirst() {
        return ((Point3d)_head._ob);
    }

    public link getFirstLink() {
        return _head;
    }

    public Point3d getLast() {
        return (Point3d)(_tail._ob);
    }

    // returns new link or sets values of one from freelist
    protected link makeNewLink(Point3d ob, link nxt) {
        // grab link from freelist or allocate a new one
        link l = _freelist.removeFirstLink();
        if (l!=null) {
            ((Point3d)l._ob).set(ob);
            l._next = nxt;
        } else {
            // allocate backing Point3d to ensure that all Links have a backing object
            l = new link(new Point3d( ob), null);
        }
        return l;
    }

    public int num() {
        return _num;
    }

    // prepend a list
    public synchronized void prepend(Point3dList l) {
        if (l._num == 0)
            return;
        if (_head != null) {
            l._tail._next = _head;
            _head = l._head;
            _num += l._num;
        } else {
            _head = l._head;
            _tail = l._tail;
            _num = l._num;
        }
    }

    public void prepend(Point3d ob) {
        prepend(makeNewLink(ob, null));
    }

    protected synchronized void prepend(link l) {
        l._next = _head;
        if (_head == null) { // empty
            _tail = l;
            _head = l;
        } else {
            _head = l;
        }
        _num++;
    }

    /**
     * _tail is not reset when the list becomes empty.
     */
    protected synchronized link removeFirstLink() {
        if (_num > 0) {
            link l = _head;
            _head = _head._next;
            _num--;
            return l;
        } else  {
            return null;
        }
    }
}
