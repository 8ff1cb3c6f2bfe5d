/**
 * Walks a SilhouetteList link by link. init, or setList, must be called before curr, because the
 * cursor starts null and isDone then reports true. Once the end is passed, curr returns null and
 * incr does nothing.
 */
class SilhouetteIterator
{

    protected SilhouetteList _list;
    protected link _curr;



    public SilhouetteIterator ( SilhouetteList l )
    {
        _list = l;
    } // constructor


    public Silhouette curr ()
    {
        if ( _curr != null ) return (Silhouette)_curr._ob;
        else return null;
    }


    public SilhouetteList getList ()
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


    public void setList ( SilhouetteList l )
    {
        _list = l;
        init();
    }

} // SilhouetteIterator
