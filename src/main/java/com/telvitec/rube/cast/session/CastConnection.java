/*
 * Connects to a cast device through the Google Play services cast API, launches the receiver
 * application once the client connects, and relays string messages both ways on one custom
 * namespace. The constructor builds and connects the GoogleApiClient. onConnected then either
 * launches the receiver or, after a suspension, registers the message callback again. Incoming
 * messages and the launch status go to CastService.loadImage, and a failure or receiver shutdown
 * ends the service through stopSelf. The launched and connectionSuspended flags are set by
 * callbacks and steer both onConnected and disconnect.
 */
package com.telvitec.rube.cast.session;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.cast.CastService;

import java.io.IOException;

public class CastConnection implements Cast.MessageReceivedCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, CastChannel
{

    final CastService service;
    final GoogleApiClient apiClient;
    /**
     * Set by onConnectionSuspended so the next onConnected is treated as a reconnection rather
     * than a fresh launch; it is cleared there and in disconnect.
     */
    private boolean connectionSuspended;
    /**
     * Becomes true only after a successful launch result; disconnect stops the receiver
     * application only while it is set.
     */
    boolean launched;

    @Override
    public void disconnect()
    {
        if (apiClient != null)
        {
            if (launched)
            {
                if (apiClient.isConnected())
                {
                    try
                    {
                        // The receiver app is stopped and the message callback dropped before the
                        // client disconnects, because both calls need a connected client.
                        Cast.CastApi.stopApplication(apiClient);
                        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, "urn:x-cast:com.telvitec.rube.cast");
                    }
                    catch (IOException e)
                    {
                        Logger.logError(e);
                    }
                    apiClient.disconnect();
                }
                // Cleared even when the client was no longer connected, so a later disconnect does
                // not try to stop the application again.
                launched = false;
            }
            // Shown on every disconnect that has a client, whether or not the receiver was ever
            // launched.
            ToastHelper.showLongToast(R.string.msg_cast_disconnected);
        }
        connectionSuspended = false;
    }

    public CastConnection(MediaRouter.RouteInfo selectedDevice, CastService service)
    {
        this.service = service;
        // The CastDevice is read from the selected route's extras; the listener stops the service
        // when the receiver application goes away.
        Cast.CastOptions.Builder apiOptions = Cast.CastOptions.builder(CastDevice.getFromBundle(selectedDevice.getExtras()),
                new Cast.Listener()
                {
                    @Override
                    public void onApplicationDisconnected(int statusCode)
                    {
                        Logger.log("application has stopped");
                        CastConnection.this.service.stopSelf();
                    }
                });
        apiClient = new GoogleApiClient.Builder(service)
                .addApi(Cast.API, apiOptions.build())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous: the outcome arrives at onConnected or onConnectionFailed.
        apiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        connectionSuspended = true;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        Logger.logInfo("Cast Connected");
        if (apiClient == null)
        {
            return;
        }

        try
        {
            // After a suspension the receiver is still launched, so only the message callback is
            // registered again, unless the hint says the app has stopped.
            if (connectionSuspended)
            {
                connectionSuspended = false;
                if (connectionHint != null
                        && connectionHint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING"))
                {
                    Logger.logInfo("App  is no longer running");
                    service.stopSelf();
                }
                else
                {
                    try
                    {
                        // This namespace must match the one used in send and disconnect, or
                        // messages will not reach this callback.
                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, "urn:x-cast:com.telvitec.rube.cast", this);
                    }
                    catch (IOException e)
                    {
                        Logger.logError(e);
                    }
                }
            }
            else
            {
                // Launch the receiver application
                Cast.CastApi.launchApplication(apiClient, "YOUR_CAST_APP_ID", false)
                        .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
                        {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result)
                            {
                                // On success the receiver's application status string goes to
                                // loadImage in the same way as an incoming message, and then the
                                // service is told the session is up; a failed launch ends the
                                // service.
                                if (result.getStatus().isSuccess())
                                {
                                    launched = true;
                                    try
                                    {
                                        Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                                                "urn:x-cast:com.telvitec.rube.cast", CastConnection.this);
                                    }
                                    catch (IOException e)
                                    {
                                        Logger.logError(e);
                                    }
                                    service.loadImage(result.getApplicationStatus());
                                    service.sendState(true);
                                }
                                else
                                {
                                    Logger.log("application could not launch");
                                    service.stopSelf();
                                }
                            }
                        });
            }
        }
        catch (Exception e)
        {
            // Any exception from the launch or registration path is only logged, and the service
            // keeps running.
            Logger.logError(e);
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message)
    {
        // Every message on the namespace goes to the service as image data, whatever it contains.
        service.loadImage(message);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // A failed connection ends the whole service that owns this connection.
        service.stopSelf();
    }

    @Override
    public void send(String message)
    {
        if (apiClient != null)
        {
            // The pending result returned by sendMessage is not checked.
            Cast.CastApi.sendMessage(apiClient, "urn:x-cast:com.telvitec.rube.cast", message);
        }
    }
}
