/*
 * Runs every WapPluginCases test against WeChatNotifyActivity and adds one check that its per-page
 * time-out Timer is cancelled both when the next page starts and when the activity is destroyed.
 */
package com.bramelio.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.plugin.conf.code.TRANS_TYPE;
import com.bramelio.plugin.inner_plugin.wechatwp.activity.WeChatNotifyActivity;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** WeChat wap. */
public class WeChatNotifyActivityTest extends WapPluginCases {
  public WeChatNotifyActivityTest() {
    // Channel code, URL scheme and package are those handed to the shared cases.
    super(TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode(), "weixin", "com.tencent.mm", WeChatNotifyActivity.class);
  }

  /** A page's time-out timer ends when the next page starts and when the screen is destroyed. */
  @Test
  public void pageTimersEnd() throws Exception {
    ActivityController<WeChatNotifyActivity> controller =
        Robolectric.buildActivity(WeChatNotifyActivity.class, Pay.sk001("2", "1")).create();
    WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // mTimer is read by reflection, since the activity offers no accessor for it.
    Field field = WeChatNotifyActivity.class.getDeclaredField("mTimer");
    field.setAccessible(true);
    client.onPageStarted(web, "http://127.0.0.1/a", null);
    // Each onPageStarted puts a new Timer in mTimer, so each one is read right after its page
    // start, before the next page start replaces it.
    Timer first = (Timer) field.get(controller.get());
    client.onPageStarted(web, "http://127.0.0.1/b", null);
    Timer second = (Timer) field.get(controller.get());
    controller.destroy();
    for (Timer timer : new Timer[]{first, second}) {
      try {
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
        // fail means that timer was still live.
        timer.schedule(new TimerTask() {
          public void run() {
          }
        }, 60000);
        fail("timer still running");
      } catch (IllegalStateException expected) {
      }
    }
  }
}
