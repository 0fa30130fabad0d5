/*
 * Model layer contract. ServiceTask calls taskCallBack on the main thread with each finished
 * result.
 */
package com.bramelio.plugin.model.impl;

import com.bramelio.plugin.core.task.dto.TaskMessage;

/**
 * model层接口
 */
public interface Model {

    void taskCallBack(TaskMessage message);
}
