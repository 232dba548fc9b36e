/*
 * Stand-in for the FayeClient push client, which no registry serves. It holds the server, the
 * channel and the listener; the Bayeux exchange comes with the Faye work.
 */
package com.saulpower.fayeclient;

import android.content.Context;
import android.os.Handler;

import java.net.URI;

import org.json.JSONObject;

public class FayeClient {

    public interface FayeListener {
        void connectedToServer();

        void disconnectedFromServer();

        void messageReceived(JSONObject json);
    }

    private final Handler mHandler;
    private final URI mServer;
    private final String mChannel;
    private FayeListener mListener;

    public FayeClient(Context context, Handler handler, URI server, String channel) {
        mHandler = handler;
        mServer = server;
        mChannel = channel;
    }

    public void setFayeListener(FayeListener listener) {
        mListener = listener;
    }

    public void connectToServer(JSONObject extension) {
    }

    public void disconnect() {
    }
}
