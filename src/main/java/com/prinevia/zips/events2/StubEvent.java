package com.prinevia.zips.events2;

/**
 * Carries no data; toString throws NullPointerException, so instances must never be concatenated
 * into strings or logged.
 */
public class StubEvent {

    // This event has no printable form
    @Override
    public String toString() {
        throw null;
    }
}
