/**
 * Cursor over an ObjectList's links: init points at the head, incr follows the next link, isDone
 * turns true past the tail, where curr yields null; setList restarts at the new head.
 */
class ObjectIterator {
    protected ObjectList _list;

    protected link _curr;

    public ObjectIterator(ObjectList list) {
        _list = list;
    }

    public Object curr() {
        if (_curr != null)
            return _curr._ob;
        else
            return null;
    }

    public ObjectList getList() {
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

    public void setList(ObjectList l) {
        _list = l;
        init();
    }

}
