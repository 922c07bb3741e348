/*
 * Stand-in for Google Play services' GoogleApiClient, which can't be had here: connects on the
 * main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public final Cast.CastOptions options;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    GoogleApiClient(Cast.CastOptions options, ConnectionCallbacks callbacks) {
        this.options = options;
        this.callbacks = callbacks;
    }

    /**
     * Always succeeds, posting onConnected with a null hint.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private Cast.CastOptions options;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        /**
         * The api argument is ignored, and a second call replaces the options.
         */
        public Builder addApi(Object api, Cast.CastOptions options) {
            this.options = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped, so a failed connection is never reported.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options, callbacks);
        }
    }
}
