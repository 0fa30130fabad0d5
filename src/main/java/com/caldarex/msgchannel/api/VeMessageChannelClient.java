/*
 * Exposes a process-wide singleton that sets up one message channel, sends text messages and
 * general-data commands through it, and tears it down. init replaces any earlier channel, connects
 * the new one and registers a broadcast receiver that forwards init and release actions to the
 * channel. Sending methods do nothing or return null until init has run. destroy drops both the
 * receiver and the channel.
 */
package com.caldarex.msgchannel.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.caldarex.msgchannel.channel.MessageChannelDelegate;
import com.caldarex.msgchannel.utils.Logger;

public class VeMessageChannelClient {

    private static VeMessageChannelClient sMsgChannelClient = new VeMessageChannelClient();

    public static final int DISCONNECT_REASON_INVALID = -1000;
    /** MessageChannelService shutdown */
    public static final int DISCONNECT_REASON_BINDER_DIED = 1;
    /** Service stop */
    public static final int DISCONNECT_REASON_SERVICE_DISCONNECT = 2;
    /** Exceeded heartbeat timeout */
    public static final int DISCONNECT_REASON_HEARTBEAT_TIMEOUT = 3;


    public static final int CONNECTION_STATE_CONNECTED = 1;
    public static final int CONNECTION_STATE_DISCONNECTED = 2;
    public static final int CONNECTION_STATE_STOP = 3;
    /** Returns this value after the service is restarted */
    public static final int CONNECTION_STATE_RESTARTED = 4;

    private MessageChannelDelegate mMessageChannelDelegate;
    private Context mContext;
    private MCSStatusReceiver mMCSStatusReceiver;
    /**
     * Set when init replaces an existing channel, so the receiver ignores exactly one release
     * broadcast after that; the flag is then cleared.
     */
    private boolean repeatInit;
    private final String ACTION_MCS_INIT = "com.volcengine.messagechannel.MCS_INIT";
    private final String ACTION_MCS_RELEASE_CHANNEL = "com.volcengine.messagechannel.MCS_RELEASE_CHANNEL";

    public static VeMessageChannelClient getInstance() {
        return sMsgChannelClient;
    }

    public VeMessageChannelClient() {

    }

    /**
     * Registers only when no receiver exists. A receiver left from an earlier init stays
     * registered and serves the new channel, because it reads mMessageChannelDelegate each time a
     * broadcast arrives.
     */
    private void monitorMCSStatus() {
        Logger.d("monitorMCSStatus");
        if (mMCSStatusReceiver == null) {
            mMCSStatusReceiver = new MCSStatusReceiver();
        } else {
            // Still registered by an earlier init without destroy.
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MCS_INIT);
        filter.addAction(ACTION_MCS_RELEASE_CHANNEL);
        mContext.registerReceiver(mMCSStatusReceiver, filter);
    }

    /**
     * 销毁。
     */
    public void destroy() {
        Logger.d("destroy");

        // The receiver is non-null only after monitorMCSStatus registered it, so this unregister
        // matches that call; clearing the field lets a later init register again.
        if (mMCSStatusReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mMCSStatusReceiver);
            mMCSStatusReceiver = null;
        }

        if (mMessageChannelDelegate != null) {
            mMessageChannelDelegate.destroy();
            mMessageChannelDelegate = null;
        }
    }


    /**
     * 重复调用时先销毁之前的通道。
     *
     * @param context    上下文，必须
     * @param channelUid 数据通道的唯一标识，注意！！！不允许相同。
     * @param accessKey  使用当前SDK的业务标识。
     * @param handler    回调消息，必须
     */
    public void init(Context context, String channelUid, String accessKey, IMessageHandler handler) {
        Logger.d("init, channelUid: " + channelUid);

        // Recorded before the replacement so the receiver can skip the next release broadcast; the
        // old delegate is destroyed here and the field is overwritten just below.
        repeatInit = mMessageChannelDelegate != null;
        if (mMessageChannelDelegate != null) {
            mMessageChannelDelegate.destroy();
        }

        mContext = context.getApplicationContext();
        // The delegate gets the caller's context as passed, while mContext keeps the application
        // context used for the receiver.
        mMessageChannelDelegate = new MessageChannelDelegate(context, channelUid, accessKey);
        mMessageChannelDelegate.setMessageHandler(handler);
        mMessageChannelDelegate.connect();

        monitorMCSStatus();
    }

    /**
     * 是否为云端环境，未初始化时返回 false
     */
    public boolean isCloudRuntime() {
        return mMessageChannelDelegate != null && mMessageChannelDelegate.isCloudRuntime();
    }

    /**
     * Returns without any callback when the client is not initialised or listener is null.
     * Otherwise an empty cmd reports code 1 and a missing connection reports code 2, both before
     * anything is sent.
     */
    public void requestGeneralData(String cmd, IGeneralDataHandler listener) {
        if (mMessageChannelDelegate == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (TextUtils.isEmpty(cmd)) {
            listener.onGeneralDataBack(IGeneralDataHandler.ERROR_CODE_FAILED_INVALID_CMD, "Bad cmd !");
            return;
        }

        if (!mMessageChannelDelegate.isConnected()) {
            listener.onGeneralDataBack(IGeneralDataHandler.ERROR_CODE_FAILED_NO_CONNECTION, "no connections !");
            return;
        }

        mMessageChannelDelegate.setGeneralDataHandler(listener);
        // The command is wrapped as a VeCmd, which gives it a fresh mid and timestamp.
        mMessageChannelDelegate.sendCommandToSystem(new VeCmd(cmd));
    }

    /**
     * 使用默认的 30 秒超时发送。
     */
    public VeMessage sendMessageToClient(String message, boolean autoRetry) {
        return sendMessageToClient(message, autoRetry, MessageChannelDelegate.MESSAGE_ACK_DEFAULT_TIMEOUT);
    }

    /**
     * 未初始化时返回 null。
     *
     * @param timeout   设置的发送消息超时时间
     */
    public VeMessage sendMessageToClient(String message, boolean autoRetry, long timeout) {
        VeMessage msg = null;
        if (mMessageChannelDelegate != null) {
            // The returned object holds the generated mid and timestamp handed to the delegate
            // along with the text.
            msg = new VeMessage();
            msg.text = message;
            mMessageChannelDelegate.sendMessageToClient(msg, autoRetry, timeout);
        }
        return msg;
    }

    /**
     * Debug日志开关
     */
    public void setDebug(boolean enable) {
        Logger.setDebug(enable);
    }

    private class MCSStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("onReceive BroadCast: " + intent.getAction());
            switch (intent.getAction()) {
                case ACTION_MCS_INIT:
                    mMessageChannelDelegate.onRecvMcsInit();
                    break;
                case ACTION_MCS_RELEASE_CHANNEL:
                    // After an init that replaced a channel, the first release broadcast is
                    // consumed here and not passed on; later ones reach the delegate again.
                    if (repeatInit) {
                        repeatInit = false;
                        return;
                    }
                    mMessageChannelDelegate.onRecvMcsReleaseChannel();
                    break;
                default:
                    Logger.w("unknown broadcast action: " + intent.getAction());
                    break;
            }
        }
    }

}
