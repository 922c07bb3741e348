/*
 * Server side: accepts connections on port 4545 until closed. Each socket goes to the current
 * ConnectionManager, and a server-mode one is created when none exists; then event 29 is posted.
 * close() closes the server socket, which makes a blocked accept throw and end the loop. Both
 * close() and openServerSocket are synchronized, so a close that comes first stops the socket from
 * being opened.
 */
package com.telvitec.rube.coop;

import com.telvitec.rube.Logger;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread for listening for incoming connections. Uses a ServerSocket
 */

public class ListenerThread extends Thread implements Closeable {

    private boolean closed = false;
    private ServerSocket serverSocket;

    private synchronized void openServerSocket() throws IOException {
        if(!closed) {
            serverSocket = new ServerSocket(4545);
        }
    }

    @Override
    public synchronized void close() {
        IoUtils.closeQuietly(serverSocket);
        closed = true;
    }

    @Override
    public void run() {
        try {
            openServerSocket();
        } catch(IOException ioe) {
            Logger.logError(ioe);
            return;
        }
        try {
            // Accept connections until closed
            while(true) {
                // Blocks until a new connection is received
                Socket socket = serverSocket.accept();
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                // The manager is null again after shutdown, so the next friend starts a new server
                // session.
                if(connectionManager == null) {
                    connectionManager = new ConnectionManager(true);
                }
                connectionManager.addConnection(socket);
                EventBus.post(29);
                // Checked only after handling, so a socket accepted during close is still added.
                if(closed) break;
            }
        } catch(Exception e) {
            Logger.logError(e);
        }
        // Also reached after an exception, so the port is released on every exit.
        IoUtils.closeQuietly(serverSocket);
    }
}
