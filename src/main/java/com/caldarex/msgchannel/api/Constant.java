/*
 * Holds constants shared across the channel code: role tags that mark a message's sender and
 * receiver, numeric result and error codes, some of which are passed to onFailed callbacks, and
 * one general command name string.
 */
package com.caldarex.msgchannel.api;

public class Constant {

    public enum Role{
        CLIENT("client"),
        GAME("game"),
        SYSTEM("system");

        public final String desc;

        Role(String desc){
            this.desc = desc;
        }

        /**
         * Maps a wire tag back to its Role by exact, case-sensitive match. Any other string,
         * including null, gives null, so callers must check the result before reading desc.
         */
        public static Role who(String role_desc){
            if(CLIENT.desc.equals(role_desc)) return CLIENT;
            else if(GAME.desc.equals(role_desc)) return GAME;
            else if(SYSTEM.desc.equals(role_desc)) return SYSTEM;
            else return null;
        }
    }

    public static final int ERROR_CODE_CONNECT_VERIFY_FAILED = 5;

    /**
     * 1、Runtime 连接失败
     * 2、Runtime 通信中断
     */
    public static final int ERROR_CODE_CONNECT_FAILED = 1;

    /**
     * 发送数据失败
     */
    public static final int ERROR_CODE_SEND_FAILED = 3;

    /**
     * 非云端环境
     */
    public static final int ERROR_CODE_NOT_CLOUD_RUNTIME = 4;
    /**
     * 发送消息成功
     */
    public static final int CODE_SEND_SUCCESS = 0;
    /**
     * 文件流传输中断
     */
    public static final int ERROR_CODE_STREAM_INTERRUPTED = 6;

    public static final String GENERAL_CMD_GET_EXTRA = "get_extra";

    public static final int ERROR_CODE_MESSAGE_FORMAT = 7;
}
