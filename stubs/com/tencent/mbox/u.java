/*
 * Stand-in for a request of the maker's SDK (com.tencent.mbox), which is served nowhere. QueueWorker
 * reads only d: 1 marks a request that only a worker of raised priority takes.
 */
package com.tencent.mbox;

public class u {

    public int d;

    public u(int d) {
        this.d = d;
    }
}
