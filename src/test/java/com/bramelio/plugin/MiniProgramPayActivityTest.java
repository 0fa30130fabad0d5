/*
 * Exercises MiniProgramPayActivity from SK001 through the WeChat launch to the reply mapping.
 * WeChat is faked by an installed package with the expected signature plus a content provider that
 * records the launch. Each test reads Pay.results for the mapped outcome and WeChat.launch for
 * what was sent.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.bramelio.plugin.inner_plugin.miniprogram.activity.MiniProgramPayActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The WeChat mini program. */
@RunWith(RobolectricTestRunner.class)
public class MiniProgramPayActivityTest {

  /** WeChat's provider that takes the mini-program launch request. */
  public static class WeChat extends ContentProvider {
    /**
     * Static so the test can read what the SDK passed; setUp resets it, and it stays null when no
     * launch was attempted.
     */
    static String[] launch;

    public boolean onCreate() {
      return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // Only the selection arguments are recorded; returning a null cursor is all the launch call
      // gets back.
      launch = args;
      return null;
    }

    public String getType(Uri uri) {
      return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() throws Exception {
    Pay.setUp();
    WeChat.launch = null;
  }

  /** WeChat installed with the signature the SDK checks. */
  private static void installWeChat() throws Exception {
    // The expected signature is read by reflection from the WeChat SDK itself, so the fake package
    // matches whatever value the SDK checks.
    Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
        .getDeclaredField("WX_APP_SIGNATURE");
    signature.setAccessible(true);
    PackageInfo info = new PackageInfo();
    info.packageName = "com.tencent.mm";
    info.signatures = new Signature[]{new Signature((String) signature.get(null))};
    shadowOf(Pay.app().getPackageManager()).installPackage(info);
    // Registers the recorder under the provider authority through which the launch is observed.
    Robolectric.buildContentProvider(WeChat.class).create("com.tencent.mm.sdk.comm.provider");
  }

  private static ActivityController<MiniProgramPayActivity> launch(String outputType) throws Exception {
    installWeChat();
    // SK001 on channel 2 must pass the output type on unchanged as the "type" extra before the
    // activity is started with it.
    Intent intent = Pay.sk001("2", outputType);
    assertEquals(outputType, intent.getStringExtra("type"));
    return Robolectric.buildActivity(MiniProgramPayActivity.class, intent).create().start().resume();
  }

  private static WXLaunchMiniProgram.Resp reply(String extMsg) {
    WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
    resp.extMsg = extMsg;
    return resp;
  }

  @Test
  public void type8LaunchesAndReplyIsSuccess() throws Exception {
    MiniProgramPayActivity activity = launch("8").get();
    assertEquals("gh_A", WeChat.launch[1]);
    assertTrue(WeChat.launch[2], WeChat.launch[2].contains("appId=A") && WeChat.launch[2].contains("prepayId="));
    activity.onResp(reply("{\"payResult\":\"success\"}"));
    assertEquals("00", Pay.result().respCode);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void type10LaunchesAndRepliesCancelAndFail() throws Exception {
    MiniProgramPayActivity activity = launch("10").get();
    // Type 10 uses a different path from type 8, keyed by orderNo.
    assertTrue(WeChat.launch[2].startsWith("pages/pay/index?orderNo="));
    // errCode 1000 maps to a "02" result and errCode 2000 to PE015, and each reply gives its own
    // result in order.
    activity.onResp(reply("{\"errCode\":\"1000\"}"));
    activity.onResp(reply("{\"errCode\":\"2000\",\"errStr\":\"x\"}"));
    assertEquals("02", Pay.results.get(0).respCode);
    assertEquals("PE015", Pay.results.get(1).errorCode);
  }

  @Test
  public void type8ReplyFail() throws Exception {
    launch("8").get().onResp(reply("{\"payResult\":\"fail\",\"errorMsg\":\"x\"}"));
    assertEquals("PE015", Pay.result().errorCode);
  }

  @Test
  public void paidOrderQueriedOnReturn() throws Exception {
    // The activity is left stopped as if the user had switched away, and the gateway marks order M
    // paid during that time.
    ActivityController<MiniProgramPayActivity> controller = launch("8").pause().stop();
    Pay.gateway.markPaid("M");
    // Coming back to the foreground makes the activity query the order, which is how the "00"
    // arrives without any reply.
    controller.restart().resume();
    assertEquals("00", Pay.result().respCode);
  }

  @Test
  public void voucherMissingKeyGivesPE005AndFinishes() throws Exception {
    installWeChat();
    Intent intent = new Intent(Pay.app(), MiniProgramPayActivity.class).putExtra("appId", "A")
        .putExtra("mhtOrderNo", "M").putExtra("type", "8").putExtra("payVoucher", "{\"wxAppId\":\"wx\"}");
    MiniProgramPayActivity activity = Robolectric.buildActivity(MiniProgramPayActivity.class, intent).create().get();
    assertEquals("PE005", Pay.result().errorCode);
    assertEquals(1, Pay.results.size());
    assertTrue(activity.isFinishing());
    assertEquals(null, WeChat.launch);
  }

  @Test
  public void noVoucherGivesPE005AndFinishes() throws Exception {
    installWeChat();
    // Without SK001 there is no payVoucher extra at all.
    Intent intent = new Intent(Pay.app(), MiniProgramPayActivity.class).putExtra("appId", "A")
        .putExtra("mhtOrderNo", "M").putExtra("type", "8");
    assertTrue(Robolectric.buildActivity(MiniProgramPayActivity.class, intent).create().get().isFinishing());
    assertEquals("PE005", Pay.result().errorCode);
  }

  @Test
  public void noWeChatGivesPE007() throws Exception {
    // WeChat is not installed here, so the activity reports PE007 instead of launching.
    Robolectric.buildActivity(MiniProgramPayActivity.class, Pay.sk001("2", "8")).create();
    assertEquals("PE007", Pay.result().errorCode);
  }
}
