/*
 * Template for handling task results. handleTaskResult calls handlePre first, which logs the
 * message by default, and then routes by taskStatus to one of the three abstract handlers.
 */
package com.bramelio.plugin.core.task.handle;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.impl.TaskHandler;
import com.bramelio.plugin.log.LogUtils;

/**
 * 任务结果处理模板：先handlePre，再按任务状态分发
 */
public abstract class BramelioTaskHandler implements TaskHandler {

    @Override
    public void handleTaskResult(TaskMessage message) {
        handlePre(message);
        switch (message.taskStatus) {
            case TaskMessage.SUCCESS:
                handleSuccess(message);
                break;
            case TaskMessage.NET_TIME_OUT:
                handleNetTimeOutError(message);
                break;
            // Any status other than SUCCESS and NET_TIME_OUT goes to handleError, including ERROR
            // and unknown values.
            default:
                handleError(message);
                break;
        }
    }

    /**
     * Overriding this replaces the debug log of every message.
     */
    public void handlePre(TaskMessage message) {
        LogUtils.d(message);
    }

    public abstract void handleSuccess(TaskMessage message);

    public abstract void handleError(TaskMessage message);

    public abstract void handleNetTimeOutError(TaskMessage message);
}
