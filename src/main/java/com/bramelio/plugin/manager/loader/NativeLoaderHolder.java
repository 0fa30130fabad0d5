/*
 * Builds the single NativeLoader when this class is first initialized; the byte argument is
 * ignored.
 */
package com.bramelio.plugin.manager.loader;

/**
 * 加载库文件的单例类
 */
final class NativeLoaderHolder {

    /**
     * 单例变量
     */
    private static NativeLoader instance = new NativeLoader((byte) 0);

    /**
     * 获取单例
     * @return
     */
    public static NativeLoader getInstance(){
        return instance;
    }
}
