/*
 * Holds an immutable pairing of an integer ID with a long time value.
 */
package com.elvonex.entity;

public class IDTimePair {
    public final int id;
    public final long time;

    public IDTimePair(int id, long time) {
        this.id = id;
        this.time = time;
    }
}
