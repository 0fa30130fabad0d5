/*
 * Connects an app to a message channel service and relays JSON packets between it and the client
 * and system roles. connect resolves one service for a fixed intent action and binds it;
 * onServiceConnected hands the service a receiver binder from AidlDataHandler and gets back a
 * sender binder. Inbound strings are parsed and posted to a main-looper Handler, which runs packet
 * dispatch, ack timeouts and three self-rescheduling loops: sniffer, heartbeat and rebind.
 * Connection status is a state machine over five reusable IConnectionState objects: entering
 * Connected replays queued sends, and entering Stopped calls destroy. Callers set their handlers
 * first, then call connect.
 */
package com.caldarex.msgchannel.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.caldarex.msgchannel.IConnectionManagerInterface;
import com.caldarex.msgchannel.api.Constant;
import com.caldarex.msgchannel.api.IGeneralDataHandler;
import com.caldarex.msgchannel.api.IMessageHandler;
import com.caldarex.msgchannel.api.IRemoteStreamChannelListener;
import com.caldarex.msgchannel.api.VeCmd;
import com.caldarex.msgchannel.api.VeMessage;
import com.caldarex.msgchannel.api.VeMessageChannelClient;
import com.caldarex.msgchannel.utils.FileDescriptorUtils;
import com.caldarex.msgchannel.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves a single userId and access key and acts in the GAME role; the constructor
 * only enters the idle state and prepares handlers, and nothing is bound until connect runs.
 */
public class MessageChannelDelegate {
    /**
     * Handler what codes dispatched in initHandler; the heartbeat, rebind and sniffer codes
     * reschedule themselves, the others are one-shot.
     */
    private final static int HANDLER_MESSAGE_RECEIVE_MSG = 1;
    private final static int HANDLER_MESSAGE_ON_STREAM_ADD = 2;
    private final static int HANDLER_MESSAGE_RECEIVE_CMD = 3;
    private final static int HANDLER_MESSAGE_SNIFFER = 4;
    public final static int HANDLER_MESSAGE_HEARTBEAT_TIMER = 5;

    /**
     * The sniffer packet is resent every 500 ms until a sniffer reply arrives and removes the
     * queued loop message.
     */
    private static final long SNIFFER_TIMEOUT = 500; // Sniffer packet message timeout(ms)
    /**
     * Heartbeat tick period; with HEARTBEAT_COUNT_THRESHOLD 3 and no acks, ticks at 0, 2, 4 and 6
     * s raise the count to 1, 2, 3 and 4, and the 6 s tick reports a heartbeat timeout.
     */
    private static final long HEARTBEAT_TIMEOUT = 2000; // Heartbeat timeout(ms)
    //message related
    public final static int HANDLER_WAIT_FOR_ACK_MSG = 7;
    /**
     * Ack wait used for every message replayed from the pending queue.
     */
    public final static long MESSAGE_ACK_DEFAULT_TIMEOUT = 30000;//30s

    public final static int HANDLER_MESSAGE_REBIND = 6;
    /**
     * While the binder is down, the rebind tick binds again every 200 ms until onBinderConnected
     * stops the loop.
     */
    private final static long REBIND_TIMEOUT = 200;//Reconnect every 200ms
    private String mPackageName;
    private String mAccessKey;
    private Context mContext;
    private String mUserId;
    private Constant.Role mSelf;
    private AidlDataHandler mDataHandler;
    private IMessageHandler mMessageHandler;
    private IGeneralDataHandler mGeneralDataHandler;
    /**
     * Keyed by VeMessage.mid; an entry is added only for needAck sends and removed when the
     * matching TYPE_ACK arrives.
     */
    private Map<String, VeMessage> mSendingMsgQueue; // 待ACK队列
    private ServiceConnection mServiceConnection;

    private int mConnectionStatus = VeMessageChannelClient.CONNECTION_STATE_DISCONNECTED;
    private IConnectionManagerInterface mAidlConnectInterface;
    private Handler mMainThreadHandler;
    /**
     * True once a binder connection is made, false after the service cannot be found or bound.
     */
    private boolean mIsCloudRuntime;
    //Sniffer机制 related
    private String mSnifferId;//sniffer id
    /**
     * Messages whose send returned nonzero; capped at 200 entries and guarded by this object's
     * monitor, which putMessageToPendingQueue, destroy and ConnectionStateConnected.enter all
     * take.
     */
    private LinkedList<PendingMessage> mPendingQueue = new LinkedList<>();

    /**
     * Latched true by the first sniffer reply or channel-status ack, so onInitSuccess and the
     * connected transition fire once per init; destroy clears it.
     */
    private boolean mInitSuccess;
    private boolean mBinderFirstConnected = false; // When binder connect is first called back, we will run mcc service initialization logic.

