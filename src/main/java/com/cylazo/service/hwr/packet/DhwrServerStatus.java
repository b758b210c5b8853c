/*
 * Lists four connection states, from disconnected through an active session.
 */
package com.cylazo.service.hwr.packet;

public enum DhwrServerStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    SESSION,
}
