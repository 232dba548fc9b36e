/*
 * Stand-in for the FayeClient push client, which no registry serves. The Bayeux work is handed
 * on to CometD's Java client (long polling over HTTP), which talks to a Faye broker: it
 * handshakes, subscribes to the channel, and hands each message's data to the listener on the
 * given Handler. A connection the broker drops is reported; an own disconnect() is not.
 */
package com.saulpower.fayeclient;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.JSONObject;

public class FayeClient {

    public interface FayeListener {
        void connectedToServer();

        void disconnectedFromServer();

        void messageReceived(JSONObject json);
    }

    private static final String TAG = "FayeClient";

    private final Handler mHandler;
    private final URI mServer;
    private final String mChannel;
    private FayeListener mListener;
    private HttpClient mHttpClient;
    private BayeuxClient mBayeux;
    private boolean mConnected;

    public FayeClient(Context context, Handler handler, URI server, String channel) {
        mHandler = handler;
        mServer = server;
        mChannel = channel;
    }

    public void setFayeListener(FayeListener listener) {
        mListener = listener;
    }

    /** Handshakes with the broker, the extension data going in the handshake's "ext". */
    public synchronized void connectToServer(JSONObject extension) {
        disconnect();
        try {
            QueuedThreadPool threads = new QueuedThreadPool();
            threads.setDaemon(true);
            mHttpClient = new HttpClient();
            mHttpClient.setExecutor(threads);
            mHttpClient.start();
            final BayeuxClient bayeux = new BayeuxClient(mServer.toString(),
                    new LongPollingTransport(new HashMap<String, Object>(), mHttpClient));
            mBayeux = bayeux;
            bayeux.getChannel(Channel.META_CONNECT).addListener(new ClientSessionChannel.MessageListener() {
                @Override
                public void onMessage(ClientSessionChannel channel, Message message) {
                    connected(bayeux, message.isSuccessful());
                }
            });
            bayeux.getChannel(Channel.META_HANDSHAKE).addListener(new ClientSessionChannel.MessageListener() {
                @Override
                public void onMessage(ClientSessionChannel channel, Message message) {
                    if (message.isSuccessful()) {
                        bayeux.getChannel(mChannel).subscribe(new ClientSessionChannel.MessageListener() {
                            @Override
                            public void onMessage(ClientSessionChannel channel, Message message) {
                                deliver(message);
                            }
                        });
                    } else {
                        connected(bayeux, false);
                    }
                }
            });
            Map<String, Object> template = new HashMap<String, Object>();
            if (extension != null) {
                template.put(Message.EXT_FIELD, new org.eclipse.jetty.util.ajax.JSON().fromJSON(extension.toString()));
            }
            bayeux.handshake(template);
        } catch (Exception e) {
            Log.e(TAG, "connect " + mServer, e);
            report(false);
        }
    }

    public synchronized void disconnect() {
        BayeuxClient bayeux = mBayeux;
        HttpClient http = mHttpClient;
        mBayeux = null;
        mHttpClient = null;
        mConnected = false;
        if (bayeux != null) {
            bayeux.disconnect(1000);
        }
        if (http != null) {
            try {
                http.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop", e);
            }
        }
    }

    /** Reports a change of the connection of the current session only. */
    private synchronized void connected(BayeuxClient bayeux, boolean connected) {
        if (bayeux != mBayeux || connected == mConnected) {
            return;
        }
        mConnected = connected;
        report(connected);
        if (!connected) {
            disconnect();
        }
    }

    private void report(final boolean connected) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    if (connected) {
                        mListener.connectedToServer();
                    } else {
                        mListener.disconnectedFromServer();
                    }
                }
            }
        });
    }

    private void deliver(Message message) {
        try {
            final JSONObject data = new JSONObject(message.getJSON()).getJSONObject(Message.DATA_FIELD);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.messageReceived(data);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "message " + message, e);
        }
    }
}
