/*
 * Loading-view contract. ServiceTask checks isShowing before calling show, so the view is not
 * shown twice.
 */
package com.bramelio.plugin.view;

/**
 * 加载框，商户可通过MessageCache.setMhtLoading换成自己的实现
 */
public interface BramelioLoading {

    void setLoadingMsg(String msg);

    void show();

    void dismiss();

    boolean isShowing();
}
