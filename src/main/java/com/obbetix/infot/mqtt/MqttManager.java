/*
 * Process-wide holder of one Paho MqttClient, used for receiving notifications. setConfig must run
 * first, because it supplies the server URI, credentials, topic prefix and client-id prefix.
 * connectAsync runs doConnect on an AsyncTask thread. doConnect derives the client id from the
 * prefix and device UUID, connects and subscribes to this device's point-to-point topic. Its
 * callback retries after a lost connection, parses each payload as JSON into MNotify, and posts it
 * to the registered listener on the main thread. subscribe and unsubscribe prefix topic names the
 * same way.
 */
package com.obbetix.infot.mqtt;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.DeviceId;
import com.obbetix.common.bean.MNotify;
import com.obbetix.common.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * describe: 客户端
 *
 */
public final class MqttManager {

    /**
     * Created on first getInstance call and then shared. The fields below therefore hold a single
     * connection for the whole process.
     */
    private static MqttManager instance;

    private MqttClient client; // mqtt客户端
    /**
     * Set true in connectComplete and false in connectionLost. isConnected only reports this flag.
     */
    private boolean connected = false; // 是否连接成功
    private Context context; // 上下文

    // 消息
    private Handler handler = new Handler(Looper.getMainLooper());
    private MessageListener messageListener;

    private String serverUri;

    // mqtt 授权用户名
    private String username;
    private String password;

    /**
     * setConfig ensures a trailing "/". With prefix "abc", the topic "news" becomes "abc/news".
     */
    private String topicPrefix; // 主题前缀 topic = 主题前缀 + 主题名
    private String clientIdPrefix; // clientId 前缀

    private MqttManager() {

    }

