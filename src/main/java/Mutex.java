/**
 * A lock held by at most one thread.  Locking again from the thread
 * that holds it returns at once, and one unlock() releases it
 * whatever the number of lock() calls.  Threads get the lock in the
 * order they asked for it, so a thread that unlocks and locks again
 * at once waits behind a thread that is already waiting.
 */
class Mutex
{
   public synchronized void lock()
   {
      Thread me = Thread.currentThread();

      // A repeated lock from the holder takes no ticket, so a single unlock() releases it.
      if (_owner == me) return;

      long ticket = _next_ticket++;

      // notifyAll wakes every waiter, but only the one whose ticket equals _serving may go on; the
      // others wait again.
      while (_owner != null || ticket != _serving) {
         try {
            wait();
         } catch (InterruptedException ex) {
         }
      }

      _owner = me;
      _serving++;
   }


   /**
    * Does nothing unless the calling thread holds the lock.
    */
   public synchronized void unlock()
   {
      if (_owner != Thread.currentThread()) return;

      _owner = null;

      notifyAll();
   }


   protected Thread _owner;

   /**
    * Tickets handed out to waiting threads, and the one to be served
    * next.
    */
   protected long _next_ticket;
   protected long _serving;
}
