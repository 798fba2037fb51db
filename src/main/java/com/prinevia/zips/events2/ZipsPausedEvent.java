/*
 * Dataless signal, a new instance per post, logged as its name.
 */
package com.prinevia.zips.events2;

public class ZipsPausedEvent {

    @Override
    public String toString() {
        return "ZipsPausedEvent";
    }
}
