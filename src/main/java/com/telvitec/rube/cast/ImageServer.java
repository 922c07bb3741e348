/*
 * Serves the cast image and a live drawing channel on port 8032. An accept thread hands each
 * connection to a ClientHandler, which either upgrades a request whose path ends in "socket" to a
 * framed binary channel or answers an HTTP GET for the image as PNG. Each channel gets a
 * SocketWorker, which writes EventBus drawing elements and raw frames from its own looper thread,
 * and a ChannelReader, which decodes incoming elements and posts them to the bus. Only the newest
 * channel stays open. sockets and activeClient are guarded by the instance lock.
 */
package com.telvitec.rube.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telvitec.rube.Logger;
import com.telvitec.rube.model.BitmapElement;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.model.LabelElement;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.model.VectorTextElement;
import com.telvitec.rube.util.CastMessage;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.IoUtils;
import com.telvitec.rube.util.ViewUtils;
import com.telvitec.rube.view.CanvasView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageServer {

    /**
     * Written unchanged to the channel client whenever event 23 arrives.
     */
    static final byte[] PING = {0, 0, 0, 5};
    public static final byte[] FRAME_END = {0, 0, 0, 8};
    static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.PNG;

    /**
     * Landscape bitmap redrawn from the shared canvas. Its generation id changes whenever it is
     * drawn on, which changes getUrl and lets clients tell stale frames apart.
     */
    final Bitmap image;
    Set<Socket> sockets = new HashSet<>();
    ServerSocket serverSocket;

    private Thread acceptThread;

    private final Canvas imageCanvas;
    private final String baseUrl;
    /**
     * Generation of CanvasView.sharedBitmap last recorded. It starts at -1, so the first drawFrame
     * with a null frame always draws.
     */
    private int lastGeneration = -1;

    private SocketWorker activeClient;

    /**
     * Falls back to the real display size while the canvas size is still negative. The longer side
     * becomes the width, so 1080x2340 yields a 2340x1080 image.
     */
    public ImageServer(Context context) {
        Point roughCanvasSize = CanvasView.canvasSize;
        if (roughCanvasSize.x < 0 || roughCanvasSize.y < 0) {
            roughCanvasSize = ViewUtils.getRealSize(context);
        }

        image = Bitmap.createBitmap(
                Math.max(roughCanvasSize.x, roughCanvasSize.y),
                Math.min(roughCanvasSize.x, roughCanvasSize.y),
                Bitmap.Config.RGB_565);
        imageCanvas = new Canvas(image);
        // Built once, so an address change after construction is not reflected in URLs.
        baseUrl = "http://" + localIp() + ":8032/img/";
    }

    public static String localIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.getName().contains("wlan")) {
                    for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
                            enumIpAddress.hasMoreElements();) {
                        InetAddress address = enumIpAddress.nextElement();
                        if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        return "0.0.0.0";
    }

    /**
     * With generation 42 this ends in "/img/42", which ClientHandler compares against the request
     * path.
     */
    public String getUrl() {
        return baseUrl + image.getGenerationId();
    }

    /**
     * A non-null, unrecycled frame is always drawn. Otherwise the shared canvas is drawn only if
     * its generation differs from the last one recorded. The generation is recorded in both cases,
     * so a later null-frame call skips an unchanged canvas.
     */
    public void drawFrame(Bitmap frame) {
        if (frame != null && !frame.isRecycled()) {
            ViewUtils.drawFitted(imageCanvas, frame);
        } else if (CanvasView.sharedBitmap != null
                && lastGeneration != CanvasView.sharedBitmap.getGenerationId()) {
            ViewUtils.drawFitted(imageCanvas, CanvasView.sharedBitmap);
        }
        if (CanvasView.sharedBitmap != null) {
            lastGeneration = CanvasView.sharedBitmap.getGenerationId();
        }
    }

    /**
     * Keeps a single channel client: the previous one is closed before it is replaced, and null
     * just closes the current one.
     */
    synchronized void setClient(SocketWorker newClient) {
        if (activeClient != null) {
            activeClient.close();
        }
        activeClient = newClient;
    }

    public synchronized void removeSocket(Socket socket) {
        sockets.remove(socket);
    }

    /**
     * Returns an empty string if the JSON cannot be built. w and h are the landscape image size.
     */
    public String getStatusJson() {
        String statusJson = "";
        try {
            statusJson = new JSONObject()
                    .put("type", 0)
                    .put("w", image.getWidth())
                    .put("h", image.getHeight())
                    .put("url", getUrl())
                    .toString();
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return statusJson;
    }

    /**
     * Closes sockets without removing them; each ClientHandler removes its own socket in its
     * finally block.
     */
    public synchronized void closeSockets() {
        for (Socket socket : sockets) {
            IoUtils.closeQuietly(socket);
        }
    }

    /**
     * Binds on all interfaces, and a bind failure throws to the caller before any thread starts.
     * The loop survives a failed accept and ends only after the server socket is closed.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(8032));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    try {
                        Socket socket = serverSocket.accept();
                        synchronized (ImageServer.this) {
                            sockets.add(socket);
                        }
                        new ClientHandler(socket).start();
                    } catch (IOException e) {
                        // keep receiving connections
                    }
                } while (!serverSocket.isClosed());
            }
        });
        // Daemon, so this thread never keeps the process alive.
        acceptThread.setDaemon(true);
        acceptThread.setName("Image Server");
        acceptThread.start();
    }

    /**
     * Order matters: closing the server socket ends the accept loop so that join can return, and
     * then open HTTP sockets are closed. After image.recycle, drawFrame and image requests no
     * longer work. setClient(null) closes the channel client.
     */
    public void stop() {
        try {
            IoUtils.closeQuietly(serverSocket);
            closeSockets();
            acceptThread.join();
        } catch (Exception e) {
            Logger.logError(e);
        }
        image.recycle();
        setClient(null);
    }

    /**
     * Reads framed messages until the stream fails or closes, which is also how a closed socket
     * ends this thread. Each payload starts with an int type. Types 2, 3, 4 and 9 are decoded as
     * elements and posted as event 21, type 5 posts the following int as event 20, and other types
     * are skipped.
     */
    private static class ChannelReader extends Thread implements DrawElement.LayerMapper {
        private final InputStream socketIn;

        ChannelReader(InputStream socketIn) {
            super("ChannelListener");
            this.socketIn = socketIn;
        }

        /**
         * Collapses every layer up to 999 to 0 and passes higher layers through, so 500 becomes 0
         * and 1200 stays 1200.
         */
        @Override
        public int mapLayer(int originalLayer) {
            return originalLayer <= 999 ? 0 : originalLayer;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    DataInputStream protoReader = new DataInputStream(
                            new ByteArrayInputStream(CastMessage.read(socketIn).getPayload()));

                    switch (protoReader.readInt()) {
                        case 2:
                            EventBus.post(21, new PolylineElement().read(protoReader, this));
                            break;

                        case 3:
                            EventBus.post(21, new VectorTextElement(null).read(protoReader, this));
                            break;

                        case 4:
                            EventBus.post(21, new BitmapElement().read(protoReader, this));
                            break;

                        case 5:
                            EventBus.post(20, protoReader.readInt());
                            break;

                        case 9:
                            EventBus.post(21, new LabelElement().read(protoReader, this));
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Writes to the channel on its own looper thread, so EventBus senders never block on the
     * socket. Elements from event 24 are queued under their wire type id. Events 23 and 27 queue
     * raw bytes under message 100.
     */
    private class SocketWorker extends HandlerThread implements Handler.Callback,
            EventBus.Listener {

        private final Handler handler;
        private final Socket socket;
        private OutputStream output;

        public SocketWorker(Socket socket, OutputStream output) {
            super("SockedThread");
            Logger.logInfo("Socked connected");
            // The thread is started before getLooper, which waits until the looper exists; the
            // handler is then bound to that looper.
            start();

            handler = new Handler(getLooper(), this);
            this.socket = socket;
            this.output = output;
            EventBus.register(this, 24, 23, 27);
        }

        /**
         * Unregisters so no new writes are queued. quit ends the looper and drops messages still
         * waiting.
         */
        public void close() {
            IoUtils.closeQuietly(socket);
            EventBus.unregister(this);
            quit();
        }

        @Override
        public void onEvent(int eventId, Object payload) {
            int messageId = 0;
            switch (eventId) {
                case 23:
                    // message 100 writes the raw bytes in obj
                    Message.obtain(handler, 100, PING).sendToTarget();
                    break;

                case 24:
                    if (payload instanceof VectorTextElement) {
                        messageId = 3;
                    } else if (payload instanceof BitmapElement) {
                        messageId = 4;
                    } else if (payload instanceof PolylineElement) {
                        messageId = 2;
                    } else if (payload instanceof LabelElement) {
                        messageId = 9;
                    }

                    // Element types not matched above leave messageId at 0 and are dropped.
                    if (messageId != 0) {
                        Message.obtain(handler, messageId, payload).sendToTarget();
                    }
                    break;

                case 27:
                    Message.obtain(handler, 100, payload).sendToTarget();
                    break;
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (msg.obj != null) {
                        IoUtils.writeBinaryFrame(output, (byte[]) msg.obj);
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 9:
                    try {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        DataOutputStream writer = new DataOutputStream(b);
                        writer.writeInt(msg.what);
                        ((DrawElement) msg.obj).write(writer);
                        IoUtils.writeBinaryFrame(output, b.toByteArray());
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Reads only the first request line, split on spaces, so "GET /img/42 HTTP/1.1" yields the
     * path "/img/42". A missing line or a line with no path throws, and the socket is then closed.
     */
    private class ClientHandler extends Thread {
        private final Socket socket;

        public ClientHandler(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            OutputStream output;
            boolean close = true;
            try {
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                output = socket.getOutputStream();
                String[] request = input.readLine().trim().split(" ");

                if (request[1].endsWith("socket")) {
                    IoUtils.handshake(socket, input);
                    // the socket stays open for the worker and reader threads
                    close = false;
                    setClient(new SocketWorker(socket, output));
                    new ChannelReader(socket.getInputStream()).start();
                } else if (request[0].equalsIgnoreCase("GET") && request[1].contains("img")) {
                    // "latest" redraws from the shared canvas first. Any other path must end with
                    // the current generation id: with generation 42, "/img/42" is served, while
                    // "/img/41" closes the connection with no reply.
                    if (request[1].endsWith("latest")) {
                        drawFrame(null);
                    } else if (!request[1].endsWith(image.getGenerationId() + "")) {
                        return;
                    }

                    PrintWriter writer = new PrintWriter(output);

                    writer.print("HTTP/1.1 200 OK\r\n");
                    writer.print("Connection: close\r\n");
                    writer.print("Content-Type: image/" + IMAGE_FORMAT.toString().toLowerCase(Locale.ENGLISH) + "\r\n");
                    writer.print("Pragma: no-cache\r\n");

                    // The whole PNG is compressed into memory first, so Content-Length is known
                    // before the body is sent.
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    image.compress(IMAGE_FORMAT, 100, responseBytes);

                    writer.print("Content-Length: " + responseBytes.size() + "\r\n");
                    writer.print("\r\n");
                    writer.flush();

                    responseBytes.writeTo(output);
                    output.flush();
                    responseBytes.close();

                    // The first image served in a session sets the shared flag and posts event 25,
                    // just as BitmapLoadTask does.
                    if (!CastService.firstFrameSent) {
                        CastService.firstFrameSent = true;
                        EventBus.post(25);
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
            } finally {
                // An upgraded channel socket stays open here, but it is still removed from sockets
                // below. From then on, only setClient or SocketWorker.close can close it.
                if (close) {
                    IoUtils.closeQuietly(socket);
                }
                removeSocket(socket);
            }
        }
    }
}
