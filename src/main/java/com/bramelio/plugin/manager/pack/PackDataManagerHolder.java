/*
 * Creates one IPPackDataManager, passing null, when this class first initializes, and hands that
 * same object to every getInstance caller.
 */
package com.bramelio.plugin.manager.pack;

/**
 * 数据提供单例内部类
 */
final class PackDataManagerHolder {

    /**
     * 单例变量，
     * 拥有IPPackDataManager对象
     */
    private static IPPackDataManager instance = new IPPackDataManager(null);

    /**
     * 获取单例对象
     * @return
     */
    public static IPPackDataManager getInstance(){
        return instance;
    }

}
