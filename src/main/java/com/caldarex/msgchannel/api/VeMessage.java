/*
 * Models a text message with an id and a timestamp, and converts it to and from a JSON object
 * whose keys are mid, text and time.
 */
package com.caldarex.msgchannel.api;

import com.caldarex.msgchannel.utils.FileDescriptorUtils;

import org.json.JSONObject;

public class VeMessage {
    public String mid;
    public String text;
    public long timeMillis;

    /**
     * Every new message gets a fresh id and the current wall-clock time, so fromJson starts from
     * these defaults and keeps them when parsing fails.
     */
    public VeMessage() {
        this.mid = FileDescriptorUtils.generateId();
        this.timeMillis = System.currentTimeMillis();
    }

    public static VeMessage fromJson(String json) {
        VeMessage message = new VeMessage();
        try {
            JSONObject jsonObject = new JSONObject(json);
            message.mid = jsonObject.optString("mid");
            message.text = jsonObject.optString("text");
            message.timeMillis = jsonObject.optLong("time");
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * A null text is left out of the object, because JSONObject.put with a null value removes the
     * key.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mid", mid);
            jsonObject.put("text", text);
            jsonObject.put("time", timeMillis);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Message{" +
                "mid='" + mid + '\'' +
                ", text='" + text + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }
}
