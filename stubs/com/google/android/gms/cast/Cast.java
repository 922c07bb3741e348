/*
 * Stand-in for Google Cast's Cast class, which can't be had here. The receiver application on the
 * device is whatever a run or test registers as receiver: it gets every message the app sends and
 * answers through send and stop.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Cast {

    public static final Object API = new Object();

    public interface Receiver {
        void onMessage(String namespace, String message);
    }

    public static Receiver receiver;
    /** The receiver application's status, handed to the app when it launches. */
    public static String status = "{}";
    public static boolean running;
    private static GoogleApiClient client;
    private static final Map<String, MessageReceivedCallback> callbacks = new HashMap<>();

    /** The receiver application sends a message to the app. */
    public static void send(String namespace, String message) {
        main(() -> {
            MessageReceivedCallback callback = callbacks.get(namespace);
            if (callback != null) {
                callback.onMessageReceived(client.options.device, namespace, message);
            }
        });
    }

    /** The receiver application stops. */
    public static void stop(int statusCode) {
        running = false;
        main(() -> client.options.listener.onApplicationDisconnected(statusCode));
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class CastApi {
        /**
         * Only clears running; the receiver is not told and nothing is returned, where Google
         * Cast's stopApplication gives a PendingResult.
         */
        public static void stopApplication(GoogleApiClient apiClient) {
            running = false;
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient apiClient,
                String namespace) throws IOException {
            callbacks.remove(namespace);
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace,
                MessageReceivedCallback callback) throws IOException {
            callbacks.put(namespace, callback);
        }

        /**
         * Hands the message straight to the receiver on the caller's thread and returns nothing;
         * Google Cast sends it asynchronously and returns a PendingResult.
         */
        public static void sendMessage(GoogleApiClient apiClient, String namespace,
                String message) {
            if (receiver != null) {
                receiver.onMessage(namespace, message);
            }
        }

        /**
         * appId and relaunch are ignored, launching always succeeds, and the application status is
         * whatever status held at this call.
         */
        public static PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient apiClient, String appId, boolean relaunch) {
            client = apiClient;
            running = true;
            Status result = new Status(running);
            String launchStatus = status;
            return new PendingResult<>(new ApplicationConnectionResult() {
                public Status getStatus() {
                    return result;
                }

                public String getApplicationStatus() {
                    return launchStatus;
                }
            });
        }
    }

    public interface ApplicationConnectionResult {
        Status getStatus();

        String getApplicationStatus();
    }

    public static class CastOptions {
        public final CastDevice device;
        public final Listener listener;

        CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(new CastOptions(device, listener));
        }

        public static class Builder {
            private final CastOptions options;

            Builder(CastOptions options) {
                this.options = options;
            }

            public CastOptions build() {
                return options;
            }
        }
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }
}
