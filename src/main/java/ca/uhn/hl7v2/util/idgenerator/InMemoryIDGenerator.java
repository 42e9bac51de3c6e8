/*
 * Hands out numeric string IDs from an atomic counter that starts at zero and is stepped by the
 * inherited increment; reset returns it to zero.
 */
package ca.uhn.hl7v2.util.idgenerator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple in-memory implementation, based upon {@link AtomicLong}.
 *
 */
public class InMemoryIDGenerator extends IDGenerator.OrderedSupport {

    private final AtomicLong al;


    public InMemoryIDGenerator() {
        super();
        al = new AtomicLong(0);
    }


    InMemoryIDGenerator(long increment) {
        super(increment);
        al = new AtomicLong(0);
    }


    public String getID() throws IOException {
        // getAndAdd returns the value before adding, so increment 1 yields "0", "1", "2".
        return Long.toString(al.getAndAdd(getIncrement()));
    }


    public synchronized void reset() {
        set(0);
    }


    protected void set(long l) {
        al.set(l);
    }
}
