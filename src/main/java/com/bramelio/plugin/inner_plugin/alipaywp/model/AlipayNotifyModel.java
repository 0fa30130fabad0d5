/*
 * Forwards each finished task's message to its attached visitor when one is set, and hands the
 * toSK003 query unchanged to the base implementation.
 */
package com.bramelio.plugin.inner_plugin.alipaywp.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

public class AlipayNotifyModel extends BaseModel {

    public AlipayNotifyModel(Presenter presenterAt, BramelioLoading loading) {
        super(presenterAt, loading);
    }

    /*
     * 处理任务的回调
     */
    @Override
    public void taskCallBack(TaskMessage message) {
        // With no visitor attached, the message is dropped silently.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }



    @Override
    public void toSK003(String appId, String mhtOrderNo) {
        super.toSK003(appId, mhtOrderNo);
    }
}
