/*
 * Carries one gateway call's result from ServiceTask to the handlers: the function code, the
 * status, every reply field in mask, and the error code and text.
 */
package com.bramelio.plugin.core.task.dto;

import com.bramelio.plugin.conf.code.FUNCODE_CODE;

import java.util.HashMap;

/**
 * 异步任务结果：功能码、网关应答字段及任务状态
 */
public class TaskMessage {

    /**
     * taskStatus starts at 0, so a new message reads as SUCCESS until a status is set.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int NET_TIME_OUT = 2;

    public FUNCODE_CODE funcode;

    /**
     * SUCCESS、ERROR或NET_TIME_OUT
     */
    public int taskStatus;

    /**
     * 网关应答的全部字段
     */
    public HashMap<String, Object> mask = new HashMap<String, Object>();

    public String errorCode;
    public String respMsg;

    public TaskMessage(FUNCODE_CODE funcode) {
        this.funcode = funcode;
    }

    @Override
    public String toString() {
        return "TaskMessage{funcode=" + funcode + ", taskStatus=" + taskStatus + ", errorCode=" + errorCode
                + ", respMsg=" + respMsg + ", mask=" + mask + "}";
    }
}
