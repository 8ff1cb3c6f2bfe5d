/**
 * Singly linked list of Silhouette objects with a head, a tail and a count. Its nodes come from,
 * and go back to, one static free list shared by all instances. Whole-list add and prepend splice
 * the other list's nodes in place and share them. remove unlinks the first element equal to the
 * argument and recycles its node.
 */
class SilhouetteList
{

    protected link _head, _tail;
    protected int _num;
    protected static SilhouetteList _freelist = new SilhouetteList();


    public SilhouetteList ()
    {
        _head = null;
        _tail = null;
        _num = 0;
    } // constructor



    public void add ( Silhouette ob )
    {
        add ( makeNewLink( ob, null ) );
    }


    public synchronized void add ( SilhouetteList l )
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
        // Splices every node onto the shared free list, where makeNewLink will reuse them, before
        // emptying this list; iterators over it must not be used afterwards.
        _freelist.add( this );

        _head = null;
        _tail = null;
        _num = 0;
    }



    public Silhouette getFirst ()
    {
        return (Silhouette)_head._ob;
    }


    public link getFirstLink () { return _head; }


    public Silhouette getLast ()
    {
        return (Silhouette)_tail._ob;
    }


    protected link makeNewLink ( Silhouette ob, link next )
    {
        // Takes a recycled node if the free list has one; otherwise allocates a new one.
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


    public void prepend ( Silhouette ob )
    {
        prepend( makeNewLink( ob, null ) );
    }


    public synchronized void prepend ( SilhouetteList l )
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
            _head = new_link;
        }
        _num++;
    }


    public synchronized boolean remove ( Silhouette ob )
    {
        if ( _num == 0 ) return false;

        link curr = _head;

        link prev = null;

        // Linear search using equals, so only the first matching element is removed and any later
        // duplicates stay.
        while ( curr != null && curr._ob.equals( ob ) == false )
        {
            prev = curr;
            curr = curr._next;
        }

        if ( curr == null ) return false;

        if ( prev == null )     // if thing to remove is first
        {
            // With more than one element only the head moves. A sole element is removed by clear,
            // which also resets _tail and the count.
            if ( _num > 1 )
            {
                _head = _head._next;

                _freelist.add( curr );

                _num--;
            }
            else    // only thing in list, clear it
            {
                clear();
            }
        }
        else if ( curr == _tail )
        {
            // Removing the tail needs its predecessor, found by the search above, to become the
            // new tail with a null next.
            _tail = prev;

            _tail._next = null;

            _freelist.add( curr );

            _num--;
        }
        else
        {
            // A middle node is bypassed; head and tail stay unchanged.
            prev._next = curr._next;

            _freelist.add( curr );

            _num--;
        }

        return true;
    } // remove


    /**
     * Pops the head node, or returns null when the list is empty; makeNewLink calls it on the free
     * list.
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

} // SilhouetteList
