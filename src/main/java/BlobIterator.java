/**
 * Walks a BlobList's links from its first link, one per incr. Until init runs the cursor is null,
 * so isDone is true and curr returns null; setList rebinds and restarts.
 */
class BlobIterator {
    protected BlobList _list;
    protected link _curr;

    public BlobIterator(BlobList lst) {
	_list = lst;
    }

    public Blob curr() {
	if (_curr != null) {
	    return (Blob) _curr._ob;
	}
	return null;
    }

    public BlobList getList() {
	return _list;
    }

    public void incr() {
	if (_curr != null) {
	    _curr = _curr._next;
	}
    }

    public void init() {
	_curr = _list.getFirstLink();
    }

    public boolean isDone() {
	return (_curr == null);
    }

    public void setList(BlobList lst) {
	_list = lst;
	init();
    }
}
