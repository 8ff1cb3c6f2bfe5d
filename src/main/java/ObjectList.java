// Singly linked list of objects; links are recycled through a shared freelist.
class ObjectList {
	
	protected link _head = null;
	protected link _tail = null;

	protected int _num = 0;

	// singleton freelist
	protected static ObjectList _freelist = new ObjectList();

	public ObjectList() {}

	/**
	 * Splices l's links onto this tail without copying, so both lists share those links
	 * afterwards; l's own fields stay as they were, and an empty l is ignored.
	 */
	public void add(ObjectList l) {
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
	public void add(Object ob) {
		// Reuses a link from the freelist when one exists, so appending does not always allocate.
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
		// Hands the whole chain to the shared freelist before forgetting it; the links' objects
		// stay referenced until makeNewLink overwrites them.
		_freelist.add(this);
		_head = null;
		_tail = null;
		_num = 0;
	}

	public Object getFirst() {
		// Dereferences _head, so calling this on an empty list throws NullPointerException.
		return (_head._ob);
	}

	public link getFirstLink() {
		return _head;
	}

	public Object getLast() {
		return (_tail._ob);
	}

	protected link makeNewLink(Object ob, link nxt) {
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
	public void prepend(ObjectList l) {
		if (l._num == 0)
			return;
		if (_head != null) {
			// Joins l's tail to the current head, so l's last link now leads into this list.
			l._tail._next = _head;
			_head = l._head;
			_num += l._num;
		} else {
			_head = l._head;
			_tail = l._tail;
			_num = l._num;
		}
	}

	public void prepend(Object ob) {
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

	/**
	 * Pops the head for reuse; _tail is left as is, which add(link) ignores once _head is null.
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
