/*
 * Sends text to a cast receiver and ends the session, whatever the transport.
 */
package com.telvitec.rube.cast.session;

/**
 * A bidirectional channel to the cast receiver
 */
public interface CastChannel
{

    /**
     * End the communications session
     */
    void disconnect();

    void send(String message);

}
