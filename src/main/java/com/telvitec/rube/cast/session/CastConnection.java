package com.telvitec.rube.cast.session;

import android.os.Bundle;
import android.support.a.a.g;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.a;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.cast.CastService;

import java.io.IOException;

public class CastConnection implements a.e, c.b, c.c_2, CastChannel
{

    final CastService service;
    final c apiClient;
    private boolean connectionSuspended;
    boolean launched;

    @Override
    public void disconnect()
    {
        if (apiClient != null)
        {
            if (launched)
            {
                if (apiClient.d())
                {
                    try
                    {
                        com.google.android.gms.cast.a.b.a(apiClient);
                        com.google.android.gms.cast.a.b.a(apiClient, "urn:x-cast:com.telvitec.rube.cast");
                    }
                    catch (IOException e)
                    {
                        Logger.logError(e);
                    }
                    apiClient.c();
                }
                launched = false;
            }
            ToastHelper.showLongToast(R.string.msg_cast_disconnected);
        }
        connectionSuspended = false;
    }

    public CastConnection(g.f selectedDevice, CastService service)
    {
        this.service = service;
        a.c.a_2 apiOptions = com.google.android.gms.cast.a.c.a(CastDevice.b(selectedDevice.k()),
                new a.d()
                {
                    @Override
                    public void a(int statusCode)
                    {
                        Logger.log("application has stopped");
                        CastConnection.this.service.stopSelf();
                    }
                });
        apiClient = new c.a(service)
                .a(com.google.android.gms.cast.a.a_4, apiOptions.a())
                .a((c.b) this)
                .a((c.c_2) this)
                .b();
        apiClient.b();
    }

    @Override
    public void a(int cause)
    {
        connectionSuspended = true;
    }

    @Override
    public void a(Bundle connectionHint)
    {
        Logger.logInfo("Cast Connected");
        if (apiClient == null)
        {
            return;
        }

        try
        {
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
                        com.google.android.gms.cast.a.b.a(apiClient, "urn:x-cast:com.telvitec.rube.cast", this);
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
                com.google.android.gms.cast.a.b.a(apiClient, "YOUR_CAST_APP_ID", false)
                        .a(new com.google.android.gms.common.api.g<a.a_2>()
                        {
                            @Override
                            public void a(a.a_2 result)
                            {
                                if (result.b().e())
                                {
                                    launched = true;
                                    try
                                    {
                                        com.google.android.gms.cast.a.b.a(apiClient,
                                                "urn:x-cast:com.telvitec.rube.cast", CastConnection.this);
                                    }
                                    catch (IOException e)
                                    {
                                        Logger.logError(e);
                                    }
                                    service.loadImage(result.a());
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
            Logger.logError(e);
        }
    }

    @Override
    public void a(CastDevice castDevice, String namespace, String message)
    {
        service.loadImage(message);
    }

    @Override
    public void a(ConnectionResult connectionResult)
    {
        service.stopSelf();
    }

    @Override
    public void send(String message)
    {
        if (apiClient != null)
        {
            com.google.android.gms.cast.a.b.a(apiClient, "urn:x-cast:com.telvitec.rube.cast", message);
        }
    }
}