    /**
     * Counts heartbeat ticks since the last heartbeat ack; handleReceiveMessage resets it to 0.
     */
    private int mHeartbeatCount = 0; // heartbeat timeout count
    private int HEARTBEAT_COUNT_THRESHOLD = 3; // heartbeat timeout count threshold
    /**
     * Set by destroy and cleared by ConnectionStateRestarted.enter; while set, reconnect and
     * startRebindLoop do nothing.
     */
    private boolean mDestroy;

    //The client MCC protocol version number, -1 until the first packet from the client arrives.
    private int mClientVersion = MessagePacket.CLIENT_VERSION_NOT_INITIALIZED;

    /**
     * Each state is a single reused instance; transitions only assign these references to
     * mConnectionState, and isConnected tests the current one with instanceof.
     */
    private final IConnectionState mConnectionStateIdle = new ConnectionStateIdle();
    private final IConnectionState mConnectionStateConnected = new ConnectionStateConnected();
    private final IConnectionState mConnectionStateDisconnected = new ConnectionStateDisconnected();
    private final IConnectionState mConnectionStateStopped = new ConnectionStateStopped();
    private final IConnectionState mConnectionStateRestarted = new ConnectionStateRestarted();

    /**
     * Every transition calls exit on the current state, assigns the next one here, then calls its
     * enter, so enter runs with mConnectionState already pointing at the new state.
     */
    private IConnectionState mConnectionState = mConnectionStateIdle;

    /**
     * Idle's enter only logs, so it needs none of the fields that init sets afterwards.
     */
    public MessageChannelDelegate(Context context, String userId, String accessKey) {
        mConnectionStateIdle.enter();
        init(context, userId, accessKey);
    }

    /**
     * Acknowledges a received TYPE_MSG with a TYPE_ACK packet to the CLIENT role whose ack id is
     * the message's mid, mirroring how handleReceiveMessage matches incoming acks against
     * mSendingMsgQueue.
     */
    private void ackMessage(VeMessage msg) {
        Logger.d("---ackMessage " + msg);
        MessagePacket<VeMessage> ackPacket = new MessagePacket<>(MessagePacket.TYPE_ACK);
        ackPacket.setUserId(mUserId);
        ackPacket.setAckId(msg.mid);
        send(Constant.Role.CLIENT, ackPacket);
    }

