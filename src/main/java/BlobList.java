/**
 * A singly linked list of blobs with head, tail and count, whose unlinked nodes go into one static
 * free list shared by every BlobList and reused by makeNewLink. add and prepend put blobs at
 * either end; their list-taking forms splice the other list's links in place rather than copying
 * them, so both lists then share nodes. remove and clear hand links back to the free list.
 */
class BlobList
{
    protected link _head;
    protected link _tail;
    protected int _num;
    protected static BlobList _freelist = new BlobList();
    
    public BlobList() {
	_head = null;
	_tail = null;
	_num = 0;
    }
    
    public void add(Blob ob) {
	add(makeNewLink(ob, null));
    }

    /**
     * Joins lst's chain after this tail; lst still holds the same links, so the two lists share
     * nodes from here on.
     */
    public synchronized void add(BlobList lst) {
	if (lst._num == 0) {
	    return;
	}
	if (_head != null) {
	    _tail._next = lst._head;
	    _tail = lst._tail;
	    _num += lst._num;
	} else {
	    _head = lst._head;
	    _tail = lst._tail;
	    _num = lst._num;
	}
    }
    
    protected synchronized void add(link l)
    {
	l._next = null;
	if (_head == null) {
	    _tail = l;
	    _head = _tail;
	} else {
	    _tail._next = l;
	    _tail = l;
	}
	_num++;
    }

    /**
     * The whole chain is appended to the free list before this list forgets it, so its links go
     * back for reuse by makeNewLink.
     */
    public synchronized void clear() {
	_freelist.add(this);
	_head = null;
	_tail = null;
	_num = 0;
    }

    public Blob getFirst() {
	return (Blob) _head._ob;
    }

    public link getFirstLink() {
	return _head;
    }

    public Blob getLast() {
	return (Blob) _tail._ob;
    }

    /**
     * The next argument only reaches recycled links; a freshly made link always starts with a null
     * next.
     */
    protected link makeNewLink(Blob body, link next) {
	link nl = _freelist.removeFirstLink();
	if (nl != null) {
	    nl._ob = body;
	    nl._next = next;
	} else {
	    nl = new link(body, null);
	}
	return nl;
    }

    public int num() {
	return _num;
    }

    public void prepend(Blob ob) {
	prepend(makeNewLink(ob, null));
    }

    /**
     * Like add(BlobList), this shares lst's links.
     */
    public synchronized void prepend(BlobList lst) {
	if (lst._num == 0) {
	    return;
	}
	if (_head != null) {
	    lst._tail._next = _head;
	    _head = lst._head;
	    _num += lst._num;
	} else {
	    _head = lst._head;
	    _tail = lst._tail;
	    _num = lst._num;
	}
    }

    protected synchronized void prepend(link l)
    {
	l._next = _head;
	if (_head == null) {
	    _tail = l;
	    _head = _tail;
	} else {
	    _head = l;
	}
	_num++;
    }

    public synchronized boolean remove(Blob ob) {
	link prev;
	link l;

	if (_num == 0) {
	    return false;
	}
	l = _head;
	prev = null;
	// Matching uses Blob.equals, which Blob does not override, so only the very same object
	// matches.
	while (l != null && !l._ob.equals(ob)) {
	    prev = l;
	    l = l._next;
	}	
	if (l == null) {
	    return false;
	}
	// A head match in a one-element list empties it through clear, which also returns that link to
	// the free list.
	if (prev == null) {
	    if (_num > 1) {
		_head = _head._next;
		_freelist.add(l);
		_num--;
	    } else {
		this.clear();
	    }
	} else if (l == _tail) {
	    _tail = prev;
	    _tail._next = null;
	    _freelist.add(l);
	    _num--;
	} else {
	    prev._next = l._next;
	    _freelist.add(l);
	    _num--;
	}
	return true;
    }

    protected synchronized link removeFirstLink() {
	if (_num > 0) {
	    link l = _head;
	    _head = _head._next;
	    _num--;
	    return l;
	}	
	return null;
    }
}
