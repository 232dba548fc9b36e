/*
 * Keeps one process-wide FayeClient behind a lazily created singleton and passes listener, connect
 * and disconnect calls to it. The first getInstance call fixes the context, handler, URI and
 * channel. Later calls return the same manager and ignore their arguments until clear() drops both
 * objects.
 */
package com.ralnovik.lookrbroadcast;

import android.content.Context;
import android.os.Handler;

import com.saulpower.fayeclient.FayeClient;

import java.net.URI;

import org.json.JSONObject;

public class SocketManager {

    private static SocketManager mSocketManager = null;
    private static FayeClient mFayeClient = null;

    private SocketManager(Context context, Handler socketHandler, URI socketAddress, String channel) {
        if (mFayeClient == null) {
            mFayeClient = new FayeClient(context, socketHandler, socketAddress, channel);
        }
    }

    /**
     * Synchronized, so threads that arrive at the same time get one manager.
     */
    public static synchronized SocketManager getInstance(Context context, Handler socketHandler, URI socketAddress, String channel) {
        if (mSocketManager == null) {
            mSocketManager = new SocketManager(context, socketHandler, socketAddress, channel);
        }
        return mSocketManager;
    }

    public void setFayeListener(FayeClient.FayeListener listener) {
        mFayeClient.setFayeListener(listener);
    }

    public void connectToServer(JSONObject extensionData) {
        mFayeClient.connectToServer(extensionData);
    }

    public void disconnect() {
        mFayeClient.disconnect();
    }

    /**
     * Disconnects before dropping the reference, so the old client's connection isn't left open.
     */
    public void clear() {
        if (mFayeClient != null) {
            mFayeClient.disconnect();
            mFayeClient = null;
        }
        // The next getInstance builds a new manager and client.
        mSocketManager = null;
    }
}
