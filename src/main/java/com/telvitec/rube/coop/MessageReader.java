/*
 * Reader thread for one connection: reads one code byte at a time, decodes the matching payload
 * and calls the listener on this thread, not on the UI thread. End of stream or any exception
 * disconnects the connection. As the LayerMapper passed to each element's read, it rewrites layer
 * ids that arrive from a client to the id the server gave that client.
 */
package com.telvitec.rube.coop;

import com.telvitec.rube.Logger;
import com.telvitec.rube.model.BitmapElement;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.model.LabelElement;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.model.VectorTextElement;
import com.telvitec.rube.util.IoUtils;

import java.io.DataInputStream;

/**
 * Object receiver thread
 */
public class MessageReader extends Thread implements DrawElement.LayerMapper {
    private final ConnectionWriter connection;
    private final ConnectionListener listener;
    private final DataInputStream input;

    public MessageReader(ConnectionWriter connection, ConnectionListener listener, DataInputStream input) {
        this.connection = connection;
        this.listener = listener;
        this.input = input;
    }

    /**
     * On a server, a client has remoteId 0 and, for example, localId 5, so layer 1 becomes 5. On a
     * client, remoteId is the assigned id, which is not 0, so layers stay as they are.
     */
    @Override
    public int mapLayer(int originalLayerId) {
        // Everything received from a friend with id 0 goes to the layer of the id assigned
        // to that friend; otherwise the layer is kept.
        return connection.remoteId == 0 ? connection.localId : originalLayerId;
    }

    public void run() {
        try {
            while(true) {
                // read() returns one byte as 0 to 255, or -1 at end of stream.
                switch(input.read()) {
                    case -1:
                        // Stream closed by the other side
                        connection.disconnect();
                        return;
                    case 100:
                        listener.onMessage(connection, 100, IoUtils.readBitmap(input));
                        break;
                    case 101:
                        listener.onMessage(connection, 101, new BitmapElement().read(input, this));
                        break;
                    case 102:
                        listener.onMessage(connection, 102, new PolylineElement().read(input, this));
                        break;
                    case 104:
                        listener.onMessage(connection, 104, new VectorTextElement(null).read(input, this));
                        break;
                    case 105:
                        listener.onMessage(connection, 105, new LabelElement().read(input, this));
                        break;
                    case 103:
                        // The two-byte layer id is mapped here, because this message has no
                        // element to map it.
                        listener.onMessage(connection, 103, mapLayer(input.readChar()));
                        break;
                    case 200:
                        // ConnectionManager answers by disconnecting and removing this connection.
                        listener.onMessage(connection, 200, null);
                        break;
                }
            }
        } catch(Exception e) {
            Logger.logError(e);
            // A decode or stream failure ends the connection through the same path as end of
            // stream.
            connection.disconnect();
        }
    }
}
