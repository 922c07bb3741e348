/*
 * Stand-in for Google Play services' GoogleApiClient (obfuscated as
 * com.google.android.gms.common.api.c), which can't be had here: connects on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class c {

    public final com.google.android.gms.cast.a.c options;
    private final b callbacks;
    private boolean connected;

    c(com.google.android.gms.cast.a.c options, b callbacks) {
        this.options = options;
        this.callbacks = callbacks;
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            callbacks.a((Bundle) null);
        });
    }

    public void c() {
        connected = false;
    }

    public boolean d() {
        return connected;
    }

    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    public interface c_2 {
        void a(ConnectionResult result);
    }

    public static class a {
        private com.google.android.gms.cast.a.c options;
        private b callbacks;

        public a(Context context) {
        }

        public a a(Object api, com.google.android.gms.cast.a.c options) {
            this.options = options;
            return this;
        }

        public a a(b callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a a(c_2 listener) {
            return this;
        }

        public c b() {
            return new c(options, callbacks);
        }
    }
}
