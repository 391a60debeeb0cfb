/*
 * Stand-in for the queue host of the maker's SDK (com.tencent.mbox), which is served nowhere. It
 * holds what QueueWorker reads through n.a, n.b and n.c (the running flag, the lock and the pending
 * requests) and takes the requests a worker hands over through n.a(host, request, worker, flag),
 * keeping for each the worker that took it. Sending a request on is the SDK's own server work and
 * is not rebuilt here.
 */
package com.tencent.mbox;

import java.util.Vector;

import unnamed.QueueWorker;

public class n {

    private volatile boolean running = true;

    private final Object lock = new Object();

    private final Vector pending = new Vector();

    /** Requests handed over, in order, and beside each the worker that took it. */
    public final Vector taken = new Vector();

    public final Vector takers = new Vector();

    public static boolean a(n host) {
        return host.running;
    }

    public static Object b(n host) {
        return host.lock;
    }

    public static Vector c(n host) {
        return host.pending;
    }

    public static void a(n host, u request, QueueWorker worker, boolean flag) {
        synchronized (host.taken) {
            host.taken.addElement(request);
            host.takers.addElement(worker);
        }
    }

    /** Queues a request and wakes a waiting worker. */
    public void add(u request) {
        synchronized (lock) {
            pending.addElement(request);
            lock.notifyAll();
        }
    }

    /** Ends the queue: every worker returns at its next check. */
    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
}
