/*
 * Checks how the two payment result parsers turn a provider status into respCode and errorCode,
 * and how the Pay helper drives whole payments through the plugin. It also checks how
 * MerchantRouteManager hands a result back to the merchant activity stored in MessageCache,
 * whether that activity declares onActivityResult, inherits it, or lacks it. One further check is
 * that an SK003 answer reaches only the PayMethodModel that sent the request. Every test that
 * touches the plugin calls Pay.setUp first, and then reads what was recorded through Pay.result,
 * Pay.results, Pay.errors or Pay.gateway.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.model.PayMethodModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the payment paths rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

  /** A merchant activity whose onActivityResult comes from its base class. */
  public static class Checkout extends Pay.Merchant {
  }

  @Test
  public void aliPayResultMapping() {
    // Each row holds the provider status, the respCode expected, and the errorCode expected, where
    // null means no error code is set. For example, "6001" gives "02" and no error code, and
    // "8000" and "4000" both give "01" with "PE004".
    String[][] cases = {{"9000", "00", null}, {"8000", "01", "PE004"}, {"6002", "01", "PE002"},
        {"4000", "01", "PE004"}, {"6001", "02", null}, {"5000", "03", "PE010"}};
    for (String[] c : cases) {
      Map<String, String> alipay = new HashMap<>();
      alipay.put("resultStatus", c[0]);
      HashMap result = PayMethodModel.parseAliPayResult(alipay);
      // The status is passed as the assertion message, so a failure names the row that broke.
      assertEquals(c[0], c[1], result.get("respCode"));
      assertEquals(c[0], c[2], result.get("errorCode"));
    }
    // A map with no resultStatus key at all falls through to "03".
    assertEquals("03", PayMethodModel.parseAliPayResult(new HashMap()).get("respCode"));
  }

  @Test
  public void baiduPayResultMapping() {
    // The int parser is an instance method, so a model is built here; both constructor arguments
    // are left null because parsing uses neither of them.
    PayMethodModel model = new PayMethodModel(null, null);
    String[][] cases = {{"0", "00", null}, {"1", "01", "PE004"}, {"2", "02", null}, {"3", "01", "PE006"},
        {"4", "01", "PE010"}, {"7", "02", null}, {"9", "03", "PE010"}};
    for (String[] c : cases) {
      HashMap result = model.parseBaiduPayResult(Integer.parseInt(c[0]), "");
      assertEquals(c[0], c[1], result.get("respCode"));
      assertEquals(c[0], c[2], result.get("errorCode"));
    }
  }

  /** The pre-sign form reaches SK001 split but not decoded; UPMP has no inner plugin: a failure. */
  @Test
  public void preSignFormAsItReachesTheGateway() throws Exception {
    Pay.setUp();
    // The last field tests how the form is split. "mhtOrderName=a%20b=c" splits at its first '=',
    // so the value keeps the second '=' and the escape stays undecoded. "note" has no '=', so it
    // gets an empty value. That gives five keys in all.
    Pay.pay("3", "appId=A&mhtOrderNo=M&payChannelType=3&mhtOrderName=a%20b=c&note");
    assertEquals("PE004", Pay.result().errorCode);
    JSONObject request = Pay.gateway.lastRequest("SK001");
    assertEquals(5, request.length());
    assertEquals("a%20b=c", request.getString("mhtOrderName"));
    assertEquals("", request.getString("note"));
  }

  @Test
  public void merchantActivityWithoutOnActivityResult() throws Exception {
    Pay.setUp();
    // Pay.Shop declares no onActivityResult, so the reflective call has nothing to find.
    MessageCache.getInstance().setMerchantCallResultActivity(Robolectric.buildActivity(Pay.Shop.class).get());
    MerchantRouteManager.getInstance().callMerchantUnknown("x");
    // The lookup failure is recorded as NoSuchMethodException, and a "03" result is still recorded
    // instead of being lost.
    assertTrue(Pay.errors.get(0) instanceof NoSuchMethodException);
    assertEquals("03", Pay.results.get(0).respCode);
  }

  @Test
  public void inheritedOnActivityResultGetsTheResult() throws Exception {
    Pay.setUp();
    Checkout checkout = Robolectric.buildActivity(Checkout.class).get();
    MessageCache.getInstance().setMerchantCallResultActivity(checkout);
    // The cancel result reaches Checkout through the onActivityResult it inherits, so an inherited
    // method counts as found.
    MerchantRouteManager.getInstance().callMerchantCancel();
    assertEquals("02", checkout.result.getStringExtra("respCode"));
    assertTrue(Pay.errors.isEmpty());
  }

  @Test
  public void activityOnlyMerchantWithoutOnActivityResult() throws Exception {
    Pay.setUp();
    // With no receiver, the activity is the only way back. The test has no assertion and passes as
    // long as nothing is thrown.
    MessageCache.getInstance().setMerchantCallResultReceive(null)
        .setMerchantCallResultActivity(Robolectric.buildActivity(Pay.Shop.class).get());
    MerchantRouteManager.getInstance().callMerchantUnknown("x");
  }

  @Test
  public void answerGoesToTheModelThatAsked() throws Exception {
    Pay.setUp();
    List<String> got = new CopyOnWriteArrayList<>();
    PayMethodModel first = new PayMethodModel(m -> got.add("first"), null);
    // The second model is never asked anything, so any answer it gets would show up in got as
    // "second".
    new PayMethodModel(m -> got.add("second"), null);
    first.toSK003("A", "M");
    Pay.await(() -> !got.isEmpty());
    assertEquals("[first]", got.toString());
  }

  @Test
  public void preSignFormWithTrailingSeparatorIsAFailure() throws Exception {
    Pay.setUp();
    // The trailing '&' leaves an empty final field, and the whole form is then treated as a
    // failure with "01".
    Pay.pay("1", "appId=A&mhtOrderNo=M&payChannelType=1&");
    assertEquals("01", Pay.result().respCode);
  }
}
