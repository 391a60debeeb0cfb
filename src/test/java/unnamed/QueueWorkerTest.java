/*
 * Queues one request marked 1 and one marked 0 on the host, and checks that a worker at normal
 * priority takes neither within 800 ms. A worker one step above normal then takes both, the marked
 * one included, and stop lets both threads end.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tencent.mbox.n;
import com.tencent.mbox.u;

// QueueWorker on the SDK stand-in: a worker of normal priority leaves the requests marked 1.
public class QueueWorkerTest {

    @Test
    public void onlyTheRaisedWorkerTakesRequestsMarkedOne() throws InterruptedException {
        n host = new n();
        u marked = new u(1);
        host.add(marked);
        host.add(new u(0));
        QueueWorker normal = new QueueWorker(host);
        normal.start();
        Thread.sleep(800);
        assertEquals("the marked request blocks the normal worker", 0, host.taken.size());
        QueueWorker raised = new QueueWorker(host);
        raised.setPriority(Thread.NORM_PRIORITY + 1);
        raised.start();
        for (int i = 0; i < 50 && host.taken.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, host.taken.size());
        // taken and takers grow together under one lock, so the marked request's index names the
        // worker that took it.
        assertSame(raised, host.takers.elementAt(host.taken.indexOf(marked)));
        host.stop();
        normal.join(2000);
        raised.join(2000);
        assertFalse(normal.isAlive() || raised.isAlive());
    }
}
