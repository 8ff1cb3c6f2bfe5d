/*
 * Checks the lock's rules with real threads: a second lock by the holder returns, an unlock from a
 * thread that does not hold it is ignored, and a holder that unlocks and locks again at once comes
 * after the thread already waiting.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MutexTest {

    @Test(timeout = 10000)
    public void lockAgainReturnsAndOneUnlockReleases() throws Exception {
        Mutex m = new Mutex();
        m.lock();
        // Returns at once, as this thread already owns the lock.
        m.lock();
        m.unlock();
        Thread other = new Thread(m::lock);
        other.start();
        other.join(5000);
        assertFalse("one unlock releases a lock taken twice", other.isAlive());
    }

    @Test(timeout = 10000)
    public void unlockFromAnotherThreadDoesNothing() throws Exception {
        Mutex m = new Mutex();
        m.lock();
        Thread stranger = new Thread(m::unlock);
        stranger.start();
        stranger.join();
        Thread waiter = new Thread(m::lock);
        waiter.start();
        RunningIllus3D.waitUntilWaiting(waiter);
        Thread.sleep(100);
        // The stranger's unlock was ignored, so the waiter is still blocked after 100 ms.
        assertTrue("the lock is still held", waiter.isAlive());
        m.unlock();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test(timeout = 10000)
    public void unlockThenLockHandsOverToTheWaitingThread() throws Exception {
        Mutex m = new Mutex();
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        m.lock();
        Thread waiter = new Thread(() -> {
            m.lock();
            order.add("waiter");
            m.unlock();
        });
        waiter.start();
        RunningIllus3D.waitUntilWaiting(waiter);
        m.unlock();
        // The waiter's earlier ticket puts it first, so this lock waits until the waiter unlocks;
        // the order must be waiter, then holder.
        m.lock();
        order.add("holder");
        m.unlock();
        waiter.join(5000);
        assertEquals(List.of("waiter", "holder"), order);
    }
}
