/**
 * Keeps Heuristic objects in a singly linked list with head, tail and count, appending or
 * prepending in constant time and removing by equals. Links are recycled through one static
 * freelist shared by every instance: remove and clear hand links to it, and makeNewLink takes from
 * it before allocating.
 */
class HeuristicList {

    protected link		_head;
    protected link		_tail;
    protected int		_num;

    /* freelist */
    protected static HeuristicList _freelist = new HeuristicList();

    public HeuristicList() {
	_head = null;
	_tail = null;
	_num = 0;
    }

    public void add(Heuristic ob) {
	add(makeNewLink(ob, null));
    }

    /**
     * Splices the other list's chain onto the tail without copying; the other list keeps its head
     * and tail, so both then reach the same links.
     */
    public void add(HeuristicList add) {
	if (add._num == 0) {
	    return;
	}
	if (_head != null) {
	    _tail._next = add._head;
	    _tail = add._tail;
	    _num += add._num;
	} else {
	    _head = add._head;
	    _tail = add._tail;
	    _num = add._num;
	}
    }

    protected void add(link add) {
	add._next = null;

	if (_head == null) {
	    // special case
	    _tail = add;
	    _head = add;
	} else {
	    _tail._next = add;
	    _tail = add;
	}
	_num++;
    }

    /**
     * The whole chain is spliced onto the freelist before the fields are reset, so later inserts
     * reuse its links.
     */
    public void clear() {
	_freelist.add(this);
	_head = null;
	_tail = null;
	_num = 0;
    }

    public Heuristic getFirst() {
	return (Heuristic)_head._ob;
    }

    public link getFirstLink() {
	return _head;
    }

    public Heuristic getLast() {
	return (Heuristic)_tail._ob;
    }

    protected link makeNewLink(Heuristic ob, link next) {
	link tmp;
	tmp = _freelist.removeFirstLink();
	if (tmp != null) {
	    // reuse a link from the freelist
	    tmp._ob = ob; tmp._next = next;
	} else {
	    tmp = new link(ob,null);
	}
	return tmp;
    }

    public int num() {
	return _num;
    }

    public void prepend(Heuristic ob) {
	prepend(makeNewLink(ob, null));
    }

    public void prepend(HeuristicList prelist) {
	if (prelist._num == 0) {
	    return;
	}
	if (_head != null) {
	    prelist._tail._next = _head;
	    _head = prelist._head;
	    _num += prelist._num;
	} else {
	    _head = prelist._head;
	    _tail = prelist._tail;
	    _num = prelist._num;
	}
    }

    protected void prepend(link prepend) {
	prepend._next = _head;
	if (_head == null) { 
	    // special case
	    _tail = prepend;
	    _head = prepend;
	} else {
	    _head = prepend;
	}
	_num++;
    }

    /**
     * Only the first link whose object equals ob is removed; a lone entry goes through clear, so
     * its link still reaches the freelist.
     */
    public boolean remove(Heuristic ob) {
	if (_num == 0)
	    return false;
	// find it
	link cur = _head;
	link prev = null;
	while ((cur != null) && (! cur._ob.equals(ob))) {
	    prev = cur;
	    cur = cur._next;
	}
	if (cur == null) return false; // not found

	// remove it
	if (prev == null) { // first entry in list
	    if (_num > 1) {
		_head = _head._next;
		_freelist.add(cur);
		_num--;
	    } else {
		this.clear();
	    }
	} else if (cur == _tail) {
	    // last entry
	    _tail = prev;
	    _tail._next = null;
	    _freelist.add(cur);
	    _num--;
	} else { // in middle of the list
	    prev._next = cur._next;
	    _freelist.add(cur);
	    _num--;
	}

	return true;
    }

    /**
     * When the last link is taken, _tail and the link's _next are left as they were; add and
     * prepend test _head, and makeNewLink overwrites _next, so both are replaced before use.
     */
    protected link removeFirstLink() {
	link tmp;
	tmp = null;
	if (_num > 0) {
	    tmp = _head;
	    _head = _head._next;
	    _num--;
	}
	return tmp;
    }
}
