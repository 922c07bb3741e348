/*
 * Singleton hub of a coop session that holds every ConnectionWriter; constructing a new one shuts
 * the previous one down. It subscribes to local events 22, 23 and 24 and sends each one to all
 * friends under a wire code. Incoming messages arrive on reader threads through onMessage and
 * become local events 19, 20 or 21. A server also relays them to every other friend. A server
 * accepts up to eight friends with ids 2 to 9, while a client keeps a single connection and sends
 * id 0. Changes in the friend count are posted as event 18, and shutdown posts 0.
 */
package com.telvitec.rube.coop;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.model.BitmapElement;
import com.telvitec.rube.model.LabelElement;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.model.VectorTextElement;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.IoUtils;
import com.telvitec.rube.view.CanvasView;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager implements ConnectionListener, EventBus.Listener {

    public final boolean isServer;
    private static ConnectionManager instance = null;
    /**
     * Copy-on-write because reader threads, writer threads and the UI add, remove and iterate at
     * the same time; each loop sees a snapshot.
     */
    public final List<ConnectionWriter> connections;
    public static String title = "Nexus 7";

    public ConnectionManager(boolean isServer) {
        // The old session's connections are closed and CoopManager is reset before this one takes
        // over.
        if(instance != null) {
            instance.shutdown();
        }
        this.isServer = isServer;
        connections = new CopyOnWriteArrayList<>();
        instance = this;
        EventBus.register(this, 22, 23, 24);
    }

    private void broadcastExcept(int excludeId, int message, Object data) {
        for(ConnectionWriter connection : connections) {
            // An excludeId of -1 matches no connection, since ids are 0 or 2 to 9, so the message
            // reaches everyone.
            if(connection.localId != excludeId) {
                connection.send(message, data);
            }
        }
    }

    public static boolean isActive() {
        return instance != null;
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    private int nextFreeId() {
        // Indexed by localId, which stays below 10 because this method only hands out 2 to 9.
        boolean[] taken = new boolean[10];
        for(ConnectionWriter connection : connections) {
            taken[connection.localId] = true;
        }
        // Ids 0 and 1 are never assigned; with eight friends connected this returns -1, and
        // addConnection refuses the ninth.
        for(int i = 2; i < 10; i++) {
            if(!taken[i]) return i;
        }
        return -1;
    }

    private void updateTitle() {
        // Shows a single friend by name and otherwise the formatted count.
        if(connections.size() == 1) {
            title = connections.get(0).toString();
        } else {
            title = AppState.getContext().getString(R.string.msg_num_friends, connections.size());
        }
    }

    @Override
    public void onEvent(int message, Object data) {
        switch(message) {
            case 24:
                // Send the drawn element
                if (data instanceof VectorTextElement) {
                    // The element's class chooses the wire code, and any other type is dropped
                    // without being sent.
                    message = 104;
                } else if (data instanceof BitmapElement) {
                    message = 101;
                } else if (data instanceof PolylineElement) {
                    message = 102;
                } else if(data instanceof LabelElement) {
                    message = 105;
                } else {
                    message = 0;
                }
                if(message != 0) {
                    broadcastExcept(-1, message, data);
                }
                break;
            case 22:
                // Broadcast the whole bitmap
                broadcastExcept(-1, 100, data);
                break;
            case 23:
                // Broadcast the selected layer
                broadcastExcept(-1, 103, data);
                break;
        }
    }

    @Override
    public void onConnectionClosed(ConnectionWriter connectionWriter) {
        // remove() returns false on a repeat call, which makes this method idempotent when
        // disconnect and onMessage both reach it.
        if(!connections.remove(connectionWriter)) {
            return; // already closed
        }
        if(connections.isEmpty()) {
            // When the last friend leaves, the session ends and shutdown posts 0.
            shutdown();
        } else {
            updateTitle();
            EventBus.post(18, connections.size());
        }
    }

    @Override
    public void onMessage(ConnectionWriter connectionWriter, int message, Object data) {
        // Drops data from connections already removed, for example by a reader thread that is
        // still running after shutdown.
        if(!connections.contains(connectionWriter)) {
            Logger.log("Ignoring data");
            return;
        }
        // Relays the original code to everyone except the sender; 200 only concerns the sender and
        // is not passed on.
        if(isServer && message != 200) { // Relay the data to the other friends
            broadcastExcept(connectionWriter.localId, message, data);
        }
        int code;
        switch(message) {
            case 100:
                code = 19;
                break;
            case 103:
                code = 20;
                break;
            case 101:
            case 104:
            case 102:
            case 105:
                code = 21;
                break;
            case 200:
                // disconnect may already have called onConnectionClosed, and in that case the call
                // below returns early.
                connectionWriter.disconnect();
                onConnectionClosed(connectionWriter);
                return;
            default:
                Logger.log("Unknown message received");
                return;
        }
        EventBus.post(code, data);
    }

    public boolean addConnection(Socket socket) {
        // A client accepts only its first connection.
        if(isServer || connections.isEmpty()) {
            Handshake handshake = new Handshake();
            ConnectionWriter connectionWriter;
            try {
                if(isServer) {
                    // Assign a free id; refuse the connection when none is left
                    handshake.id = nextFreeId();
                    if(handshake.id >= 2) {
                        connectionWriter = new ConnectionWriter(socket, handshake);
                        // Sends the current shared bitmap first, queued on the writer thread, so a
                        // new friend starts from the same picture.
                        connectionWriter.send(100, CanvasView.sharedBitmap);
                    } else {
                        IoUtils.closeQuietly(socket);
                        return false;
                    }
                } else {
                    handshake.id = 0;
                    connectionWriter = new ConnectionWriter(socket, handshake);
                }
            } catch (Exception exception) {
                Logger.logError(exception);
                IoUtils.closeQuietly(socket);
                if(connections.isEmpty()) {
                    shutdown();
                }
                return false;
            }
            // Added before setListener starts the reader thread, so its first message passes the
            // contains check in onMessage.
            connections.add(connectionWriter);
            connectionWriter.setListener(this);
            updateTitle();
            EventBus.post(18, connections.size());
            return true;
        } else {
            Logger.log("Adding more that one connections on a client");
            IoUtils.closeQuietly(socket);
        }
        return false;
    }

    public synchronized void shutdown() {
        EventBus.unregister(this);
        for(ConnectionWriter connection : connections) {
            // Clearing the listener first keeps disconnect from calling onConnectionClosed, which
            // could otherwise call shutdown again.
            connection.setListener(null);
            if(isServer) {
                connection.disconnect();
            } else {
                // On a client, the writer thread sends the end-of-session code and then
                // disconnects itself.
                connection.send(200, null);
            }
        }
        CoopManager.reset(AppState.getContext());
        connections.clear();
        // After this, isActive() is false, and ListenerThread creates a fresh manager on its next
        // connection.
        instance = null;
        EventBus.post(18, 0);
    }
}
