import javax.media.j3d.Shape3D;

/**
 * Shape3DList iterator class. <br>
 *
 * This class is used outside Shape3DList to traverse the list.
 * Since this is a simple list, order will be in insertion order.
 *
 */
class Shape3DIterator {
    /**
     * Cursor state; call init or setList before curr, otherwise isDone is true immediately.
     */
    protected Shape3DList _list;

    protected link _curr;

    public Shape3DIterator(Shape3DList list) {
        _list = list;
    }

    public Shape3D curr() {
        if (_curr != null)
            return (Shape3D)_curr._ob;
        else
            return null;
    }

    public Shape3DList getList() {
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
     * Also rewinds to the new list's first link, so iteration restarts.
     */
    public void setList(Shape3DList l) {
        _list = l;
        init();
    }

}
