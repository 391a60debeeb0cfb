/*
 * QueueWorker is started by the mbox SDK, never by the game. This example does the SDK's part on
 * the stand-in (stubs/com/tencent/mbox): it queues requests, starts a worker of normal priority and
 * one of raised priority, shows which worker took each request, and stops both.
 *
 * Run from the project root:  mvn -q compile && java -cp target/classes examples/QueueWorkerExample.java
 */

import com.tencent.mbox.n;
import com.tencent.mbox.u;

import unnamed.QueueWorker;

public class QueueWorkerExample {

    public static void main(String[] args) throws InterruptedException {
        n host = new n();
        int[] kinds = { 1, 1, 1, 0, 0, 0, 1 };
        for (int i = 0; i < kinds.length; i++) {
            host.add(new u(kinds[i]));
        }
        QueueWorker normal = new QueueWorker(host);
        QueueWorker raised = new QueueWorker(host);
        normal.setName("normal");
        raised.setName("raised");
        raised.setPriority(Thread.NORM_PRIORITY + 1);
        normal.start();
        raised.start();
        for (int wait = 0; host.taken.size() < kinds.length && wait < 100; wait++) {
            Thread.sleep(100);
        }
        host.stop();
        normal.join();
        raised.join();
        boolean onlyRaised = true;
        for (int i = 0; i < host.taken.size(); i++) {
            u request = (u) host.taken.elementAt(i);
            Thread taker = (Thread) host.takers.elementAt(i);
            System.out.println("request with d=" + request.d + " taken by the " + taker.getName() + " worker");
            onlyRaised &= request.d != 1 || taker == raised;
        }
        System.out.println(host.taken.size() + " of " + kinds.length + " requests taken; requests with d=1 taken only by the raised worker: " + onlyRaised);
        System.out.println("both workers stopped: " + (!normal.isAlive() && !raised.isAlive()));
    }
}
