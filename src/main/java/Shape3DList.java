/*
 * Keeps Shape3D objects in a singly linked list whose head, tail and count are updated together by
 * each method that adds or removes links. Freed links go to one freelist shared by all instances,
 * and makeNewLink draws from it before allocating. Adding or prepending another list splices its
 * links in place rather than copying them. remove finds the first element equal to the argument
 * and unlinks it from the head, the tail or the middle.
 */
import javax.media.j3d.Shape3D;

/**
 * Shape3D list class. <br>
 *
 * This class is a simple list implementation for Shape3D objects.
 *
 */
class Shape3DList {

    protected link _head = null;
    protected link _tail = null;

    protected int _num = 0;

    // singleton freelist
    protected static Shape3DList _freelist = new Shape3DList();

    public Shape3DList() {}

    public void add(Shape3DList l) {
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
    public void add(Shape3D ob) {
        add(makeNewLink(ob, null));
    }

    protected void add(link l) {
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

    public void clear() {
        _freelist.add(this);
        _head = null;
        _tail = null;
        _num = 0;
    }

    public Shape3D getFirst() {
        return ((Shape3D)_head._ob);
    }

    public link getFirstLink() {
        return _head;
    }

    public Shape3D getLast() {
        return (Shape3D)(_tail._ob);
    }

    protected link makeNewLink(Shape3D ob, link nxt) {
        // grab link from freelist or allocate a new one
        link l = _freelist.removeFirstLink();
        if (l!=null) {
            l._ob = ob;
            l._next = nxt;
        } else {
            l = new link(ob, null);
        }
        return l;
    }

    public int num() {
        return _num;
    }

    // prepend a list
    public void prepend(Shape3DList l) {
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

    public void prepend(Shape3D ob) {
        prepend(makeNewLink(ob, null));
    }

    protected void prepend(link l) {
        l._next = _head;
        if (_head == null) { // empty
            _tail = l;
            _head = l;
        } else {
            _head = l;
        }
        _num++;
    }

    public boolean remove(Shape3D k) {
        link cur, prev;

        if (_num == 0)
            return false;

        // Walks with a trailing prev pointer, comparing by equals rather than identity, and stops
        // at the first match.
        for (cur=_head, prev=null;
             (cur!=null) && !( cur._ob.equals(k));
             prev=cur, cur=cur._next) {}

        if (cur == null)
            return false;

        // A sole element is removed through clear, which resets head, tail and count together.
        if (prev == null) {			// first
            if (_num > 1){
                _head = _head._next;
                // Only this one link is recycled; add(link) nulls its _next, so no chain follows
                // it into the freelist.
                _freelist.add(cur);
                _num--;
            } else 
                clear();
        } else if (cur == _tail) {	// last
            // The new tail's _next is nulled so iteration ends there.
            _tail = prev;
            _tail._next = null;
            _freelist.add(cur);
            _num--;
        } else {					// middle
            prev._next = cur._next;
            _freelist.add(cur);
            _num--;
        }
        return true;
    }

    /**
     * Returns null when empty, and makeNewLink then allocates a fresh link.
     */
    protected link removeFirstLink() {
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
