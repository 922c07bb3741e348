/*
 * Handles one friend's socket. The HandlerThread serializes every outgoing write through its
 * Handler, so any thread can call send. The constructor starts the thread and then exchanges
 * handshakes on the calling thread, which sets localId, remoteId and the title. Incoming data is
 * read by a MessageReader, which setListener starts whenever it gets a non-null listener.
 * disconnect closes the socket, notifies the current listener and stops the looper.
 */
package com.telvitec.rube.coop;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.IoUtils;
import com.telvitec.rube.view.CanvasView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Encapsulates all the communication with a single friend
 */

public class ConnectionWriter extends HandlerThread implements Handler.Callback {

    private final String title;
    private final DataOutputStream output;
    private final DataInputStream input;
    private final Socket socket;
    private final Handler handler;
    private ConnectionListener listener;
    public final int localId, remoteId;

    public ConnectionWriter(Socket socket, Handshake localHandshake) throws IOException {
        super("ConnectionWriter");
        this.socket = socket;
        output = new DataOutputStream(socket.getOutputStream());
        input = new DataInputStream(socket.getInputStream());
        // The thread must run before getLooper(), which waits until the looper exists.
        start();
        handler = new Handler(getLooper(), this);

        // Handshake
        // First send our device info: address, device name and id
        Handshake remoteHandshake = new Handshake();
        try {
            // Both ends write before reading, so neither one waits for the other to speak first.
            localHandshake.write(output);
            localId = localHandshake.id;

            // Then read the same info from the other tablet
            remoteHandshake.read(input);
            remoteId = remoteHandshake.id;
        } catch (IOException e) {
            // The connection is given up, so its thread ends too.
            quit();
            throw e;
        }

        String unknown = AppState.getContext().getString(R.string.msg_unknown);
        title = BitmapExtractor.firstNonEmpty(unknown, remoteHandshake.deviceName, socket.getInetAddress().getHostAddress());
    }

    /**
     * Synchronized with setListener so the listener cannot change during the notify; this method
     * is called from the reader thread, the writer thread and the UI.
     */
    public synchronized void disconnect() {
        IoUtils.closeQuietly(socket);
        if(listener != null) {
            listener.onConnectionClosed(this);
        }
        // After quit, messages queued with send are no longer written.
        quit();
    }

    /**
     * Queue the message to be sent on the writer thread. Drawn elements have to implement
     * {@link com.telvitec.rube.model.DrawElement}.
     * @param message the message code ({@link Message#what})
     * @param data data object to be sent
     */
    public void send(int message, Object data) {
        // Returns at once; messages are written on this thread in the order they were sent.
        handler.obtainMessage(message, data).sendToTarget();
    }

    /**
     * Sets the listener object, which can be null. Listener receives the messages received from the
     * remote tablet.
     * @param listener the listener object
     */
    public synchronized void setListener(ConnectionListener listener) {
        this.listener = listener;
        if(this.listener != null) {
            // The reader keeps the listener it was given, so a later setListener(null) does not
            // change what that reader calls.
            new MessageReader(this, this.listener, input).start();
        }
    }

    /**
     * Message processing and sending - done on this thread, not on the UI thread
     * @param msg a message
     * @return whether the message has been fully handled and processed
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch(msg.what) {
                case 100:
                    // Every message starts with a one-byte code, which MessageReader switches on.
                    output.write(msg.what);
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap falls back to the shared canvas bitmap.
                    IoUtils.writeBitmap(bitmap == null ? CanvasView.sharedBitmap : bitmap, output);
                    output.flush();
                    return true;
                case 101:
                case 102:
                case 104:
                case 105:
                    // Messages with DrawElement objects
                    output.write(msg.what);
                    ((DrawElement) msg.obj).write(output);
                    output.flush();
                    return true;
                case 103:
                    // Only the layer ID, the receiver maps it
                    output.write(msg.what);
                    // Written as a two-byte char; the reader uses readChar and then maps the
                    // value.
                    output.writeChar(BitmapExtractor.toInt(msg.obj, 0));
                    output.flush();
                    return true;
                case 200:
                    // End of session
                    output.write(msg.what);
                    output.flush();
                    // Closes the socket only after the end-of-session byte has been flushed.
                    disconnect();
                    return true;
            }
        } catch(Exception e) {
            // Any failure, including a closed socket or a wrong payload type, drops this
            // connection.
            Logger.logError(e);
            disconnect();
        }
        // Codes not handled above are reported as unhandled.
        return false;
    }

    @Override
    public String toString() {
        // The remote title is the text shown in FriendAdapter and used by
        // ConnectionManager.updateTitle.
        return title;
    }
}
