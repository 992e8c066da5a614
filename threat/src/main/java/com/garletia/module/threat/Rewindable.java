/*
 * Declares rewind control for payloads; only rewind is called here.
 */
package com.garletia.module.threat;

public interface Rewindable {
    void willNotRewind();
    void rewind();
    boolean canRewind();
}
