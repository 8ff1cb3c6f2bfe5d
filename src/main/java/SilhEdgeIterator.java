/**
 * Walks a SilhEdgeList link by link. init, or setList, must be called before curr, because the
 * cursor starts null and isDone then reports true. Once the end is passed, curr returns null and
 * incr does nothing.
 */
class SilhEdgeIterator
{

    protected SilhEdgeList _list;
    protected link _curr;



    public SilhEdgeIterator ( SilhEdgeList list )
    {
        _list = list;
    } // constructor


    public SilhEdge curr ()
    {
        if ( _curr != null ) return (SilhEdge)_curr._ob;
        else return null;
    }


    public SilhEdgeList getList ()
    {
        return _list;
    }


    public void incr ()
    {
        if ( _curr != null )
        {
            _curr = _curr._next;
        }
    }


    public void init ()
    {
        _curr = _list.getFirstLink();
    }


    public boolean isDone ()
    {
        if ( _curr == null ) return true;
        else return false;
    }


    public void setList ( SilhEdgeList list )
    {
        _list = list;

        init();
    }


} // SilhEdgeIterator
