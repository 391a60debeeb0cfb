/*
 * Runs a thread that repeatedly takes the first element from the collection returned by n.c(host)
 * and passes it to n.a(host, request, this, false). It loops while n.a(host) holds, waiting on the
 * lock object from n.b(host) whenever the collection is empty. The lock is released before the 100
 * ms pause and the hand-off, so other threads can add elements meanwhile.
 */
package unnamed;

public final class QueueWorker extends Thread {

	volatile public boolean running;

	private com.tencent.mbox.n host;

	public QueueWorker(com.tencent.mbox.n queueHost) {
		this.host = queueHost;
		this.running = false;
	}

	public final void run() {
		while (com.tencent.mbox.n.a(host)) {
			com.tencent.mbox.u request;
			synchronized (com.tencent.mbox.n.b(host)) {
				while (com.tencent.mbox.n.c(host).size() == 0) {
					try {
						com.tencent.mbox.n.b(host).wait();
					} catch (InterruptedException e) {
					}
					// A wake-up after n.a(host) turns false ends the thread without taking an
					// element.
					if (!com.tencent.mbox.n.a(host)) {
						return;
					}
				}

				request = (com.tencent.mbox.u) com.tencent.mbox.n.c(host).firstElement();
				// a normal-priority worker leaves such requests in the queue and retries later
				if (getPriority() == NORM_PRIORITY && request.d == 1) {
					try {
						sleep(400);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				com.tencent.mbox.n.c(host).removeElement(request);
			}

			try {
				sleep(100);
			} catch (InterruptedException e1) {
			}
			running = false;
			com.tencent.mbox.n.a(host, request, this, false);
		}
	}
}
