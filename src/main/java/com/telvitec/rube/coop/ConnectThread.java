/*
 * Opens a client socket to the given address on port 4545 on its own thread. If the thread was not
 * cancelled in the meantime, it hands the socket to a new client-mode ConnectionManager, stores it
 * in CoopManager.connection and posts event 29. close() only sets a flag, which is checked before
 * and after the blocking connect, so a cancel takes effect once connect returns or times out.
 */
package com.telvitec.rube.coop;

import com.telvitec.rube.Logger;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Thread for connecting to a remote endpoint
 */

public class ConnectThread extends Thread implements Closeable {

    private final InetAddress address;
    /**
     * Volatile so a close() from another thread is seen by run().
     */
    private volatile boolean cancelled = false;

    public ConnectThread(InetAddress address) {
        this.address = address;
    }

    @Override
    public void close() {
        cancelled = true;
    }

    public void run() {
        if(!cancelled) {
            Socket socket = new Socket();
            try {
                socket.bind(null);
                // Waits at most 5000 ms; the port matches the one ListenerThread listens on.
                socket.connect(new InetSocketAddress(address.getHostAddress(), 4545), 5000);
            } catch(IOException e) {
                Logger.logError(e);
                IoUtils.closeQuietly(socket);
                return;
            }
            // Covers a close() that arrived while connect was blocking.
            if(cancelled) {
                IoUtils.closeQuietly(socket);
            } else {
                // Creating the manager shuts down any previous instance, and addConnection
                // performs the handshake.
                new ConnectionManager(false).addConnection(socket);
                CoopManager.connection = socket;
                EventBus.post(29);
            }
        }
    }
}
