/*
 * Builds the shared TaskManager once, on first use of this class; the byte argument is ignored.
 */
package com.bramelio.plugin.manager.task;

/**
 * 异步管理器单例类
 */
final class TaskManagerHolder {

    private static TaskManager instance = new TaskManager((byte) 0);

    public static TaskManager getInstance(){
        return instance;
    }

}
