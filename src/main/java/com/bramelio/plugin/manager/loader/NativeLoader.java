/*
 * Loads the bundled native library named plugin_phone and reports whether that worked. The static
 * loadNativeLibrary does the work, while getInstance only returns the instance that
 * NativeLoaderHolder keeps.
 */
package com.bramelio.plugin.manager.loader;

import android.util.Log;

import com.bramelio.plugin.manager.route.MerchantRouteManager;

/**
 * 加载native代码的管理器
 */
public final class NativeLoader {

    /**
     * 私有构造函数
     */
    private NativeLoader() {
    }

    /**
     * 供单例内部类创建实例
     * @param marker 占位参数
     */
    public NativeLoader(byte marker) {
        this();
    }

    /**
     * 获取单例
     * @return
     */
    public static NativeLoader getInstance() {
        return NativeLoaderHolder.getInstance();
    }

    /**
     * 加载插件附带的native库
     * @return 是否加载成功
     */
    public static boolean loadNativeLibrary() {
        try {
            // Catching Throwable also covers UnsatisfiedLinkError, so a missing library makes the
            // method return false after the merchant is told.
            System.loadLibrary("plugin_phone");
            return true;
        } catch (Throwable e) {
            // 加载native库异常，告知商户
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            Log.e("so_error", e.getMessage());
            // 加载失败
            return false;
        }
    }

}
