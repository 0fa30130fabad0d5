/*
 * Wraps a message with a numeric type, sender and receiver ids, an ack id and a version string. It
 * converts the packet to and from JSON with the keys type, user_id, dest_user_id, ack_id, version
 * and message. The payload is written as a nested JSON object and read back as a VeMessage or
 * VeCmd, depending on the class the caller passes.
 */
package com.caldarex.msgchannel.channel;

import com.caldarex.msgchannel.api.VeCmd;
import com.caldarex.msgchannel.api.VeMessage;

import org.json.JSONObject;

/**
 * Generic message wrapper
 * type define msg type
 * message stores message content
 */
public class MessagePacket<M> {

    public static final int TYPE_MSG = 0;
    public static final int TYPE_ACK = 1;
    public static final int TYPE_CMD = 2;
    public static final int TYPE_MSG_DO_NOT_NEED_ACK = 3;
    public static final int TYPE_MSG_NET_SNIFFER = 4;
    public static final int TYPE_MSG_CHANNEL_STATUS = 5; //通道状态通知
    public static final int TYPE_MSG_HEARTBEAT = 6;
    /**
     * Each ..._ACK value here is its base type plus 100: 105 pairs with 5 and 106 with 6.
     */
    public static final int TYPE_MSG_CHANNEL_STATUS_ACK = 105; //通道状态通知
    public static final int TYPE_MSG_HEARTBEAT_ACK = 106;

    public static final int CLIENT_VERSION_INITIAL_VALUE = 0;
    public static final int CLIENT_VERSION_HEARTBEAT = 20220813;
    public static final int CLIENT_VERSION_NOT_INITIALIZED = -1;

    private int type;
    public String userId;
    public String destUserId;
    private VeMessage message;

    private String ackId; //used for uniquely generate acked message
    private String version;

    public MessagePacket() {
    }

    public MessagePacket(int type) {
        this.type = type;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDest_user_id() {
        return destUserId;
    }

    public void setDest_user_id(String destUserId) {
        this.destUserId = destUserId;
    }

    public VeMessage getMessage() {
        return message;
    }

    public void setMessage(VeMessage message) {
        this.message = message;
    }

    public String getAckId() {
        return ackId;
    }

    public void setAckId(String ackId) {
        this.ackId = ackId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * clazz selects the payload parser. Only VeMessage.class and VeCmd.class fill message; any
     * other class leaves it null. Malformed JSON throws IllegalArgumentException. Missing keys
     * give 0 or "".
     */
    public static <T> MessagePacket<T> fromJson(String json, Class<?> clazz) {
        MessagePacket<T> msgPkt = new MessagePacket<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Type defaults to 0, TYPE_MSG, when "type" is missing or not a number.
            msgPkt.type = jsonObject.optInt("type");
            msgPkt.userId = jsonObject.optString("user_id");
            msgPkt.destUserId = jsonObject.optString("dest_user_id");
            msgPkt.ackId = jsonObject.optString("ack_id");
            msgPkt.version = jsonObject.optString("version");
            if (clazz == VeMessage.class) {
                // optString returns the nested object's JSON text, which the payload parser then
                // parses again. If "message" is absent, it gets "", which fails to parse and
                // leaves a payload with a fresh id, the current time and null text.
                msgPkt.message = VeMessage.fromJson(jsonObject.optString("message"));
            } else if (clazz == VeCmd.class) {
                msgPkt.message = VeCmd.fromJson(jsonObject.optString("message"));
            }
        } catch (Exception e) {
            // Wrapping turns the checked JSONException into an unchecked exception, so callers
            // need no throws clause but must catch it to survive bad input.
            throw new IllegalArgumentException(e);
        }
        return msgPkt;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("user_id", userId);
            jsonObject.put("dest_user_id", destUserId);
            jsonObject.put("ack_id", ackId);
            jsonObject.put("version", version);
            // Kept last: with a null message this line throws, the catch swallows it, and the keys
            // already put remain, so the JSON just lacks message. Null string fields are dropped
            // by put rather than written as null.
            jsonObject.put("message", message.toJson());
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessagePacket{" +
                "type=" + type +
                ", userId='" + userId + '\'' +
                ", dest_user_id='" + destUserId + '\'' +
                ", message=" + message +
                ", ackId='" + ackId + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
