/*
 * Presenter contract: models hand each finished task result to modelCallBack.
 */
package com.bramelio.plugin.presenter.impl;

import com.bramelio.plugin.core.task.dto.TaskMessage;

/**
 * presenter层接口
 */
public interface Presenter {

  void modelCallBack(TaskMessage taskMessage);
}
