/*
 * Starts background service calls. execute wraps the stored model, service code, function code and
 * loading view in a ServiceTask, starts it with the string arguments, then records it in a map
 * keyed by function code.
 */
package com.bramelio.plugin.manager.task;

import android.os.AsyncTask;

import com.bramelio.plugin.conf.code.FUNCODE_CODE;
import com.bramelio.plugin.conf.code.SERVICE_CODE;
import com.bramelio.plugin.core.task.ServiceTask;
import com.bramelio.plugin.model.impl.Model;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;

/**
 * 异步任务管理器
 */
public final class TaskManager {

    /**
     * Null until setModel is called; execute passes whatever is current, so setModel must come
     * first.
     */
    private Model model = null;

    /**
     * Static, so every TaskManager shares it; a repeated function code replaces the earlier task,
     * and nothing here removes entries.
     */
    private static HashMap taskMap = new HashMap();

    private TaskManager() {
    }

    /**
     * 供单例内部类及每个model创建实例
     * @param marker 占位参数
     */
    public TaskManager(byte marker) {
        this();
    }

    /**
     * 获取单例对象
     * @return
     */
    public static TaskManager getInstance(){
        return TaskManagerHolder.getInstance();
    }

    /**
     * 设置model对象
     * @param model
     */
    public final void setModel(Model model) {
        this.model = model;
    }

    /**
     * 执行异步任务类
     * @param serviceCode
     * @param function
     * @param loading
     * @param args
     */
    @SuppressWarnings("unchecked")
    public final void execute(SERVICE_CODE serviceCode, FUNCODE_CODE function, BramelioLoading loading, String ... args) {
        // 创建异步对象，拥有model对象、业务码、功能码
        AsyncTask task = new ServiceTask(model, serviceCode, function, loading);
        // 执行异步执行模块
        task.execute(args);
        // 调入异步任务对象map
        taskMap.put(function, task);
    }

}
