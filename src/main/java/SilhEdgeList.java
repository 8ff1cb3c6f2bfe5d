/**
 * Singly linked list of SilhEdge objects with a head, a tail and a count. Its nodes are drawn
 * from, and returned to, one static free list shared by all instances. Appending or prepending a
 * whole list splices that list's nodes in place rather than copying them, so both lists then share
 * those nodes.
 */
class SilhEdgeList
{

    protected link _head, _tail;
    protected int _num;
    protected static SilhEdgeList _freelist = new SilhEdgeList();


    public SilhEdgeList ()
    {
        _head = null;
        _tail = null;
        _num = 0;
    } // constructor



    public void add ( SilhEdge ob )
    {
        add ( makeNewLink( ob, null ) );
    }


    public synchronized void add ( SilhEdgeList l )
    {
        if ( l._num == 0 ) return;

        if ( _head != null )
        {
            _tail._next = l._head;
            _tail = l._tail;
            _num += l._num;
        }
        else
        {
            _head = l._head;
            _tail = l._tail;
            _num = l._num;
        }
    }


    protected synchronized void add ( link new_link )
    {
        new_link._next = null;

        if ( _head == null )
        {
            _tail = new_link;
            _head = _tail;
        }
        else
        {
            _tail._next = new_link;
            _tail = new_link;
        }
        _num++;
    }


    public synchronized void clear ()
    {
        // Splices all of this list's nodes onto the shared free list for reuse by makeNewLink, so
        // no iterator or other list may keep using them after clear.
        _freelist.add( this );

        _head = null;
        _tail = null;
        _num = 0;
    }


    public SilhEdge getFirst ()
    {
        return (SilhEdge)_head._ob;
    }


    public link getFirstLink () { return _head; }


    public SilhEdge getLast ()
    {
        return (SilhEdge)_tail._ob;
    }


    protected link makeNewLink ( SilhEdge ob, link next )
    {
        // Reuses a recycled node when the free list has one; otherwise allocates a new link.
        link l =  _freelist.removeFirstLink();

        if ( l != null )
        {
            l._ob = ob;
            l._next = next;

            return l;
        }
        else
        {
            return new link( ob, null );
        }
    }


    public int num () { return _num; }


    public void prepend ( SilhEdge ob )
    {
        prepend( makeNewLink( ob, null ) );
    }


    /**
     * Like add, it shares l's nodes.
     */
    public synchronized void prepend ( SilhEdgeList l )
    {
        if ( l._num == 0 ) return;
        if ( _head != null )
        {
            l._tail._next = _head;
            _head = l._head;
            _num += l._num;
        }
        else
        {
            _head = l._head;
            _tail = l._tail;
            _num = l._num;
        }
    }


    protected synchronized void prepend ( link new_link )
    {
        new_link._next = _head;

        if ( _head == null )
        {
            _tail = new_link;
            _head = _tail;
        }
        else
        {
            // _tail is left alone because it already points at the last node.
            _head = new_link;
        }
        _num++;
    }


    /**
     * Unlinks and returns the head node, or returns null when the list is empty; this is how nodes
     * are popped off the free list.
     */
    protected synchronized link removeFirstLink ()
    {
        if ( _num > 0 )
        {
            link l = _head;
            _head = _head._next;
            _num--;

            return l;
        }
        else
        {
            return null;
        }
    }

} // SilhEdgeList
