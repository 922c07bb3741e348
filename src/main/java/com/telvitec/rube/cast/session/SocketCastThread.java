/*
 * Implements CastChannel over a TCP socket instead of the cast API. The constructor starts this
 * HandlerThread and queues message 2 on its looper. That message blocks while it accepts one
 * incoming connection, then reports to CastService through the main handler. Outgoing text is
 * queued as message 1 and written as a text frame on the same thread, so sends wait behind the
 * accept. A separate ReaderThread parses CastMessage frames from the socket and posts each
 * payload, decoded as UTF-8, to service.loadImage.
 */
package com.telvitec.rube.cast.session;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telvitec.rube.Logger;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.util.CastMessage;
import com.telvitec.rube.util.IoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Development cast channel: talks to the receiver over a plain TCP socket on the local network
 */
public class SocketCastThread extends HandlerThread implements Handler.Callback, CastChannel
{

    final CastService service;
    /**
     * Created on the constructing thread, so service callbacks posted here run on that thread and
     * not on this one.
     */
    final Handler handler;
    private final Handler messageHandler;
    private Socket socket;
    private ServerSocket serverSocket;
    private OutputStream output;

    public SocketCastThread(CastService service)
    {
        super("Dev cast service");
        this.service = service;
        handler = new Handler();
        // The thread must be started before getLooper, which waits until the looper exists.
        start();
        messageHandler = new Handler(getLooper(), this);
        // Queued first so that the accept runs before any send.
        messageHandler.sendEmptyMessage(2);

        // Try to start cast reciever
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // A background HTTP request is made and its response is read and thrown away; any
                // failure is only logged.
                try
                {
                    URL url = new URL("http://192.168.43.42:8080/connecttoreceiver");
                    InputStream input = url.openConnection().getInputStream();
                    IoUtils.copy(input, new ByteArrayOutputStream());
                }
                catch (Exception e)
                {
                    Logger.logError(e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Runs until a read fails, which includes disconnect closing the socket; each parsed frame
     * goes to the service on the constructing thread.
     */
    private class ReaderThread extends Thread
    {

        private final InputStream input;

        ReaderThread(InputStream input)
        {
            this.input = input;
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    final CastMessage message = CastMessage.read(input);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            service.loadImage(new String(message.getPayload(), StandardCharsets.UTF_8));
                        }
                    });
                }
                catch (IOException e)
                {
                    Logger.logError(e);
                    return;
                }
            }
        }

    }

    @Override
    public void disconnect()
    {
        // Closing the socket also makes the ReaderThread's blocked read fail, which ends that
        // thread; quit then stops this looper and drops any queued sends.
        IoUtils.closeAll(socket);
        IoUtils.closeAll(serverSocket);
        quit();
    }

    @Override
    public void send(String message)
    {
        // Only queues the text; handleMessage does the write on this thread.
        messageHandler.obtainMessage(1, message).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg.what == 2)
        {
            // Holds the result across the try so it can be posted afterwards; it starts true and
            // stays true if the accept or the read fails.
            final AtomicBoolean waitForReceiver = new AtomicBoolean(true);
            try
            {
                serverSocket = new ServerSocket();
                serverSocket.bind(new InetSocketAddress(8055));
                // Blocks this thread until one client connects; only that one connection is used.
                socket = serverSocket.accept();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String requestHeaders = reader.readLine();
                // Only the first line of the request is read: if it contains "wait", the service
                // later gets false, and otherwise true.
                waitForReceiver.set(!requestHeaders.contains("wait"));
                // The listening socket is closed once a client is connected, so no further clients
                // are accepted.
                IoUtils.closeAll(serverSocket);
                output = socket.getOutputStream();
                new ReaderThread(socket.getInputStream()).start();
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.sendState(waitForReceiver.get());
                }
            });
        }
        else if (msg.what == 1)
        {
            // Writes happen on this thread, in the order send was called.
            IoUtils.writeTextFrame(output, (String) msg.obj);
        }
        return true;
    }

}
