// Stand-in for the message-channel host service: bound through its ConnectionService action, it plays the client and system roles on the channel's wire format and exchanges data streams.
package standin.msgchannel;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.caldarex.msgchannel.IConnectionManagerInterface;
import com.caldarex.msgchannel.IMsgChannelInterface;
import com.caldarex.msgchannel.IStreamLockInterface;
import com.caldarex.msgchannel.api.Constant;
import com.caldarex.msgchannel.api.IRemoteStreamChannelListener;
import com.caldarex.msgchannel.api.VeCmd;
import com.caldarex.msgchannel.api.VeMessage;
import com.caldarex.msgchannel.channel.MessagePacket;
import com.caldarex.msgchannel.datastream.MemoryFileInputStreamThread;
import com.caldarex.msgchannel.datastream.MemoryFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessageChannelServiceStandIn extends IConnectionManagerInterface.Stub {
    public static final String ACTION = "com.bytedance.vemsgchannelservice.message.ConnectionService";
    public static final String ACTION_MCS_INIT = "com.volcengine.messagechannel.MCS_INIT";
    public static final String ACTION_MCS_RELEASE_CHANNEL = "com.volcengine.messagechannel.MCS_RELEASE_CHANNEL";
    private static final ComponentName COMPONENT =
            new ComponentName("standin.msgchannel", "standin.msgchannel.ConnectionService");
    private static final String CLIENT_VERSION = String.valueOf(MessagePacket.CLIENT_VERSION_HEARTBEAT);

    private final Application mApp;
    private final String mExtra;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final List<String> mAcked = new CopyOnWriteArrayList<>();
    private final Map<String, MemoryFileOutputStream> mOutStreams = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> mInStreams = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> mInStreamEnds = new ConcurrentHashMap<>();
    private volatile boolean mAnswering = true;
    private volatile IMsgChannelInterface mGame;
    private volatile String mUserId;
    private volatile int mConnects;

    private final IMsgChannelInterface.Stub mSender = new IMsgChannelInterface.Stub() {
        @Override
        public void onMemoryFileInputStream(String streamId, int capacity, ParcelFileDescriptor fd,
                                            IStreamLockInterface lock) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final CountDownLatch end = new CountDownLatch(1);
            mInStreams.put(streamId, bytes);
            mInStreamEnds.put(streamId, end);
            MemoryFileInputStreamThread reader = new MemoryFileInputStreamThread(streamId, capacity, fd, lock);
            reader.setDataStreamListener(new IRemoteStreamChannelListener() {
                @Override
                public void onReceiveStream(String id, byte[] data) {
                    synchronized (bytes) {
                        bytes.write(data, 0, data.length);
                    }
                }

                @Override
                public void onClosed() {
                    end.countDown();
                }

                @Override
                public void onFailed(int errorCode, String extMsg) {
                    end.countDown();
                }
            });
            reader.start();
        }

        @Override
        public void onMessage(String from, String to, String message) throws RemoteException {
            if (Constant.Role.SYSTEM.desc.equals(to)) {
                VeCmd cmd = (VeCmd) MessagePacket.fromJson(message, VeCmd.class).getMessage();
                if (mAnswering && Constant.GENERAL_CMD_GET_EXTRA.equals(cmd.cmd)) {
                    VeCmd answer = new VeCmd(cmd.cmd);
                    answer.text = mExtra;
                    mGame.onMessage(Constant.Role.SYSTEM.desc, from, answer.toJson().toString());
                }
                return;
            }
            MessagePacket<VeMessage> packet = MessagePacket.fromJson(message, VeMessage.class);
            int type = packet.getType();
            if (type == MessagePacket.TYPE_MSG || type == MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK) {
                mReceived.add(packet.getMessage().text);
            } else if (type == MessagePacket.TYPE_ACK) {
                mAcked.add(packet.getAckId());
            }
            if (!mAnswering) {
                return;
            }
            MessagePacket<VeMessage> reply;
            if (type == MessagePacket.TYPE_MSG) {
                reply = new MessagePacket<>(MessagePacket.TYPE_ACK);
                reply.setAckId(packet.getMessage().mid);
            } else if (type == MessagePacket.TYPE_MSG_NET_SNIFFER) {
                reply = new MessagePacket<>(MessagePacket.TYPE_MSG_NET_SNIFFER);
                reply.setMessage(packet.getMessage());
            } else if (type == MessagePacket.TYPE_MSG_HEARTBEAT) {
                reply = new MessagePacket<>(MessagePacket.TYPE_MSG_HEARTBEAT_ACK);
                reply.setMessage(packet.getMessage());
            } else {
                return;
            }
            reply.setUserId(packet.getUserId());
            reply.setVersion(CLIENT_VERSION);
            mGame.onMessage(Constant.Role.CLIENT.desc, from, reply.toJson());
        }
    };

    private MessageChannelServiceStandIn(Application app, String extra) {
        mApp = app;
        mExtra = extra;
    }

    /**
     * Makes the service resolvable by its action and bindable to this instance (Robolectric's
     * package manager and application, reached by reflection: this file is compiled with the main
     * sources).
     */
    public static MessageChannelServiceStandIn register(Application app, String extra) {
        MessageChannelServiceStandIn service = new MessageChannelServiceStandIn(app, extra);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = COMPONENT.getPackageName();
        info.serviceInfo.name = COMPONENT.getClassName();
        try {
            Class<?> shadow = Class.forName("org.robolectric.shadow.api.Shadow");
            Object packageManager = shadow.getMethod("extract", Object.class).invoke(null, app.getPackageManager());
            packageManager.getClass().getMethod("addResolveInfoForIntent", Intent.class, ResolveInfo.class)
                    .invoke(packageManager, new Intent(ACTION), info);
            Object application = shadow.getMethod("extract", Object.class).invoke(null, app);
            application.getClass().getMethod("setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class)
                    .invoke(application, new Intent(ACTION).setComponent(COMPONENT), COMPONENT, service);
            // As on a device, unbinding doesn't call onServiceDisconnected.
            application.getClass().getMethod("setUnbindServiceCallsOnServiceDisconnected", boolean.class)
                    .invoke(application, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return service;
    }

    @Override
    public IBinder connect(String userId, String packageName, String accessKey, IBinder receiver) {
        if (TextUtils.isEmpty(accessKey)) {
            return null;
        }
        mGame = IMsgChannelInterface.Stub.asInterface(receiver);
        mUserId = userId;
        mConnects++;
        return mSender;
    }

    @Override
    public void disconnect(String userId) {
        mGame = null;
    }

    /** How many times the game connected with an accepted key. */
    public int connects() {
        return mConnects;
    }

    /** Texts of the type 0 and 3 messages the game sent to the client, in order. */
    public List<String> received() {
        return mReceived;
    }

    /** Ack ids of the acks the game sent to the client, in order. */
    public List<String> acked() {
        return mAcked;
    }

    /** Stops or restarts answering sniffers, messages, heartbeats and commands. */
    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    public void sendClientMessage(String text, boolean needAck) {
        MessagePacket<VeMessage> packet =
                new MessagePacket<>(needAck ? MessagePacket.TYPE_MSG : MessagePacket.TYPE_MSG_DO_NOT_NEED_ACK);
        VeMessage message = new VeMessage();
        message.text = text;
        packet.setMessage(message);
        packet.setUserId(mUserId);
        packet.setVersion(CLIENT_VERSION);
        try {
            mGame.onMessage(Constant.Role.CLIENT.desc, Constant.Role.GAME.desc, packet.toJson());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a client-to-game stream of that capacity and announces it to the game. */
    public String openStream(int capacity) {
        MemoryFileOutputStream stream = new MemoryFileOutputStream(capacity);
        mOutStreams.put(stream.getStreamId(), stream);
        try {
            mGame.onMemoryFileInputStream(stream.getStreamId(), capacity, stream.getDescriptor(),
                    stream.getStreamLockInterface());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return stream.getStreamId();
    }

    /** Hands one chunk to the game's reader; the stream's own send result. */
    public int writeStream(String streamId, byte[] data) {
        return mOutStreams.get(streamId).send(data, 0, data.length);
    }

    public void closeStream(String streamId) {
        mOutStreams.remove(streamId).close(false);
    }

    /** What the game streamed on that stream, once the game closed it (or after 5 s). */
    public byte[] streamed(String streamId) {
        try {
            mInStreamEnds.get(streamId).await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ByteArrayOutputStream bytes = mInStreams.get(streamId);
        synchronized (bytes) {
            return bytes.toByteArray();
        }
    }

    public void broadcastInit() {
        mApp.sendBroadcast(new Intent(ACTION_MCS_INIT));
    }

    public void broadcastReleaseChannel() {
        mApp.sendBroadcast(new Intent(ACTION_MCS_RELEASE_CHANNEL));
    }
}
