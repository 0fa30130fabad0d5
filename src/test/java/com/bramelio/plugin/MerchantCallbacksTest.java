/*
 * Drives PayMethodActivity by hand, through onActivityResult, its handler and its lifecycle, while
 * the gateway holds back its replies. Each test then checks what Pay's receiver collected.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;

import com.bramelio.plugin.manager.loader.NativeLoader;
import com.bramelio.plugin.presenter.PayMethodActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The merchant callbacks outside the order's own answers. */
@RunWith(RobolectricTestRunner.class)
public class MerchantCallbacksTest {

  @Before
  public void setUp() throws Exception {
    // Pay.setUp sets a 30 s network timeout, so a 20 s stall gives neither a reply nor a timeout
    // within await's 10 s limit.
    Pay.setUp();
    // The order's own answers stay out of these tests.
    Pay.gateway.stall(20000);
  }

  @Test
  public void payResultExtraReachesMerchant() {
    PayMethodActivity activity = Pay.pay("9", "appId=A&mhtOrderNo=M&payChannelType=9").get();
    // A null result intent must not end the activity.
    activity.onActivityResult(0, 0, null);
    assertFalse(activity.isFinishing());
    // Four results go in but three come out: success gives "00", fail gives PE004, cancel gives
    // "02", and "other" adds nothing.
    for (String payResult : new String[]{"success", "fail", "cancel", "other"}) {
      activity.onActivityResult(0, 0, new Intent().putExtra("pay_result", payResult));
    }
    assertEquals(3, Pay.results.size());
    assertEquals("00", Pay.results.get(0).respCode);
    assertEquals("PE004", Pay.results.get(1).errorCode);
    assertEquals("02", Pay.results.get(2).respCode);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void baiduPayWaitCancelsAfterAlipayLaunch() {
    ActivityController<PayMethodActivity> controller = Pay.pay("5", "appId=A&mhtOrderNo=M&payChannelType=5");
    // With the launch flag set, the first resume alone ends the order with "02".
    PayMethodActivity.setAliPayLaunched(controller.get(), true);
    controller.start().resume();
    assertEquals("02", Pay.result().respCode);
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void baiduPayResultAfterReturnIsNotCancelled() throws Exception {
    ActivityController<PayMethodActivity> controller = Pay.pay("5", "appId=A&mhtOrderNo=M&payChannelType=5");
    PayMethodActivity.setAliPayLaunched(controller.get(), true);
    controller.start().resume();
    // The handler message is sent about 100 ms after the resume. The test expects its "00" to be
    // the first result, ahead of the "02" the resume led to in the test above.
    Thread.sleep(100);
    Handler handler = PayMethodActivity.getHandler(controller.get());
    handler.sendMessage(handler.obtainMessage(0, Collections.singletonMap("resultStatus", "9000")));
    assertEquals("00", Pay.result().respCode);
    assertEquals(1, Pay.results.size());
  }

  @Test
  public void missingNativeLibraryGoesToOnPluginError() {
    // Loading fails here, and the UnsatisfiedLinkError is expected at the receiver's onPluginError
    // rather than thrown.
    assertFalse(NativeLoader.loadNativeLibrary());
    assertTrue(Pay.errors.get(0) instanceof UnsatisfiedLinkError);
  }
}
