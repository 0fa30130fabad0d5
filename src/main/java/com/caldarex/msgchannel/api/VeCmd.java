/*
 * Extends the plain message with a command string and converts it to and from JSON; the "cmd" key
 * is added on top of the base mid, text and time keys.
 */
package com.caldarex.msgchannel.api;

import org.json.JSONObject;

public class VeCmd extends VeMessage {

    /**
     * game or platform interact command
     */
    public String cmd;

    public VeCmd() {
    }

    public VeCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * Unparseable JSON is swallowed, leaving the fresh id and current time from the base
     * constructor with null text and cmd. On valid JSON, absent keys become "" or 0 and overwrite
     * those defaults.
     */
    public static VeCmd fromJson(String json) {
        VeCmd cmd = new VeCmd();
        try {
            JSONObject jsonObject = new JSONObject(json);
            cmd.mid = jsonObject.optString("mid");
            cmd.text = jsonObject.optString("text");
            cmd.timeMillis = jsonObject.optLong("time");
            cmd.cmd = jsonObject.optString("cmd");
        } catch (Exception e) {
        }
        return cmd;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("cmd", cmd);
        } catch (Exception e) {
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return "Cmd{" +
                "mid='" + mid + '\'' +
                ", cmd='" + cmd + '\'' +
                ", text='" + text + '\'' +
                ", timeMillis=" + timeMillis +
                '}';
    }
}
