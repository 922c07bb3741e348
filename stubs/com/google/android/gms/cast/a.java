/*
 * Stand-in for Google Cast's Cast class (obfuscated as com.google.android.gms.cast.a), which can't
 * be had here. The receiver application on the device is whatever a run or test registers as
 * receiver: it gets every message the app sends and answers through send and stop.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.g;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class a {

    public static final Object a_4 = new Object();

    public interface Receiver {
        void onMessage(String namespace, String message);
    }

    public static Receiver receiver;
    /** The receiver application's status, handed to the app when it launches. */
    public static String status = "{}";
    public static boolean running;
    private static com.google.android.gms.common.api.c client;
    private static final Map<String, e> callbacks = new HashMap<>();

    /** The receiver application sends a message to the app. */
    public static void send(String namespace, String message) {
        main(() -> {
            e callback = callbacks.get(namespace);
            if (callback != null) {
                callback.a(client.options.device, namespace, message);
            }
        });
    }

    /** The receiver application stops. */
    public static void stop(int statusCode) {
        running = false;
        main(() -> client.options.listener.a(statusCode));
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class b {
        public static void a(com.google.android.gms.common.api.c apiClient) {
            running = false;
        }

        public static void a(com.google.android.gms.common.api.c apiClient, String namespace)
                throws IOException {
            callbacks.remove(namespace);
        }

        public static void a(com.google.android.gms.common.api.c apiClient, String namespace,
                e callback) throws IOException {
            callbacks.put(namespace, callback);
        }

        public static void a(com.google.android.gms.common.api.c apiClient, String namespace,
                String message) {
            if (receiver != null) {
                receiver.onMessage(namespace, message);
            }
        }

        public static Launch a(com.google.android.gms.common.api.c apiClient, String appId,
                boolean relaunch) {
            client = apiClient;
            running = true;
            return new Launch();
        }
    }

    public static class Launch {
        public void a(g<a_2> callback) {
            String launchStatus = status;
            main(() -> {
                Status result = new Status(running);
                callback.a(new a_2() {
                    public Status b() {
                        return result;
                    }

                    public String a() {
                        return launchStatus;
                    }
                });
            });
        }
    }

    public interface a_2 {
        Status b();

        String a();
    }

    public static class Status {
        private final boolean success;

        Status(boolean success) {
            this.success = success;
        }

        public boolean e() {
            return success;
        }
    }

    public static class c {
        final CastDevice device;
        final d listener;

        c(CastDevice device, d listener) {
            this.device = device;
            this.listener = listener;
        }

        public static a_2 a(CastDevice device, d listener) {
            return new a_2(device, listener);
        }

        public static class a_2 {
            private final CastDevice device;
            private final d listener;

            a_2(CastDevice device, d listener) {
                this.device = device;
                this.listener = listener;
            }

            public c a() {
                return new c(device, listener);
            }
        }
    }

    public abstract static class d {
        public void a(int statusCode) {
        }
    }

    public interface e {
        void a(CastDevice device, String namespace, String message);
    }
}
