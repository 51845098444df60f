package com.renvevex.librcl;

import java.util.logging.Logger;

/**
 * Base class for every RCL message: the fields of its 16-byte header (UID, timeout, atomic flag)
 * and the priority it travels with.
 */
public abstract class AbstractMessage {

    protected static final Logger log = Logger.getLogger("com.renvevex.librcl");

    protected final ReliableConnectionLayer rcl;
    private final long uid;
    private final int priority;
    private final int timeout;
    private final boolean isAtomic;


    protected AbstractMessage(ReliableConnectionLayer rcl, long uid, int priority, int timeout,
            boolean isAtomic) {
        this.rcl = rcl;
        this.uid = uid;
        this.priority = priority;
        this.timeout = timeout;
        this.isAtomic = isAtomic;
    }


    public long getUID() { return uid; }

    public int getPriority() { return priority; }

    /**
     * In milliseconds.
     */
    public int getTimeout() { return timeout; }

    public boolean isAtomic() { return isAtomic; }


    protected abstract String getToStringValues();


    @Override
    public String toString() {
        return getClass().getSimpleName() + "[uid=" + Long.toHexString(uid) + ",priority=" +
                priority + ",timeout=" + timeout + ",atomic=" + isAtomic + getToStringValues() + "]";
    }
}
