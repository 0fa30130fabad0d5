/*
 * Action part of a register request; only actId can be set.
 */
package com.caldarex.messagesdk.entity;

public class Action {
    private int actId;

    public void setActId(int actId) {
        this.actId = actId;
    }
}
