/*
 * Runs whole orders through PayMethodActivity against the gateway and the Alipay SDK's PayTask,
 * whose result status a test sets up front.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.bramelio.plugin.conf.PluginConfig;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.dto.ResponseParams;
import com.bramelio.plugin.presenter.PayMethodActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The order through B001, B002 and the Alipay SDK to the merchant. */
@RunWith(RobolectricTestRunner.class)
public class PayMethodActivityTest {

  @Before
  public void setUp() throws Exception {
    Pay.setUp();
  }

  @Test
  public void paidOrderReachesReceiverAndMerchantActivity() {
    Pay.Merchant merchant = Robolectric.buildActivity(Pay.Merchant.class).setup().get();
    MessageCache.getInstance().setMerchantCallResultActivity(merchant);
    // Set before the order starts so the SDK call returns that status; "9000" is expected to end
    // as respCode "00".
    PayTask.setResultStatus("9000");
    PayMethodActivity activity = Pay.pay("9", "appId=A&mhtOrderNo=M&payChannelType=9").get();
    assertEquals("00", Pay.result().respCode);
    assertEquals("00", merchant.result.getStringExtra("respCode"));
    // The appId from the pre-sign string must reach the gateway in the B002 request.
    assertEquals("A", Pay.gateway.lastRequest("B002").optString("appId"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void baiduPayResultStopsTheWait() throws Exception {
    PayTask.setResultStatus("9000");
    ActivityController<PayMethodActivity> controller = Pay.pay("5", "appId=A&mhtOrderNo=M&payChannelType=5");
    assertEquals("00", Pay.result().respCode);
    // Starting and resuming after the result arrived, followed by 200 ms and one more looper pass,
    // must not add a second result.
    controller.start().resume();
    Thread.sleep(200);
    Pay.await(() -> true);
    assertEquals(1, Pay.results.size());
  }

  @Test
  public void orderInitErrorReachesMerchant() {
    // Without mhtOrderNo the order fails before payment, yet the error still reaches the receiver.
    Pay.pay("9", "appId=A&payChannelType=9");
    ResponseParams result = Pay.result();
    assertEquals("01", result.respCode);
    assertEquals("G001", result.errorCode);
  }

  @Test
  public void gatewayTimeOutIsPE002() {
    // A 300 ms timeout against a 2 s stall makes the gateway call time out, which is reported as
    // PE002.
    PluginConfig.netTimeOut = 300;
    Pay.gateway.stall(2000);
    PayMethodActivity activity = Pay.pay("9", "appId=A&mhtOrderNo=M&payChannelType=9").get();
    assertEquals("PE002", Pay.result().errorCode);
    assertTrue(activity.isFinishing());
  }
}
