/*
 * Builds the single MessageCache when this class is first initialized and returns that same object
 * from getInstance.
 */
package com.bramelio.plugin.manager.cache;

/**
 * 缓存管理器单例类
 */
final class MessageCacheHolder {

    /**
     * 单例变量
     */
    private static MessageCache instance = new MessageCache(null);

    /**
     * 获取单例
     * @return
     */
    public static MessageCache getInstance(){
        return instance;
    }
}