    /**
     * Binds only when exactly one service answers the intent action; zero or several matches
     * return false, which connect reports as ERROR_CODE_CONNECT_FAILED. A true result means only
     * that binding started, and any exception is logged and yields false.
     */
    private boolean findAndBindService(Context context) {
        boolean result = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent packageIntent = new Intent("com.bytedance.vemsgchannelservice.message.ConnectionService");
            List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(packageIntent, 0);
            if (resolveInfos.size() == 1) {
                ServiceInfo serviceInfo = resolveInfos.get(0).serviceInfo;
                String packageName = serviceInfo.packageName;
                String className = serviceInfo.name;

                // Android rejects implicit intents in bindService, so the resolved package and
                // class are set explicitly.
                packageIntent.setComponent(new ComponentName(packageName, className));
                result = context.bindService(packageIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Runs on the main looper and is reached only through HANDLER_MESSAGE_RECEIVE_MSG.
     */
    private void handleReceiveMessage(MessagePacket<? extends VeMessage> message) {
        Logger.v("handleReceiveMessage: " + message);

        // The first inbound packet latches the client's protocol version: a version string is
        // parsed, an empty one means CLIENT_VERSION_INITIAL_VALUE, and later packets leave it
        // alone until destroy resets it. This value decides whether heartbeats run.
        if (mClientVersion == MessagePacket.CLIENT_VERSION_NOT_INITIALIZED) {
            if (!TextUtils.isEmpty(message.getVersion())) {
                mClientVersion = Integer.parseInt(message.getVersion());
            } else {
                mClientVersion = MessagePacket.CLIENT_VERSION_INITIAL_VALUE;
            }
        }

        switch (message.getType()) {
            case MessagePacket.TYPE_ACK:
                Logger.w("onMessage.type:TYPE_ACK, onMessage:" + message);
                // An ack is reported as SEND_RESULT_OK only while its timeout message is still
                // queued; if the timeout already fired and reported failure, a late ack just
                // removes the map entry, so each message gets at most one result.
                VeMessage veMessage = mSendingMsgQueue.remove(message.getAckId());
                if (veMessage != null && mMessageHandler != null) {
                    // The queued message's own mid is passed because Handler matches the obj
                    // argument by identity, and this is the same String object that was put into
                    // the timeout message.
                    if (mMainThreadHandler.hasMessages(HANDLER_WAIT_FOR_ACK_MSG, veMessage.mid)) {
                        mMainThreadHandler.removeMessages(HANDLER_WAIT_FOR_ACK_MSG, veMessage.mid);
                        mMessageHandler.onSendResult(IMessageHandler.SEND_RESULT_OK, message.getAckId());
                    }
                }
                break;
            case MessagePacket.TYPE_MSG:
            case MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK:
                // The ack for TYPE_MSG was already sent in onMessage before this packet was
                // posted, so both types are simply handed to the message handler here.
                Logger.w("onMessage.type:TYPE_TEXT, onMessage:" + message);
                if (mMessageHandler != null) {
                    mMessageHandler.onReceivedMessage(message.getUserId(), message.getMessage());
                }
                break;
            // Removing the queued sniffer tick ends the sniffer loop; the first reply also marks
            // init and drives onConnected, which from Idle, Disconnected or Restarted enters
            // Connected.
            case MessagePacket.TYPE_MSG_NET_SNIFFER:
                Logger.d("mMainThreadHandler " + mMainThreadHandler + " sniffer :isInitSuccess " + mInitSuccess);
                mMainThreadHandler.removeMessages(HANDLER_MESSAGE_SNIFFER);
                if (!mInitSuccess) {
                    mInitSuccess = true;
                    mConnectionState.onConnected();
                    if (mMessageHandler != null) {
                        mMessageHandler.onInitSuccess();
                    }
                }
                break;
            case MessagePacket.TYPE_MSG_CHANNEL_STATUS_ACK:
                // First-packet init without stopping the sniffer loop
                if (!mInitSuccess) {
                    mInitSuccess = true;
                    mConnectionState.onConnected();
                    if (mMessageHandler != null) {
                        mMessageHandler.onInitSuccess();
                    }
                }
                break;
            // Besides resetting the miss counter, the ack calls onConnected, which takes a
            // Disconnected state back to Connected; in Connected it is ignored.
            case MessagePacket.TYPE_MSG_HEARTBEAT_ACK:
                //重置心跳计时
                mConnectionState.onConnected();
                mHeartbeatCount = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Also rerun by ConnectionStateRestarted.enter, where it replaces the Handler, data handler,
     * sending map and service connection with new instances after destroy has cleared the old
     * ones.
     */
    private void init(final Context context, final String userId, final String accessKey) {
        Logger.d("MessageChannelDelegate, userId: " + userId);
        Logger.d("MCC_Version : 1.0.7-lite");
        // The application context holds the binding and later runs unbindService, so both calls go
        // through the same context.
        mContext = context.getApplicationContext();
        mPackageName = context.getPackageName();
        mUserId = userId;
        mSelf = Constant.Role.GAME;
        mAccessKey = accessKey;
        mSendingMsgQueue = new ConcurrentHashMap<>();
        initHandler();
        mDataHandler = new AidlDataHandler(this);
        // Routes inbound strings by sender role: CLIENT text goes through onMessage as a packet,
        // SYSTEM text is parsed as a VeCmd and posted by onCommand, and any other role is dropped.
        mDataHandler.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override
            public void onMessage(String from, String to, String message) {
                Logger.d("+++DataHandler onMessage from " + from + " to " + to + " message " + message);
                Constant.Role fromRole = Constant.Role.who(from);
                if (fromRole == Constant.Role.CLIENT) {
                    MessageChannelDelegate.this.onMessage(message);
                } else if (fromRole == Constant.Role.SYSTEM) {
                    VeCmd cmd = VeCmd.fromJson(message);
                    MessageChannelDelegate.this.onCommand(cmd);
                }
            }

            @Override
            public void onStreamAdd(String streamId) {
                MessageChannelDelegate.this.onStreamAdd(streamId);
            }

            @Override
            public void onFailed(int code, String msg) {
                MessageChannelDelegate.this.onFailed(code, msg);
            }
        });

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Logger.d("onServiceConnected");
                // The receiver binder lets the service push data into mDataHandler; the binder
                // returned by connect becomes the data handler's outbound sender.
                mAidlConnectInterface = IConnectionManagerInterface.Stub.asInterface(iBinder);
                try {
                    IBinder receiverBinder = mDataHandler.getReceiverBinder();
                    IBinder messageSender = mAidlConnectInterface.connect(mUserId, mPackageName, mAccessKey, receiverBinder);
                    // A null sender means the access key was rejected. Returning here, as on a
                    // remote exception, skips onBinderConnected, so no sniffer starts and the
                    // rebind loop is not stopped.
                    if (messageSender == null) {
                        // Verified failed
                        MessageChannelDelegate.this.onFailed(Constant.ERROR_CODE_CONNECT_VERIFY_FAILED, "Verified failed, check the accessKey");
                        return;
                    }
                    mDataHandler.setMessageSender(messageSender);
                } catch (RemoteException e) {
                    Logger.e("onServiceConnected: " + e.getMessage());
                    return;
                }

                // Runs only after the sender is set, so the first sniffer started there can go
                // out.
                onBinderConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Logger.w("onServiceDisconnected thread:" + Thread.currentThread());
                // Service loss is handled like any other disconnect: the state moves to
                // Disconnected and the rebind loop starts.
                onBinderDisconnected(VeMessageChannelClient.DISCONNECT_REASON_SERVICE_DISCONNECT);
            }
        };
    }

    /**
     * Main-looper Handler: periodic cases leave the switch with break and share the reschedule at
     * its end, while one-shot cases return before it.
     */
    private void initHandler() {
        mMainThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what;
                long delay;
                switch (msg.what) {
                    case HANDLER_MESSAGE_HEARTBEAT_TIMER:
                        // Heartbeats apply only to clients at or above CLIENT_VERSION_HEARTBEAT;
                        // returning skips the reschedule, so for older or not yet known versions
                        // the loop stops after this tick.
                        if (mClientVersion < MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                            return;
                        }

                        what = HANDLER_MESSAGE_HEARTBEAT_TIMER;
                        // Clearing any queued tick first keeps a single heartbeat chain even if
                        // startHeartbeatTimer ran twice.
                        removeMessages(HANDLER_MESSAGE_HEARTBEAT_TIMER);
                        sendMessageHeartbeat();
                        // The count rises on every tick and only an ack resets it, so three ticks
                        // may go unanswered before the fourth reports a timeout.
                        mHeartbeatCount++;
                        if (mHeartbeatCount > HEARTBEAT_COUNT_THRESHOLD) {
                            Logger.w("Heartbeat timeout: " + mHeartbeatCount);
                            if (mClientVersion >= MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                                mConnectionState.onDisconnected(VeMessageChannelClient.DISCONNECT_REASON_HEARTBEAT_TIMEOUT);
                            }
                        }
                        delay = HEARTBEAT_TIMEOUT;
                        break;
                    case HANDLER_MESSAGE_REBIND:
                        // Each rebind tick calls reconnect, which binds again unless destroyed;
                        // onBinderConnected ends the loop through stopRebindLoop.
                        what = HANDLER_MESSAGE_REBIND;
                        removeMessages(HANDLER_MESSAGE_REBIND);
                        reconnect();
                        delay = REBIND_TIMEOUT;
                        break;
                    case HANDLER_MESSAGE_SNIFFER:
                        Logger.v("mMainThreadHandler： " + mMainThreadHandler + " sniffer-loop ");
                        // sendMessageSniffer schedules the next loop itself
                        sendMessageSniffer();
                        return;
                    case HANDLER_MESSAGE_RECEIVE_MSG:
                        // obj is the MessagePacket built by onMessage, so the unchecked cast holds
                        // for every message of this type.
                        handleReceiveMessage((MessagePacket<? extends VeMessage>) msg.obj);
                        return;
                    case HANDLER_WAIT_FOR_ACK_MSG:
                        if (mMessageHandler != null) {
                            // The timer fired, so no ack arrived within the timeout: it timed out
                            // while connected, or the link was down. The entry is not removed from
                            // mSendingMsgQueue here.
                            int sendResult = mConnectionState instanceof ConnectionStateConnected
                                    ? IMessageHandler.SEND_FAILED_TIMEOUT : IMessageHandler.SEND_FAILED_DISCONNECT;
                            mMessageHandler.onSendResult(sendResult, (String) msg.obj);
                        }
                        return;
                    case HANDLER_MESSAGE_RECEIVE_CMD:
                        // Only GENERAL_CMD_GET_EXTRA is forwarded, with its text, to the general
                        // data handler as a success; other commands are logged.
                        VeCmd command = (VeCmd) msg.obj;
                        if (command != null) {
                            if (TextUtils.equals(command.cmd, Constant.GENERAL_CMD_GET_EXTRA)) {
                                if (mGeneralDataHandler != null) {
                                    mGeneralDataHandler.onGeneralDataBack(IGeneralDataHandler.ERROR_CODE_SUCCESS, command.text);
                                }
                            } else {
                                Logger.w("receiver other cmd : " + command.cmd);
                            }
                        }
                        return;
                    default:
                        Logger.d("Message type is unknown: " + msg.what);
                        return;
                }
                // Shared reschedule for the heartbeat and rebind loops, using the delay chosen by
                // their case.
                sendEmptyMessageDelayed(what, delay);
            }
        };

