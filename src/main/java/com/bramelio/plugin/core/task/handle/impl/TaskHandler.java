/*
 * Single entry point through which each finished task result is handed over for handling.
 */
package com.bramelio.plugin.core.task.handle.impl;

import com.bramelio.plugin.core.task.dto.TaskMessage;

/**
 * 任务结果处理接口
 */
public interface TaskHandler {

    void handleTaskResult(TaskMessage message);
}
