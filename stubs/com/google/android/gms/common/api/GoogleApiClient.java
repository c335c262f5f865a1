// Stand-in for Play services' GoogleApiClient (the Play services app is on no host here): connect()
// succeeds unless a test sets connectionFails; the callbacks hear of it on the main thread, after
// connect() has returned.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Set by tests: connect() fails, as on a phone whose Play services are missing or outdated. */
    public static boolean connectionFails;

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The API is ignored, and the client connects the same whatever is added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListeners.add(listener);
            return this;
        }

        /**
         * Builds even when no API was added, whereas Play services' build() requires at least one
         * addApi call.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListeners);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.callbacks = callbacks;
        this.failedListeners = failedListeners;
    }

    public void connect() {
        boolean fails = connectionFails;
        connected = !fails;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fails) {
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            } else if (connected) {
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }
}