        Logger.d("initHandler mMainThreadHandler: " + mMainThreadHandler);
    }

    /**
     * Reached after a successful handshake. The posted block runs on the main looper: only the
     * first connection since init or destroy creates a sniffer id and starts the sniffer loop,
     * while every connection stops the rebind loop.
     */
    private void onBinderConnected() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCloudRuntime = true;
                Logger.fi("VeMessageChannelClient", "mBinderFirstConnected: " + mBinderFirstConnected);
                if (!mBinderFirstConnected) {
                    mBinderFirstConnected = true;
                    mSnifferId = FileDescriptorUtils.generateId();
                    sendMessageSniffer();
                }
                stopRebindLoop();
            }
        });
        Logger.fi("VeMessageChannelClient", "mClientVersion: " + mClientVersion);
        // This check runs at once, ahead of the posted block. A client whose latched version
        // predates heartbeats is moved to Connected directly; an unlatched or heartbeat-capable
        // client waits for a sniffer, channel-status or heartbeat ack in handleReceiveMessage
        // instead.
        if (mClientVersion < MessagePacket.CLIENT_VERSION_HEARTBEAT
                && mClientVersion != MessagePacket.CLIENT_VERSION_NOT_INITIALIZED) {
            if (mConnectionState != null) {
                mConnectionState.onConnected();
            }
        }
    }

    /**
     * Translates failures for the message handler: a failed bind is reported as
     * ERROR_CODE_NOT_CLOUD_RUNTIME and clears mIsCloudRuntime, send failures keep their code, and
     * any other code, such as the verify failure from onServiceConnected, passes through
     * unchanged.
     */
    private void onFailed(int error, String msg) {
        Logger.e("onFailed, code: " + error + ", msg: " + msg);
        switch (error) {
            case Constant.ERROR_CODE_CONNECT_FAILED:
                mIsCloudRuntime = false;
                if (mMessageHandler != null) {
                    mMessageHandler.onFailed(Constant.ERROR_CODE_NOT_CLOUD_RUNTIME, "Not in cloud Runtime.");
                }
                break;
            case Constant.ERROR_CODE_SEND_FAILED:
                //消息发送失败
                if (mMessageHandler != null) {
                    mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED, "消息发送失败.");
                }
                break;
            default:
                if (mMessageHandler != null) {
                    mMessageHandler.onFailed(error, msg);
                }
                break;
        }
    }

    /**
     * Appends, then drops the oldest entry when over 200, so the queue keeps the 200 newest: the
     * 201st add evicts the first.
     */
    private synchronized void putMessageToPendingQueue(VeMessage message, boolean needAck) {
        PendingMessage pendingMessage = new PendingMessage(message, needAck);
        mPendingQueue.add(pendingMessage);
        if (mPendingQueue.size() > 200) {
            mPendingQueue.removeFirst();
        }
    }

    /**
     * Called from the rebind tick; after destroy it does nothing.
     */
    private void reconnect() {
        Logger.w("call reconnect: destroy = " + mDestroy);
        if (!mDestroy) {
            connect();
        }
    }

    /**
     * Posted so the first tick is queued from the main looper; that tick fires immediately,
     * sending a heartbeat right after the one ConnectionStateConnected.enter already sent.
     */
    private void startHeartbeatTimer() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainThreadHandler.sendEmptyMessage(HANDLER_MESSAGE_HEARTBEAT_TIMER);
            }
        });
    }

    /**
     * After destroy no rebind is started, so a disconnect during teardown does not restart
     * binding.
     */
    private void startRebindLoop() {
        Logger.fi("VeMessageChannelClient", "");
        if (mDestroy) {
            return;
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainThreadHandler.sendEmptyMessage(HANDLER_MESSAGE_REBIND);
            }
        });
    }

    /**
     * Posted like the start methods, so the removal cannot run ahead of a start that was queued
     * earlier.
     */
    private void stopHeartbeatTimer() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainThreadHandler.removeMessages(HANDLER_MESSAGE_HEARTBEAT_TIMER);
            }
        });
    }

    private void stopRebindLoop() {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainThreadHandler.removeMessages(HANDLER_MESSAGE_REBIND);
            }
        });
    }

    /**
     * Entry point once handlers are set; also rerun by the rebind loop and by
     * ConnectionStateRestarted. Success here means only that binding started, and the handshake
     * completes in onServiceConnected.
     */
    public void connect() {
        if (!findAndBindService(mContext)) {
            this.onFailed(Constant.ERROR_CODE_CONNECT_FAILED, "service not found");
        }
    }

    public String createDataStream(int capacity) {
        return mDataHandler.createDataStream(capacity);
    }

    /**
     * Also called from ConnectionStateStopped.enter. The latches are reset so a later connection
     * re-reads the client version and sends a new sniffer; then queued Handler work is dropped,
     * the service is told to disconnect this user before unbinding, and both queues are emptied.
     */
    public void destroy() {
        mDestroy = true;
        mClientVersion = MessagePacket.CLIENT_VERSION_NOT_INITIALIZED;
        mBinderFirstConnected = false;
        mInitSuccess = false;
        if (mMainThreadHandler != null) {
            // Removing every callback and message also cancels pending ack timeouts, so messages
            // still waiting for an ack receive no send result.
            mMainThreadHandler.removeCallbacksAndMessages(null);
            mMainThreadHandler = null;
        }

        mDataHandler.destroy();

        if (mAidlConnectInterface != null) {
            try {
                mAidlConnectInterface.disconnect(mUserId);
            } catch (RemoteException e) {
                Logger.w(e.getMessage());
            }
        }

        try {
            // unbindService throws if this connection is not bound, which the catch absorbs.
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }

        synchronized (this) {
            mPendingQueue.clear();
        }

        if (mSendingMsgQueue != null) {
            mSendingMsgQueue.clear();
        }
    }

    public boolean isCloudRuntime() {
        return mIsCloudRuntime;
    }

    /**
     * Derived from the current state object, so it turns true only after a transition into
     * Connected, not when the binder connects.
     */
    public boolean isConnected() {
        return this.mConnectionState instanceof ConnectionStateConnected;
    }

    /**
     * Posted so the transition and timers change on the main looper with packet handling; from
     * Connected this enters Disconnected, the rebind loop starts at 200 ms and heartbeats stop.
     */
    public void onBinderDisconnected(int reason) {
        Logger.fi("VeMessageChannelClient", "");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnectionState.onDisconnected(reason);
                startRebindLoop();
                stopHeartbeatTimer();
            }
        });
    }

    /**
     * Hands the command to the main looper, where only GENERAL_CMD_GET_EXTRA is acted upon.
     */
    public void onCommand(VeCmd command) {
        Message message = Message.obtain();
        message.what = HANDLER_MESSAGE_RECEIVE_CMD;
        message.obj = command;
        mMainThreadHandler.sendMessage(message);
    }

    /**
     * Parses on the calling thread; on a parse failure it reports ERROR_CODE_MESSAGE_FORMAT with
     * the raw text and dispatches nothing.
     */
    public void onMessage(String msg) {
        Logger.d("---onMessage " + msg + ", mMainThreadHandler " + mMainThreadHandler);

        MessagePacket<VeMessage> packet = null;
        try {
            packet = MessagePacket.fromJson(msg, VeMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
            // formatting error
            if (mMessageHandler != null) {
                mMessageHandler.onFailed(Constant.ERROR_CODE_MESSAGE_FORMAT, "formating string:" + msg);
            }
        }
        if (null != packet) {
            // Only TYPE_MSG is acked, right away and before dispatch; TYPE_MSG_DO_NOT_NEED_ACK and
            // control packets such as acks and heartbeat replies are not, so an ack never triggers
            // another ack.
            if (packet.getType() == MessagePacket.TYPE_MSG) {
                // 针对cloud to client消息，则返回ack
                ackMessage(packet.getMessage());
            }

            Message message = Message.obtain();
            message.what = HANDLER_MESSAGE_RECEIVE_MSG;
            message.obj = packet;
            mMainThreadHandler.sendMessage(message);
        }
    }

    /**
     * Service lifecycle signal: from Idle or Stopped it enters Restarted, which reruns init and
     * connect, while Connected, Disconnected and Restarted only log it.
     */
    public void onRecvMcsInit() {
        Logger.d("");
        mConnectionState.onMCSInit();
    }

    /**
     * A release moves every state except Stopped into Stopped, whose enter reports
     * CONNECTION_STATE_STOP and calls destroy.
     */
    public void onRecvMcsReleaseChannel() {
        Logger.d("");
        mConnectionState.onMCSReleaseChannel();
    }

    public void onStreamAdd(String stream) {
        Message message = Message.obtain();
        message.what = HANDLER_MESSAGE_ON_STREAM_ADD;
        message.obj = stream;
        mMainThreadHandler.sendMessage(message);
    }

    public void releaseDataStream(String id) {
        mDataHandler.releaseDataStream(id, false);
    }

    /**
     * Serializes the packet and returns the data handler's status; callers treat any nonzero value
     * as a failure to queue for later.
     */
    public int send(Constant.Role to, MessagePacket<? extends VeMessage> msg) {
        Logger.v("send:" + msg);
        return mDataHandler.sendMessageTo(mSelf, to, msg.toJson());
    }

    /**
     * Commands carry CLIENT_VERSION_HEARTBEAT and, when the send fails, are queued without an ack;
     * on replay ConnectionStateConnected.enter routes VeCmd entries back here.
     */
    public void sendCommandToSystem(VeCmd cmd) {
        MessagePacket<VeCmd> cmdPacket = new MessagePacket<>(MessagePacket.TYPE_CMD);
        cmdPacket.setUserId(mUserId);
        cmdPacket.setMessage(cmd);
        cmdPacket.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        int result = send(Constant.Role.SYSTEM, cmdPacket);
        if (result != 0) {
            putMessageToPendingQueue(cmd, false);
        }
    }

    /**
     * Heartbeats are fire-and-forget: the send status is ignored, and a failed send only shows up
     * as a missing ack in the tick counter.
     */
    public void sendMessageHeartbeat() {
        Logger.v("---heartbeat");
        MessagePacket<VeMessage> heartbeatPkt = new MessagePacket<>(MessagePacket.TYPE_MSG_HEARTBEAT);
        VeMessage text = new VeMessage();
        text.text = "";
        heartbeatPkt.setMessage(text);
        heartbeatPkt.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        heartbeatPkt.setUserId(mUserId);
        send(Constant.Role.CLIENT, heartbeatPkt);
    }

    /**
     * Always schedules the next tick, whether or not the send worked; the loop ends only when
     * handleReceiveMessage removes the queued tick on a sniffer reply.
     */
    public void sendMessageSniffer() {
        Logger.v("---sniffer");
        MessagePacket<VeMessage> snifferPkt = new MessagePacket<>(MessagePacket.TYPE_MSG_NET_SNIFFER);
        VeMessage text = new VeMessage();
        text.text = mSnifferId;
        snifferPkt.setMessage(text);
        snifferPkt.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        snifferPkt.setUserId(mUserId);
        send(Constant.Role.CLIENT, snifferPkt);
        mMainThreadHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_SNIFFER, SNIFFER_TIMEOUT);
    }

    /**
     * Rejects the send through onFailed, not onSendResult, unless the state is Connected and the
     * timeout is positive; for example, needAck true with timeout 5000 sends TYPE_MSG and starts a
     * 5 s ack wait.
     */
    public void sendMessageToClient(VeMessage message, boolean needAck, long timeout) {
        boolean isConnected = this.mConnectionState instanceof ConnectionStateConnected;
        if (!isConnected || timeout <= 0) {
            String errorMsg;
            if (!isConnected) {
                errorMsg = "not connected!";
            } else {
                errorMsg = "Bad timeout!";
            }

            if (mMessageHandler != null) {
                mMessageHandler.onFailed(Constant.ERROR_CODE_SEND_FAILED, errorMsg);
            }
            return;
        }
        int type = needAck ? MessagePacket.TYPE_MSG : MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK;
        MessagePacket<VeMessage> packet = new MessagePacket<>(type);
        packet.setUserId(mUserId);
        packet.setVersion(String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT));
        packet.setMessage(message);
        //mid设置在VeMessage里面
        if (needAck) {
            Message ackMessage = Message.obtain();
            ackMessage.what = HANDLER_WAIT_FOR_ACK_MSG;
            ackMessage.obj = message.mid;

            mSendingMsgQueue.put(message.mid, message);
            mMainThreadHandler.sendMessageDelayed(ackMessage, timeout);
        }

        int result = send(Constant.Role.CLIENT, packet);
        // A failed send is queued for replay on the next entry into Connected; its ack timer keeps
        // running meanwhile, and the replay arms a new one with MESSAGE_ACK_DEFAULT_TIMEOUT.
        if (result != 0) {
            putMessageToPendingQueue(message, needAck);
        }

    }

    public int sendStreamData(String stream, byte[] data, int offset, int length) {
        return mDataHandler.sendStreamData(stream, data, offset, length);
    }

    public void setGeneralDataHandler(IGeneralDataHandler handler) {
        mGeneralDataHandler = handler;
    }

    public void setMessageHandler(IMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void subscribeStream(String id, IRemoteStreamChannelListener listener) {
        mDataHandler.subscribeStream(id, listener);
    }

    /**
     * Events per state: Idle, Disconnected and Restarted move to Connected on onConnected;
     * Connected moves to Disconnected on onDisconnected; onMCSInit leads from Idle or Stopped to
     * Restarted; onMCSReleaseChannel leads from every other state to Stopped.
     */
    private interface IConnectionState {
        void enter();

        void exit();

        void onConnected();

        void onDisconnected(int reason);

        void onMCSInit();

        void onMCSReleaseChannel();
    }

    /**
     * A failed send kept with the ack flag it was first requested with, so replay uses the same
     * packet type.
     */
    private static class PendingMessage {
        private final VeMessage msg;
        private final boolean needsAck;

        public PendingMessage(VeMessage msg, boolean needsAck) {
            this.msg = msg;
            this.needsAck = needsAck;
        }
    }

    private class ConnectionStateConnected implements IConnectionState {
        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            Logger.fi("VeMessageChannelClient", "mClientVersion: " + mClientVersion);
            // Heartbeat-capable clients get one heartbeat now plus the periodic timer; older
            // clients get no liveness checks.
            if (mClientVersion >= MessagePacket.CLIENT_VERSION_HEARTBEAT) {
                sendMessageHeartbeat();
                startHeartbeatTimer();
            }

            // Resend messages queued while not connected
            Logger.w("reconnect succcess, pendingSize=" + mPendingQueue.size());
            // The queue is copied and cleared under the lock before resending, because a resend
            // that fails again calls putMessageToPendingQueue and would otherwise change the list
            // while it is being iterated.
            List<PendingMessage> temp;
            synchronized (MessageChannelDelegate.this) {
                temp = new ArrayList<>(mPendingQueue);
                mPendingQueue.clear();
            }
            for (PendingMessage pendingMessage : temp) {
                if (pendingMessage.msg instanceof VeCmd) {
                    sendCommandToSystem((VeCmd) pendingMessage.msg);
                } else {
                    // mConnectionState already points at this state, so sendMessageToClient passes
                    // its connected check.
                    sendMessageToClient(pendingMessage.msg, pendingMessage.needsAck, MESSAGE_ACK_DEFAULT_TIMEOUT);
                }
            }

            // The listener hears about the connection only after the backlog has been resent.
            if (mMessageHandler != null) {
                mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_CONNECTED);
            }
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            // Ignore.
        }

        /**
         * Heartbeat timeout and service loss both end here, moving to Disconnected, whose enter
         * notifies the listener.
         */
        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
            exit();
            mConnectionState = mConnectionStateDisconnected;
            mConnectionState.enter();
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + getClass().getSimpleName());
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }
    }

    /**
     * A later onConnected from a heartbeat, sniffer or channel-status ack, or from
     * onBinderConnected for older clients, returns this state to Connected.
     */
    private class ConnectionStateDisconnected implements IConnectionState {
        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            if (mMessageHandler != null) {
                mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_DISCONNECTED);
            }
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
            // Ignore
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + getClass().getSimpleName());
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }
    }

    /**
     * Starting state: an MCS init triggers a full restart, and a release stops the delegate even
     * before any connection.
     */
    private class ConnectionStateIdle implements IConnectionState {
        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
            // Ignore
        }

        @Override
        public void onMCSInit() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateRestarted;
            mConnectionState.enter();
        }

        @Override
        public void onMCSReleaseChannel() {
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
            Logger.d("state: " + getClass().getSimpleName());
        }

    }

    /**
     * Clears mDestroy before rerunning init and connect, so reconnect and startRebindLoop work
     * again after a stop.
     */
    private class ConnectionStateRestarted implements IConnectionState {
        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            mDestroy = false;
            init(mContext, mUserId, mAccessKey);
            connect();
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateConnected;
            mConnectionState.enter();
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
        }

        @Override
        public void onMCSInit() {
            Logger.e("state: " + getClass().getSimpleName());
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateStopped;
            mConnectionState.enter();
        }
    }

    /**
     * Reports CONNECTION_STATE_STOP before destroy unbinds the service; only onMCSInit leaves this
     * state.
     */
    private class ConnectionStateStopped implements IConnectionState {
        @Override
        public void enter() {
            Logger.d("enter " + getClass().getSimpleName());
            if (mMessageHandler != null) {
                mMessageHandler.onConnectionStateChanged(VeMessageChannelClient.CONNECTION_STATE_STOP);
            }
            destroy();
        }

        @Override
        public void exit() {
            Logger.d("exit " + getClass().getSimpleName());
        }

        @Override
        public void onConnected() {
            Logger.d("state: " + getClass().getSimpleName());
        }

        @Override
        public void onDisconnected(int reason) {
            Logger.d("state: " + getClass().getSimpleName() + ", reason: " + reason);
        }

        @Override
        public void onMCSInit() {
            Logger.d("state: " + getClass().getSimpleName());
            exit();
            mConnectionState = mConnectionStateRestarted;
            mConnectionState.enter();
        }

        @Override
        public void onMCSReleaseChannel() {
            Logger.d("state: " + getClass().getSimpleName());
        }
    }
}