    public static MqttManager getInstance() {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager();
                }
            }
        }

        return instance;
    }

    /**
     * 链接服务器
     *
     * @param context 上下文
     */
    public void connectAsync(Context context) {
        Logger.d("connectAsync");
        // Only the application context is stored, so this singleton does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        // Connecting and subscribing block on the network, so the work is moved off the caller's
        // thread by the "connect" action.
        new ConnectTask().execute("connect");
    }

    /**
     * 连接服务器
     *
     * @param context 上下文
     */
    public void doConnect(Context context) {
        this.context = context.getApplicationContext();
        // Example: prefix "dev-" and UUID "u1" give client id "dev-u1" and the point-to-point
        // topic "abc/p2p/dev-u1/" under prefix "abc/".
        String clientId = clientIdPrefix + DeviceId.getInstance(context).getUuid();
        String topicPref = topicPrefix + "p2p/" + clientId + "/"; // 接收点对点消息
        Logger.d("connect# clientId:%s, topicPref:%s", clientId, topicPrefix);
        String[] subscriberArray = new String[]{topicPref};

        // In-memory persistence: unacknowledged message state is lost when the process ends.
        MemoryPersistence persistence = new MemoryPersistence();

        try {
            // Each call builds a new client and overwrites the field, so subscribe and unsubscribe
            // act on the most recent client.
            client = new MqttClient(serverUri, clientId, persistence);

            // MQTT的连接设置
            final MqttConnectOptions options = new MqttConnectOptions();

            options.setUserName(username); // 设置连接的用户名

            options.setServerURIs(new String[]{serverUri});// 设置连接的地址

            options.setPassword(password.toCharArray());// 设置连接的密码

            // With cleanSession false, the broker keeps this client id's subscriptions and queued
            // messages across disconnects.
            options.setCleanSession(false);

            // Keep-alive of 100 seconds between pings when the connection is idle.
            options.setKeepAliveInterval(100);

            // 设置回调
            client.setCallback(new MqttCallbackExtended() {

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    connected = true;
                    Logger.d("connect success");
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Retries every 10 s until the connect and resubscribe both succeed. The loop
                    // also ends on an MqttException with reason code REASON_CODE_CLIENT_CONNECTED. Any other failure
                    // waits another 10 s.
                    connected = false;
                    Logger.d("connectionLost");

                    // The loop blocks the thread that delivered connectionLost until it exits,
                    // sleeping 10000 ms before each attempt.
                    while (true) {
                        // 重连前等待10秒
                        try {
                            Logger.d("connectionLost# throwable:%s", cause.getMessage());
                            Thread.sleep(10000);
                            // connected already when only the resubscribe failed last time
                            if (!client.isConnected()) client.connect(options);
                            client.subscribe(subscriberArray);
                            break;
                        } catch (MqttSecurityException e) {
                            Logger.w("connect# MqttSecurityException:%s", e.getMessage());
                        } catch (MqttException e) {
                            Logger.w("connect# MqttException:%s", e.getMessage());
                            if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
                                break;
                            }
                        } catch (Exception e2) {
                            Logger.w("connect# Exception:%s", e2.getMessage());
                        }
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Logger.d("messageArrived# %s", new String(message.getPayload()));
                    try {
                        // 解析消息
                        final MNotify msg = JSON.parseObject(message.getPayload(), MNotify.class);
                        // 处理消息
                        if (messageListener != null) {
                            // 回到主线程
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // read again here: the screen may have dropped it since
                                    if (messageListener != null) messageListener.onMessage(msg);
                                }
                            });
                        }

                        Logger.d("messageArrived# %s", msg.getType());
                    } catch (Exception ex) {
                        Logger.w("parse fail ex:%s", ex.getMessage());
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Logger.d("deliveryComplete");
                }
            });

            client.connect(options);
            // Subscribes only after a successful connect. Any failure in the block is logged and
            // swallowed, so the caller gets no error and the client may be left unconnected.
            client.subscribe(subscriberArray);
        } catch (Exception me) {
            Logger.w("connect# me:%s", me.getMessage());
        }
    }

    public void subscribe(String topic) {
        // Quietly does nothing before doConnect has created a client or when the topic is empty.
        if (client != null && !TextUtils.isEmpty(topic)) {
            Logger.d("subscriber# topic: %s ", topic);
            try {
                topic = topicPrefix + topic;
                client.subscribe(new String[]{topic});
            } catch (MqttException e) {
                Logger.w("subscriber# e:%s", e.getMessage());
            }
        }
    }

    public void unsubscribe(String topic) {
        Logger.d("unSubscriber# topic: %s ", topic);
        // Uses the same prefixing as subscribe, so a topic must be passed exactly as it was to
        // subscribe for the names to match.
        if (client != null && !TextUtils.isEmpty(topic)) {
            try {
                topic = topicPrefix + topic;
                client.unsubscribe(new String[]{topic});
            } catch (MqttException e) {
                Logger.w("unSubscriber# e:%s", e.getMessage());
            }
        }
    }

    public void setConfig(String serverUri, String username, String password, String topicPrefix, String clientIdPrefix) {
        this.serverUri = serverUri;
        this.username = username;
        this.password = password;

        this.topicPrefix = topicPrefix;
        // Example: "abc" becomes "abc/", and "abc/" is kept as it is.
        if (!this.topicPrefix.endsWith("/")) {
            this.topicPrefix += "/";
        }
        this.clientIdPrefix = clientIdPrefix;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface MessageListener {
        void onMessage(MNotify msg); // 消息到达
    }

    public void setMessageListener(MessageListener messageListener) {
        // Replacing or clearing the listener takes effect for runnables already posted, because
        // each one reads the field again when it runs.
        this.messageListener = messageListener;
    }

    /**
     * Background runner keyed by params[0]. "subscribe" and "unsubscribe" also read params[1]. An
     * unknown action does nothing. connectAsync is the only caller that starts it, with "connect".
     */
    private class ConnectTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            return this.runAction(params);
        }

        protected Void runAction(String... params) {
            String action = params[0];
            switch (action) {
                case "connect": // 连接服务器
                    doConnect(context);
                    break;
                case "subscribe": // 订阅主题
                    subscribe(params[1]);
                    break;
                case "unsubscribe": // 取消订阅主题
                    unsubscribe(params[1]);
                    break;
            }

            return null;
        }
    }
}
