/*
 * Base activity for the plugin's screens. A static map holds the latest instance of each presenter
 * class, so any screen can finish one or all of them. Subclasses call init() from onCreate. init
 * registers the instance and makes it the current plugin activity in MessageCache. It then shows a
 * loading dialog and calls bindModel, initData and bindView, in that order. The loading dialog is
 * dismissed in onStop and onDestroy. onDestroy also clears the plugin-started flag and calls
 * releaseViewResource.
 */
package com.bramelio.plugin.presenter;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.bramelio.plugin.conf.PluginConfig;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.utils.ActivityHelper;
import com.bramelio.plugin.utils.OrientationFixUtils;
import com.bramelio.plugin.view.DefaultLoadingDialog;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePresenter extends Activity implements Presenter {
  /**
   * Static and shared by every presenter, keyed by Class, so a second instance of the same
   * subclass replaces the first entry; it is a plain unsynchronized HashMap.
   */
  private static HashMap map = new HashMap(3);
  public BramelioLoading loading = null;

  /**
   * 通知所有的presenter finish。
   */
  public void finishAllPresenter() {
    // finish() only asks the activity to close and does not touch this map, so the loop does not
    // modify what it iterates; the map is emptied after the loop.
    for (Object o : map.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      LogUtils.d("销毁" + ((BasePresenter) entry.getValue()).getLocalClassName());
      ((BasePresenter) entry.getValue()).finish();
    }
    map.clear();
  }

  /**
   * If no instance of clazz is registered, this only logs and finishes nothing.
   */
  public void finishPresenterByClassName(Class clazz) {
    if (map.containsKey(clazz)) {
      ((BasePresenter) map.get(clazz)).finish();
      map.remove(clazz);
    } else {
      LogUtils.d("未包含该Presenter" + clazz);
    }
  }

  /**
   * 子类必须override这个方法来进行mvp框架内部的数据绑定。
   * 而不是在onCreate或者具体的其它回调life cycle里
   */
  public abstract void bindModel();

  /**
   * 子类必须override这个方法将presenter内部拥有的view与具体的model通过某种机制绑定起来，
   * 而不是在onCreate或者具体的其它回调life cycle里
   */
  public abstract void bindView();

  /**
   * 子类必须override这个方法来初始presenter内部的数据
   * 而不是在onCreate或者具体的其它回调life cycle里
   */
  public abstract void initData();


  /**
   * 子类必须override这个方法来进行view的释放操作
   */
  public abstract void releaseViewResource();


  /**
   * 初始化,包括登记当前presenter, 加载loading, 绑定model, 初始化数据以及绑定view
   */
  public void init() {
    // Replaces any earlier registered instance of the same class, which then can no longer be
    // finished through this map.
    map.put(this.getClass(), this);
    MessageCache.getInstance().setPluginActivity(this);
    //initLoading 需放在bindModel前面，保证loading不为空。
    initLoading();
    this.bindModel();
    // initData runs before bindView, so a subclass's view binding can rely on its data being
    // loaded.
    this.initData();
    this.bindView();
    // Zero resources disable the enter transition animation.
    overridePendingTransition(0, 0);
    if (PluginConfig.activityHelperEnabled) {
      ActivityHelper.of(this).register(this);
    }
  }

  /**
   * Uses the merchant-supplied loading view from MessageCache when set, otherwise a
   * DefaultLoadingDialog; it is shown only if this activity is not finishing and the dialog is not
   * already visible.
   */
  public void initLoading() {
    if (MessageCache.getInstance().getMhtLoading() == null) {

      loading = new DefaultLoadingDialog(this);

    } else {
      this.loading = MessageCache.getInstance().getMhtLoading();
    }
    if (!this.isFinishing() && loading != null && !loading.isShowing()) {
      loading.setLoadingMsg("安全环境扫描");
      loading.show();
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs only on API level 26 exactly, before onPreCreate and before super.onCreate, so the
    // orientation fix is applied before the activity is created.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && OrientationFixUtils.canFixOrientation(this)) {
      boolean result = OrientationFixUtils.fixOrientation(this);
      LogUtils.i("bramelio", "onCreate fixOrientation when Oreo, result = " + result);
    }
    onPreCreate();
    super.onCreate(savedInstanceState);
  }

  /**
   * Hook for subclasses, called just before super.onCreate; empty by default.
   */
  public void onPreCreate() {
  }

  @Override
  public void onDestroy() {
    LogUtils.d(getClass().getSimpleName());
    // isDestroyed() is already true here, and isFinishing() after finish(), so neither gates it.
    if (loading != null) {
      loading.dismiss();
    }
    // Runs on the destruction of any presenter, not only the last one.
    MessageCache.getInstance().setPluginStarted(false);
    this.releaseViewResource();
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtils.d(getClass().getSimpleName());
  }

  @Override
  public void onStart() {
    super.onStart();
    LogUtils.d(getClass().getSimpleName());
  }

  @Override
  public void onStop() {
    super.onStop();
    LogUtils.d(getClass().getSimpleName());
    // When the activity is finishing, the dismiss is left to onDestroy.
    if (loading != null && !this.isFinishing() && !this.isDestroyed()) {
      loading.dismiss();
    }
  }
}
