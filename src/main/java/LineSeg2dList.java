/**
 * Singly linked list of segments that recycles nodes through one static free list shared by every
 * instance. makeNewLink takes a node from _freelist before allocating, and clear hands the whole
 * chain to _freelist. The list-taking add and prepend splice the other list's nodes in place
 * without copying, so both lists then share those nodes.
 */
class LineSeg2dList
{
  protected link _head;
  protected link _tail;
  protected int _num;
  protected static LineSeg2dList _freelist;
  
  public LineSeg2dList()
  {
    _head=null;
    _tail=null;
    _num=0;
  }

  public void add(LineSeg2d o)
  {
    add(makeNewLink(o,null));
  }
  
  public void add(LineSeg2dList list)
  {
    if (list._num == 0) return;
    if (_head != null)
    {
      _tail._next = list._head;
      _tail = list._tail;
      _num += list._num;
    }
    else
    {
      _head = list._head;
      _tail = list._tail;
      _num = list._num;
    }
  }

  protected void add(link o)
  {
    // _next is reset because recycled nodes still point at their old successor.
    o._next = null;
    if (_head == null)
    {//first add to list
      _tail = o;
      _head = o;
    }
    else
    {
      _tail._next = o;
      _tail = o;
    }
    _num++;
  }

  public void clear()
  {
    _freelist.add(this);//memory store swap holding area
    _head=null;
    _tail=null;
    _num=0;
  }

  public LineSeg2d getFirst()
  {
    // On an empty list _head is null and this throws NullPointerException.
    return (LineSeg2d)_head._ob;
  }

  public link getFirstLink()
  {
    return _head;
  }
  
  public LineSeg2d getLast()
  {
    return (LineSeg2d)_tail._ob;
  }

  protected link makeNewLink(LineSeg2d o, link next)
  {
    link rtn = _freelist.removeFirstLink();//get from memory store holding area
    if (rtn != null)
    {
      rtn._ob = o;
      rtn._next = next;
    }
    else
      rtn=new link(o,null);
    return rtn;
  }

  public int num()
  {
    return _num;
  }
  
  public void prepend(LineSeg2d o)
  {
    prepend(makeNewLink(o,null));
  }

  public void prepend(LineSeg2dList list)
  {
    if (list._num == 0) return;
    if (_head != null)
    {
      list._tail._next = _head;
      _head = list._head;
      _num += list._num;
    }
    else
    {
      _head = list._head;
      _tail = list._tail;
      _num = list._num;
    }
  }

  protected void prepend(link o)
  {
    o._next = _head;
    if (_head == null)
    {
      _tail=o;//first added
      _head = o;
    }
    else
      _head = o;
    _num ++;
  }

  protected link removeFirstLink()
  {
    if (_num > 0)
    {
      // _tail is left as is when the list empties; add and prepend check _head, so it is
      // overwritten before use.
      link rtn=_head;
      _head=_head._next;
      _num--;
      return rtn;
    }
    else
      return null;
  }

  static 
  {
    _freelist=new LineSeg2dList();
  }
}
