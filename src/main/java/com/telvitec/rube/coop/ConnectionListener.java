/*
 * Receives each message decoded from a connection, and a notice when that connection closes.
 */
package com.telvitec.rube.coop;

public interface ConnectionListener {
    void onMessage(ConnectionWriter connectionWriter, int message, Object data);

    void onConnectionClosed(ConnectionWriter connectionWriter);
}
