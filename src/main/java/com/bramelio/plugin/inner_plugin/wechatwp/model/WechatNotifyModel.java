/*
 * Model for the WeChat notify flow. Each task result is passed unchanged to visitor's
 * modelCallBack.
 */
package com.bramelio.plugin.inner_plugin.wechatwp.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

public class WechatNotifyModel extends BaseModel {

    public WechatNotifyModel(Presenter presenterAt, BramelioLoading loading) {
        super(presenterAt, loading);
    }

    /*
     * 处理任务的回调
     */
    @Override
    public void taskCallBack(TaskMessage message) {
        // When there is no visitor, the result is dropped silently.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }
}
